/*
 * Request method choices for handlers, as used by the MethodType annotation.
 */
package com.velsavan.enums;

public enum ZenMethod {
    GET, POST, ALL
}
