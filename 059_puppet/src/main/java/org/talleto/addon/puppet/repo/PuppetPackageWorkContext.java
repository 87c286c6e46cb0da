/*
 * Work context handed to the Puppet metadata code: it exposes the module name being processed, a
 * provider for artifact attributes, and hooks that read endorsement, module-group and
 * reindex-period settings from ConstantValues. Asynchronous index requests are wrapped in
 * PuppetWorkItems and passed to PuppetService. The two constructors fill different fields: one
 * sets only the service used for async requests, the other sets the module name and builds the
 * attribute provider from a RepositoryService.
 */
package org.talleto.addon.puppet.repo;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryWorkContext;
import org.talleto.addon.puppet.PuppetService;
import org.talleto.addon.puppet.common.ArtifactAttributesProviderImpl;
import org.talleto.addon.puppet.common.PuppetWorkItem;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.jalrenor.repomd.puppet.PuppetWorkContext;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetPackageWorkContext extends ArtifactoryWorkContext implements PuppetWorkContext {
    private static final Logger log = LoggerFactory.getLogger(PuppetPackageWorkContext.class);

    /**
     * Stays empty when the service-only constructor is used, which is what getPackageName then
     * returns.
     */
    private String packageName = "";
    private ArtifactAttributesProvider attributesProvider;

    private PuppetService puppetService;

    public PuppetPackageWorkContext(PuppetService puppetService) {
        this.puppetService = puppetService;
    }

    public PuppetPackageWorkContext(String packageName, RepositoryService repositoryService) {
        this.packageName = packageName;
        attributesProvider = new ArtifactAttributesProviderImpl(repositoryService);
    }

    public String getPackageName() {
        // A blank name is only logged; the value is still returned unchanged.
        if (StringUtils.isBlank(packageName)) {
            log.warn("Puppet module name is blank");
        }
        return packageName;
    }

    @Nonnull
    @Override
    public ArtifactAttributesProvider getArtifactAttributesProvider() {
        return attributesProvider;
    }

    @Override
    public void triggerAsyncIndexCalc(String moduleName, String repoKey) {
        PuppetWorkItem puppetWorkItem = new PuppetWorkItem(repoKey, moduleName);
        puppetService.calculatePuppetMetadataAsync(puppetWorkItem);
    }

    @Override
    public Set<String> getAdditionalEndorsements() {
        return getValuesFromConstantValue(ConstantValues.puppetAdditionalEndorsements);
    }

    @Override
    public Set<String> getAdditionalModuleGroup() {
        return getValuesFromConstantValue(ConstantValues.puppetAdditionalModuleGroups);
    }

    /**
     * Splits the property on commas and trims each part into a set, so "a, b ,a" gives {"a","b"};
     * an inner empty part as in "a,,b" becomes an empty-string entry, a blank or null value gives
     * an empty set, and a failure while splitting is logged and also yields an empty set.
     */
    private Set<String> getValuesFromConstantValue(ConstantValues constValue) {
        String value = constValue.getString();
        Set<String> values = Sets.newHashSet();
        if (StringUtils.isNotBlank(value)) {
            try {
                String[] splitValues = value.split(",");
                values.addAll(Stream.of(splitValues)
                        .map(String::trim)
                        .collect(Collectors.toSet()));
            } catch (Exception e) {
                log.warn("Could not get values from constant value '{}={}': {}", constValue.getPropertyName(),
                        value, e.toString());
                log.debug("Could not get values from constant value '{}={}'.", constValue.getPropertyName(),
                        value, e);
            }
        }
        return values;
    }

    /**
     * A setting of 3600 seconds, for example, is returned as 3,600,000 milliseconds.
     */
    @Override
    public Long getReindexPeriod() {
        // configured in seconds, returned in milliseconds
        return ConstantValues.puppetReindexPeriodInSeconds.getLong() * 1000L;
    }
}
