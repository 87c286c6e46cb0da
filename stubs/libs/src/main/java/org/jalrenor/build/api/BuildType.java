// Stand-in for the maker's build-info library: the kind of build tool that made a build.
package org.jalrenor.build.api;

public enum BuildType {
    GENERIC("Generic"), MAVEN("Maven"), ANT("Ant"), IVY("Ivy"), GRADLE("Gradle");

    private final String name;

    BuildType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
