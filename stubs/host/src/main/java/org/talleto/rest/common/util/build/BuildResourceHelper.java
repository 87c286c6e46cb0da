// Stand-in for the server core: checks a build REST request's name and number and finds the run they name.
package org.talleto.rest.common.util.build;

import org.apache.commons.lang.StringUtils;
import org.talleto.build.BuildRun;
import org.talleto.build.InternalBuildService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;

public abstract class BuildResourceHelper {

    /**
     * The run of the name and number (of that start time when one is given; else the latest of that number).
     */
    public static BuildRun validateParamsAndGetBuildInfo(String buildName, String buildNumber, String buildStarted,
            InternalBuildService buildService) {
        if (StringUtils.isBlank(buildName)) {
            throw new BadRequestException("Build name cannot be blank.");
        }
        if (StringUtils.isBlank(buildNumber)) {
            throw new BadRequestException("Build number cannot be blank.");
        }
        BuildRun found = null;
        for (BuildRun run : buildService.searchBuildsByNameInternally(buildName)) {
            if (buildNumber.equals(run.getNumber()) && (buildStarted == null ? found == null
                    || run.getStarted().compareTo(found.getStarted()) > 0 : buildStarted.equals(run.getStarted()))) {
                found = run;
            }
        }
        if (found == null) {
            throw new NotFoundException("Cannot find build '" + buildName + "' of number '" + buildNumber + "'.");
        }
        return found;
    }
}
