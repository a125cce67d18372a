/*
 * Column pairing for a join: column, matching leftColumn and an int operator code.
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
public class Relate {

    private String column;

    private String leftColumn;

    private int operator;
}
