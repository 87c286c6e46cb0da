/*
 * Serves REST copy and move requests. copyMove checks the request in a fixed order: the target is
 * given, the source exists, the target repository is local, the user may use the source, and the
 * user may deploy to the target. It returns at the first failure with a status holder that carries
 * the HTTP code. If every check passes, it hands the work to the repository service and merges
 * that result. responseFromMoveCopyResult turns any such holder into a JSON response. Both service
 * fields are looked up from the application context when an instance is created.
 */
package org.talleto.addon.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.common.MoveMultiStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.StatusEntry;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.util.RestUtils;

/**
 * Copies or moves an item (a file, or a folder with what is under it) to a target path of a local repository, after
 * checking that the source exists, the target repository is a local one and the user may read (and, for a move,
 * delete) the source and deploy to the target. A dry run checks and changes nothing.
 */
public class CopyMoveHelper {

    private final InternalRepositoryService repositoryService =
            ContextHelper.get().beanForType(InternalRepositoryService.class);
    private final AuthorizationService authorizationService =
            ContextHelper.get().beanForType(AuthorizationService.class);

    /**
     * The integer flags are true only when equal to 1. Only the exact operation "move" moves; any
     * other value, null included, copies. The operation text still appears as given in the 403
     * message.
     */
    public MoveMultiStatusHolder copyMove(String path, String operation, String target, int dryRun,
            int suppressLayouts, int failFast, String atomic) {
        MoveMultiStatusHolder status = new MoveMultiStatusHolder();
        // A null or blank target gives 400 before either path is parsed.
        if (StringUtils.isBlank(target)) {
            status.error("Target path is missing (the 'to' parameter).", 400);
            return status;
        }
        boolean move = "move".equals(operation);
        RepoPath source = RestUtils.calcRepoPathFromRequestPath(path);
        RepoPath destination = RestUtils.calcRepoPathFromRequestPath(target);
        if (!repositoryService.exists(source)) {
            status.error("Could not find item: " + source, 404);
            return status;
        }
        // The lookup goes by the target's repository key only. A remote, virtual or unknown
        // repository key gives 404.
        if (repositoryService.localRepositoryByKey(destination.getRepoKey()) == null) {
            status.error("Target repository '" + destination.getRepoKey() + "' is not a local repository.", 404);
            return status;
        }
        // A copy needs only read on the source; a move also needs delete, because the source goes
        // away. A user with read but not delete can copy but gets 403 for a move.
        if (!authorizationService.canRead(source) || (move && !authorizationService.canDelete(source))) {
            status.error("User '" + authorizationService.currentUsername() + "' may not " + operation + " '"
                    + source + "'.", 403);
            return status;
        }
        if (!authorizationService.canDeploy(destination)) {
            status.error("User '" + authorizationService.currentUsername() + "' may not deploy to '" + destination
                    + "'.", 403);
            return status;
        }
        MoveMultiStatusHolder result = move
                ? repositoryService.move(source, destination, dryRun == 1, suppressLayouts == 1, failFast == 1)
                : repositoryService.copy(source, destination, dryRun == 1, suppressLayouts == 1, failFast == 1);
        status.merge(result);
        // The success text is added only if the merged result has no error. For a dry-run move it
        // reads "Dry run for moving <source> to <destination> completed successfully".
        if (!status.isError()) {
            status.status((dryRun == 1 ? "Dry run for " : "") + (move ? "moving " : "copying ") + source + " to "
                    + destination + " completed successfully");
        }
        return status;
    }

    /**
     * The outcome as JSON ({"messages": [{"level", "message"}]}): 200, or the status of the most important error.
     */
    public static Response responseFromMoveCopyResult(MoveMultiStatusHolder result) {
        // Error entries are listed first. The INFO entry is added only when there is no error and
        // a status message exists, so a failed call never reports success.
        List<Map<String, String>> messages = new ArrayList<>();
        for (StatusEntry error : result.getErrors()) {
            messages.add(message("ERROR", error.getMessage()));
        }
        if (!result.isError() && result.getStatusMsg() != null) {
            messages.add(message("INFO", result.getStatusMsg()));
        }
        // An error result takes its code from the most important error, such as 403 or 404;
        // anything else is 200.
        int status = result.isError() ? result.getMostImportantErrorStatusCode().getStatusCode() : 200;
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(java.util.Collections.singletonMap("messages", messages)).build();
    }

    private static Map<String, String> message(String level, String text) {
        // A LinkedHashMap keeps "level" ahead of "message" in each entry's iteration order.
        Map<String, String> message = new LinkedHashMap<>();
        message.put("level", level);
        message.put("message", text);
        return message;
    }
}
