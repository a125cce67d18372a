/*
 * Enumerates result actions numbered 0 to 7 in declaration order, each exposed through getValue.
 */
package com.velsavan.enums;

/**
 * 返回结果的动作，getValue 为写入 JSON 的 action 值
 */
public enum ZenAction {
    SUCCESS(0), FAIL(1), END(2), GOLOGIN(3), JUMP(4), ORIGINAL(5), REDIRECT(6), REFRESH(7);

    private final int value;

    ZenAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
