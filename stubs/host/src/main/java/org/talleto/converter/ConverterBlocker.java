// Stand-in for the server core: asked by the core before it converts an installation's configuration.
package org.talleto.converter;

import org.talleto.common.ArtifactoryHome;

public interface ConverterBlocker {

    boolean shouldBlockConvert(ArtifactoryHome artifactoryHome);
}
