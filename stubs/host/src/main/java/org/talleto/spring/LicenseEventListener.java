// Stand-in for the server core: told when a licence was loaded.
package org.talleto.spring;

public interface LicenseEventListener {

    void onLicenseLoaded();
}
