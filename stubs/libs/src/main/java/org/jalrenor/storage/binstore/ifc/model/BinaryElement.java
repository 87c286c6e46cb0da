// Stand-in for the maker's binary-store library: a stored binary as its checksums (sha1, sha2 = SHA-256, md5) and length (read back from JSON as a BinaryElementImpl).
package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;

@JsonDeserialize(as = BinaryElementImpl.class)
public interface BinaryElement extends java.io.Serializable {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    /**
     * The request headers that travel with the binary (not part of its JSON form).
     */
    @JsonIgnore
    Map<String, String> getHeaders();
}
