/*
 * Carries memory, CPU, swap and host readings, each held as a String. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class MonitorDO {

    private String usedHeapMemoryInfo;

    private String maxHeapMemoryInfo;

    private String usedNonHeapMemoryInfo;

    private String maxNonHeapMemoryInfo;

    private String appName;

    private String arch;

    private String name;

    private String cpuLoadInfo;

    private String processCpuLoadInfo;

    private String totalMemoryInfo;

    private String freeMemoryInfo;

    private String useMemoryInfo;

    private String memoryUseRatioInfo;

    private String freeSwapSpaceInfo;

    private String totalSwapSpaceInfo;

    private String useSwapSpaceInfo;

    private String swapUseRatioInfo;

    private String ip;

    /**
     * This is the only numeric field, so callers can read it without parsing text.
     */
    private int queueSize;

    private String hours;

}
