// Stand-in for the server core: the checksum kinds of a stored file.
package org.talleto.checksum;

public enum ChecksumType {
    sha1, sha256, md5
}
