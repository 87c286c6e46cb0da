// Stand-in for the server core: a MIME type as the core knows it (its type, its extensions, whether it is an archive).
package org.talleto.mime;

import java.util.Set;

public class MimeType {

    private final String type;
    private final Set<String> extensions;
    private final boolean archive;

    public MimeType(String type, Set<String> extensions, boolean archive) {
        this.type = type;
        this.extensions = extensions;
        this.archive = archive;
    }

    public String getType() {
        return type;
    }

    public Set<String> getExtensions() {
        return extensions;
    }

    public boolean isArchive() {
        return archive;
    }
}
