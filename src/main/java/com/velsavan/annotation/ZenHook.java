/*
 * Runtime annotation with no @Target limit and one required string element.
 */
package com.velsavan.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ZenHook {
    /**
     * 要监听的实体类
     */
    String value();
}
