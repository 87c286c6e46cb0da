// Stand-in for the server core: a Debian package as the UI shows it (its fields, its dependencies, why indexing
// failed).
package org.talleto.addon.debian;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DebianMetadataInfo {
    private DebianInfo debianInfo;
    private List<String> debianDependencies;
    private String failReason;
}
