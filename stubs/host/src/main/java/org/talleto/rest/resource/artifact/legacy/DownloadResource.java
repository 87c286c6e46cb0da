// Stand-in for the server core: the legacy download REST resource; only its content modes are used here (none: a
// byte count only; progress: a dot per mark of bytes).
package org.talleto.rest.resource.artifact.legacy;

public class DownloadResource {

    public enum Content {
        none, progress
    }
}
