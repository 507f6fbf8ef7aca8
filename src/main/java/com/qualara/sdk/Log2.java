package com.qualara.sdk;

import android.util.Log;

public final class Log2 {
    public static String format(String str, Object... objArr) {
        if (objArr == null || objArr.length == 0) {
            return str;
        }
        try {
            return String.format(str, objArr);
        } catch (Throwable th) {
            th.printStackTrace();
            return str;
        }
    }

    public static void logError(Throwable th, String str, Object... objArr) {
        Log.e("RhythmSDK", format(str, objArr), th);
    }

    public static void logError(String str, Object... objArr) {
        Log.e("RhythmSDK", format(str, objArr));
    }

    public static void logWarning(Throwable th, String str, Object... objArr) {
        Log.w("RhythmSDK", format(str, objArr), th);
    }

    public static void logWarning(String str, Object... objArr) {
        Log.w("RhythmSDK", format(str, objArr));
    }

    public static void logInfo(String str, Object... objArr) {
        Log.i("RhythmSDK", format(str, objArr));
    }

    public static void debug(String str, Object... objArr) {
        Log.d("RhythmSDK", format(str, objArr));
    }

    public static void error(String str, Object... objArr) {
        logError(str, objArr);
    }

    public static void logException(Throwable th, String str, Object... objArr) {
        logError(th, str, objArr);
    }
}
