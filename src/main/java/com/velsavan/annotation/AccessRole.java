/*
 * Runtime-retained type annotation carrying exactly one ZenRole, which falls back to CONSOLE when
 * the element is omitted.
 */
package com.velsavan.annotation;

import com.velsavan.enums.ZenRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识访问类，为其设定目标角色
 */
@Target({ElementType.TYPE})         //注解所修饰的对象范围
@Retention(RetentionPolicy.RUNTIME)  //注解会在class字节码文件中存在，在运行时可以通过反射获取到
public @interface AccessRole {
    ZenRole value() default ZenRole.CONSOLE;
}
