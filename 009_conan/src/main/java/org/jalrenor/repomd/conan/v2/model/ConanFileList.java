/*
 * Holds a nested string map for JSON output; isFileListEmpty treats null and empty alike, and
 * @JsonIgnore keeps that check out of the serialized JSON.
 */
package org.jalrenor.repomd.conan.v2.model;

import java.util.Map;

import lombok.Data;

import org.codehaus.jackson.annotate.JsonIgnore;

@Data
public class ConanFileList {

    private Map<String, Map<String, String>> files;

    @JsonIgnore
    public boolean isFileListEmpty() {
        return (files == null || files.isEmpty());
    }
}
