// Stand-in for the server core: the REST route of the binary services, GET /binaries/sha256/<sha256> (also under
// /api): the stored binary with that SHA-256, whole, or the byte ranges a Range header asks for (bytes=a-b, several
// separated by commas), through the binary services add-on (addonByType).
package org.talleto.rest.resource.binary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.binary.provider.BinaryProviderApiAddon;
import org.talleto.api.rest.binary.services.Part;
import org.talleto.api.security.AuthorizationService;
import org.talleto.rest.exception.BadRequestException;

@Component
@Path("binaries/sha256/{sha256}")
public class BinaryServicesResource {

    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)");

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private AuthorizationService authorizationService;

    @GET
    public Response get(@PathParam("sha256") String sha256, @HeaderParam("Range") String range) {
        if (!authorizationService.hasPermission(org.talleto.security.ArtifactoryPermission.READ)) {
            boolean anonymous = "anonymous".equals(authorizationService.currentUsername());
            return Response.status(anonymous ? 401 : 403).entity("User '" + authorizationService.currentUsername()
                    + "' may not read binaries").type("text/plain").build();
        }
        BinaryProviderApiAddon addon = addonsManager.addonByType(BinaryProviderApiAddon.class);
        if (range == null) {
            return Response.ok(addon.getBinaryBySha256(sha256), "application/octet-stream").build();
        }
        List<Part> parts = parse(range);
        if (parts.size() == 1) {
            Part part = parts.get(0);
            InputStream in = addon.getBinaryPartBySha256(sha256, part.getStart(), part.getEnd());
            return Response.status(206).entity(in).type("application/octet-stream")
                    .header("Content-Range", "bytes " + part.getStart() + "-" + (part.getEnd() - 1) + "/*").build();
        }
        InputStream content = addon.getBinaryBySha256(sha256);
        StreamingOutput body = out -> addon.getBinaryPartsBySha256(sha256, parts, content, out);
        return Response.status(206).entity(body).type("application/octet-stream").build();
    }

    /**
     * "bytes=a-b,c-d" (inclusive ends) as parts with exclusive ends.
     */
    private static List<Part> parse(String range) {
        List<Part> parts = new ArrayList<>();
        String spec = range.trim();
        if (spec.startsWith("bytes=")) {
            for (String one : spec.substring("bytes=".length()).split(",")) {
                Matcher matcher = RANGE.matcher(one.trim());
                if (!matcher.matches()) {
                    parts.clear();
                    break;
                }
                parts.add(new Part(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)) + 1));
            }
        }
        if (parts.isEmpty()) {
            throw new BadRequestException("Range '" + range + "' is not bytes=<start>-<end>[,<start>-<end>...]");
        }
        return parts;
    }
}
