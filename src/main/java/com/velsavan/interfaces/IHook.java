/*
 * Hook pair: before inspects the request data, after receives the data and the result.
 */
package com.velsavan.interfaces;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;

/**
 * 钩子：before 返回失败或 END 动作时中断请求
 */
public interface IHook {
    ZenResult before(ZenData data);

    void after(ZenData data, ZenResult result);
}
