/*
 * URL segments and path-parameter names shared by PypiSubResource's JAX-RS annotations.
 */
package org.jalrenor.repomd.pypi.rest;

public interface PypiSubResourceConstants {
    String SIMPLE = "simple";
    String PACKAGES = "packages";
    String NAME = "name";
    String USER = "user";
    String SCOPE = "scope";
    String VERSION = "version";
    String PATH = "path";
}
