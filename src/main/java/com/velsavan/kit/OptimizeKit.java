/*
 * Registers controllers, beans and hooks with ComponentRegistry under given names, and events with
 * EventBusKit.
 */
package com.velsavan.kit;

import com.velsavan.ZenController;
import com.velsavan.interfaces.IEvent;
import com.velsavan.interfaces.IHook;

import app.core.ComponentRegistry;
import app.core.EventBusKit;

/**
 * 预加载注册：由构建步骤生成的 preload() 调用，与容器扫描共用同一注册表
 */
public final class OptimizeKit {

    /**
     * Controllers go into the same bean container as registerBean uses.
     */
    public static void registerController(String name, ZenController controller) {
        ComponentRegistry.getContainer().addBean(name, controller);
    }

    public static void registerHook(String name, IHook hook) {
        ComponentRegistry.hookRegistry().add(name, hook);
    }

    public static void registerBean(String name, Object bean) {
        ComponentRegistry.getContainer().addBean(name, bean);
    }

    /**
     * The key is "cron_Class", or "_Class" when the event has no @Crontab.
     */
    public static void registerEvent(IEvent<?> event, String key) {
        // The cron part is the text before the first underscore. "abc_Foo" gives abc, while "_Foo"
        // (index 0) or a key without an underscore (index -1) gives null.
        int i = key.indexOf('_');
        EventBusKit.registerEvent(event, i > 0 ? key.substring(0, i) : null);
    }
}
