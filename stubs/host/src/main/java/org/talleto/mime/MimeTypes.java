// Stand-in for the server core: the MIME types it knows, by extension.
package org.talleto.mime;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MimeTypes {

    private final List<MimeType> types = Arrays.asList(
            new MimeType("application/zip", set("zip"), true),
            new MimeType("application/java-archive", set("jar", "war", "ear", "aar"), true),
            new MimeType("application/x-gzip", set("tgz", "gz", "tar.gz"), true),
            new MimeType("application/x-tar", set("tar"), true),
            new MimeType("application/x-bzip2", set("bz2", "tar.bz2"), true),
            new MimeType("application/x-xz", set("xz", "tar.xz"), true),
            new MimeType("application/x-rpm", set("rpm"), true),
            new MimeType("application/x-debian-package", set("deb"), true),
            new MimeType("application/x-nupkg", set("nupkg"), true),
            new MimeType("application/x-rubygems", set("gem"), true),
            new MimeType("application/x-python-wheel", set("whl", "egg"), true));

    private static Set<String> set(String... extensions) {
        return new LinkedHashSet<>(Arrays.asList(extensions));
    }

    /**
     * The type of the file name (the longest extension that matches); a plain octet-stream, no archive, when none.
     */
    public MimeType getByFileName(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase();
        MimeType found = null;
        int length = -1;
        for (MimeType type : types) {
            for (String extension : type.getExtensions()) {
                if (lower.endsWith("." + extension) && extension.length() > length) {
                    found = type;
                    length = extension.length();
                }
            }
        }
        return found != null ? found : new MimeType("application/octet-stream", Collections.emptySet(), false);
    }

    public Set<String> getArchiveExtensions() {
        Set<String> extensions = new LinkedHashSet<>();
        types.stream().filter(MimeType::isArchive).forEach(type -> extensions.addAll(type.getExtensions()));
        return extensions;
    }
}
