// Stand-in for the server core: turns item query rows into what the core knows of the stored items.
package org.talleto.aql;

import java.util.function.Function;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.model.xstream.fs.FileInfoImpl;

public abstract class AqlConverts {

    /**
     * The stored file of the row.
     */
    public static final Function<AqlItem, FileInfo> toFileInfo = item -> {
        FileInfo info = ContextHelper.get().beanForType(RepositoryService.class).getFileInfo(AqlUtils.fromAql(item));
        return info != null ? info : new FileInfoImpl(AqlUtils.fromAql(item));
    };
}
