// Stand-in for the server core: the latest version found by properties, with its files.
package org.talleto.api.rest.versions;

import java.util.ArrayList;
import java.util.List;

import org.talleto.api.rest.artifact.RestFileInfo;

public class VersionsSearchResult {
    public String version;
    public List<RestFileInfo> artifacts = new ArrayList<>();
}
