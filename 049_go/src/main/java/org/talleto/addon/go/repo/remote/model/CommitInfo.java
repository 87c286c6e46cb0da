/*
 * Binds a commit JSON object with Jackson (codehaus), keeping only sha and the committer date
 * nested under commit.committer. Unknown fields are ignored at every level. With Inclusion.ALWAYS,
 * null fields are still written when the object is serialized.
 */
package org.talleto.addon.go.repo.remote.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include= JsonSerialize.Inclusion.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitInfo {

    @JsonProperty("sha")
    String sha;

    @JsonProperty("commit")
    Commit commit;

    public String getSha() {
        return sha;
    }

    public Commit getCommit() {
        return commit;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Commit {

        @JsonProperty("committer")
        Committer committer;

        public Committer getCommitter() {
            return committer;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Committer {

        /**
         * The date is kept as the raw JSON string and is not parsed.
         */
        @JsonProperty("date")
        String date;

        public String getDate() {
            return date;
        }
    }
}
