// Stand-in for the server core: how a local repository treats the checksums clients send.
package org.talleto.descriptor.repo;

import javax.xml.bind.annotation.XmlEnumValue;

public enum LocalRepoChecksumPolicyType {
    @XmlEnumValue("client-checksums") CLIENT,
    @XmlEnumValue("server-generated-checksums") SERVER
}
