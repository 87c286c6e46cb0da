// Stand-in for the server core: a named set of stored files kept in the web session (a saved search result), which
// other files can be added to, subtracted from or intersected with.
package org.talleto.api.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;

public class SavedSearchResults implements Serializable {

    private final String name;
    private final Map<RepoPath, FileInfo> results = new LinkedHashMap<>();

    public SavedSearchResults(String name, Collection<FileInfo> results) {
        this.name = name;
        if (results != null) {
            addAll(results);
        }
    }

    public String getName() {
        return name;
    }

    public List<FileInfo> getResults() {
        return new ArrayList<>(results.values());
    }

    public boolean isEmpty() {
        return results.isEmpty();
    }

    public int size() {
        return results.size();
    }

    public void addAll(Collection<FileInfo> files) {
        for (FileInfo file : files) {
            results.put(file.getRepoPath(), file);
        }
    }

    public void removeAll(Collection<FileInfo> files) {
        for (FileInfo file : new ArrayList<>(files)) {
            results.remove(file.getRepoPath());
        }
    }

    public void merge(SavedSearchResults other) {
        addAll(other.results.values());
    }

    public void subtract(SavedSearchResults other) {
        results.keySet().removeAll(other.results.keySet());
    }

    public void intersect(SavedSearchResults other) {
        results.keySet().retainAll(other.results.keySet());
    }
}
