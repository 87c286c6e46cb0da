// Stand-in for the server core: a release bundles repository's configuration as the REST API writes it (JSON).
package org.talleto.repo;

import java.util.List;

import org.talleto.descriptor.repo.RepoType;

public class ReleaseBundlesRepositoryConfigurationImpl extends RepositoryConfigurationBase implements ReleaseBundlesRepositoryConfiguration {

    @IncludeTypeSpecific
    private boolean xrayIndex;

    public ReleaseBundlesRepositoryConfigurationImpl() {
        super("releaseBundles");
        setPackageType("releasebundles");
    }

    public boolean isXrayIndex() {
        return xrayIndex;
    }

    public void setXrayIndex(boolean xrayIndex) {
        this.xrayIndex = xrayIndex;
    }


}
