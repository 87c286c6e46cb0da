// Stand-in for the server core: the default URLs of new remote repositories, by package type.
package org.talleto.repo.config;

public class RepoConfigDefaultValues {

    public enum DefaultUrl {
        GO("https://proxy.golang.org/");

        private final String url;

        DefaultUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The compressions a Debian local writes its Packages index in besides gzip, by default.
     */
    public static java.util.List<String> getDefaultDebianPackagesFileFormats() {
        return new java.util.ArrayList<>(java.util.Collections.singletonList("bz2"));
    }
}
