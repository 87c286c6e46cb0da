// Stand-in for the server core: the marker of the central configuration's descriptors.
package org.talleto.descriptor;

import java.io.Serializable;

public interface Descriptor extends Serializable {
}
