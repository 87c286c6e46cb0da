// Stand-in for the server core: one artifact to distribute: its source path "<repo>/<path>", the target server's URL,
// its path there, and the path in the target's bundle transaction that it is deployed to.
package org.talleto.api.rest.distribution.bundle.models;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
public class FileSpec {
    @JsonProperty("source_path")
    private String sourcePath;
    @JsonProperty("target_artifactory_url")
    private String targetArtifactoryUrl;
    @JsonProperty("target_path")
    private String targetPath;
    @JsonProperty("internal_tmp_path")
    private String internalTmpPath;

    /**
     * @throws IllegalArgumentException when the source path, the target URL or the transaction path is missing
     */
    public void validate() {
        if (StringUtils.isBlank(sourcePath)) {
            throw new IllegalArgumentException("Source path is missing");
        }
        if (StringUtils.isBlank(targetArtifactoryUrl)) {
            throw new IllegalArgumentException("Target Artifactory URL is missing");
        }
        if (StringUtils.isBlank(internalTmpPath)) {
            throw new IllegalArgumentException("Internal transaction path is missing");
        }
    }
}
