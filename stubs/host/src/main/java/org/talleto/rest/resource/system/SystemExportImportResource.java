// Stand-in for the server core: the system export and import over REST, done by every ImportableExportable service
// and, through addonByType, by the plugins add-on.
package org.talleto.rest.resource.system;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.Addon;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.plugin.PluginsAddon;
import org.talleto.api.config.ImportableExportable;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;

/**
 * POST export/system {"exportPath": folder} and POST import/system {"importPath": folder}, admin only.
 */
@Component
@Path("{operation: export|import}/system")
public class SystemExportImportResource {

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Answers the messages of the services (errors, warnings, the last status), 500 when one failed.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response exportOrImport(@PathParam("operation") String operation, Map<String, Object> body) {
        if (!authorizationService.isAdmin()) {
            return Response.status(403).entity("Only an admin may " + operation + " the system\n").type("text/plain")
                    .build();
        }
        boolean export = "export".equals(operation);
        Object path = body == null ? null : body.get(export ? "exportPath" : "importPath");
        if (path == null || path.toString().isEmpty()) {
            return Response.status(400).entity((export ? "exportPath" : "importPath") + " is missing\n")
                    .type("text/plain").build();
        }
        File baseDir = new File(path.toString());
        if (!export && !baseDir.isDirectory()) {
            return Response.status(400).entity("No folder to import at '" + baseDir + "'\n").type("text/plain").build();
        }
        MutableStatusHolder status = new MutableStatusHolder();
        List<ImportableExportable> services = ContextHelper.get().beansForType(ImportableExportable.class).values()
                .stream().filter(service -> !(service instanceof Addon)).collect(Collectors.toList());
        // the add-ons take part through the licence check
        services.add(ContextHelper.get().beanForType(AddonsManager.class).addonByType(PluginsAddon.class));
        for (ImportableExportable service : services) {
            if (export) {
                service.exportTo(new ExportSettings(baseDir, status));
            } else {
                service.importFrom(new ImportSettings(baseDir, status));
            }
        }
        StringBuilder answer = new StringBuilder();
        status.getErrors().forEach(error -> answer.append("error: ").append(error.getMessage()).append('\n'));
        status.getWarnings().forEach(warning -> answer.append("warning: ").append(warning.getMessage()).append('\n'));
        if (status.getStatusMsg() != null && !status.isError()) {
            answer.append(status.getStatusMsg()).append('\n');
        }
        answer.append(export ? "Exported to '" : "Imported from '").append(baseDir).append("'\n");
        return Response.status(status.isError() ? 500 : 200).entity(answer.toString()).type("text/plain").build();
    }
}
