/*
 * Wraps Android logging under one tag, formatting each message with printf-style arguments first.
 * The error, warning, info and debug variants, including the error and logException aliases, all
 * pass through format before reaching Log.e, Log.w, Log.i or Log.d.
 */
package com.qualara.sdk;

import android.util.Log;

public final class Log2 {
    public static String format(String message, Object... args) {
        // With no arguments the message is returned untouched, so a literal '%' is not read as a
        // format specifier.
        if (args == null || args.length == 0) {
            return message;
        }
        // A bad pattern or a mismatched argument makes String.format throw; the stack trace is
        // printed and the raw message is logged instead, so formatting errors do not propagate.
        try {
            return String.format(message, args);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return message;
        }
    }

    public static void logError(Throwable throwable, String message, Object... args) {
        Log.e("RhythmSDK", format(message, args), throwable);
    }

    public static void logError(String message, Object... args) {
        Log.e("RhythmSDK", format(message, args));
    }

    public static void logWarning(Throwable throwable, String message, Object... args) {
        Log.w("RhythmSDK", format(message, args), throwable);
    }

    public static void logWarning(String message, Object... args) {
        Log.w("RhythmSDK", format(message, args));
    }

    public static void logInfo(String message, Object... args) {
        Log.i("RhythmSDK", format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d("RhythmSDK", format(message, args));
    }

    public static void error(String message, Object... args) {
        logError(message, args);
    }

    public static void logException(Throwable throwable, String message, Object... args) {
        logError(throwable, message, args);
    }
}
