/*
 * Mutable bean for one input parameter with a name, alias, value and int from code.
 */
package com.velsavan.domain.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class Parameter {

    private String name;

    private String alias;

    private String value;

    private int from;

    public Parameter() {
    }

    /**
     * The name-only constructor sets from to 1, while the no-arg one leaves it at 0.
     */
    public Parameter(String name) {
        this.name = name;
        this.from = 1;
    }
}
