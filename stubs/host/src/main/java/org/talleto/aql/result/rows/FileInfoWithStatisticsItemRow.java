// Stand-in for the server core: an item query row of a stored file with its download statistics and, in a property
// row, one of its properties.
package org.talleto.aql.result.rows;

import org.talleto.api.context.ContextHelper;
import org.talleto.aql.util.AqlUtils;
import org.talleto.fs.FileInfo;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.storage.fs.NodeIds;

public class FileInfoWithStatisticsItemRow {

    private final AqlItem item;

    public FileInfoWithStatisticsItemRow(AqlItem item) {
        this.item = item;
    }

    public long getItemId() {
        return item instanceof FullRow ? ((FullRow) item).getNodeId() : NodeIds.of(AqlUtils.fromAql(item));
    }

    public String getPropKey() {
        return item instanceof AqlProperty ? ((AqlProperty) item).getKey() : null;
    }

    public String getPropVal() {
        return item instanceof AqlProperty ? ((AqlProperty) item).getValue() : null;
    }

    /**
     * No download statistics are kept: 0.
     */
    public long getStatDownloaded() {
        return 0;
    }

    public FileInfo toFileInfo() {
        FileInfo info = ContextHelper.get().beanForType(InternalRepositoryService.class)
                .getFileInfo(AqlUtils.fromAql(item));
        return info != null ? info : new FileInfoImpl(AqlUtils.fromAql(item));
    }
}
