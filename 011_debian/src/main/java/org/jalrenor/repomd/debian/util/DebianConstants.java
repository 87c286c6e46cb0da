/*
 * Shared Debian string constants: the Release and Release.gpg filenames, the .deb package
 * extension, and the "all" and "any" architecture keywords.
 */
package org.jalrenor.repomd.debian.util;

public final class DebianConstants {

    public static final String RELEASE_FILENAME = "Release";
    public static final String RELEASE_GPG_FILENAME = "Release.gpg";
    public static final String DEB_FILE_EXT = ".deb";

    public static final String ARCH_ALL = "all";
    public static final String ARCH_ANY = "any";

    private DebianConstants() {
    }

}
