/*
 * Validates replication settings before a new central config is saved, and aborts the save by
 * throwing. Local and remote replications are checked together. Any replication at all is rejected
 * under an Edge license. An enabled replication needs a cron expression that parses and will fire
 * again. Every replication, enabled or not, needs a non-blank replication key.
 */
package org.talleto.addon.replication.core;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.config.ConfigurationException;
import org.talleto.config.CronConfigurationException;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReplicationConfigurationChangesInterceptor implements ConfigurationChangesInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ReplicationConfigurationChangesInterceptor.class);

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void onBeforeSave(CentralConfigDescriptor newDescriptor) {

        List<ReplicationBaseDescriptor> replications = Lists.newArrayList();
        // Either list may be null, and a null list adds nothing to the check.
        if (newDescriptor.getLocalReplications() != null) {
            replications.addAll(newDescriptor.getLocalReplications());
        }
        if (newDescriptor.getRemoteReplications() != null) {
            replications.addAll(newDescriptor.getRemoteReplications());
        }

        // The license check comes before the per-replication checks, so the Edge error wins even
        // when cron or key settings are also bad.
        if (addonsManager.isEdgeLicensed() && !replications.isEmpty()) {
            throw new RuntimeException("Replications are not supported with Edge Artifactory license");
        }

        for (ReplicationBaseDescriptor descriptor : replications) {
            // A disabled replication may keep an invalid or missing cron expression.
            if (descriptor.isEnabled()) {
                String expression = descriptor.getCronExp();
                if (!isValidExpression(expression)) {
                    throw new CronConfigurationException(
                            "Invalid cron expression detected on repository " + descriptor.getRepoKey() + ": "
                                    + expression);
                }
            }
            // The message says push for local replications and adds their URL; any other
            // descriptor is reported as pull.
            if (StringUtils.isBlank(descriptor.getReplicationKey())) {
                throw new ConfigurationException("Replication key is missing for " + (
                        descriptor instanceof LocalReplicationDescriptor ? "push" : "pull") + " replication for repo "
                        + descriptor.getRepoKey() + (
                        descriptor instanceof LocalReplicationDescriptor ? " and url " + (
                                (LocalReplicationDescriptor) descriptor).getUrl() : ""));
            }
        }
    }

    /**
     * Returns false for null, for a parse failure and for a schedule with no future firing time;
     * it never throws for a bad expression.
     */
    public final boolean isValidExpression(final String expression) {
        if (expression == null) {
            return false;
        }
        try {
            CronExpression cronExpression = new CronExpression(expression);
            if (cronExpression != null) {
                // A syntactically valid expression whose schedule has no next fire time after now
                // is treated as invalid.
                final boolean result = cronExpression.getNextValidTimeAfter(new Date()) != null;
                if (!result) {
                    log.debug("Cron expression is logically incorrect, based on configured schedule, the given trigger will never fire");
                }
                return result;
            }
        } catch (ParseException pe) {
            log.debug("Validating cron expression has failed: {}", pe);
        }
        return false;
    }
}
