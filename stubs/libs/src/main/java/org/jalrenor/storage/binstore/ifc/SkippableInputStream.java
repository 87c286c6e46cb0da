// Stand-in for the maker's binary-store library: a stream that says whether skip() really skips.
package org.jalrenor.storage.binstore.ifc;

public interface SkippableInputStream {

    boolean isSkippable();
}
