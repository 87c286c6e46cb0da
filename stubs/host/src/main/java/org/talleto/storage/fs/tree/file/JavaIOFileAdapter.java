// Stand-in for the server core: a stored item of a tree walk seen as a java.io file, to read.
package org.talleto.storage.fs.tree.file;

import java.io.InputStream;

import org.talleto.api.context.ContextHelper;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.tree.ItemNode;

public class JavaIOFileAdapter {

    private final ItemNode node;

    public JavaIOFileAdapter(ItemNode node) {
        this.node = node;
    }

    /**
     * A new stream on the stored file.
     */
    public InputStream getStream() {
        return ContextHelper.get().beanForType(InternalRepositoryService.class)
                .getResourceStreamHandle(node.getRepoPath()).getInputStream();
    }
}
