/*
 * Lombok-generated holder that pairs raw metadata bytes with an integer depth.
 */
package org.jalrenor.repomd.pypi.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PyPiMetadataDepth {
    private byte[] metadata;
    private int depth;
}
