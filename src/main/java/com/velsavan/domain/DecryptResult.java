/*
 * Value and time pair; the explicit constructor leaves no no-arg constructor.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class DecryptResult {

    private String value;
    private long time;

    public DecryptResult(String value, long time) {
        this.value = value;
        this.time = time;
    }
}
