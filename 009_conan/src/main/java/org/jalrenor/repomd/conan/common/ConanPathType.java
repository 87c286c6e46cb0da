package org.jalrenor.repomd.conan.common;

/**
 * What a path in a Conan repository leads to: a recipe revision (export), a package revision, or neither.
 */
public enum ConanPathType {
    RECIPE, PACKAGE, UNKNOWN
}
