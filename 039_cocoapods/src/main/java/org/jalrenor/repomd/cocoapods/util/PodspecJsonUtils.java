package org.jalrenor.repomd.cocoapods.util;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;

/**
 * Reads a JSON podspec (.podspec.json).
 */
public abstract class PodspecJsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    private PodspecJsonUtils() {
    }

    /**
     * Fills the metadata from the JSON podspec: name, version, licence and the git coordinates of its source. Text that
     * is no JSON object leaves the metadata as it is.
     */
    public static void resolveJsonSourceContent(PodspecMetadata metadata, String json) {
        JsonNode spec;
        try {
            spec = mapper.readTree(json);
        } catch (IOException e) {
            return;
        }
        if (spec == null || !spec.isObject()) {
            return;
        }
        metadata.name = text(spec.get("name"));
        metadata.version = text(spec.get("version"));
        JsonNode license = spec.get("license");
        String licenseType = license != null && license.isObject() ? text(license.get("type")) : text(license);
        if (licenseType != null && !metadata.licenses.contains(licenseType)) {
            metadata.licenses.add(licenseType);
        }
        JsonNode source = spec.get("source");
        if (source != null && source.isObject()) {
            PodspecUtils.resolveGitSource(metadata, text(source.get("git")), text(source.get("tag")),
                    text(source.get("branch")), text(source.get("commit")));
        }
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() || node.isContainerNode() ? null : node.asText();
    }
}
