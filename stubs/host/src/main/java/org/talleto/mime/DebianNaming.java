// Stand-in for the server core: the names of the index files of Debian and Opkg repositories.
package org.talleto.mime;

public abstract class DebianNaming {

    /**
     * "Packages" and its compressed forms ("Packages.gz", "Packages.bz2", "Packages.xz", ...), in any case.
     */
    public static boolean isPackagesIndex(String fileName) {
        return fileName.equalsIgnoreCase("Packages") || fileName.toLowerCase().matches("packages\\.(gz|bz2|xz|lzma)");
    }
}
