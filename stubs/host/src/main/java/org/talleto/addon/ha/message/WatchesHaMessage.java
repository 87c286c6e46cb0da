// Stand-in for the server core: the cluster messages of watches added or removed on a node.
package org.talleto.addon.ha.message;

public abstract class WatchesHaMessage implements HaMessage {

    private final String publishingMemberId;

    protected WatchesHaMessage(String publishingMemberId) {
        this.publishingMemberId = publishingMemberId;
    }

    @Override
    public String getPublishingMemberId() {
        return publishingMemberId;
    }

    public static class AddWatch extends WatchesHaMessage {
        private final long nodeId;
        private final String username;
        private final long watchingSinceTime;

        public AddWatch(long nodeId, String username, long watchingSinceTime, String publishingMemberId) {
            super(publishingMemberId);
            this.nodeId = nodeId;
            this.username = username;
            this.watchingSinceTime = watchingSinceTime;
        }

        public long getNodeId() {
            return nodeId;
        }

        public String getUsername() {
            return username;
        }

        public long getWatchingSinceTime() {
            return watchingSinceTime;
        }

        @Override
        public String toString() {
            return "AddWatch{nodeId=" + nodeId + ", username='" + username + "', since=" + watchingSinceTime + "}";
        }
    }

    /**
     * A message about the watches of a path.
     */
    public abstract static class PathMessage extends WatchesHaMessage {
        private final String repoKey;
        private final String path;
        private final boolean folder;

        protected PathMessage(String repoKey, String path, boolean folder, String publishingMemberId) {
            super(publishingMemberId);
            this.repoKey = repoKey;
            this.path = path;
            this.folder = folder;
        }

        public String getRepoKey() {
            return repoKey;
        }

        public String getPath() {
            return path;
        }

        public boolean isFolder() {
            return folder;
        }
    }

    public static class DeleteAllWatches extends PathMessage {
        public DeleteAllWatches(String repoKey, String path, boolean folder, String publishingMemberId) {
            super(repoKey, path, folder, publishingMemberId);
        }
    }

    public static class DeleteUserWatches extends PathMessage {
        private final String username;

        public DeleteUserWatches(String repoKey, String path, boolean folder, String username,
                String publishingMemberId) {
            super(repoKey, path, folder, publishingMemberId);
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    public static class DeleteAllUserWatches extends WatchesHaMessage {
        private final String username;

        public DeleteAllUserWatches(String username, String publishingMemberId) {
            super(publishingMemberId);
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
