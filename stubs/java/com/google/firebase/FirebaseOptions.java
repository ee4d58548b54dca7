/*
 * Stand-in for Firebase's FirebaseOptions (Google's servers are not reachable here): the builder
 * that this SDK fills before it initializes an app.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setApiKey(String apiKey) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
