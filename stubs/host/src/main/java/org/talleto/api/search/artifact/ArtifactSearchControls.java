// Stand-in for the server core: what a search of the stored files by name asks for (a name, or a pattern with * and ?).
package org.talleto.api.search.artifact;

public class ArtifactSearchControls {

    private String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
