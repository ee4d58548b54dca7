/*
 * Receives a request's reply with the tag it was sent under, or its Volley error.
 */
package com.valdevik.sdk.push;

import com.android.volley.VolleyError;

public interface ResponseListener{
    void onResponse(String response, String method);
    void onError(VolleyError error);
}
