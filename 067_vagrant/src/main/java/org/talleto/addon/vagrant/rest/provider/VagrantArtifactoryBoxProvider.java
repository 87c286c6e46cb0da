/*
 * Builds the Vagrant box metadata for one repository. It finds .box files whose box_name property
 * matches the requested name, reads each file's properties, and drops files whose properties
 * conflict with the caller's matrix-style filter. It also drops files that lack a box_version or
 * box_provider value. The files that remain are grouped by version, and each one becomes a
 * provider entry whose URL is the base URL plus the file's repository path.
 */
package org.talleto.addon.vagrant.rest.provider;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.ArtifactoryRequestBase;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.vagrant.BoxModelProvider;
import org.jalrenor.repomd.vagrant.model.Box;
import org.jalrenor.repomd.vagrant.model.BoxProvider;
import org.jalrenor.repomd.vagrant.model.BoxVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VagrantArtifactoryBoxProvider implements BoxModelProvider {

    private static final Logger log = LoggerFactory.getLogger(VagrantArtifactoryBoxProvider.class);

    private final String repoKey;
    private final String baseUrl;
    private final AqlService aqlService;
    private final RepositoryService repoService;
    private final PropertiesService propertiesService;

    /**
     * A provider is created for each sub-resource request, and each time its AQL, repository and
     * properties services are looked up from the application context.
     */
    public VagrantArtifactoryBoxProvider(String repoKey, String baseUrl) {
        this.repoKey = repoKey;
        this.baseUrl = baseUrl;
        aqlService = ContextHelper.get().beanForType(AqlService.class);
        repoService = ContextHelper.get().beanForType(RepositoryService.class);
        propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
    }

    @Override
    public Box provide(String boxName, String properties) {
        Box box = new Box(boxName);
        AqlEagerResult<AqlItem> foundBoxes = findBoxes(boxName);
        // Each row is cast to AqlBaseFullRowImpl because AqlUtils.fromAql needs the full row to
        // rebuild the repository path.
        for (AqlItem boxItem : foundBoxes.getResults()) {
            AqlBaseFullRowImpl boxFullRow = (AqlBaseFullRowImpl) boxItem;
            RepoPath boxPath = AqlUtils.fromAql(boxFullRow);
            Properties boxProperties = propertiesService.getProperties(boxPath);
            // A file with no properties at all cannot supply a version or provider, so it is
            // skipped before any filtering.
            if (boxProperties.isEmpty()) {
                log.debug("Unable to find properties for '{}'", boxPath);
                continue;
            }
            if (filterBoxByUserProperties(boxPath, boxProperties, properties)) {
                log.debug("Filtering box '{}' by user properties '{}'", boxPath, properties);
                continue;
            }
            String version = boxProperties.getFirst("box_version");
            if (StringUtils.isBlank(version)) {
                log.warn("Unable to find '{}' property for '{}'", "box_version", boxPath);
                continue;
            }
            String provider = boxProperties.getFirst("box_provider");
            if (StringUtils.isBlank(provider)) {
                log.warn("Unable to find '{}' property for '{}'", "box_provider", boxPath);
                continue;
            }
            // Files that share a version share one BoxVersion, so a box with virtualbox and vmware
            // files both tagged 1.0 yields one version holding two providers.
            BoxVersion boxVersion = box.getOrCreateVersion(version);
            // The download URL joins the base URL built in VagrantResource.handle with the box
            // path, so it points under the same api/vagrant root.
            boxVersion.addProvider(new BoxProvider(provider, baseUrl + "/" + boxPath.toPath()));
        }
        return box;
    }

    /**
     * Returns true only when the box must be dropped; a blank filter keeps every box.
     */
    private boolean filterBoxByUserProperties(RepoPath boxPath, Properties boxProperties, String userProperties) {
        if (StringUtils.isBlank(userProperties)) {
            return false;
        }
        Properties props = new PropertiesImpl();
        // A semicolon is prepended so the caller's string parses as matrix parameters, so
        // os=linux;arch=x64 becomes ;os=linux;arch=x64 and yields the two properties.
        ArtifactoryRequestBase.processMatrixParams(props, ";" + userProperties);
        // Only a CONFLICT result drops the box; any other match result keeps it.
        if (boxProperties.matchQuery(props).equals(Properties.MatchResult.CONFLICT)) {
            return true;
        }
        log.debug("Not filtering box '{}' with properties '{}'", boxPath, userProperties);
        return false;
    }

    private AqlEagerResult<AqlItem> findBoxes(String boxName) {
        AqlApiItem query = AqlApiItem.create().filter(
                AqlApiItem.and(
                        AqlApiItem.name().matches("*.box"),
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("box_name", AqlComparatorEnum.matches, boxName)
                ));
        return aqlService.executeQueryEager(query);
    }
}
