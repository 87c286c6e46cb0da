// Stand-in for the server core: tells whether a deleted item skips the trash (is deleted for good). The core finds
// the implementations as beans and asks them on every delete from a local repository.
package org.talleto.repo.service.trash;

import org.talleto.descriptor.repo.LocalRepoDescriptor;

public interface NonTrashableItem {

    boolean skipTrash(LocalRepoDescriptor descriptor, String path);
}
