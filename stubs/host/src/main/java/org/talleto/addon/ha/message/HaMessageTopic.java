// Stand-in for the server core: the cluster's message topics, by name.
package org.talleto.addon.ha.message;

public enum HaMessageTopic {
    CALCULATE_DEBIAN("debianCalculate"),
    CALCULATE_OPKG("opkgCalculate"),
    NUPKG_TOPIC("nupkgTopic"),
    WATCHES_TOPIC("watchesTopic"),
    ACL_CHANGE_TOPIC("aclChangeTopic"),
    LICENSES_CHANGE_TOPIC("licensesChangeTopic"),
    CONFIG_CHANGE_TOPIC("configChangeTopic"),
    OFFLINE_TOPIC("offlineTopic");

    private final String topicName;

    HaMessageTopic(String topicName) {
        this.topicName = topicName;
    }

    public String topicName() {
        return topicName;
    }
}
