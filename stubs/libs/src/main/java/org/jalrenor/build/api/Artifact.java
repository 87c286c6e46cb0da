// Stand-in for the maker's build-info library: a file that a module of a build produced.
package org.jalrenor.build.api;

public class Artifact extends BaseBuildFileBean {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
