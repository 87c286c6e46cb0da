/*
 * Answers HEAD requests for a Vagrant box by querying one repository for box files whose box_name
 * property matches the requested name. The response is 200 when at least one such file exists and
 * 404 otherwise, with no property filtering applied.
 */
package org.talleto.addon.vagrant.rest;

import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.jalrenor.repomd.vagrant.rest.BoxHeadHandler;

public class VagrantArtifactoryBoxHeadHandler implements BoxHeadHandler {

    private final String repoKey;
    private final AqlService  aqlService;

    /**
     * The AqlService is looked up from the application context at construction time, so the
     * handler can only be built while that context is available.
     */
    public VagrantArtifactoryBoxHeadHandler(String repoKey) {
        this.repoKey = repoKey;
        aqlService = ContextHelper.get().beanForType(AqlService.class);
    }

    @Override
    public Response head(String box, String properties) {
        boolean foundBoxes = findBoxes(box).getSize() > 0;
        return foundBoxes ? Response.ok().build() : Response.status(HttpStatus.SC_NOT_FOUND).build();
    }

    /**
     * The query keeps items whose name ends in .box, that sit in this handler's repository and
     * whose box_name property matches boxName; it is the same query the box provider runs, so HEAD
     * sees the candidates before their properties are checked.
     */
    private AqlEagerResult<AqlItem> findBoxes(String boxName) {
        AqlApiItem query = AqlApiItem.create().filter(
                AqlApiItem.and(
                        AqlApiItem.name().matches("*.box"),
                        AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("box_name", AqlComparatorEnum.matches, boxName)
                ));
        return aqlService.executeQueryEager(query);
    }
}
