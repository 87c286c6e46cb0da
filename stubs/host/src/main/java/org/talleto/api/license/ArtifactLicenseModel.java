// Stand-in for the server core: a licence of the catalogue as the licences page edits it.
package org.talleto.api.license;

import java.io.Serializable;

public class ArtifactLicenseModel implements Serializable {

    private String name;
    private String longName;
    private String url;
    private String comments;
    private String regexp;
    private boolean approved;

    public ArtifactLicenseModel() {
    }

    public ArtifactLicenseModel(LicenseInfo info) {
        name = info.getName();
        longName = info.getLongName();
        url = info.getUrl();
        comments = info.getComments();
        regexp = info.getRegexp();
        approved = info.isApproved();
    }

    public LicenseInfo buildLicenseInfo() {
        LicenseInfo info = new LicenseInfo(name, regexp);
        info.setLongName(longName);
        info.setUrl(url);
        info.setComments(comments);
        info.setApproved(approved);
        return info;
    }

    /**
     * "Approved" or "Unapproved".
     */
    public String getStatus() {
        return approved ? "Approved" : "Unapproved";
    }

    public void changeStatus() {
        approved = !approved;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }
}
