package org.talleto.addon.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.talleto.request.InternalArtifactoryResponse;

/**
 * Progress artifactory response for custom response types.
 *
 * Enables providing user friendly progress info of the data transferring
 */
public abstract class ProgressArtifactoryResponse extends InternalArtifactoryResponse {

    protected final Writer writer;
    protected final int mark;

    protected static final int MARK_DEFAULT = 1024; // 1k

    public ProgressArtifactoryResponse(Writer writer, int mark) {
        this.writer = writer;
        // A zero or negative mark falls back to one dot per 1024 bytes.
        this.mark = mark > 0 ? mark : MARK_DEFAULT;
    }

    @Override
    public void sendStream(InputStream is) throws IOException {
        // The buffer size is independent of mark; one read can cover several marks.
        byte[] buffer = new byte[1024];
        long count = 0;
        int n, markCount = 0;
        // The streamed bytes are only counted here. The writer receives progress dots, not the
        // data.
        while (-1 != (n = is.read(buffer))) {
            count += n;
            markCount += n;
            // print a mark every Xth byte(s)
            if (markCount >= mark) {
                // Whole marks in the accumulated count, with the remainder carried forward. For
                // example, mark 1024 and markCount 2500 print 2 dots and keep 452.
                int marksToPrint = (int) ((float) markCount / (float) mark);
                for (int i = 0; i < marksToPrint; i++) {
                    writer.write((int) '.');
                }
                writer.flush();
                markCount = markCount % mark;
            }
        }

        // The total number of bytes read, including a tail shorter than one mark.
        onStreamCompleted(count);
    }

    /**
     * Called after streaming is done
     *
     * @param count number of bytes indeed streamed
     */
    protected abstract void onStreamCompleted(long count) throws IOException;
}
