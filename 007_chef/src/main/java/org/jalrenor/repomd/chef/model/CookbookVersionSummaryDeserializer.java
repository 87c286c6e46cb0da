/*
 * Builds a `ChefUniverse.CookbookVersionSummary` from a JSON object. It returns null unless the
 * object has a download URL, location type and location path. Dependency entries are turned into
 * "name:::value" strings and handed to `addDependency`, the same encoding that
 * `CookbookVersion.setDependencies` uses.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CookbookVersionSummaryDeserializer extends JsonDeserializer<ChefUniverse.CookbookVersionSummary> {

    private static final String DOWNLOAD_URL = "download_url";
    private static final String LOCATION_TYPE = "location_type";
    private static final String LOCATION_PATH = "location_path";

    private static final Set<String> MANDATORY_FIELDS = ImmutableSet.of(DOWNLOAD_URL, LOCATION_TYPE, LOCATION_PATH);

    @Override
    public ChefUniverse.CookbookVersionSummary deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {

        // Reads the whole value as a tree so that field presence can be checked before any object
        // is created.
        JsonNode node = jp.readValueAsTree();
        ChefUniverse.CookbookVersionSummary version = null;
        if (node != null && hasMandatoryFields(node)) {

            version = new ChefUniverse.CookbookVersionSummary();

            version.setDownloadUrl(node.get(DOWNLOAD_URL).getTextValue());
            version.setLocationType(node.get(LOCATION_TYPE).getTextValue());
            version.setLocationPath(node.get(LOCATION_PATH).getTextValue());

            // The lambda below needs an effectively final reference, and `version` is reassigned
            // above.
            final ChefUniverse.CookbookVersionSummary finalVersion = version;
            final JsonNode dependencies = node.get("dependencies");
            if (dependencies != null) {
                // Iterates the dependency object's name and value pairs; each value is read as
                // text.
                dependencies.getFields().forEachRemaining(depEntry -> finalVersion.addDependency(
                        depEntry.getKey() + ":::" + depEntry.getValue().getTextValue()));
            }
        }

        return version;
    }

    private boolean hasMandatoryFields(JsonNode node) {
        // Only checks that each key is present, not the type of its value.
        return MANDATORY_FIELDS.stream().allMatch(node::has);
    }
}
