// Stand-in for the server core: queries of the stored items (those the parts ask), over the item queries.
package org.talleto.storage.db.fs.dao;

import java.sql.SQLException;

import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;

@org.springframework.stereotype.Repository
public class NodesDao {

    /**
     * The number of conanfile.py files in the Conan v1 layout (user/name/version/channel/export/conanfile.py).
     */
    public int getConanV1LayoutArtifactCount() throws SQLException {
        AqlApiItem query = AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.depth().equals(6),
                AqlApiItem.name().equal("conanfile.py")));
        return ContextHelper.get().beanForType(AqlService.class).executeQueryEager(query).getSize();
    }

    /**
     * The id of the stored file at the path; -1 when none is stored there.
     */
    public long getNodeId(org.talleto.storage.db.fs.entity.NodePath path) throws SQLException {
        org.talleto.repo.RepoPath repoPath = path.toRepoPath();
        return ContextHelper.get().beanForType(org.talleto.repo.service.InternalRepositoryService.class)
                .exists(repoPath) ? org.talleto.storage.fs.NodeIds.of(repoPath) : -1;
    }
}
