package org.jalrenor.repomd.conan.v2.index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The time of one Conan revision, as read from its timestamp file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConanMetadata {
    private String timestamp;
}
