// Stand-in for the server core: where a distribution rule puts an artifact: repository, package, version and path
// templates, with tokens (layout tokens such as "[module]", or "${...}" tokens of the package type) to fill in.
package org.talleto.descriptor.repo.distribution.rule;

public class DistributionCoordinates {

    protected String repo;
    protected String pkg;
    protected String version;
    protected String path;

    public DistributionCoordinates() {
    }

    public DistributionCoordinates(String repo, String pkg, String version, String path) {
        this.repo = repo;
        this.pkg = pkg;
        this.version = version;
        this.path = path;
    }

    public DistributionCoordinates(DistributionCoordinates copy) {
        this(copy.repo, copy.pkg, copy.version, copy.path);
    }

    public String getRepo() {
        return repo;
    }

    public String getPkg() {
        return pkg;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }
}
