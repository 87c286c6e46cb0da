/*
 * Names shared by the Helm REST code, where REPO_KEY must match the {repoKey} path template
 * segment.
 */
package org.talleto.addon.helm.rest.helpers;

public interface HelmResourceConstants {

    String PATH_ROOT = "helm";

    String REPO_KEY = "repoKey";
}
