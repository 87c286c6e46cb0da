package org.jalrenor.repomd;

import java.nio.file.Path;
import java.util.Map;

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

    /**
     * The path (in the repository) the work is about; a context that has none says so.
     */
    default String getContextPath() {
        throw new UnsupportedOperationException("No context path");
    }

    default Repo getRepo() {
        throw new UnsupportedOperationException("No repository");
    }

    default Object getSubject() {
        throw new UnsupportedOperationException("No subject");
    }

    default Map<String, Object> getContextMap() {
        throw new UnsupportedOperationException("No context map");
    }

    /**
     * Where the work may keep its temporary files.
     */
    default Path getTempDirectory() {
        throw new UnsupportedOperationException("No temporary folder");
    }
}
