/*
 * Value-bearing condition tree: each node has a name, Object value, type code, an already-resolved
 * CompareOp and nested children.
 */
package com.velsavan.domain.api;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import app.core.CompareOp;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class WhereValue {

    private String name;

    private String relate;

    private Object value;

    private List<WhereValue> children;

    private int type;

    private CompareOp operator;
}
