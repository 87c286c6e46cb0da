// Stand-in for the server core: the builds' REST route (also under /api): PUT build uploads a build-info JSON, GET
// build lists the builds, GET build/{name} its runs, GET build/{name}/{number} a run's build-info, DELETE
// build/{name}?buildNumbers=1,2&artifacts=1&deleteAll=1 deletes runs (and their artifacts).
package org.talleto.rest.resource.build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Build;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.security.AuthorizationService;
import org.talleto.build.BuildRun;
import org.talleto.build.BuildServiceImpl;
import org.talleto.build.InternalBuildService;

@Component
@Path("build")
public class BuildResource {

    @Autowired
    private InternalBuildService buildService;

    @Autowired
    private AuthorizationService authorizationService;

    @PUT
    public Response upload(String json) {
        Build build;
        try {
            build = BuildServiceImpl.JSON.readValue(json, Build.class);
        } catch (IOException e) {
            return text(400, "Can not parse the build info: " + e.getMessage());
        }
        if (StringUtils.isBlank(build.getName()) || StringUtils.isBlank(build.getNumber())
                || StringUtils.isBlank(build.getStarted())) {
            return text(400, "A build info needs a name, a number and a start time.");
        }
        buildService.assertUploadPermissions(build.getName(), build.getNumber(), build.getStarted());
        buildService.addBuild(build);
        return Response.noContent().build();
    }

    @GET
    public Response builds() throws JsonProcessingException {
        List<Map<String, String>> builds = new ArrayList<>();
        for (String name : buildService.getBuildNames()) {
            if (!buildService.searchBuildsByName(name).isEmpty()) {
                builds.add(Map.of("uri", "/" + name));
            }
        }
        return json(Map.of("builds", builds));
    }

    @GET
    @Path("{name}")
    public Response runs(@PathParam("name") String name) throws JsonProcessingException {
        Set<BuildRun> runs = buildService.searchBuildsByName(name);
        if (runs.isEmpty()) {
            return text(404, "No build was found for build name: " + name);
        }
        List<Map<String, String>> numbers = new ArrayList<>();
        for (BuildRun run : runs) {
            numbers.add(Map.of("uri", "/" + run.getNumber(), "started", run.getStarted()));
        }
        return json(Map.of("buildsNumbers", numbers));
    }

    @GET
    @Path("{name}/{number}")
    public Response run(@PathParam("name") String name, @PathParam("number") String number)
            throws JsonProcessingException {
        Build build = buildService.getLatestBuildByNameAndNumberInternally(name, number);
        if (build == null || !authorizationService.isBuildBasicRead(name, number, build.getStarted())) {
            return text(404, "No build was found for build name: " + name + ", build number: " + number);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("buildInfo", build);
        answer.put("uri", "/" + name + "/" + number);
        return json(answer);
    }

    @DELETE
    @Path("{name}")
    public Response delete(@PathParam("name") String name, @QueryParam("buildNumbers") String buildNumbers,
            @QueryParam("artifacts") int artifacts, @QueryParam("deleteAll") int deleteAll) {
        List<String> numbers = buildNumbers == null ? new ArrayList<>()
                : new ArrayList<>(List.of(StringUtils.split(buildNumbers, ",")));
        BasicStatusHolder status = new BasicStatusHolder();
        int deleted = 0;
        for (BuildRun run : buildService.searchBuildsByName(name)) {
            if (deleteAll == 1 || numbers.contains(run.getNumber())) {
                buildService.assertDeletePermissions(run.getName(), run.getNumber(), run.getStarted());
                buildService.deleteBuild(run, artifacts == 1, status);
                deleted++;
            }
        }
        if (deleted == 0) {
            return text(404, "No build was found for build name: " + name);
        }
        if (status.hasErrors()) {
            return text(500, status.getLastError().getMessage());
        }
        return text(200, "Deleted " + deleted + " run(s) of build '" + name + "'.");
    }

    private static Response json(Object answer) throws JsonProcessingException {
        return Response.ok(BuildServiceImpl.JSON.writeValueAsString(answer), MediaType.APPLICATION_JSON_TYPE).build();
    }

    private static Response text(int status, String message) {
        return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
