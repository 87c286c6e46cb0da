/*
 * Fixed folder, file and path names for the compact gem index, kept as shared string constants.
 */
package org.talleto.addon.gems.helpers;

import lombok.experimental.UtilityClass;

@UtilityClass
public class CompactIndexConstants {

    public static final String PACKAGE_INDEX_FOLDER = "info";
    public static final String VERSIONS_API_PATH = "/versions";
    public static final String REPO_INDEX_FILE = "versions";
    public static final String ETAGS_FILE = "etags";
    public static final String CHILDREN_ETAGS_FILE = "children_etags";

}
