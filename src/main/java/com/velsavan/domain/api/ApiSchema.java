/*
 * Serializable bean holding one API definition: its name, type, target table, message, a Where
 * condition tree, a role number, parameter list, output names, an Order and gp.
 */
package com.velsavan.domain.api;

import com.velsavan.domain.model.Order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok builds equals and hashCode from every non-static field, so two schemas are equal only
 * when all of them, lists included, match.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ApiSchema implements Serializable {

    /**
     * 用于序列化，反序列化的识别码
     */
    private static final long serialVersionUID = 1L;

    /**
     * 接口名称
     */
    private String name;
    /**
     * 类型
     */
    private String type;
    /**
     * 表名
     */
    private String table;
    /**
     * 提示语
     */
    private String msg;
    /**
     * 条件
     */
    private Where where;
    /**
     * 角色
     */
    private int role;
    /**
     * 参数列表
     */
    private List<Parameter> params;
    /**
     * 输出名
     */
    private List<String> outputs = new ArrayList<>();
    /**
     * 排序
     */
    private Order order;

    private String gp;
}
