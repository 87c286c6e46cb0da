// Stand-in for the server core: a repository configuration as the REST API reads and writes it.
package org.talleto.repo;

public interface RepositoryConfiguration extends CommonRepoConfig {

    String getPackageType();

    String getDescription();

    String getNotes();

    String getIncludesPattern();

    String getExcludesPattern();

    String getRepoLayoutRef();
}
