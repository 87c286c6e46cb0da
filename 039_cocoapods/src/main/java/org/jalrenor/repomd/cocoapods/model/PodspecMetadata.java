package org.jalrenor.repomd.cocoapods.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The podspec of one pod: its text and what the index needs from it.
 */
public class PodspecMetadata {

    public String name;
    public String version;
    /**
     * The organisation and repository of the pod's git source and its tag, branch or commit; empty when the source is
     * no git repository.
     */
    public String gitOrg = "";
    public String gitRepo = "";
    public String gitTagOrBranch = "";
    public List<String> licenses = new ArrayList<>();
    /**
     * The podspec's file name in the archive (Foo.podspec or Foo.podspec.json).
     */
    public String podspecFileName;
    public String podspecContent;

    public boolean isValid() {
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version) && podspecContent != null;
    }

    public boolean isJson() {
        return podspecFileName != null && podspecFileName.endsWith(".json");
    }
}
