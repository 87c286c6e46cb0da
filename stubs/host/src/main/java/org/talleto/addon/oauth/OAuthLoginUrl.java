// Stand-in for the server core: one provider's login link as the UI lists it (label, URL, provider kind).
package org.talleto.addon.oauth;

public class OAuthLoginUrl {

    private String name;
    private String url;
    private OAuthProvidersTypeEnum type;

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public OAuthProvidersTypeEnum getType() {
        return type;
    }

    public static class Builder {
        private final OAuthLoginUrl loginUrl = new OAuthLoginUrl();

        public Builder name(String name) {
            loginUrl.name = name;
            return this;
        }

        public Builder url(String url) {
            loginUrl.url = url;
            return this;
        }

        public Builder type(OAuthProvidersTypeEnum type) {
            loginUrl.type = type;
            return this;
        }

        public OAuthLoginUrl build() {
            return loginUrl;
        }
    }
}
