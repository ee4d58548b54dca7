package com.valdevik.sdk.push;

import com.valdevik.sdk.helpers.MessagesOrLogs;

/**
 * Writes SDK logs under the TRUE_PUSH_SDK tag through MessagesOrLogs. The calls without an
 * argument carry no message, so they log the method that called them.
 */
public final class Logger {

    public static void debug() {
        MessagesOrLogs.showDebugLog(caller());
    }

    public static void debug(String message) {
        MessagesOrLogs.showDebugLog(message);
    }

    public static void log(String message) {
        MessagesOrLogs.showDebugLog(message);
    }

    public static void verbose() {
        MessagesOrLogs.showDebugLog(caller());
    }

    public static void info() {
        MessagesOrLogs.showDebugInfo(caller());
    }

    public static void info(String message) {
        MessagesOrLogs.showDebugInfo(message);
    }

    public static void warn() {
        MessagesOrLogs.showDebugError(caller());
    }

    public static void warn(String message) {
        MessagesOrLogs.showDebugError(message);
    }

    public static void error() {
        MessagesOrLogs.showDebugError(caller());
    }

    public static void error(Exception e) {
        MessagesOrLogs.showDebugError(String.valueOf(e));
        MessagesOrLogs.traceStack(e);
    }

    public static void log(Exception e) {
        error(e);
    }

    /**
     * The method that called the Logger method, as "Class.method:line".
     */
    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}
