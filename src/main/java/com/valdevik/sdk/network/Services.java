/*
 * Endpoint addresses for the SDK's backend, each built by appending a path to one base address.
 * They are package-private, so only the network package uses them.
 */
package com.valdevik.sdk.network;

class Services {
    private static final String BASE_URL = " https://api.pushsdk.example/android/api/v1/";

    static final String POST_DEVICE_INFO = BASE_URL + "addSubscriber";

    static final String GET_SENDER_ID = BASE_URL + "getSenderId";

    static final String ADD_TAGS = BASE_URL + "addTags";
    static final String ADD_USER_ID = BASE_URL + "addTags";
    static final String REMOVE_TAGS = BASE_URL + "removeTags";
    static final String GET_TAGS = BASE_URL + "getTags";


    //Reporting Services
    static final String UPDATE_CAMPAIGN_STATS = BASE_URL + "updateCampaignStats";
    static final String UPDATE_VISIT_STATS = BASE_URL + "updateVisit";

}
