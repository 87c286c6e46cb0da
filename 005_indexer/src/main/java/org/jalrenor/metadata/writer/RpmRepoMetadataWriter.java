/*
 * Turns RPM package metadata into gzipped YUM index files and a repomd.xml that lists them,
 * handing every file to a MetadataSink. Packages arrive either as ready metadata or as artifacts
 * that extract() reads, possibly in parallel. writeIndices renders each index to a plain XML temp
 * file through writeXml and the XmlOut helper. writeIndex then gzips that file, sends it to the
 * sink and appends its entry to the context's written data log. writeRepoMetadataXml must run
 * last, since it builds repomd.xml only from that shared log and optionally signs the result.
 */
package org.jalrenor.metadata.writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openpgp.PGPException;
import org.jalrenor.metadata.api.AdvancedRepoMetadataWriter;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.ChangeLog;
import org.jalrenor.metadata.extractor.model.Entry;
import org.jalrenor.metadata.extractor.model.FileEntry;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmWrittenMetadata;
import org.jalrenor.metadata.yum.writer.YumIndexFileCreator;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes YUM repodata in createrepo's formats: primary.xml.gz, filelists.xml.gz (when the context says to
 * calculate the file lists) and other.xml.gz, each named after its SHA-1, then repodata/repomd.xml listing every
 * file of the context's written data log (with the group files the caller put there). When the context has a
 * private key and passphrase, repomd.xml is signed (repodata/repomd.xml.asc) and its public key published
 * (repodata/repomd.xml.key).
 * <p>
 * Given artifacts, it extracts their metadata on the context's executor (on the calling thread when there is
 * none); a package that fails is logged and left out.
 */
public class RpmRepoMetadataWriter implements AdvancedRepoMetadataWriter<RpmMetadata, RpmArtifact> {
    private static final Logger log = LoggerFactory.getLogger(RpmRepoMetadataWriter.class);

    public static final String REPODATA = "repodata/";
    public static final String REPOMD_XML = REPODATA + "repomd.xml";
    private static final String COMMON_NS = "http://linux.duke.edu/metadata/common";
    private static final String REPO_NS = "http://linux.duke.edu/metadata/repo";
    private static final String FILELISTS_NS = "http://linux.duke.edu/metadata/filelists";
    private static final String OTHER_NS = "http://linux.duke.edu/metadata/other";
    private static final String RPM_NS = "http://linux.duke.edu/metadata/rpm";
    /**
     * Checksum type written into repomd.xml, and the default for package checksums whose own type
     * is empty.
     */
    private static final String CHECKSUM_TYPE = "sha";
    /**
     * The files primary.xml lists besides filelists.xml, as createrepo picks them.
     */
    private static final Pattern PRIMARY_FILES = Pattern.compile("^(.*bin/.*|/etc/.*|/usr/lib/sendmail)$");
    /**
     * Characters that XML 1.0 can't hold.
     */
    private static final Pattern NON_XML_CHARS = Pattern.compile(
            "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");
    /**
     * Data types that repomd.xml lists first, in this order; all other types follow them.
     */
    private static final List<String> DATA_ORDER = List.of("primary", "filelists", "other");

    @Override
    public void write(Iterator<RpmMetadata> metadata, int metadataCount, MetadataSink sink,
            RepoMetadataWriterContext context) {
        // metadataCount only sizes the list; a negative count makes ArrayList throw
        // IllegalArgumentException.
        List<RpmMetadata> packages = new ArrayList<>(metadataCount);
        metadata.forEachRemaining(rpm -> {
            // Null items from the iterator are dropped, so the packages attribute counts only real
            // packages.
            if (rpm != null) {
                packages.add(rpm);
            }
        });
        // Indices go first because writeRepoMetadataXml reads the entries they add to the
        // context's log.
        writeIndices(packages, sink, context);
        writeRepoMetadataXml(context, sink);
    }

