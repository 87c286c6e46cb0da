// Stand-in for the maker's build-info library: a file of a build (artifact or dependency), known by its checksums.
package org.jalrenor.build.api;

public interface BuildFileBean {

    String getType();

    String getSha1();

    String getSha256();

    String getMd5();

    String getRemotePath();
}
