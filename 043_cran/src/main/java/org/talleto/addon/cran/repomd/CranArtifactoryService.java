/*
 * Serves CRAN repository operations and runs uploads inside a transaction. upload looks up the
 * ArtifactoryServiceInTransactionHelper bean and passes this object to it as the
 * UploadTransactionCallback. uploadInTransaction is the callback entry point, and it runs the
 * inherited upload.
 */
package org.talleto.addon.cran.repomd;

import javax.ws.rs.core.Response;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.common.repomd.ArtifactoryServiceInTransactionHelper;
import org.talleto.addon.common.repomd.UploadTransactionCallback;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.cran.CranWorkContext;

public class CranArtifactoryService extends ArtifactoryService<CranWorkContext> implements UploadTransactionCallback {

	public CranArtifactoryService(CranWorkContext context, String repoKey) {
		super(context, repoKey);
	}

	/**
	 * A root path adds no condition, so the query covers the whole repository; any other path must
	 * match the item's path exactly.
	 */
	protected void filterByPath(RepoPath repoPath, AqlBase.AndClause<AqlApiItem> and) {
		if (!repoPath.isRoot()) {
			and.append(AqlApiItem.path().equal(repoPath.getPath()));
		}
	}

	@Override
	public Response upload(UploadContext context) {
		ArtifactoryServiceInTransactionHelper helper = ContextHelper.get().beanForType(ArtifactoryServiceInTransactionHelper.class);
		return helper.uploadInTransaction(this, context);
	}

	@Override
	public Response uploadInTransaction(UploadContext context) {
		// This must call super.upload. Calling upload here would go back into the transaction
		// helper again.
		return super.upload(context);
	}

}
