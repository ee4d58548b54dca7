/*
 * Callback for WebserviceHelper results; type echoes the caller's request label, so one listener
 * can tell its responses apart.
 */
package com.valdevik.sdk.network;

import com.android.volley.VolleyError;

public interface WebServiceCallBack {

    void onJSONResponse(String response, String type);

    void onFailure(String type, VolleyError error);
}
