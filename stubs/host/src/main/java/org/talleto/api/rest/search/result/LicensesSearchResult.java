// Stand-in for the server core: the licences found in repositories.
package org.talleto.api.rest.search.result;

import java.util.List;

public class LicensesSearchResult {

    public List<ArtifactLicenses> results;

    public static class ArtifactLicenses {
        public String license;
        public String found;
        public String status;
        public String uri;
    }
}
