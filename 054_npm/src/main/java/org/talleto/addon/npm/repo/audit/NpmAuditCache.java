/*
 * Declares storing and looking up npm audit reports per repository, keyed by quick-or-full mode
 * and checksum, plus an enablement check.
 */
package org.talleto.addon.npm.repo.audit;

import org.springframework.stereotype.Component;

@Component
public interface NpmAuditCache {

    void put(String repoKey, boolean isQuick, String auditChecksum, String auditReport);

    String get(String repoKey, boolean isQuick, String auditChecksum);

    boolean isEnabledForRepo(String repoKey);

}
