/*
 * Pairs a parameter name with a resolved Object value and an int type.
 */
package com.velsavan.domain.api;

import com.velsavan.kit.StringKit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ParameterValue {

    private String name;

    private Object value;

    private int type;

    public ParameterValue() {
    }

    /**
     * Takes only the parameter's name, converted by StringKit.toSnakeName, and ignores its alias,
     * value and from; a null parameter fails on getName.
     */
    public ParameterValue(Parameter parameter, Object value, int type) {
        setValue(value);
        setType(type);
        setName(StringKit.toSnakeName(parameter.getName()));
    }
}
