/*
 * Holds one table column definition; Lombok @Data supplies its accessors, equals, hashCode and
 * toString.
 */
package com.velsavan.domain.model;

import lombok.Data;

/**
 * 表字段，type 为 FieldType 的编码
 */
@Data
public class Column {

    private String name;

    private String describe;

    private int type;

    private boolean required;

    private String defaultValue;

    private int length;
}
