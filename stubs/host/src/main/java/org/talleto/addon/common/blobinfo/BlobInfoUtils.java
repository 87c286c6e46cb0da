// Stand-in for the server core: blob infos written as their JSON.
package org.talleto.addon.common.blobinfo;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.talleto.api.rest.blob.BlobInfo;

public abstract class BlobInfoUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String blobInfoToJson(BlobInfo blobInfo) throws IOException {
        return MAPPER.writeValueAsString(blobInfo);
    }
}
