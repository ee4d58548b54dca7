/*
 * Sends the SDK's HTTP requests through the shared Volley queue and reports each outcome to a
 * WebServiceCallBack, together with the caller's type label. postData issues a GET with no body,
 * filters out HTML pages and shields the caller from exceptions thrown in its callback.
 * postDataInBody sends a JSON POST only when a network is active and re-sends once on error. Both
 * give each request a single 40-second attempt, and results arrive through Volley's delivery,
 * which by default is the main thread.
 */
package com.valdevik.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.valdevik.sdk.helpers.MessagesOrLogs;
import com.valdevik.sdk.helpers.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class WebserviceHelper {

    /**
     * Used for the request queue, the Toast and the connectivity check.
     */
    Context context;
    // Set by the first re-send, so a failed body request is sent once more at most.
    private boolean resent;

    public WebserviceHelper(Context context) {
        this.context = context;
    }

    /**
     * Sends a GET with no body, so any parameters must already be in the URL. Every call uses the
     * process's one RequestQueue.
     */
    public void postData(final String url, final String type, final WebServiceCallBack callBack) {
        MessagesOrLogs.showDebugLog("URL===============>" + url);
        RequestQueue queue = Utils.getRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MessagesOrLogs.showDebugLog("response" + response);
                        // An HTML page instead of JSON means the network is intercepting requests
                        if (!response.startsWith("<html>")
                                && !response.startsWith("<HTML>")) {
                            // An exception thrown by the callback is logged and dropped here, so
                            // the caller gets no onFailure for it.
                            try {
                                callBack.onJSONResponse(response, type);

                            } catch (Exception e) {
                                MessagesOrLogs.traceStack(e);
                            }
                        } else {
                            // Neither callback method runs in this branch. The match is exact: a
                            // page starting with <!DOCTYPE html> or <Html> does not match and is
                            // passed on to onJSONResponse.
                            Toast.makeText(context, "Please check your network",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MessagesOrLogs.showDebugLog("error" + error);
                        callBack.onFailure(type, error);

                    }
                }
        );
        // The arguments are timeout in ms, maximum retries and backoff multiplier, which gives one
        // 40000 ms attempt with no Volley-level retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                0));

        queue.add(stringRequest);
    }

    public void postDataInBody(final String url, final String type, final WebServiceCallBack callBack, final JSONObject jsonParams) {
        MessagesOrLogs.showDebugLog("URL===============>" + url);
        MessagesOrLogs.showDebugLog("jsonParams===============>" + jsonParams);

        // With no active network, nothing is queued and neither callback runs, so a caller waiting
        // for a result gets none.
        if (isNetworkConnected()) {
            RequestQueue requestQueue = Utils.getRequestQueue(context);
            // jsonParams must be non-null, because its text is taken here before the request
            // exists. The body is fixed at this point, so later changes to jsonParams affect only
            // a re-send, which reads it again.
            final String requestBody = jsonParams.toString();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    MessagesOrLogs.showDebugLog("response======>" + response);
                    // Unlike postData, there is no HTML check and no catch here, so an exception
                    // from the callback reaches Volley's delivery code.
                    callBack.onJSONResponse(response, type);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MessagesOrLogs.showDebugError("error======>" + error);
                    // The same request is re-sent once before onFailure is reported, and each
                    // failed attempt calls onFailure.
                    if (!resent) {
                        // resent belongs to this helper instance and is never cleared, so only the
                        // first failure in the instance's lifetime is re-sent; every later failed
                        // call goes straight to onFailure.
                        resent = true;
                        // The re-send checks isNetworkConnected again, so if the network has
                        // dropped by then, nothing is sent and no further callback follows.
                        postDataInBody(url,type, callBack, jsonParams);
                    }
                    callBack.onFailure(type, error);

                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Encodes the text that was fixed when the request was built. UTF-8 is a
                        // charset every Java platform must support.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {


                    MessagesOrLogs.showDebugLog("In parseNetworkResponse response======>" + response.toString());
                    MessagesOrLogs.showDebugLog("In parseNetworkResponse response======>" + response.data);
                    MessagesOrLogs.showDebugLog("In parseNetworkResponse response======>" + new String(response.data));
                    String responseString = "";
                    if (response != null) {
                        // new String uses the platform default charset, which is UTF-8 on Android,
                        // instead of any charset named in the response headers.
                        responseString = new String(response.data);
                    }

                    return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                    0,
                    0));

            requestQueue.add(stringRequest);
        }

    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected, even one that is still connecting or has no
        // internet access.
        return cm.getActiveNetworkInfo() != null;
    }

}
