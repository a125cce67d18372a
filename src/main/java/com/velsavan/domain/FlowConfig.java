package com.velsavan.domain;

import lombok.Data;

//流程穿透配置
@Data
public class FlowConfig {
    private String id; //流程ID
    private String title;//流程名称
    private String path;//path
    /**
     * Defaults to 0 until set.
     */
    private int enable = 0;//是否启用
    private String hook;//流程关联类
    private String params;//其他参数
}
