// Stand-in for the server core: a request for an item of a repository as the REST resources hand it on (its path,
// name, body, headers and matrix properties).
package org.talleto.request;

import java.io.IOException;
import java.io.InputStream;

import org.talleto.checksum.ChecksumType;
import org.talleto.md.Properties;

public interface ArtifactoryRequest extends Request {

    /**
     * The header a client sends a checksum of the type in (X-Checksum-Sha1 ...).
     */
    static String headerForChecksum(ChecksumType type) {
        return type == ChecksumType.sha256 ? "X-Checksum-Sha256" : type == ChecksumType.md5 ? "X-Checksum-Md5"
                : "X-Checksum-Sha1";
    }

    /**
     * The item's path in its repository.
     */
    default String getPath() {
        return getRepoPath().getPath();
    }

    /**
     * The item's name (the last element of its path).
     */
    default String getName() {
        return getRepoPath().getName();
    }

    InputStream getInputStream() throws IOException;

    /**
     * The properties given with the path (";a=1;b=2").
     */
    Properties getProperties();
}
