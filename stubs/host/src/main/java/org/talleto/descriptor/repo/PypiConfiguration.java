// Stand-in for the server core: the PyPI settings of a remote repository (the registry it searches and takes its
// simple index from, and the index's path there).
package org.talleto.descriptor.repo;

public class PypiConfiguration {

    private String pyPIRegistryUrl = "https://pypi.org";
    private String repositorySuffix = "simple";

    public String getPyPIRegistryUrl() {
        return pyPIRegistryUrl;
    }

    public void setPyPIRegistryUrl(String pyPIRegistryUrl) {
        this.pyPIRegistryUrl = pyPIRegistryUrl;
    }

    public String getRepositorySuffix() {
        return repositorySuffix;
    }

    public void setRepositorySuffix(String repositorySuffix) {
        this.repositorySuffix = repositorySuffix;
    }
}
