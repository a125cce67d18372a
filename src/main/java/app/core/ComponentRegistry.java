/*
 * Static holders for the shared ContainerBuilder, the HookRegistry and the current ApiEngine.
 */
package app.core;

import lombok.Getter;

/**
 * 组件注册中心：容器、钩子和API引擎
 */
public final class ComponentRegistry {
    @Getter
    private static final ContainerBuilder container = new ContainerBuilder();
    private static final HookRegistry hooks = new HookRegistry();
    /**
     * The last ApiEngine built; its constructor registers it.
     */
    private static ApiEngine engine;

    public static void register(ApiEngine apiEngine) {
        // Each registration replaces the previous engine; the three getters below all return this
        // same reference, which is null before any registration.
        engine = apiEngine;
    }

    public static ApiEngine getExecutor() {
        return engine;
    }

    public static ApiEngine dataEngine() {
        return engine;
    }

    public static ApiEngine getInstance() {
        return engine;
    }

    public static HookRegistry hookRegistry() {
        return hooks;
    }
}
