// Stand-in for the server core: what to do when no licence is installed.
package org.talleto.addon;

public interface NoInstalledLicenseAction {

    void act();
}
