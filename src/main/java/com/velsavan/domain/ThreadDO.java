/*
 * Snapshot of one thread's id, name, state and CPU time, with Lombok accessors.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class ThreadDO {

    private long  threadId;
    private String threadName;
    private Thread.State threadState;
    private double cpuTime;
    
}
