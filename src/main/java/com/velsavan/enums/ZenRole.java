/*
 * Enumerates user roles with their tag bit positions and maps stored numbers back to roles.
 */
package com.velsavan.enums;

/**
 * 角色，value 为 zen_user.tag 中的位序号；ANONYMITY 不占位
 */
public enum ZenRole {
    ANONYMITY(0), SIGNATURE(1), ADMIN(2), CONSOLE(3), SUPPER(4), DEVELOPER(5);

    private final int value;

    ZenRole(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * 未知的值按 SIGNATURE 处理
     */
    public static ZenRole getByValue(int value) {
        // Searches the six constants in order. For example, 2 gives ADMIN, while 9 or -1 fall back
        // to SIGNATURE.
        for (ZenRole role : values()) {
            if (role.value == value) {
                return role;
            }
        }
        return SIGNATURE;
    }
}
