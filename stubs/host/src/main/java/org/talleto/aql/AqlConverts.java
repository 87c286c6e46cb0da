// Stand-in for the server core: item query rows turned into the core's item types.
package org.talleto.aql;

import java.util.function.Function;

import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.model.xstream.fs.FileInfoImpl;

public abstract class AqlConverts {

    /**
     * The file of the row with what the row tells of it (path, size, times, sha1), nothing read from storage.
     */
    public static final Function<AqlItem, FileInfo> toMinimalFileInfo = item -> {
        FileInfoImpl info = new FileInfoImpl(AqlUtils.fromAql(item));
        info.setSize(item.getSize());
        info.setCreated(item.getCreated().getTime());
        info.setLastModified(item.getModified().getTime());
        return info;
    };

    /**
     * The stored file of the row, as storage knows it (with its checksum).
     */
    public static final Function<AqlItem, org.talleto.repo.RepoPath> toRepoPath = AqlUtils::fromAql;

    public static final Function<AqlItem, FileInfo> toFileInfo = item -> {
        FileInfo info = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.repo.RepositoryService.class).getFileInfo(AqlUtils.fromAql(item));
        return info != null ? info : toMinimalFileInfo.apply(item);
    };
}
