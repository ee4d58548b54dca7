/*
 * Posts a JSON body to a URL with Volley and hands the reply or error, tagged with a request name,
 * to a ResponseCallback. Nothing is sent, and neither callback runs, when no active network is
 * reported. Volley's own retries are turned off, so the single resend in the error listener is the
 * only retry, and it is counted per RequestSender instance.
 */
package com.valdevik.sdk.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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

public final class RequestSender {


    Context context;
    // Set by the first resend, so a failed request is sent once more at most.
    private boolean resent;

    public RequestSender(Context context) {
        this.context = context;
    }

    public final void sendRequest(final String urlPath, final String requestName, final
    ResponseCallback myResponseCallback, final JSONObject jsonParams) {
        Logger.info("URL===============>"+urlPath);
        Logger.info("jsonParams===============>"+jsonParams);

        if (!isNetworkAvailable()) {
            return;
        }

        // One queue serves every call.
        RequestQueue queue = Utils.getRequestQueue(context);

        // Serialized once here; getBody encodes this string as UTF-8 each time Volley asks for it.
        final String requestBody = jsonParams.toString();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                urlPath, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Logger.info("response======>"+response);
                // The request name lets one callback tell apart replies from different endpoints.
                myResponseCallback.onResponse(response, requestName);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.warn("error======>"+error);

                // Resend the same request once, then report the failure
                if (!resent) {
                    resent = true;
                    // The resend reuses the same URL, name, callback and parameters, and builds a
                    // fresh request object.
                    sendRequest(urlPath, requestName, myResponseCallback, jsonParams);
                }

                myResponseCallback.onError(requestName, error);
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";

                Logger.info("In parseNetworkResponse response======>"+response.toString());
                Logger.info("In parseNetworkResponse response======>"+response.data);
                Logger.info("In parseNetworkResponse response======>"+new String(response.data));

                if (response != null) {
                    responseString = new String(response.data);
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // A 40000 ms timeout with zero Volley retries and no backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 0,
                0.0F));
        queue.add(stringRequest);
    }

    /**
     * True exactly when getActiveNetworkInfo returns non-null; its connected state is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return true;
        } else {
            return false;
        }
    }

}
