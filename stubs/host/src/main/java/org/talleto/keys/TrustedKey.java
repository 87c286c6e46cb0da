// Stand-in for the server core: a trusted PGP public key, by its key id (kid) and alias.
package org.talleto.keys;

public interface TrustedKey {

    String getKid();

    String getTrustedKey();

    String getFingerprint();

    String getAlias();

    long getIssued();

    String getIssuedBy();

    long getExpiry();
}
