// Stand-in for the server core: the licences and vulnerabilities of a file (names with links), as its REST API answers them.
package org.talleto.api.rest.compliance;

import java.util.List;

public class FileComplianceInfo {

    public List<NameUrlPair> licenses;
    public List<NameUrlPair> vulnerabilities;

    public static class NameUrlPair {
        public String name;
        public String url;

        public static NameUrlPair of(String name, String url) {
            NameUrlPair pair = new NameUrlPair();
            pair.name = name;
            pair.url = url;
            return pair;
        }
    }
}
