// Stand-in for the server core: the blob info of a stored binary (JSON: checksum, size, mimeType), as the blob info
// service writes it.
package org.talleto.api.rest.blob;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BlobInfo {
    private String checksum;
    private Long size;
    private String mimeType;

    /**
     * The blob info of a binary known by its checksum only.
     */
    public static BlobInfo emptyBlobInfo(String checksum) {
        return new BlobInfo(checksum, null, null);
    }
}
