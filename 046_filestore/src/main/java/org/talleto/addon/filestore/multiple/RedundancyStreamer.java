/*
 * Declares a closeable object whose streamToProviders call returns a BinaryInfo.
 */
package org.talleto.addon.filestore.multiple;

import java.io.Closeable;

import org.talleto.binstore.BinaryInfo;

public interface RedundancyStreamer extends Closeable {

    BinaryInfo streamToProviders();
}
