/*
 * Recognises CRAN index metadata by suffix: a PACKAGES file or its .rds, .gz and .in forms.
 */
package org.talleto.addon.cran;

import javax.annotation.Nonnull;

public abstract class CranNaming {

    public static boolean isMetaData(@Nonnull String path) {
        return isPackagesFile(path) ||
                path.endsWith("PACKAGES.rds") ||
                path.endsWith("PACKAGES.gz") ||
                path.endsWith("PACKAGES.in");
    }

    public static boolean isPackagesFile(@Nonnull String path) {
        // There is no separator check, so any name ending in PACKAGES matches.
        return path.endsWith("PACKAGES");
    }

}
