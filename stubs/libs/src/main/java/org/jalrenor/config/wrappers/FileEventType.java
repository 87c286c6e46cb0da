// Stand-in for the maker's config library: how a shared configuration file changed, by its name in cluster calls.
package org.jalrenor.config.wrappers;

public enum FileEventType {
    CREATE("create"), MODIFY("modify"), DELETE("delete");

    private final String name;

    FileEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static FileEventType fromValue(String value) {
        for (FileEventType type : values()) {
            if (type.name.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No file event type " + value);
    }
}
