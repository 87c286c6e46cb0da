// Stand-in for the server core: a release of the server, ordered by its dotted version number.
package org.talleto.version;

public class ArtifactoryVersion implements Comparable<ArtifactoryVersion> {

    private final String version;

    public ArtifactoryVersion(String version) {
        this.version = version;
    }

    public boolean before(ArtifactoryVersion other) {
        return compareTo(other) < 0;
    }

    public boolean after(ArtifactoryVersion other) {
        return compareTo(other) > 0;
    }

    public boolean afterOrEqual(ArtifactoryVersion other) {
        return compareTo(other) >= 0;
    }

    /**
     * The version this server runs (the settings' "version").
     */
    public static ArtifactoryVersion getCurrent() {
        return new ArtifactoryVersion(org.talleto.api.context.ContextHelper.get().getVersionProvider().getRunning()
                .getVersionName());
    }

    public boolean beforeOrEqual(ArtifactoryVersion other) {
        return compareTo(other) <= 0;
    }

    @Override
    public int compareTo(ArtifactoryVersion other) {
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? number(mine[i]) : 0;
            int b = i < theirs.length ? number(theirs[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public String toString() {
        return version;
    }
}
