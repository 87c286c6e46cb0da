package org.jalrenor.repomd.opkg.event;

/**
 * A change in an Opkg feed: the folder whose Packages indices are to be written again.
 */
public interface OpkgIndexEvent {

    String getIndexPath();
}
