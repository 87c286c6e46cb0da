package org.talleto.addon.filestore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hadoop's MiniDFSCluster with WebHDFS on 127.0.0.1, started by stubs/minidfs in a JVM of its own (Hadoop's classpath,
 * which that module's build writes to its target/classpath.txt, stays off the program's).
 */
final class HdfsCluster implements AutoCloseable {

    private final Process process;
    private final String url;

    /**
     * @param baseDir the cluster's folder
     * @param dirs    HDFS folders to make
     */
    HdfsCluster(File baseDir, String... dirs) throws Exception {
        File module = new File("../stubs/minidfs/target").getAbsoluteFile();
        String classpath = new File(module, "classes") + File.pathSeparator
                + Files.readString(new File(module, "classpath.txt").toPath()).trim();
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xmx512m", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", classpath,
                "org.talleto.stubs.minidfs.MiniDfs", new File(baseDir, "cluster").getPath()));
        command.addAll(List.of(dirs));
        File log = new File(baseDir, "minidfs.log");
        process = new ProcessBuilder(command).redirectError(log).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("webhdfs ")) {
            // the cluster prints its address once it is up
        }
        assertNotNull(line, "MiniDFSCluster did not start, see " + log);
        url = line.substring("webhdfs ".length());
    }

    /**
     * The name node's HTTP address, e.g. http://127.0.0.1:PORT.
     */
    String url() {
        return url;
    }

    @Override
    public void close() throws Exception {
        process.getOutputStream().close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
