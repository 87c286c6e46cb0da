// Stand-in for the server core: a request for an item of a repository.
package org.talleto.api.request;

import org.talleto.request.Request;

public interface ArtifactoryRequest extends Request {

    /**
     * The properties given with the path (";a=1;b=2").
     */
    org.talleto.md.Properties getProperties();

    /**
     * The request header that carries a checksum of the type (X-Checksum-Sha1, X-Checksum-Sha256, X-Checksum-Md5).
     */
    static String headerForChecksum(org.talleto.checksum.ChecksumType type) {
        String name = type.name();
        return "X-Checksum-" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
