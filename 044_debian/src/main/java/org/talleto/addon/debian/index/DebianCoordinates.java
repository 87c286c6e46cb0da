/*
 * Splits a repository path on "/" and takes elements 1, 2 and 3 as distribution, component and
 * architecture.
 */
package org.talleto.addon.debian.index;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DebianCoordinates {
    String distribution;
    String component;
    String architecture;

    public DebianCoordinates(String repoPath){
        String[] pathElements = repoPath.split("/");
        // With three or fewer elements every field stays null; "dists/focal/main/binary-amd64"
        // gives focal, main and binary-amd64.
        if (pathElements.length > 3){
            distribution = pathElements[1];
            component = pathElements[2];
            architecture = pathElements[3];
        }
    }
}
