/*
 * Implements the cache over a Redis server through a JedisPooled client: plain values are Redis
 * strings, while the counter maps of putAll, putCount, getCount, keys and increment are Redis
 * hashes. One instance is shared, created by the first getInstance call.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import redis.clients.jedis.JedisPooled;

@Getter
public final class RedisCache implements CacheStore {

    private static RedisCache instance = null;

    private final JedisPooled pool;

    private RedisCache(String server) {
        this.pool = new JedisPooled(server);
    }

    /**
     * The server is used only on the first call; later calls return the existing instance whatever
     * server they pass.
     */
    public static RedisCache getInstance(String server) {
        if (instance == null)
            instance = new RedisCache(server);
        return instance;
    }

    @Override
    public final void remove(String key) {
        pool.del(key);
    }

    @Override
    public final void put(String key, String val, Integer expire) {
        pool.set(key, val);
        // expire counts minutes and must not be null; 5 becomes a 300 second TTL, while 0 or less
        // leaves the key without expiry.
        if (expire > 0) pool.expire(key, expire * 60);
    }

    @Override
    public final void putAll(String key, Map<String, Integer> map) {
        Map<String, String> temp = new HashMap<String, String>();
        map.forEach((name, val) -> {
            temp.put(name, val.toString());
        });
        // HSET merges these fields into the hash and leaves other fields in place.
        pool.hset(key, temp);
    }

    @Override
    public final void putCount(String key, String field, int val) {
        pool.hset(key, field, Integer.toString(val));
    }

    @Override
    public final int getCount(String key, String field) {
        String countStr = pool.hget(key, field);
        if (countStr == null) return 0;
        return Integer.parseInt(countStr);
    }

    @Override
    public final Set<String> keys(String key) {
        Map<String, String> data = pool.hgetAll(key);
        if (data == null) return new HashSet<String>();
        else return data.keySet();
    }

    @Override
    public final String get(String key) {
        return pool.get(key);
    }

    @Override
    public final long increment(final String key, final String subKey, final int expire) {
        // The third argument goes to HINCRBY as the amount added, and the new total is returned.
        return pool.hincrBy(key, subKey,  expire);
    }

    @Override
    public final void clear() {
        // Empties the whole selected Redis database, not only the keys this class wrote.
        pool.flushDB();
    }

}
