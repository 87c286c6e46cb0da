package org.jalrenor.repomd.pypi.indexer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One link of a simple index page: a distribution (on the repository page) or a file (on a distribution page), with
 * the PEP 503 data-requires-python and PEP 592 data-yanked attributes. Entries are ordered, and equal, by name.
 */
public class PypiIndexEntry implements Comparable<PypiIndexEntry> {
    private final String name;
    private final String link;
    private final String dataRequiresPython;
    private final String dataYanked;

    public PypiIndexEntry(String name, String link, @Nullable String dataRequiresPython, @Nullable String dataYanked) {
        this.name = name;
        this.link = link;
        this.dataRequiresPython = dataRequiresPython;
        this.dataYanked = dataYanked;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    @Nullable
    public String getDataRequiresPython() {
        return dataRequiresPython;
    }

    @Nullable
    public String getDataYanked() {
        return dataYanked;
    }

    @Override
    public int compareTo(PypiIndexEntry o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PypiIndexEntry && name.equals(((PypiIndexEntry) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The anchor, e.g. {@code <a href="../../foo/1.0/foo-1.0.tar.gz#sha256=..." data-requires-python="&gt;=3.6">foo-1.0.tar.gz</a><br/>}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<a href=\"").append(StringEscapeUtils.escapeHtml(link)).append('"');
        if (dataRequiresPython != null) {
            sb.append(" data-requires-python=\"").append(StringEscapeUtils.escapeHtml(dataRequiresPython)).append('"');
        }
        if (dataYanked != null) {
            sb.append(" data-yanked=\"").append(StringEscapeUtils.escapeHtml(dataYanked)).append('"');
        }
        return sb.append('>').append(StringEscapeUtils.escapeHtml(name)).append("</a><br/>").toString();
    }
}
