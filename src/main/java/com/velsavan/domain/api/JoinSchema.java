/*
 * Extends ApiSchema with a left-side source, its own outputs and condition, and a Relate giving
 * the column pairing.
 */
package com.velsavan.domain.api;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * callSuper makes equality also compare the inherited ApiSchema fields.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class JoinSchema extends ApiSchema {

    private String left;

    private Relate relate;

    private List<String> leftOutput;

    private Where leftWhere;
}
