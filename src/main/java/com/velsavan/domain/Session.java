/*
 * Gives one id its own view of CacheKit by prefixing each entry name with that id, so two sessions
 * never address the same key.
 */
package com.velsavan.domain;

import com.velsavan.kit.CacheKit;

public class Session {
    
    private final String id;
    
    public Session (String id) {
        this.id = id;
    }
    
    public <T> T get (String name, Class<T> classOfT) {
        return CacheKit.get(this.getKey(name), classOfT);
    }
    
    public <T> T getWithClean (String name, Class<T> classOfT) {
        return CacheKit.getWithClean(this.getKey(name), classOfT);
    }
    
    public Object get (String name) {
        return CacheKit.get(this.getKey(name));
    }
    
    public Object getWithClean (String name) {
        return CacheKit.getWithClean(this.getKey(name));
    }
    
    /**
     * Each write passes 120 to CacheKit as its third argument, and CacheKit sets how that value is
     * used.
     */
    public void set (String name, Object data) {
        CacheKit.set(this.getKey(name), data, 120);
    }

    /**
     * For id "abc" and name "cart" the key is "abc-cart".
     */
    private String getKey(String name) {
        return id + '-' + name;
    }
    
    
}
