/*
 * Enumerates basic user tags, each carrying the tag bit position that value() returns.
 */
package com.velsavan.enums;

/**
 * 用户基础标签，value 为 zen_user.tag 中的位序号（6..63）
 */
public enum UserBasicTag {
    FORBIDDEN(6), WECHAT(7);

    private final int value;

    UserBasicTag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
