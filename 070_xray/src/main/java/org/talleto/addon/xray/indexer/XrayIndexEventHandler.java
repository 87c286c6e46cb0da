/*
 * Declares calls that mark an archive item, paired with its original item, or a build for an Xray
 * event of a given type.
 */
package org.talleto.addon.xray.indexer;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.talleto.fs.ItemInfo;
import org.jalrenor.build.api.Build;

public interface XrayIndexEventHandler {

    void markArchiveForEvent(ItemInfo originalItemInfo, @Nonnull ItemInfo artifactInfo, String eventType) throws IOException;

    void markBuildForEvent(Build build, String eventType) throws IOException;
}
