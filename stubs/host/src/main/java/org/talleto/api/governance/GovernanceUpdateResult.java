// Stand-in for the server core: what the governance add-on did with one request of a build (created: the message is the new request's id).
package org.talleto.api.governance;

public class GovernanceUpdateResult {

    public enum UpdateStatus {
        create, deleteOrUpdate, skip, error
    }

    public final GovernanceRequestInfo requestInfo;
    public final UpdateStatus updateStatus;
    private String message;

    /**
     * The status by its name (create, deleteOrUpdate, skip, error).
     */
    public GovernanceUpdateResult(GovernanceRequestInfo requestInfo, String updateStatus) {
        this.requestInfo = requestInfo;
        this.updateStatus = UpdateStatus.valueOf(updateStatus);
    }

    public GovernanceUpdateResult message(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }
}
