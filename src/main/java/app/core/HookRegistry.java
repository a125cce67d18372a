/*
 * Keeps the hooks for each name in a list in the order added, so repeated add() calls for one name
 * accumulate rather than replace.
 */
package app.core;

import com.velsavan.interfaces.IHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 钩子注册表：钩子名 → 钩子列表
 */
public final class HookRegistry {
    private final Map<String, List<IHook>> hooks = new HashMap<>();

    public void add(String name, IHook hook) {
        hooks.computeIfAbsent(name, k -> new ArrayList<>()).add(hook);
    }

    /**
     * Null when no hook has this name.
     */
    public List<IHook> getHooks(String name) {
        return hooks.get(name);
    }
}
