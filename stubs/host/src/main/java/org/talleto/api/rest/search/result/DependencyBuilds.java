// Stand-in for the server core: the builds that used a dependency.
package org.talleto.api.rest.search.result;

import java.util.List;

public class DependencyBuilds {

    public List<DependencyBuild> results;

    public DependencyBuilds() {
    }

    public DependencyBuilds(List<DependencyBuild> results) {
        this.results = results;
    }

    public static class DependencyBuild {
        public String uri;

        public DependencyBuild() {
        }

        public DependencyBuild(String uri) {
            this.uri = uri;
        }
    }
}
