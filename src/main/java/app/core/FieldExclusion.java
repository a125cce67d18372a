/*
 * Gson exclusion strategy that skips any field whose name exactly equals one of the given names,
 * on every class; a null array skips nothing, and no class is ever excluded.
 */
package app.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;

/**
 * Gson排除字段策略，需要排除字段的作为参数传入即可
 */
public final class FieldExclusion implements ExclusionStrategy {
    private final String[] excludedNames;

    public FieldExclusion(String[] excludedNames) {
        this.excludedNames = excludedNames;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        if (excludedNames != null && Arrays.stream(excludedNames).anyMatch(name -> f.getName().equals(name))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
