/*
 * Hands events to EventBusKit.post for the subscribed IEvent handlers.
 */
package com.velsavan.kit;

import app.core.EventBusKit;

public class EventKit {

    /**
     * 发送事件，由订阅该类型的 IEvent 异步处理
     */
    static public void trigger(Object event) {
        EventBusKit.post(event);
    }
}
