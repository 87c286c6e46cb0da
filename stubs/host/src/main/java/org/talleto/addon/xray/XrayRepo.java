// Stand-in for the server core: a repository as the Xray add-on lists it (its key, package type, local or remote).
package org.talleto.addon.xray;

public interface XrayRepo {

    String getName();

    String getPkgType();

    /**
     * "local" or "remote".
     */
    String getType();
}
