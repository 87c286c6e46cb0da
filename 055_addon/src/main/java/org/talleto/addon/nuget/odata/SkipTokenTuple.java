package org.talleto.addon.nuget.odata;

import org.apache.commons.lang.StringUtils;

/**
 * SkipToken value contains NuGet package ID and Version.
 * This class provides id and version values.
 */
public class SkipTokenTuple {
    private String id;
    private String version;

    SkipTokenTuple(String skipToken) {
        // Expects a token such as "'Foo','1.0.0'", giving id Foo and version 1.0.0; fewer than two
        // comma-separated parts fails.
        String[] splittedToken = StringUtils.split(skipToken, ",");
        id = splittedToken[0].replaceAll("'", "");
        version = splittedToken[1].replaceAll("'", "");
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
