/*
 * Interface a host app implements to receive a result string, a title and body pair, or an error
 * string.
 */
package com.valdevik.sdk;

public interface ValdeVikCallBacks {
    void onSuccess(String result);

    void onNotificationRecived(String title, String body);

    void onFailure(String error);

}
