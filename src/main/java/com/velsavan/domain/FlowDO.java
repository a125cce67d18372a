/*
 * Lombok bean recording one flow instance: target, creator, status, flow id, params and
 * timestamps.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class FlowDO {
    private String id;
    private String targetId;//流程主体对象ID
    private String creator;//创建人
    private int status;//流程状态
    private String flowId;//流程ID
    private String params; //流程其他参数
    private long createGmt;
    private long updateGmt;
}
