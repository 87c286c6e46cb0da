// Stand-in for the server core: Xray's view of one artifact (index status, when it changed, blocked and why).
package org.talleto.addon.xray;

public interface ArtifactXrayInfo {

    /**
     * Nothing known: Xray could not answer.
     */
    ArtifactXrayInfo EMPTY = new ArtifactXrayInfo() {
        @Override
        public String getIndexStatus() {
            return null;
        }

        @Override
        public Long getIndexLastUpdated() {
            return null;
        }

        @Override
        public boolean isArtifactProcessed() {
            return false;
        }

        @Override
        public boolean isBlocked() {
            return false;
        }

        @Override
        public String getBlockReason() {
            return null;
        }

        @Override
        public String getDetailsUrl() {
            return null;
        }
    };

    String getIndexStatus();

    Long getIndexLastUpdated();

    boolean isArtifactProcessed();

    boolean isBlocked();

    String getBlockReason();

    String getDetailsUrl();
}
