package org.talleto.addon.go;

/**
 * The hosts whose Go modules the git fetchers know, by the prefix of their module paths or repository URLs.
 */
public enum GoGitProvider {

    Github("github.com"),
    Gopkgin("gopkg.in"),
    GoGoogleSource("go.googlesource.com"),
    CloudGoogleSource("cloud.google.com");

    private final String prefix;

    GoGitProvider(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
