// Stand-in for the server core: a release bundles repository's configuration as the REST API writes it.
package org.talleto.repo;

public interface ReleaseBundlesRepositoryConfiguration extends RepositoryConfiguration {

    boolean isXrayIndex();
}
