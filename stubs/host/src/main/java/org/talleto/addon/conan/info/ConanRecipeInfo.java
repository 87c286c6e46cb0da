// Stand-in for the server core: what the web UI shows of a Conan recipe.
package org.talleto.addon.conan.info;

import lombok.Getter;

@Getter
public class ConanRecipeInfo {
    private String name;
    private String version;
    private String user;
    private String channel;
    private String reference;
    private String author;
    private String url;
    private String license;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ConanRecipeInfo info = new ConanRecipeInfo();

        public Builder name(String name) { info.name = name; return this; }

        public Builder version(String version) { info.version = version; return this; }

        public Builder user(String user) { info.user = user; return this; }

        public Builder channel(String channel) { info.channel = channel; return this; }

        public Builder reference(String reference) { info.reference = reference; return this; }

        public Builder author(String author) { info.author = author; return this; }

        public Builder url(String url) { info.url = url; return this; }

        public Builder license(String license) { info.license = license; return this; }

        public ConanRecipeInfo create() {
            return info;
        }
    }
}
