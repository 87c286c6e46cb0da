/*
 * Splits "reference#revision" at the first '#'. The left side is parsed as a v1 reference and the
 * rest is kept as the recipe revision.
 */
package org.jalrenor.repomd.conan.common;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

/**
 * A Conan recipe reference with its revision, name/version@user/channel#rRev.
 */
@Getter
public class ConanV2RecipeReference {
    private final ConanRecipeReference recipeReference;
    private final String revision;

    private ConanV2RecipeReference(ConanRecipeReference recipeReference, String revision) {
        this.recipeReference = recipeReference;
        this.revision = revision;
    }

    /**
     * @throws IllegalArgumentException when the text is not a reference followed by '#' and a revision
     */
    public static ConanV2RecipeReference fromReference(String reference) {
        // Without a '#', or with a null reference, this is empty or null and isBlank throws before
        // the v1 part is parsed. A second '#' stays in the revision: "a/1@u/c#r1#x" gives "r1#x".
        String revision = StringUtils.substringAfter(reference, "#");
        if (StringUtils.isBlank(revision)) {
            throw new IllegalArgumentException("Not a Conan recipe reference with revision: " + reference);
        }
        return new ConanV2RecipeReference(ConanRecipeReference.fromReference(StringUtils.substringBefore(reference, "#")), revision);
    }

    public ConanPackageModel getConanPackageModel() {
        ConanPackageModel model = recipeReference.getConanPackageModel();
        // The v1 reference fills name, version, user and channel, and the revision is added on
        // top.
        model.setRRev(revision);
        return model;
    }
}
