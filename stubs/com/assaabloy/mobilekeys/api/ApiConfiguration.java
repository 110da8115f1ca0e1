package com.assaabloy.mobilekeys.api;

/**
 * Stand-in for the Mobile Keys SDK's application configuration (the SDK is served by no registry).
 */
public class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;

    private ApiConfiguration(Builder builder) {
        applicationId = builder.applicationId;
        applicationDescription = builder.applicationDescription;
    }

    public static class Builder {
        private String applicationId;
        private String applicationDescription;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
