// Stand-in for the maker's build-info library: one "repo:path" pattern of a build-dependencies request.
package org.jalrenor.build.api.dependency;

import java.io.Serializable;

public class Pattern implements Serializable {

    private String pattern;

    public Pattern() {
    }

    public Pattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
