/*
 * Method annotation retained at run time with one ZenMethod element, which is POST when none is
 * given.
 */
package com.velsavan.annotation;

import com.velsavan.enums.ZenMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识访问方法，为其设定请求方法
 */
@Target( ElementType.METHOD )  //注解所修饰的对象范围
@Retention( RetentionPolicy.RUNTIME )
public @interface MethodType {
    ZenMethod value() default ZenMethod.POST;
}
