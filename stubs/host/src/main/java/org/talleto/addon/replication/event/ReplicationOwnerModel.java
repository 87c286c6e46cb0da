// Stand-in for the server core: who owns a replication channel (repository, node, channel id and type, path prefix).
package org.talleto.addon.replication.event;

public class ReplicationOwnerModel {

    private String repoKey;
    private String owner;
    private String channelUuid;
    private String channelType;
    private String pathPrefix;

    public ReplicationOwnerModel() {
    }

    public ReplicationOwnerModel(String repoKey, String owner, String channelUuid, String channelType,
            String pathPrefix) {
        this.repoKey = repoKey;
        this.owner = owner;
        this.channelUuid = channelUuid;
        this.channelType = channelType;
        this.pathPrefix = pathPrefix;
    }

    public ChannelType retrieveChannelType() {
        return ChannelType.valueOf(channelType);
    }

    public String getRepoKey() {
        return repoKey;
    }

    public void setRepoKey(String repoKey) {
        this.repoKey = repoKey;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getChannelUuid() {
        return channelUuid;
    }

    public void setChannelUuid(String channelUuid) {
        this.channelUuid = channelUuid;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }
}
