/*
 * Posts a JSON object to a URL through Volley's shared request queue and passes the text reply,
 * with the caller's request id, to a ResponseListener. The request is queued only when the device
 * reports an active network; otherwise nothing is sent and the listener is never called. Volley's
 * own retries are turned off, and a failure instead triggers one manual re-send per sender
 * instance, with the error still reported to the listener.
 */
package com.valdevik.sdk.push;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.valdevik.sdk.helpers.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class JsonRequestSender {
    Context context;
    // Set by the first re-send, so a failed request is sent once more at most.
    private boolean resent;

    public JsonRequestSender(Context context) {
        this.context = context;
    }

    public final void sendJsonRequest(final String url, final String requestId, final ResponseListener listener, final JSONObject json) {
        Logger.debug();
        Logger.debug();
        if (isNetworkAvailable()) {
            RequestQueue requestQueue = Utils.getRequestQueue(this.context);
            // The body is fixed as a string here, so the re-send below serializes the same json
            // object again.
            final String requestBody = json.toString();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                public final void onResponse(String response) {
                    Logger.debug();
                    listener.onResponse(response, requestId);
                }
            }, new Response.ErrorListener() {
                public final void onErrorResponse(VolleyError error) {
                    Logger.error();
                    // Send the same request again once, then report the failure
                    if (!resent) {
                        resent = true;
                        JsonRequestSender.this.sendJsonRequest(url, requestId, listener, json);
                    }
                    listener.onError(error);
                }
            }) {
                public final String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                public final byte[] getBody() {
                    try {
                        if (requestBody == null) {
                            return null;
                        }
                        return requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    }
                    return null;
                }

                protected final Response<String> parseNetworkResponse(NetworkResponse response) {
                    Logger.debug();
                    Logger.debug();
                    Logger.debug();
                    String responseString = "";
                    if (response != null) {
                        // new String(byte[]) decodes with the platform default charset, not one
                        // taken from the response headers.
                        responseString = new String(response.data);
                    }
                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            // 40000 ms timeout, zero Volley retries and a zero backoff multiplier, so each queued
            // attempt goes out exactly once.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0.0F));
            requestQueue.add(stringRequest);
        }
    }

    private boolean isNetworkAvailable() {
        // A non-null active network info counts as available; its connected state is not checked.
        if (((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) {
            return true;
        }
        return false;
    }
}
