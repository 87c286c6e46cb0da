package org.talleto.addon.dpkgcommon;

/**
 * A request to calculate the index of a dpkg (Debian, Opkg) repository, with the passphrase to sign it with (null
 * for the one saved in the configuration).
 */
public abstract class DpkgCalculationEvent {

    protected final String repoKey;
    protected final String passphrase;

    protected DpkgCalculationEvent(String repoKey, String passphrase) {
        this.repoKey = repoKey;
        this.passphrase = passphrase;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPassphrase() {
        return passphrase;
    }
}
