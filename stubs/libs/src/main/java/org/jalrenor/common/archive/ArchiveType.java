// Stand-in for the maker's common library: the archive types and their file extensions.
package org.jalrenor.common.archive;

public enum ArchiveType {
    ZIP("zip"), TAR("tar"), TARGZ("tar.gz"), TGZ("tgz");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ArchiveType fromValue(String value) {
        for (ArchiveType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
