/*
 * Receives a request's reply text or error, with its request name.
 */
package com.valdevik.sdk.push;

import com.android.volley.VolleyError;

public interface ResponseCallback {

    void onResponse(String jsonResponse, String requestName);

    void onError(String requestName, VolleyError volleyError);

}
