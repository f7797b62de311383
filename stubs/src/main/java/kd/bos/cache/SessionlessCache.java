/*
 * Stand-in of the platform's sessionless cache of a region: values kept in memory until their timeout.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionlessCache<T> {

    private static final class Entry<T> {
        private final T value;
        private final long expiresAt;

        private Entry(T value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Entry<T>> values = new ConcurrentHashMap<>();

    SessionlessCache() {
    }

    public void put(String key, T value, int timeoutSeconds) {
        values.put(key, new Entry<>(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /** The value, or null when there is none or it has expired. */
    public T get(String key) {
        Entry<T> entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return entry.value;
    }
}
