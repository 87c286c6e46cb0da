package org.jalrenor.repomd;

/**
 * What a repository handler works with besides the repository itself.
 */
public interface WorkContext {

    /**
     * From now on the repository is worked on as the system, whatever the caller may do.
     */
    void setSystem();

    /**
     * Back to the caller's own permissions.
     */
    void unsetSystem();
}
