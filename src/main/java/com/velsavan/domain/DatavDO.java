/*
 * Lombok bean pairing id and tenant with a result map, update and cache times.
 */
package com.velsavan.domain;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class DatavDO {
    private String id; //id
    private String tenantId;
    private long updateGmt;
    private int cacheTime = 10 * 60;
    private Map<String, Object> result = new HashMap<>();//缓存
}
