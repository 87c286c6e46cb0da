/*
 * Reads a whole refs advertisement into a GitRefs. lines first splits the text into records, by
 * pkt-line length prefixes or, for tab-separated text, by newlines. parse then keeps only records
 * whose first word is a 40 to 64 digit hex id. Peeled tag ids are gathered in a map while reading
 * and applied to the tags after all records are read.
 */
package org.talleto.addon.vcs.model.git.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;

/**
 * Parses a git-upload-pack refs advertisement (the answer of "info/refs?service=git-upload-pack"): pkt-lines of
 * "&lt;commit&gt; &lt;ref&gt;", with capabilities after a NUL on the first ref line. refs/heads/* are branches,
 * refs/tags/* tags; a peeled tag ("^{}") gives the commit its tag points to. Plain "&lt;commit&gt;\t&lt;ref&gt;"
 * lines (the dumb protocol) are read as well.
 */
public abstract class GitRefsParser {

    private static final String HEADS = "refs/heads/";
    private static final String TAGS = "refs/tags/";
    private static final String PEELED = "^{}";

    public static GitRefs parse(InputStream stream) throws IOException {
        String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
        GitRefs refs = new GitRefs();
        java.util.Map<String, String> peeled = new java.util.HashMap<>();
        for (String line : lines(content)) {
            // Only the text before a NUL is kept, which drops the capabilities list of the first
            // ref line.
            int nul = line.indexOf('\0');
            if (nul >= 0) {
                line = line.substring(0, nul);
            }
            line = line.trim();
            String[] parts = line.split("[ \t]+", 2);
            // Records that are not an id followed by a ref are skipped, for example the "#
            // service=" header. A 40 to 64 hex digit id covers both 40-digit SHA-1 and 64-digit
            // SHA-256 ids.
            if (parts.length != 2 || !parts[0].matches("[0-9a-fA-F]{40,64}")) {
                continue;
            }
            String commit = parts[0];
            String ref = parts[1];
            if (ref.startsWith(HEADS)) {
                refs.add(new GitRef(ref.substring(HEADS.length()), commit, true));
            } else if (ref.startsWith(TAGS)) {
                String tag = ref.substring(TAGS.length());
                // A record like "refs/tags/v1^{}" is stored under v1 instead of being added as a
                // tag, so it applies whichever order the records arrive in.
                if (tag.endsWith(PEELED)) {
                    peeled.put(tag.substring(0, tag.length() - PEELED.length()), commit);
                } else {
                    refs.add(new GitRef(tag, commit, false));
                }
            }
        }
        // Tags are rebuilt instead of updated because GitRef fields are final. A tag with no
        // peeled entry keeps its own id, branches and order stay the same, and a peeled entry with
        // no matching tag is dropped.
        if (!peeled.isEmpty()) {
            GitRefs resolved = new GitRefs();
            refs.branches.forEach(resolved::add);
            for (GitRef tag : refs.tags) {
                resolved.add(new GitRef(tag.name, peeled.getOrDefault(tag.name, tag.commitId), false));
            }
            return resolved;
        }
        return refs;
    }

    /**
     * The lines of a pkt-line stream; content that is not pkt-line framed is split on newlines.
     */
    private static java.util.List<String> lines(String content) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Text that begins with a hex id and a tab has no pkt-line framing.
        if (content.matches("(?s)[0-9a-fA-F]{40,64}\t.*")) {
            lines.addAll(java.util.Arrays.asList(content.split("\n")));
            return lines;
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int pos = 0;
        // If fewer than four bytes are left at the end, they are ignored.
        while (pos + 4 <= bytes.length) {
            int length;
            try {
                // Each pkt-line starts with four hex digits giving its length including those
                // four; for example, "003f" is 63 bytes, 59 of them content.
                length = Integer.parseInt(new String(bytes, pos, 4, StandardCharsets.UTF_8), 16);
            } catch (NumberFormatException e) {
                lines.addAll(java.util.Arrays.asList(
                        new String(bytes, pos, bytes.length - pos, StandardCharsets.UTF_8).split("\n")));
                return lines;
            }
            // "0000" is a flush packet that ends a section and carries no content.
            if (length == 0) {
                pos += 4;
                continue;
            }
            // A length of 1 to 3, or one that runs past the end, means the framing is broken; the
            // rest is then split on newlines as plain text.
            if (length < 4 || pos + length > bytes.length) {
                lines.addAll(java.util.Arrays.asList(
                        new String(bytes, pos, bytes.length - pos, StandardCharsets.UTF_8).split("\n")));
                return lines;
            }
            lines.add(new String(bytes, pos + 4, length - 4, StandardCharsets.UTF_8));
            pos += length;
        }
        return lines;
    }
}
