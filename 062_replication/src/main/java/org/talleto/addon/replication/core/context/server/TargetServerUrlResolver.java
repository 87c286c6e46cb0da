/*
 * Fills context.target from the settings URL. After checking that settings exist and the URL is
 * not blank, it creates a TargetServerInfo if none is present. modifyBy then splits the URL into a
 * base instance URL and a repo key, and TargetServerInfoResolver needs that instance URL before it
 * probes the target.
 */
package org.talleto.addon.replication.core.context.server;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.replication.ReplicationBaseSettings;
import org.talleto.addon.replication.core.context.ReplicationContext;

public abstract class TargetServerUrlResolver {

    private TargetServerUrlResolver() {
    }

    public static void resolveSettingsUrl(ReplicationContext<? extends ReplicationBaseSettings> context) {
        //Validation
        validateContext(context);

        // An existing target is reused, so an earlier version and id are kept and only instanceUrl
        // and repoKey are overwritten.
        if (context.target == null) {
            context.target = new TargetServerInfo();
        }

        final String targetUrl = context.settings.getUrl();
        context.target.modifyBy(targetUrl);
    }

    private static void validateContext(ReplicationContext<? extends ReplicationBaseSettings> context) {
        if (context.settings == null) {
            throw new IllegalArgumentException("Replication context settings cannot be null");
        } else if (StringUtils.isBlank(context.settings.getUrl())) {
            throw new IllegalArgumentException("Replication context settings URL cannot be blank");
        }
    }

}
