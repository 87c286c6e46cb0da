/*
 * A mutable holder pairing a package info file with a timestamp-ordered set of pending version
 * changes; it starts empty and is filled through its setters and getter.
 */
package org.talleto.addon.gems.model;

import java.util.TreeSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.talleto.addon.gems.index.GemsLocalIndexHandler;

@Getter
@Setter
@NoArgsConstructor
public class GemIncrementalPackageInfo {

    private GemsLocalIndexHandler.PackageInfoFile packageInfoFile;
    private TreeSet<GemIncrementalArtifactInfo> versionsToUpdate = new TreeSet<>();
}
