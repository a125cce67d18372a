/*
 * Serializable sort item naming a field and its direction code, with Lombok accessors.
 */
package com.velsavan.domain.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 排序，type 为 1 时升序，其他值降序
 */
@Data
public class Order implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private int type;
}
