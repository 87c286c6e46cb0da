// Stand-in for the server core: the Debian signing settings of the central configuration (the GPG passphrase).
package org.talleto.descriptor.security.debian;

public class DebianSettings {

    private String passphrase;

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
