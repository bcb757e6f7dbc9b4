package com.xiaomi.onetrack;

/** Stand-in for the OneTrack SDK's configuration (see {@link OneTrack}). */
public class Configuration {
    public final String appId;
    public final String channel;
    public final OneTrack.Mode mode;
    public final boolean useCustomPrivacyPolicy;

    private Configuration(Builder builder) {
        this.appId = builder.appId;
        this.channel = builder.channel;
        this.mode = builder.mode;
        this.useCustomPrivacyPolicy = builder.useCustomPrivacyPolicy;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode;
        private boolean useCustomPrivacyPolicy;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean useCustomPrivacyPolicy) {
            this.useCustomPrivacyPolicy = useCustomPrivacyPolicy;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
