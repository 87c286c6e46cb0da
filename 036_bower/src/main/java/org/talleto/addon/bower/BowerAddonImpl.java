/*
 * Serves as the addon-side entry point for Bower packages. It forwards indexing, removal, file
 * checks and reindex requests to the injected BowerService. It also builds a display model of one
 * package's metadata. getBowerMetadata fetches the parsed metadata, then copies its fields into a
 * BowerPkgInfo and a BowerMetadataInfo, turning JSON nodes into strings or string lists along the
 * way.
 */
package org.talleto.addon.bower;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.talleto.addon.Addon;
import org.talleto.api.properties.PropertiesService;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;
import org.codehaus.jackson.JsonNode;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.springframework.beans.factory.annotation.Autowired;

public class BowerAddonImpl implements BowerAddon, Addon {

    @Autowired
    private PropertiesService propertiesService;
    @Autowired
    BowerService bowerService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void addBowerPackage(FileInfo info, @Nullable String version) {
        bowerService.addBowerPackage(info, version);
    }

    /**
     * Indexes the package exactly as addBowerPackage does.
     */
    @Override
    public void handleAddAfterCommit(FileInfo info, @Nullable String version) {
        bowerService.addBowerPackage(info, version);
    }

    @Override
    public void removeBowerPackage(FileInfo info) {
        bowerService.removeBowerPackage(info);
    }

    @Override
    public boolean isBowerFile(String filePath) {
        return bowerService.isBowerFile(filePath);
    }

    @Override
    public void requestAsyncReindexBowerPackages(String repoKey) {
        bowerService.requestAsyncReindexBowerPackages(repoKey);
    }

    public BowerMetadataInfo getBowerMetadata(RepoPath repoPath) {
        // The service is looked up from the context helper here instead of using the injected
        // bowerService field; the returned metadata is dereferenced directly below.
        BowerMetadata metadata = InternalContextHelper.get().beanForType(BowerService.class).getBowerMetadata(repoPath);
        BowerMetadataInfo bowerMetadataInfo = new BowerMetadataInfo();
        BowerPkgInfo bowerPkgInfo;

        bowerPkgInfo = new BowerPkgInfo();
        bowerPkgInfo.setDescription(metadata.description);
        bowerPkgInfo.setName(metadata.name);
        // Takes the version from the stored property when one exists, otherwise from the package's
        // own metadata.
        bowerPkgInfo.setVersion(getVersionFromProperty(metadata, repoPath));
        updateLicense(metadata, bowerPkgInfo);
        updateKeywords(metadata, bowerPkgInfo);
        updateRepository(metadata, bowerPkgInfo);

        bowerMetadataInfo.setBowerPkgInfo(bowerPkgInfo);
        updateDependencies(metadata, bowerMetadataInfo);
        updateMain(metadata, bowerMetadataInfo);
        updateIgnoreFiles(metadata, bowerMetadataInfo);

        return bowerMetadataInfo;
    }

    private String getVersionFromProperty(BowerMetadata bowerMetadata, RepoPath repoPath) {
        Properties existingProperties;
        boolean noVersionProperty;

        existingProperties = propertiesService.getProperties(repoPath);
        // A property with key "bower.version" on the artifact wins over the metadata. For example,
        // a property of 1.2.0 and metadata of 1.1.0 yields 1.2.0.
        noVersionProperty = !existingProperties.containsKey("bower.version");
        return noVersionProperty ? bowerMetadata.version : existingProperties.getFirst("bower.version");
    }

    private void updateIgnoreFiles(BowerMetadata metadata, BowerMetadataInfo bowerMetadataInfo) {
        List<String> ignores = Lists.newArrayList();
        // When ignore is absent, setIgnoredFiles is never called. A node that is neither an array
        // nor text gives an empty list.
        if (metadata.ignore != null) {
            if (metadata.ignore.isArray()) {
                for (JsonNode fileNode : metadata.ignore) {
                    // For array elements that are not text nodes, Jackson's getTextValue gives
                    // null, and that null is added as is.
                    ignores.add(fileNode.getTextValue());
                }
            } else if (metadata.ignore.isTextual()) {
                ignores.add(metadata.ignore.getTextValue());
            }
            bowerMetadataInfo.setIgnoredFiles(ignores);
        }
    }

    private void updateMain(BowerMetadata metadata, BowerMetadataInfo bowerMetadataInfo) {
        List<String> models = Lists.newArrayList();
        // Follows the same rules as updateIgnoreFiles: absent means no setter call, and a single
        // string becomes a one-element list.
        if (metadata.main != null) {
            if (metadata.main.isArray()) {
                for (JsonNode fileNode : metadata.main) {
                    models.add(fileNode.getTextValue());
                }
            } else if (metadata.main.isTextual()) {
                models.add(metadata.main.getTextValue());
            }
            bowerMetadataInfo.setMainFiles(models);
        }
    }

    private void updateDependencies(BowerMetadata metadata, BowerMetadataInfo bowerMetadataInfo) {
        List<BowerDependencies> bowerDependencies;

        bowerDependencies = new ArrayList<BowerDependencies>();
        if (metadata.dependencies != null) {
            // Each name-to-version entry of the dependencies map becomes one BowerDependencies in
            // the map's iteration order.
            metadata.dependencies.forEach((name, version) -> bowerDependencies.add(new BowerDependencies(name, version)));
            bowerMetadataInfo.setBowerDependencies(bowerDependencies);
        }
    }

    private void updateRepository(BowerMetadata metadata, BowerPkgInfo bowerPkgInfo) {
        //GitHub URLs Regex
        Pattern GIT_URL = Pattern.compile("(?:https?:\\/\\/|git(?::\\/\\/|@))(gist.github.com|github.com)[:\\/](.*?)(?:.git)?$");
        Matcher matcher;
        JsonNode repository;
        String repositoryText;
        repository = metadata.repository;
        repositoryText = null;
        // Only a plain text repository value is used; any other node type, or a missing one,
        // leaves the repository null.
        if (repository != null && repository.isTextual()) {
            repositoryText = repository.asText();

            // Prefix semi github URLs with https://
            matcher = GIT_URL.matcher(repositoryText);
            if (matcher.matches()) {
                repositoryText = "https://" + matcher.group(1) + "/" + matcher.group(2);
            }
        }

        bowerPkgInfo.setRepository(repositoryText);
    }

    private void updateLicense(BowerMetadata metadata, BowerPkgInfo bowerPkgInfo) {
        JsonNode license;
        String licenseText;
        license = metadata.license;
        licenseText = null;
        // Only a text license is kept; any other node type gives null.
        if (license != null && license.isTextual()) {
            licenseText = license.asText();
        }

        bowerPkgInfo.setLicense(licenseText);
    }

    private void updateKeywords(BowerMetadata metadata, BowerPkgInfo bowerPkgInfo) {
        JsonNode keywordsNode = metadata.keywords;
        String keywords = "";
        if (keywordsNode != null && keywordsNode.isArray()) {
            // Array elements are joined with ", ". When keywords are absent or not an array, the
            // result stays an empty string, not null.
            keywords = Joiner.on(", ").join(keywordsNode.getElements());
        }
        bowerPkgInfo.setKeywords(keywords);
    }
}
