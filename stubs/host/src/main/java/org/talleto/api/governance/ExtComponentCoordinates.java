// Stand-in for the server core: the coordinates of a governed component (namespace, group, name, external id).
package org.talleto.api.governance;

public class ExtComponentCoordinates implements java.io.Serializable {
    private String nameSpace;
    private String groupId;
    private String name;
    private String coordinates;
    private String externalId;
    private String mailCompatibleCoordinates;

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getMailCompatibleCoordinates() {
        return mailCompatibleCoordinates;
    }

    public void setMailCompatibleCoordinates(String mailCompatibleCoordinates) {
        this.mailCompatibleCoordinates = mailCompatibleCoordinates;
    }
}
