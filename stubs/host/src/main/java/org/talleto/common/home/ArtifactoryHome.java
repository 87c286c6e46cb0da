// Stand-in for the server core: the home folder as the later parts name it, the same home (org.talleto.common.ArtifactoryHome).
package org.talleto.common.home;

public final class ArtifactoryHome {

    private ArtifactoryHome() {
    }

    public static org.talleto.common.ArtifactoryHome get() {
        return org.talleto.common.ArtifactoryHome.get();
    }
}
