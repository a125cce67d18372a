package com.velsavan.interfaces;

/**
 * 事件处理器；实现类在 execute 上加 @Subscribe 接收 T 类型的事件
 */
public interface IEvent<T> {
    /**
     * EventKit.trigger returns before this runs.
     */
    void execute(T event);
}
