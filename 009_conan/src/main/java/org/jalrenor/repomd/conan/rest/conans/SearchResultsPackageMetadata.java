/*
 * Holds one package's settings, options, full requires and recipe hash in the shape used for
 * package search results, copied from a ConanPackageMetadata index entry. Getters expose read-only
 * views of the internal collections. Both Jackson and codehaus Jackson annotations rename two
 * properties to "requires" and "recipe_hash" in serialized output.
 */
package org.jalrenor.repomd.conan.rest.conans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jalrenor.repomd.conan.index.ConanPackageMetadata;

/**
 * Package metadata as returned in package search results.
 */
@NoArgsConstructor
@AllArgsConstructor
public class SearchResultsPackageMetadata {
    /**
     * Keyed by name; when the source lists the same key twice, the later value replaces the
     * earlier one.
     */
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, String> options = new HashMap<>();
    private final List<String> fullRequires = new ArrayList<>();
    private String recipeHash = "";

    @SuppressWarnings("CopyConstructorMissesField")
    public SearchResultsPackageMetadata(ConanPackageMetadata packageMetadata) {
        for (ConanPackageMetadata.Pair setting : packageMetadata.getSettings()) {
            addSetting(setting.getKey(), setting.getValue());
        }
        for (ConanPackageMetadata.Pair option : packageMetadata.getOptions().options) {
            addOption(option.getKey(), option.getValue());
        }
        for (String require : packageMetadata.getFullRequires()) {
            addFullRequire(require);
        }
        recipeHash = packageMetadata.getRecipeHash();
    }

    /**
     * The view reflects the internal map, but callers cannot modify it.
     */
    public Map<String, String> getSettings() {
        return Collections.unmodifiableMap(settings);
    }

    public Map<String, String> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    @org.codehaus.jackson.annotate.JsonProperty("requires")
    @JsonProperty("requires")
    public List<String> getFullRequires() {
        return Collections.unmodifiableList(fullRequires);
    }

    @org.codehaus.jackson.annotate.JsonProperty("recipe_hash")
    @JsonProperty("recipe_hash")
    public String getRecipeHash() {
        return recipeHash;
    }

    private void addSetting(String name, String value) {
        settings.put(name, value);
    }

    private void addOption(String name, String value) {
        options.put(name, value);
    }

    private void addFullRequire(String name) {
        fullRequires.add(name);
    }
}
