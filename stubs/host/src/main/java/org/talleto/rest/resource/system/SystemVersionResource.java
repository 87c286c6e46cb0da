// Stand-in for the server core: /api/system/version: the version this server runs, its licenced add-ons and licence
// key hash (none without a licence), with the server's id in X-Artifactory-Id.
package org.talleto.rest.resource.system;

import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.rest.search.result.VersionRestResult;

@Component
@Path("system/version")
public class SystemVersionResource {

    @Autowired
    private AddonsManager addonsManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response version() {
        String license = addonsManager.isLicenseInstalled() ? addonsManager.getLicenseKeyHash() : "";
        VersionRestResult result = new VersionRestResult(
                ContextHelper.get().getVersionProvider().getRunning().getVersionName(), "1",
                new ArrayList<>(addonsManager.isLicenseInstalled() ? addonsManager.getEnabledAddonNames()
                        : new ArrayList<>()), license);
        return Response.ok(result).header("X-Artifactory-Id", addonsManager.addonByType(HaCommonAddon.class).getHostId())
                .build();
    }
}
