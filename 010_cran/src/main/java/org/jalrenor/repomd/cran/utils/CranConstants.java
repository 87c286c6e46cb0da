/*
 * Shared names for CRAN index files, special directories and property keys, plus helpers that find
 * the package directory of the current work context.
 */
package org.jalrenor.repomd.cran.utils;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cran.CranWorkContext;

public interface CranConstants {
    String PACKAGES_FILE = "PACKAGES";
    String PACKAGES_FILE_RDS = "PACKAGES.rds";
    String PACKAGES_FILE_GZ = "PACKAGES.gz";
    String PACKAGES_FILE_IN = "PACKAGES.in";
    String METADATA_ROOT = ".packages";
    String TEMP_ROOT = ".temp";
    String ARCHIVE_DIRECTORY = "Archive";
    String DESCRIPTION_FILE = "DESCRIPTION";
    String CRAN_NAME = "cran.name";
    String CRAN_VERSION = "cran.version";
    String CRAN_PATH = "cran.path";
    String CRAN_TITLE = "cran.title";
    String CRAN_AUTHOR = "cran.author";
    String CRAN_MAINTAINER = "cran.maintainer";
    String CRAN_DESCRIPTION = "cran.description";
    String CRAN_LICENSE = "cran.license";
    String CRAN_DEPENDENCIES = "cran.dependencies";
    String CRAN_IMPORTS = "cran.imports";
    String CRAN_SUGGESTS = "cran.suggests";

    static String getPackagesPath(Repo<CranWorkContext> repo) {
        // Path of the plain PACKAGES index in the same directory that getPath returns.
        return getPath(repo) + "/" + PACKAGES_FILE;
    }

    static String getPath(Repo<CranWorkContext> repo) {
        String pkg = repo.getWorkContext().getContextPath();
        // Drops a leading .temp/ and then the last path segment, so .temp/src/contrib/abc gives
        // src/contrib; if no slash remains after stripping, lastIndexOf returns -1 and substring
        // throws.
        pkg = pkg.replaceFirst("^\\" + CranConstants.TEMP_ROOT + "/", "");
        int nameIdx = pkg.lastIndexOf("/");
        return pkg.substring(0, nameIdx);
    }
}
