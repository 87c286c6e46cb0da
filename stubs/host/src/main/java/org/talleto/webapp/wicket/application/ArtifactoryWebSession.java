// Stand-in for the server core's web UI: the web session's saved search results (kept as an attribute of the
// current Wicket session).
package org.talleto.webapp.wicket.application;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.apache.wicket.Session;
import org.talleto.api.search.SavedSearchResults;

public class ArtifactoryWebSession {

    private static final String RESULTS = "savedSearchResults";

    private final Session session;

    private ArtifactoryWebSession(Session session) {
        this.session = session;
    }

    public static ArtifactoryWebSession get() {
        return new ArtifactoryWebSession(Session.get());
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, SavedSearchResults> results() {
        LinkedHashMap<String, SavedSearchResults> results =
                (LinkedHashMap<String, SavedSearchResults>) session.getAttribute(RESULTS);
        if (results == null) {
            results = new LinkedHashMap<>();
            session.setAttribute(RESULTS, results);
        }
        return results;
    }

    public SavedSearchResults getResults(String name) {
        return results().get(name);
    }

    public void setResults(SavedSearchResults savedSearchResults) {
        results().put(savedSearchResults.getName(), savedSearchResults);
    }

    public void removeResult(String name) {
        results().remove(name);
    }

    public boolean hasResults() {
        return !results().isEmpty();
    }

    public Set<String> getResultNames() {
        return new TreeSet<>(results().keySet());
    }
}
