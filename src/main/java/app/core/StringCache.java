package app.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known strings (methods, header names and values), so parsed requests share one instance of each.
 */
public final class StringCache<T> {
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public void add(String name) {
        names.put(name, name);
    }

    /**
     * The value is ignored; only the name is kept.
     */
    public void add(String name, T value) {
        add(name);
    }

    /**
     * The cached instance equal to name, or name itself.
     */
    String intern(String name) {
        // Unknown names come back as given and are not added.
        return names.getOrDefault(name, name);
    }
}
