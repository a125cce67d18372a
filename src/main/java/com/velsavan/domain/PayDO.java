/*
 * Payment record holding order, channel, amount and two open maps, with Lombok generating
 * accessors, equals, hashCode and toString; the four predicates below read only the numeric status
 * field.
 */
package com.velsavan.domain;

import java.util.Map;

import lombok.Data;

@Data
public class PayDO {
    
    private String     id;
    private String     orderId;
    private String     channel;
    private String     creator;
    private long       amount;
    private String     tradeId;
    private int        type;
    private int        status;
    private String     scene;
    private String     openId;
    private String     appId;
    private Map<String, Object> attach;
    private Map<String, Object> result;
    private long       createGmt;
    private long       updateGmt;
    
    
    /**
     * Status codes are 1 waiting, 2 finished, 3 failed and 4 affirmed; any other value, including
     * the default 0, makes all four predicates false.
     */
    public boolean isWaiting() {
        if (this.status == 1) return true;
        return false;
    }
    
    public boolean isFinished() {
        if (this.status == 2) return true;
        return false;
    }
    
    public boolean isFailed() {
        if (this.status == 3) return true;
        return false;
    }
    
    public boolean isAffirmed() {
        if (this.status == 4) return true;
        return false;
    }
    
}
