/*
 * Three HTTP request modes, each carrying a fixed int code read via getValue.
 */
package com.velsavan.domain;

public enum HttpMode {
    GET(1),
    POST_AS_JSON(2),
    POST_AS_FORM(3);

    public final int getValue() {
        return value;
    }

    private final int value;
    private HttpMode(int value) {
        this.value = value;
    }
}
