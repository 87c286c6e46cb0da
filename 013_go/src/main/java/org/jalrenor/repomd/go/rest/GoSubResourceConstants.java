/*
 * String keys shared across the Go code: two plain names for project and version, and three
 * lowercase names beginning with x-.
 */
package org.jalrenor.repomd.go.rest;

public interface GoSubResourceConstants {

    String PROJECT_NAME = "project_name";
    String VERSION = "version";
    String GO_MODULE_CONTENT = "x-go-module-content";
    String GO_MODULE_VERSION = "x-go-module-version";
    String GO_EXTRA_PROPERTIES = "x-artifactory-property";
}
