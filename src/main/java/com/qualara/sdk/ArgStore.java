/*
 * Parks argument arrays under generated string keys so they can be passed along as a single string
 * and collected later.
 */
package com.qualara.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ArgStore {
    private static final AtomicInteger nextKey = new AtomicInteger(1);
    private static final Map<String, Object[]> entries = Collections.synchronizedMap(new HashMap());

    /**
     * Keys come from a shared counter starting at 1, so successive calls get "1", "2" and so on.
     */
    public static String store(Object... args) {
        String key = String.valueOf(nextKey.getAndIncrement());
        entries.put(key, args);
        return key;
    }

    /**
     * Removes the entry, so a second take of the same key returns null.
     */
    public static Object[] take(String key) {
        Object[] args = entries.get(key);
        entries.remove(key);
        return args;
    }
}
