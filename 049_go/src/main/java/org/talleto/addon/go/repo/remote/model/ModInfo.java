/*
 * Binds a JSON object with a content string and the name of its encoding, ignoring all other
 * fields. The getters return the content exactly as stored, without decoding it.
 */
package org.talleto.addon.go.repo.remote.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include= JsonSerialize.Inclusion.ALWAYS)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModInfo {

    @JsonProperty("content")
    String content;

    @JsonProperty("encoding")
    String encoding;

    public String getContent() {
        return content;
    }

    public String getEncoding() {
        return encoding;
    }
}
