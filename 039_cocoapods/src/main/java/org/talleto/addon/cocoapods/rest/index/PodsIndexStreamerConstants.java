package org.talleto.addon.cocoapods.rest.index;

import java.util.regex.Pattern;

public interface PodsIndexStreamerConstants {

    /**
     * Without the MULTILINE flag this matches only a final "end", optionally followed by
     * whitespace, at the end of the text.
     */
    Pattern PODSPEC_END = Pattern.compile("end\\s*$");

    String SPECS_ROOT_FOLDER = "Specs";

    enum PodsArchiveType {

        ZIP("zip"),
        TAR("tar"),
        TBZ("tbz"),
        TGZ("tgz");

        private final String value;

        PodsArchiveType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * The checks run in this order. .tar.gz is checked before .tar because it contains it, and
         * .tar does not take .tar.bz2. A name matching none of them throws.
         */
        public static PodsArchiveType fromFileExt(String filename) {
            if (filename.contains(".zip")) {
                return ZIP;
            }
            if (filename.contains(".tgz") || filename.contains(".tar.gz")) {
                return TGZ;
            }
            if (filename.contains(".tar") && !filename.contains(".tar.bz2")) {
                return TAR;
            }
            if (filename.contains(".tbz") || filename.contains(".tar.bz2")) {
                return TBZ;
            }
            throw new IllegalArgumentException("Unsupported archive type: " + filename);
        }
    }
}
