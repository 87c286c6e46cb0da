// Stand-in for the server core: the files whose checksum (as the client sent it) differs from the actual one.
package org.talleto.api.rest.search.result;

import java.util.ArrayList;
import java.util.List;

import org.talleto.checksum.ChecksumType;

public class BadChecksumRestSearchResult {

    public List<SearchEntry> results = new ArrayList<>();

    public void addResultAccordingToType(String uri, String original, String actual, ChecksumType type) {
        SearchEntry entry = new SearchEntry();
        entry.uri = uri;
        if (type == ChecksumType.md5) {
            entry.serverMd5 = actual;
            entry.clientMd5 = original;
        } else if (type == ChecksumType.sha256) {
            entry.serverSha256 = actual;
            entry.clientSha256 = original;
        } else {
            entry.serverSha1 = actual;
            entry.clientSha1 = original;
        }
        results.add(entry);
    }

    public static class SearchEntry {
        public String uri;
        public String serverMd5;
        public String clientMd5;
        public String serverSha1;
        public String clientSha1;
        public String serverSha256;
        public String clientSha256;
    }
}
