/*
 * Payload for one server-sent event: the constructor packs the JSON object, tenant and user into a
 * new ZenData and stores the request id and time beside it.
 */
package com.velsavan.domain;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;

public class SseData {
    
    private final String requestId;
    private ZenData data;
    private long time;
    
    /**
     * The time is kept exactly as passed, and no setter is declared here.
     */
    public SseData (JsonObject data, String tenant, ZenUser user, String requestId, long time) {
        ZenData zdata = ZenData.create();
        zdata.setO(data);
        zdata.setTenant(tenant);
        zdata.setUser(user);
        this.data = zdata;
        this.time = time;
        this.requestId = requestId;
    }
    
    public String getRequestId() {
        return requestId;
    }

    public ZenData getData () {
        return data;
    }
    
    public long getTime () {
        return time;
    }

}
