/*
 * Recursive condition node: exprs nests child Where nodes, while column, alias, value, from, need
 * and operator describe one comparison.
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
public class Where {

    private String relate;

    private List<Where> exprs;

    private int operator;

    private String column;

    private String alias;

    private int from;

    private boolean need;

    private String value;

    /**
     * Converts the stored int through CompareOp.fromCode on each call; the field itself stays an
     * int.
     */
    public CompareOp getOperatorType() {
        return CompareOp.fromCode(this.operator);
    }
}
