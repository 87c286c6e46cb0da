package org.jalrenor.repomd.conan.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a recipe's conanfile.py declares about itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanRecipeMetadata {
    private String author;
    private String license;
    private String url;
}
