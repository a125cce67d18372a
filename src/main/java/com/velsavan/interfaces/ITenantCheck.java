package com.velsavan.interfaces;

import com.velsavan.ZenData;

/**
 * 多租户检查，返回 false 时拒绝请求
 */
public interface ITenantCheck {
    /**
     * A false answer yields the NO_PERMISSION message.
     */
    boolean execute(ZenData data);
}