    @Override
    public void write(Iterator<RpmArtifact> artifacts, int artifactsCount, MetadataSink sink,
            RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {
        List<RpmMetadata> packages = extract(artifacts, artifactsCount, context, extractor);
        write(packages.iterator(), packages.size(), sink, context);
    }

    /**
     * With an executor, all artifacts are read from the iterator and submitted before any result
     * is awaited, so extraction runs in parallel while results are collected in artifact order.
     * Without an executor, each artifact is extracted on the calling thread in the second loop. A
     * null result or any failure skips that package with an error log; only interruption aborts
     * the whole write.
     */
    protected List<RpmMetadata> extract(Iterator<RpmArtifact> artifacts, int artifactsCount,
            RepoMetadataWriterContext context, PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor) {
        ExecutorService executor = context.getExecutorService();
        List<RpmArtifact> sources = new ArrayList<>(artifactsCount);
        List<Future<RpmMetadata>> futures = new ArrayList<>(artifactsCount);
        while (artifacts.hasNext()) {
            RpmArtifact artifact = artifacts.next();
            sources.add(artifact);
            if (executor != null) {
                futures.add(executor.submit(() -> extractor.extract(artifact)));
            }
        }
        List<RpmMetadata> packages = new ArrayList<>(sources.size());
        for (int i = 0; i < sources.size(); i++) {
            RpmArtifact artifact = sources.get(i);
            try {
                // Each future waits up to three hours; a TimeoutException lands in the generic
                // catch below and skips only that package.
                RpmMetadata rpm = executor != null ? futures.get(i).get(3, TimeUnit.HOURS) : extractor.extract(artifact);
                if (rpm != null) {
                    packages.add(rpm);
                } else {
                    log.error("Skipping the RPM '{}': no metadata could be extracted", artifact.getRelativePath());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before aborting, so callers further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while extracting RPM metadata", e);
            } catch (Exception e) {
                // Executor failures arrive wrapped in ExecutionException; unwrapping puts the
                // extractor's own message in the log.
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                log.error("Skipping RPM metadata extraction from '{}' - error occurred: {}",
                        artifact.getRelativePath(), cause.getMessage() != null ? cause.getMessage() : cause.toString());
                log.debug("Error occurred while extracting RPM metadata from '" + artifact.getRelativePath() + "'",
                        cause);
            }
        }
        return packages;
    }

    /**
     * Writes primary, filelists (when the context calculates it) and other into the sink and the context's log.
     */
    protected void writeIndices(List<RpmMetadata> packages, MetadataSink sink, RepoMetadataWriterContext context) {
        log.debug("Writing YUM repodata of {} packages", packages.size());
        Path tempDir = null;
        try {
            // The storage folder is created when missing, and each call gets its own fresh temp
            // folder, so concurrent writes don't clash over primary.xml and the other fixed names.
            tempDir = Files.createTempDirectory(Files.createDirectories(context.getTempFileStoragePath()), "repodata");
            writeIndex(writeXml(tempDir, "primary", packages, this::writePrimary), "primary", tempDir, sink, context);
            // When the context does not calculate file lists, filelists is neither written nor
            // logged, so repomd.xml won't list it.
            if (context.isCalculateFileList()) {
                writeIndex(writeXml(tempDir, "filelists", packages, this::writeFilelists), "filelists", tempDir,
                        sink, context);
            }
            writeIndex(writeXml(tempDir, "other", packages, this::writeOther), "other", tempDir, sink, context);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Could not write the YUM metadata: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike and removes the plain XML files;
            // YumIndexFileCreator deletes the gzipped copies when it closes.
            deleteQuietly(tempDir);
        }
    }

    /**
     * Gzips an index file into the sink and logs it in the context.
     */
    protected static void writeIndex(Path indexFile, String type, String suffix, Path tempDir, MetadataSink sink,
            RepoMetadataWriterContext context) throws IOException {
        // Closing the creator deletes its gzipped temp file, so the sink.write call inside this
        // try block is the only point where it can still be read.
        try (YumIndexFileCreator creator = new YumIndexFileCreator(tempDir)) {
            RpmWrittenMetadata written = creator.write(indexFile.toFile(), type, suffix, 0L, 0L);
            sink.write(written.getPath(), Files.newInputStream(creator.getPath()));
            // The entry is logged only after the sink write returns, so a failed write leaves the
            // file out of repomd.xml.
            context.addWrittenDataLog(written);
            log.debug("Wrote the YUM {} metadata '{}'", type, written.getPath());
        }
    }

    private static void writeIndex(Path indexFile, String type, Path tempDir, MetadataSink sink,
            RepoMetadataWriterContext context) throws IOException {
        writeIndex(indexFile, type, ".xml", tempDir, sink, context);
    }

    /**
     * Renders one package element into an open index document; writeXml calls it once per package.
     */
    private interface PackageXml {
        void write(XmlOut xml, RpmMetadata rpm) throws XMLStreamException;
    }

    private static Path writeXml(Path tempDir, String type, List<RpmMetadata> packages, PackageXml packageXml)
            throws IOException, XMLStreamException {
        Path file = tempDir.resolve(type + ".xml");
        try (OutputStream out = Files.newOutputStream(file)) {
            XmlOut xml = new XmlOut(out);
            // Any type other than primary and filelists gets the otherdata root, which is what
            // writeIndices passes as "other".
            switch (type) {
                case "primary":
                    xml.start("metadata").attr("xmlns", COMMON_NS).attr("xmlns:rpm", RPM_NS);
                    break;
                case "filelists":
                    xml.start("filelists").attr("xmlns", FILELISTS_NS);
                    break;
                default:
                    xml.start("otherdata").attr("xmlns", OTHER_NS);
            }
            // The packages attribute has to follow the root start directly, because StAX accepts
            // attributes only before the element's first content.
            xml.attr("packages", packages.size());
            for (RpmMetadata rpm : packages) {
                packageXml.write(xml, rpm);
            }
            xml.end().finish();
        }
        return file;
    }

    private void writePrimary(XmlOut xml, RpmMetadata rpm) throws XMLStreamException {
        xml.start("package").attr("type", "rpm");
        xml.text("name", rpm.name).text("arch", rpm.architecture);
        writeVersion(xml, rpm);
        // An empty or null checksum type falls back to "sha". The same checksum becomes the pkgid
        // in filelists and other, tying those entries to this one.
        xml.start("checksum").attr("type", StringUtils.defaultIfEmpty(rpm.checksumType, CHECKSUM_TYPE))
                .attr("pkgid", "YES").characters(rpm.checksum).end();
        xml.text("summary", rpm.summary).text("description", rpm.description).text("packager", rpm.packager)
                .text("url", rpm.url);
        // Times and sizes are written as held; the file time is lastModified and the installed
        // size is size.
        xml.empty("time").attr("file", rpm.lastModified).attr("build", rpm.buildTime);
        xml.empty("size").attr("package", rpm.packageSize).attr("installed", rpm.size)
                .attr("archive", rpm.archiveSize);
        xml.empty("location").attr("href", rpm.artifactRelativePath);
        xml.start("format");
        xml.text("rpm:license", rpm.license).text("rpm:vendor", rpm.vendor).text("rpm:group", rpm.group)
                .text("rpm:buildhost", rpm.buildHost).text("rpm:sourcerpm", rpm.sourceRpm);
        xml.empty("rpm:header-range").attr("start", rpm.headerStart).attr("end", rpm.headerEnd);
        writeEntries(xml, "rpm:provides", rpm.provide);
        writeEntries(xml, "rpm:requires", rpm.require);
        writeEntries(xml, "rpm:conflicts", rpm.conflict);
        writeEntries(xml, "rpm:obsoletes", rpm.obsolete);
        // Only files matching PRIMARY_FILES go here: "/usr/bin/ls" and "/etc/hosts" match, while
        // "/usr/share/doc/README" does not. filelists carries them all.
        if (rpm.files != null) {
            for (FileEntry file : rpm.files) {
                if (PRIMARY_FILES.matcher(file.path).matches()) {
                    writeFile(xml, file);
                }
            }
        }
        // Closes format, then package.
        xml.end().end();
    }

    private void writeFilelists(XmlOut xml, RpmMetadata rpm) throws XMLStreamException {
        // writePackageId leaves the package element open so files can be added; the end() below
        // closes it.
        writePackageId(xml, rpm);
        if (rpm.files != null) {
            for (FileEntry file : rpm.files) {
                writeFile(xml, file);
            }
        }
        xml.end();
    }

    private void writeOther(XmlOut xml, RpmMetadata rpm) throws XMLStreamException {
        writePackageId(xml, rpm);
        if (rpm.changeLogs != null) {
            for (ChangeLog changeLog : rpm.changeLogs) {
                // The changelog date goes out as stored, in seconds since the epoch.
                xml.start("changelog").attr("author", changeLog.author).attr("date", changeLog.date)
                        .characters(changeLog.text).end();
            }
        }
        xml.end();
    }

    /**
     * Opens a package element without closing it; each caller must add its children and then call
     * end().
     */
    private static void writePackageId(XmlOut xml, RpmMetadata rpm) throws XMLStreamException {
        xml.start("package").attr("pkgid", rpm.checksum).attr("name", rpm.name).attr("arch", rpm.architecture);
        writeVersion(xml, rpm);
    }

    private static void writeVersion(XmlOut xml, RpmMetadata rpm) throws XMLStreamException {
        // attr skips nulls, so a null version or release is left out, while the int epoch is
        // always written, 0 included.
        xml.empty("version").attr("epoch", rpm.epoch).attr("ver", rpm.version).attr("rel", rpm.release);
    }

    private static void writeFile(XmlOut xml, FileEntry file) throws XMLStreamException {
        xml.start("file");
        // Plain files carry no type attribute, while "dir" and "ghost" do. A null type also writes
        // none, since attr skips null values. The attribute has to come before the characters
        // call.
        if (!"file".equals(file.type)) {
            xml.attr("type", file.type);
        }
        xml.characters(file.path).end();
    }

    private static void writeEntries(XmlOut xml, String element, List<Entry> entries) throws XMLStreamException {
        // An empty list writes no wrapper element at all.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        xml.start(element);
        for (Entry entry : entries) {
            xml.empty("rpm:entry").attr("name", entry.name);
            // Entries without flags are unversioned and get only their name. For example, flags
            // "GE", epoch "0", ver "1.2" and rel "3" add all four attributes, and any null among
            // the last three is skipped by attr.
            if (entry.flags != null) {
                xml.attr("flags", entry.flags).attr("epoch", entry.epoch).attr("ver", entry.version)
                        .attr("rel", entry.release);
            }
            // pre is only ever written as "1"; false leaves the attribute out.
            if (entry.pre) {
                xml.attr("pre", "1");
            }
        }
        xml.end();
    }

    /**
     * Writes repodata/repomd.xml listing every file of the context's written data log (primary, filelists and
     * other first), and signs it when the context holds a private key and passphrase.
     */
    public static void writeRepoMetadataXml(RepoMetadataWriterContext context, MetadataSink sink) {
        // One clock reading serves both as the revision and as the fallback timestamp for entries
        // without their own.
        long now = System.currentTimeMillis();
        List<WrittenMetadata> data = new ArrayList<>(context.getWrittenDataLog());
        // Entries of an unknown type rank after the three data indices. List.sort is stable, so a
        // log of group, other, primary becomes primary, other, group.
        data.sort(Comparator.comparingInt(written -> {
            int index = DATA_ORDER.indexOf(written.getId());
            return index < 0 ? DATA_ORDER.size() : index;
        }));
        byte[] repomd;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlOut xml = new XmlOut(out);
            xml.start("repomd").attr("xmlns", REPO_NS).attr("xmlns:rpm", RPM_NS);
            // The revision is the current time in whole seconds.
            xml.text("revision", Long.toString(TimeUnit.MILLISECONDS.toSeconds(now)));
            for (WrittenMetadata written : data) {
                writeRepomdData(xml, written, now);
            }
            xml.end().finish();
            // repomd.xml is built in memory so that the very same bytes can be both written and
            // signed.
            repomd = out.toByteArray();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Could not write repomd.xml: " + e.getMessage(), e);
        }
        sink.write(REPOMD_XML, new ByteArrayInputStream(repomd));
        log.debug("Wrote the YUM repomd.xml listing {} files", data.size());

        String privateKey = context.getSigningPrivateKey();
        String password = context.getSigningPassword();
        // Signing needs a non-blank private key and a non-null password; an empty password still
        // counts as set.
        if (StringUtils.isNotBlank(privateKey) && password != null) {
            try {
                // The signature from GpgSigner covers exactly the bytes written to repomd.xml
                // above.
                sink.write(REPOMD_XML + ".asc", new ByteArrayInputStream(GpgSigner.signFile(privateKey, password,
                        new ByteArrayInputStream(repomd)).getBytes(StandardCharsets.US_ASCII)));
            } catch (IOException | PGPException e) {
                // A signing failure aborts after repomd.xml has already gone to the sink, so that
                // file stays there without a signature.
                throw new IllegalStateException("Could not sign repomd.xml: " + e.getMessage(), e);
            }
            // The public key is published only alongside a signature, and only when the context
            // holds a non-blank one.
            if (StringUtils.isNotBlank(context.getSigningPublicKey())) {
                sink.write(REPOMD_XML + ".key",
                        new ByteArrayInputStream(context.getSigningPublicKey().getBytes(StandardCharsets.UTF_8)));
            }
            log.debug("Signed the YUM repomd.xml");
        }
    }

    private static void writeRepomdData(XmlOut xml, WrittenMetadata written, long now) throws XMLStreamException {
        xml.start("data").attr("type", written.getId());
        // Other WrittenMetadata implementations get only a location and a timestamp.
        RpmWrittenMetadata rpmWritten = written instanceof RpmWrittenMetadata ? (RpmWrittenMetadata) written : null;
        if (rpmWritten != null && rpmWritten.archivedDigest != null) {
            xml.start("checksum").attr("type", CHECKSUM_TYPE).characters(rpmWritten.archivedDigest).end();
        }
        if (rpmWritten != null && rpmWritten.openDigest != null) {
            xml.start("open-checksum").attr("type", CHECKSUM_TYPE).characters(rpmWritten.openDigest).end();
        }
        xml.empty("location").attr("href", written.getPath());
        // A non-RPM entry or a non-positive timestamp falls back to now. Milliseconds are
        // truncated to seconds, so 90,500 ms becomes 90.
        long timestamp = rpmWritten != null && rpmWritten.getTimestamp() > 0 ? rpmWritten.getTimestamp() : now;
        xml.text("timestamp", Long.toString(TimeUnit.MILLISECONDS.toSeconds(timestamp)));
        if (rpmWritten != null && rpmWritten.archivedSize != null) {
            xml.text("size", rpmWritten.archivedSize);
        }
        if (rpmWritten != null && rpmWritten.openSize != null) {
            xml.text("open-size", rpmWritten.openSize);
        }
        xml.end();
    }

    protected static void deleteQuietly(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order deletes children before their folders. Delete failures are ignored, so
            // a leftover file also keeps its folder.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            log.debug("Could not delete the temp folder '{}'", dir, e);
        }
    }

