/*
 * Turns artifacts into a sorted simple-index model. Each artifact becomes one entry holding its
 * file name, a link of the form prefix/path with a hash fragment, its requires-python value and
 * its yanked value.
 */
package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import org.jalrenor.repomd.pypi.indexer.PypiIndexEntry;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.jalrenor.repomd.pypi.model.PypiArtifact;
import org.jalrenor.repomd.util.PathUtils;

public class PypiIndexBuilder {
    private String prefix;

    public PypiIndexBuilder(String prefix) {
        this.prefix = prefix;
    }

    public PypiSimpleIndex build(Iterable<PypiArtifact> artifacts) {
        // A TreeSet keeps entries in their natural order and drops any entry that compares equal
        // to one already added.
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        for (PypiArtifact artifact : artifacts) {
            String name = PathUtils.getFileName(artifact.getPath());
            String url;
            // SHA-256 is preferred when present; otherwise the MD5 is used. Example: prefix "p",
            // path "a/b.whl", sha256 "x" gives "p/a/b.whl#sha256=x".
            if(artifact.getSha256() != null){
                url = String.format("%s/%s#sha256=%s", prefix, artifact.getPath(), artifact.getSha256());
            }else{
                url = String.format("%s/%s#md5=%s", prefix, artifact.getPath(), artifact.getMd5());
            }
            entries.add(new PypiIndexEntry(name, url, artifact.getRequiresPython(), artifact.getYanked()));
        }
        return new PypiSimpleIndex(entries);
    }
}
