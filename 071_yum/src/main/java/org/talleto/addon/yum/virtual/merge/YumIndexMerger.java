/*
 * Concatenates several XML indexes into one streamed document. It writes the XML declaration and
 * the subclass's root opener, then every line of each source index with that index's declaration,
 * opener and closer removed, and then the root closer. The output comes from OutputToInputStream's
 * write callback. That callback gets an executor wrapper built from the context's
 * CachedThreadPoolTaskExecutor, so the document is produced as the returned stream is read rather
 * than held whole in memory.
 */
package org.talleto.addon.yum.virtual.merge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.iostreams.streams.in.OutputToInputStream;

public abstract class YumIndexMerger extends YumMerger {
    private static final String XML_DEF_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * The greedy .* runs from <?xml to the last ?> on the same line, since the pattern is applied
     * one line at a time.
     */
    private static final String XML_DEF_TAG_PATTERN = "\\<\\?xml.*\\?\\>";

    YumIndexMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        super(indexes, repoService);
    }

    abstract String getIndexTagOpener();

    abstract String getIndexTagOpenerPattern();

    abstract String getIndexTagCloser();

    abstract String getIndexTagCloserPattern();

    @Override
    public InputStream merge() {
        CachedThreadPoolTaskExecutor executor = ContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class);
        return new OutputToInputStream(new DummyExecutorService(executor)) {
            @Override
            protected void write(OutputStream sink) throws IOException {
                try (OutputStreamWriter writer = new OutputStreamWriter(sink, StandardCharsets.UTF_8)) {
                    writer.write(XML_DEF_TAG);
                    writer.append(getIndexTagOpener());
                    // Sources are appended in list order, and the writer is closed, along with the
                    // sink, once the root closer is written.
                    for (RepoPath indexPath : indexes) {
                        writeIndexToMergedResult(writer, indexPath);
                    }
                    writer.append(getIndexTagCloser());
                    writer.flush();
                }
            }
        };
    }

    private void writeIndexToMergedResult(OutputStreamWriter writer, RepoPath indexPath) throws IOException {
        try (InputStream indexStream = getIndexInputStream(indexPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(indexStream, StandardCharsets.UTF_8))) {
            // replaceFirst removes at most one match of each pattern per line, so a line that held
            // only a tag becomes empty while content that shares a line with a tag is kept.
            reader.lines()
                    .map(line -> line.replaceFirst(XML_DEF_TAG_PATTERN, ""))
                    .map(line -> line.replaceFirst(getIndexTagOpenerPattern(), ""))
                    .map(line -> line.replaceFirst(getIndexTagCloserPattern(), ""))
                    .forEach(line -> writeLine(writer, line));
        } catch (Exception e) {
            // Any failure, including the unchecked one from writeLine, is rethrown as an
            // IOException naming the index that failed.
            throw new IOException("Error during merge of index: " + indexPath.toPath() + ": " + e.getMessage(), e);
        }
    }

    private void writeLine(OutputStreamWriter writer, String line) {
        try {
            writer.append(line);
            // lines() drops line terminators, so each non-empty line gets one back; empty lines,
            // such as stripped tag lines, write nothing and leave no blank lines.
            if (!line.equals("\n") && !line.equals("")) {
                writer.append("\n");
            }
        } catch (IOException e) {
            // Becomes unchecked because it is thrown inside the forEach lambda; the caller's catch
            // turns it back into an IOException.
            throw new IllegalStateException("Error writing line: " + e.getMessage(), e);
        }
    }

}
