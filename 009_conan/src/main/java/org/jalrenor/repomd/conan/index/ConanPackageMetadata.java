/*
 * Holds what ConanInfoParser read from one conaninfo.txt. The collections are final and created
 * empty, so the parser fills them in place through the Lombok getters. Only the recipe hash is
 * assigned through a setter.
 */
package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/**
 * What a package's conaninfo.txt says: its settings, options, full requires, recipe hash and environment.
 */
@Getter
public class ConanPackageMetadata {
    private final List<Pair> settings = new ArrayList<>();
    private final Options options = new Options();
    private final List<String> fullRequires = new ArrayList<>();
    private final List<EnvVar> envVars = new ArrayList<>();
    /**
     * Null until a recipe_hash line is parsed.
     */
    private String recipeHash;

    /**
     * Package-private, so only code in this package can set the hash.
     */
    void setRecipeHash(String recipeHash) {
        this.recipeHash = recipeHash;
    }

    @Data
    @AllArgsConstructor
    public static class Pair {
        private String key;
        private String value;
    }

    /**
     * Wraps the option pairs in their own class, whose list is public and mutable.
     */
    public static class Options {
        public final List<Pair> options = new ArrayList<>();
    }

    @Data
    @AllArgsConstructor
    public static class EnvVar {
        private String name;
        private List<String> values;
    }
}
