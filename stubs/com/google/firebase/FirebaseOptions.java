// Stand-in for Firebase's FirebaseOptions: the values an app is set up with, kept as given and never read.
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String storageBucket;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
        applicationId = builder.applicationId;
        databaseUrl = builder.databaseUrl;
        storageBucket = builder.storageBucket;
        gcmSenderId = builder.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String storageBucket;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // No value is checked here, while the real build throws IllegalStateException when
            // applicationId is empty or unset.
            return new FirebaseOptions(this);
        }
    }
}
