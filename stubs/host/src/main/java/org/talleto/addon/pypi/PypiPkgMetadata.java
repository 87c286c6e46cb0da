// Stand-in for the server core: the metadata of a PyPI package as the UI and REST show it.
package org.talleto.addon.pypi;

import java.util.List;

public class PypiPkgMetadata {

    private PypiPkgInfo pypiPkgInfo;
    private List<String> categories;
    private List<String> obsoletes;
    private List<String> provides;
    private List<String> requires;
    private String requiresPython;

    public PypiPkgInfo getPypiPkgInfo() {
        return pypiPkgInfo;
    }

    public void setPypiPkgInfo(PypiPkgInfo pypiPkgInfo) {
        this.pypiPkgInfo = pypiPkgInfo;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getObsoletes() {
        return obsoletes;
    }

    public void setObsoletes(List<String> obsoletes) {
        this.obsoletes = obsoletes;
    }

    public List<String> getProvides() {
        return provides;
    }

    public void setProvides(List<String> provides) {
        this.provides = provides;
    }

    public List<String> getRequires() {
        return requires;
    }

    public void setRequires(List<String> requires) {
        this.requires = requires;
    }

    public String getRequiresPython() {
        return requiresPython;
    }

    public void setRequiresPython(String requiresPython) {
        this.requiresPython = requiresPython;
    }
}
