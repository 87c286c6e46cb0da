package org.talleto.addon.npm;

import lombok.Builder;
import lombok.Getter;

/**
 * The outcome of an npm audit request: the report on success, else the error, with the HTTP status to answer.
 */
@Getter
@Builder
public class NpmAuditResult {
    private final int status;
    private final boolean successful;
    private final String report;
    private final String error;
}
