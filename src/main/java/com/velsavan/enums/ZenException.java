/*
 * Predefined failures, each pairing a user-facing message with an action. asResult and asBytes
 * turn a constant into a failed ZenResult or its bytes.
 */
package com.velsavan.enums;

import com.velsavan.ZenResult;

/**
 * 预定义的错误结果
 */
public enum ZenException {
    FAIL("系统异常"),
    METHOD_ERROR("请求方式错误"),
    NO_LOGIN("用户未登录", ZenAction.GOLOGIN),
    NO_PERMISSION("没有访问权限"),
    ENGINE_API_NOT_FOUND("接口不存在"),
    RESOURCE_NOT_FOUND("资源不存在"),
    DUPLICATE("数据已存在"),
    ENGINE_FAIL("数据操作失败"),
    EXPIRE_FAIL("服务已过期"),
    TRAIL_FAIL("试用版不支持该功能");

    private final String message;
    private final ZenAction action;

    /**
     * Every constant except NO_LOGIN uses this constructor, so all of them except NO_LOGIN get
     * ZenAction.FAIL.
     */
    ZenException(String message) {
        this(message, ZenAction.FAIL);
    }

    ZenException(String message, ZenAction action) {
        this.message = message;
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public ZenAction getAction() {
        return action;
    }

    public ZenResult asResult() {
        return ZenResult.fail(this);
    }

    /**
     * 消息后附加说明，如 "接口不存在:user/list"
     */
    public ZenResult asResult(String detail) {
        // The detail replaces the result's message, joined to the message with a colon. A null
        // detail gives the text null after the colon.
        return ZenResult.fail(this).setMessage(message + ":" + detail);
    }

    public byte[] asBytes() {
        // Serializes a fresh failed result on every call.
        return asResult().toBytes();
    }
}
