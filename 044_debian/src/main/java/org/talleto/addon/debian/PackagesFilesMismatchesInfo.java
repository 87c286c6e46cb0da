package org.talleto.addon.debian;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.talleto.repo.RepoPath;

/**
 * This class hold the status of the Packages file in each component/architecture of the repository.
 *
 * checksumPassedPackagesFiles - The Packages files which passed the checksum comparison
 * archsToRecalculate - The archs which we need to recalculate
 * compsToRecalculate - The comps which we need to recalculate
 * isPackagesFileMismatch - is checking if there are any mismatches.
 */
@Data
@AllArgsConstructor
public class PackagesFilesMismatchesInfo {
    Set<RepoPath> checksumPassedPackagesFiles;
    Set<String> archsToRecalculate;
    Set<String> compsToRecalculate;
    /**
     * With Lombok, this boolean field gets the getter isPackagesFileMismatch() and the setter
     * setPackagesFileMismatch().
     */
    boolean isPackagesFileMismatch;
}
