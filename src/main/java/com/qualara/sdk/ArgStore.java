package com.qualara.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ArgStore {
    private static final AtomicInteger nextKey = new AtomicInteger(1);
    private static final Map<String, Object[]> entries = Collections.synchronizedMap(new HashMap());

    public static String store(Object... objArr) {
        String valueOf = String.valueOf(nextKey.getAndIncrement());
        entries.put(valueOf, objArr);
        return valueOf;
    }

    public static Object[] take(String str) {
        Object[] objArr = entries.get(str);
        entries.remove(str);
        return objArr;
    }
}
