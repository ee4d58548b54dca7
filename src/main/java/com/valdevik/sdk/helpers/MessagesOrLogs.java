/*
 * Static logging helpers that send all SDK messages to Android's Log under one shared tag, so the
 * SDK's output can be filtered together. The debug, info and error calls map to Log.d, Log.i and
 * Log.e.
 */
package com.valdevik.sdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MessagesOrLogs extends Activity {

    public static void showToastMessage(Context ctx, String message) {
    }


    public static void showDebugLog(String message) {
        Log.d("TRUE_PUSH_SDK", message);
    }

    public static void showDebugInfo(String message) {
        Log.i("TRUE_PUSH_SDK", message);
    }

    public static void showDebugError(String message) {
        Log.e("TRUE_PUSH_SDK", message);
    }

    public static void traceStack(Exception ex) {
        ex.printStackTrace();
    }
}