    /**
     * A small XML writer over StAX: one element a line, indented, text stripped of what XML 1.0 can't hold.
     */
    static class XmlOut {
        private final XMLStreamWriter writer;
        /**
         * depth is the nesting level that newLine indents by, two spaces per level; inline marks
         * that the open element got text, so its end tag stays on the same line.
         */
        private int depth;
        private boolean inline;

        XmlOut(OutputStream out) throws XMLStreamException {
            writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
        }

        XmlOut start(String name) throws XMLStreamException {
            // For example, start("package") under the root at depth 1 writes a newline and two
            // spaces, then raises depth to 2.
            newLine();
            writer.writeStartElement(name);
            depth++;
            return this;
        }

        XmlOut empty(String name) throws XMLStreamException {
            newLine();
            // Empty elements don't change depth, since they need no end() call.
            writer.writeEmptyElement(name);
            return this;
        }

        XmlOut attr(String name, Object value) throws XMLStreamException {
            // Null values write no attribute; any other value is converted with toString and
            // cleaned.
            if (value != null) {
                writer.writeAttribute(name, clean(value.toString()));
            }
            return this;
        }

        /**
         * Text of the element started last, which then ends on the same line.
         */
        XmlOut characters(String text) throws XMLStreamException {
            // Null text writes an empty string, so the element still gets separate start and end
            // tags.
            writer.writeCharacters(text == null ? "" : clean(text));
            inline = true;
            return this;
        }

        XmlOut text(String name, String text) throws XMLStreamException {
            return start(name).characters(text).end();
        }

        XmlOut end() throws XMLStreamException {
            // depth drops before the newline so that the end tag lines up with its start tag.
            depth--;
            if (!inline) {
                newLine();
            }
            inline = false;
            writer.writeEndElement();
            return this;
        }

        void finish() throws XMLStreamException {
            // Ends the file with a newline after the root's end tag.
            writer.writeCharacters("\n");
            writer.writeEndDocument();
            writer.flush();
            // Closing an XMLStreamWriter does not close the underlying stream; writeXml's try
            // block closes it.
            writer.close();
        }

        private void newLine() throws XMLStreamException {
            writer.writeCharacters("\n" + StringUtils.repeat("  ", depth));
        }

        private static String clean(String text) {
            // Characters are removed rather than replaced, so text containing them comes out
            // shorter.
            return NON_XML_CHARS.matcher(text).replaceAll("");
        }
    }
}
