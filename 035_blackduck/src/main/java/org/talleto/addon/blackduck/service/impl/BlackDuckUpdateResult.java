package org.talleto.addon.blackduck.service.impl;

/**
 * What was done with one request of a build: created (the message is the new request's id), changed, skipped or
 * failed (the message says why).
 */
public class BlackDuckUpdateResult {

    public enum UpdateStatus {
        create, deleteOrUpdate, skip, error
    }

    public final BlackDuckRequestInfo requestInfo;
    public final UpdateStatus updateStatus;
    private String message;

    public BlackDuckUpdateResult(BlackDuckRequestInfo requestInfo, UpdateStatus updateStatus) {
        this.requestInfo = requestInfo;
        this.updateStatus = updateStatus;
    }

    public BlackDuckUpdateResult message(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return updateStatus + (message != null ? " (" + message + ")" : "") + " " + requestInfo;
    }
}
