package org.jalrenor.repomd.v2;

import org.jalrenor.repomd.WorkContext;

/**
 * What a package-format handler works on with the repository service: a repository by its key, the folder the work
 * is about, and named parameters the caller hands on (e.g. the virtual repository a merge runs for).
 */
public interface RepoWorkContext extends WorkContext {

    String getRepoKey();

    /**
     * The folder the work is about (e.g. the folder of an index), or null.
     */
    String getContextPath();

    Object getParam(String name);

    boolean containsParam(String name);

    /**
     * The same context, parameters included, for another repository.
     */
    RepoWorkContext copyWithRepoKey(String repoKey);

    /**
     * Runs the work as the system, whatever the caller may do.
     */
    default void doAsSystem(Runnable work) {
        setSystem();
        try {
            work.run();
        } finally {
            unsetSystem();
        }
    }
}
