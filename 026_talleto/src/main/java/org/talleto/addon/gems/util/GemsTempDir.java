/*
 * Creates a uniquely named directory under the gems folder of the application's temp work dir.
 * When closed, it deletes that directory with all its contents, which suits try-with-resources.
 */
package org.talleto.addon.gems.util;

import java.io.File;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auto closeable temp dir
 *
 */
public class GemsTempDir extends File implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(GemsTempDir.class);
    private static final String GEMS_TEMP_DIR = "gems";
    private static final Random intGenerator = new Random(System.currentTimeMillis());
    public static final int RANDOM_N = 255;

    public GemsTempDir(String prefix) {
        // The name is the prefix, the current millis and a random int from 0 to 254, for example
        // 'unpack-1700000000000-42'.
        super(getOrCreateGemsTempWorkDir(),
                prefix + "-" + System.currentTimeMillis() + "-" + intGenerator.nextInt(RANDOM_N) + "/");
        // Also creates the parent gems folder if it is missing; the boolean result is ignored.
        this.mkdirs();
    }

    @Override
    public void close() {
        // The path text is captured before deletion.
        String msg = "closed temp dir " + this.getPath();
        FileUtils.deleteQuietly(this);
        //must last
        log.trace(msg);
    }


    private static File getOrCreateGemsTempWorkDir() {
        return new File(InternalContextHelper.get().getArtifactoryHome().getTempWorkDir(), GEMS_TEMP_DIR);
    }
}
