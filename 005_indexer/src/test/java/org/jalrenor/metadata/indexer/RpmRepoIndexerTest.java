/*
 * Builds small RPMs with the redline Builder in a JUnit temp folder and passes them as RpmArtifact
 * values to RpmRepoIndexer or YumRepoMetadataWriter. A sink copies each written stream to disk
 * under repo/. Each test reads repomd.xml and finds its data files through dataFile, which checks
 * each file's checksums and sizes against repomd.xml before unzipping it, and then asserts on
 * exact XML fragments. Build and file times are pinned, so the times in the expected text are
 * fixed values.
 */
package org.jalrenor.metadata.indexer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.freecompany.redline.Builder;
import org.freecompany.redline.header.Architecture;
import org.freecompany.redline.header.Header.HeaderTag;
import org.freecompany.redline.header.Os;
import org.freecompany.redline.header.RpmType;
import org.jalrenor.metadata.api.MetadataSink;
import org.jalrenor.metadata.api.RepoMetadataWriter;
import org.jalrenor.metadata.extractor.RpmMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.jalrenor.metadata.model.RpmRepoMetadataWriterContext;
import org.jalrenor.metadata.writer.RpmRepoMetadataWriter;
import org.jalrenor.metadata.yum.writer.YumRepoMetadataWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RpmRepoIndexerTest {
    /**
     * Seconds since the epoch: it goes into the RPM BUILDTIME and changelog time headers and is
     * expected verbatim as the changelog date in other.xml.
     */
    private static final int BUILD_TIME = 1700000000;
    /**
     * The same instant in milliseconds; it is set as the modification time of every content file
     * and returned as every artifact's last-modified time.
     */
    private static final long FILE_TIME = 1700000000000L;

    /**
     * A fresh folder for each test, holding the built packages under rpms/, their source files
     * under content/ and the written repository under repo/.
     */
    @TempDir
    Path dir;

    @Test
    void indexesRpmsIntoYumRepodata() throws Exception {
        // Both builds write into the same rpms/ folder; index 0 is hello and index 1 is world,
        // which the later pkgid checks rely on.
        List<RpmArtifact> rpms = List.of(hello(), world());
        Path repo = dir.resolve("repo");
        try (RpmRepoIndexer indexer = new RpmRepoIndexer()) {
            // The indexer gets a supplier of the artifact list and the sink; try-with-resources
            // closes the indexer before the files are read.
            indexer.index(() -> rpms, sink(repo));
        }

        // Parsing only proves repomd.xml is well-formed XML; a malformed file makes parse throw
        // and fails the test.
        String repomd = Files.readString(repo.resolve("repodata/repomd.xml"));
        parse(repomd);
        String primary = dataFile(repo, repomd, "primary");
        String filelists = dataFile(repo, repomd, "filelists");
        String other = dataFile(repo, repomd, "other");

        // The packages attribute counts the packages in primary.xml, here two.
        assertTrue(primary.contains("packages=\"2\""), primary);
        String helloSha1 = rpms.get(0).getSha1();
        // The fragment includes the exact newlines and four-space indents, and the pkgid checksum
        // must equal the SHA-1 that the artifact itself reports.
        assertTrue(primary.contains("<name>hello</name>\n    <arch>noarch</arch>\n    "
                + "<version epoch=\"0\" ver=\"1.0\" rel=\"1\"/>\n    "
                + "<checksum type=\"sha\" pkgid=\"YES\">" + helloSha1 + "</checksum>"), primary);
        // The href is the artifact's relative path from build, which is the lowercase architecture
        // name plus the file name.
        assertTrue(primary.contains("<location href=\"noarch/hello-1.0-1.noarch.rpm\"/>"), primary);
        // addDependencyMore("bash", "4.0") in hello() must come out as a GE requirement with epoch
        // 0.
        assertTrue(primary.contains("<rpm:entry name=\"bash\" flags=\"GE\" epoch=\"0\" ver=\"4.0\"/>"), primary);
        assertTrue(primary.contains("<file>/usr/bin/hello</file>"), primary);
        assertTrue(primary.contains("<name>world</name>\n    <arch>x86_64</arch>\n    "
                + "<version epoch=\"0\" ver=\"2.1\" rel=\"3\"/>"), primary);
        // primary lists only the files that createrepo picks; filelists lists them all
        assertFalse(primary.contains("/usr/share/doc/world/README"), primary);
        // filelists.xml must list world's directories as type dir entries in path order, along
        // with the README that primary.xml leaves out.
        assertTrue(filelists.contains("<package pkgid=\"" + rpms.get(1).getSha1() + "\" name=\"world\" "
                + "arch=\"x86_64\">\n    <version epoch=\"0\" ver=\"2.1\" rel=\"3\"/>\n    <file>/etc/world.conf</file>\n"
                + "    <file type=\"dir\">/usr/share/doc</file>\n    <file type=\"dir\">/usr/share/doc/world</file>\n"
                + "    <file>/usr/share/doc/world/README</file>"), filelists);
        // The angle brackets in the changelog author must be escaped as entities, and the date is
        // BUILD_TIME in seconds.
        assertTrue(other.contains("<changelog author=\"Ann &lt;ann@example.com&gt; - 1.0-1\" date=\"" + BUILD_TIME
                + "\">first release</changelog>"), other);
    }

    @Test
    void truncatedRpmIsSkipped() throws Exception {
        RpmArtifact hello = hello();
        Path truncated = dir.resolve("broken-1.0-1.noarch.rpm");
        // hello() at 105 has already written the full package, so its first 300 bytes can be
        // copied to make a package that cannot be read completely.
        Files.write(truncated, Arrays.copyOf(Files.readAllBytes(dir.resolve("rpms/hello-1.0-1.noarch.rpm")), 300));
        // The broken package sits between two valid ones, so skipping it must still leave both
        // hello and world indexed.
        List<RpmArtifact> rpms = List.of(hello, artifact(truncated, "broken-1.0-1.noarch.rpm"), world());
        Path repo = dir.resolve("repo");
        // A writer that takes metadata only: the indexer extracts the packages on its own pool.
        RepoMetadataWriter<RpmMetadata> writer = new RpmRepoMetadataWriter()::write;
        try (RpmRepoIndexer indexer = new RpmRepoIndexer(new RpmMetadataExtractor(), writer)) {
            indexer.index(() -> rpms, sink(repo));
        }

        String repomd = Files.readString(repo.resolve("repodata/repomd.xml"));
        String primary = dataFile(repo, repomd, "primary");
        assertTrue(primary.contains("packages=\"2\""), primary);
        assertTrue(primary.contains("<name>hello</name>") && primary.contains("<name>world</name>"), primary);
        assertFalse(primary.contains("broken"), primary);
    }

    @Test
    void signsRepomdAndLeavesOutFilelistsWhenTheContextSaysSo() throws Exception {
        char[] passphrase = "secret".toCharArray();
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 0x10001, a 2048-bit modulus and a prime certainty of 12.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        // The secret key is encrypted with AES-256 under the passphrase above, self-certified for
        // the given user id and signed with SHA-256.
        PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, "repo <repo@example.com>",
                new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).build(passphrase));
        // Kept as a string so that 152 can compare it exactly with the written repomd.xml.key.
        String publicKey = armored(secretKey.getPublicKey().getEncoded());
        // The anonymous subclass turns off the file list, so repomd.xml must have no filelists
        // entry; the context also receives both armored keys.
        RpmRepoMetadataWriterContext context = new RpmRepoMetadataWriterContext(dir, publicKey,
                armored(secretKey.getEncoded())) {
            @Override
            public boolean isCalculateFileList() {
                return false;
            }
        };
        // This is the same text as the passphrase that encrypted the secret key at 129.
        context.setSigningPassword("secret");
        List<RpmArtifact> rpms = List.of(hello(), world());
        Path repo = dir.resolve("repo");
        try (RpmRepoIndexer indexer = new RpmRepoIndexer()) {
            indexer.index(() -> rpms, sink(repo), context);
        }

        // The raw bytes are read so the signature is checked against exactly what is on disk, not
        // against a re-encoded string.
        byte[] repomd = Files.readAllBytes(repo.resolve("repodata/repomd.xml"));
        String repomdText = new String(repomd, StandardCharsets.UTF_8);
        assertTrue(repomdText.contains("<data type=\"primary\">") && repomdText.contains("<data type=\"other\">"));
        assertFalse(repomdText.contains("filelists"), repomdText);
        assertEquals(publicKey, Files.readString(repo.resolve("repodata/repomd.xml.key")));
        // getDecoderStream accepts the armored .asc file; only the first signature in the list is
        // checked.
        PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(PGPUtil.getDecoderStream(
                Files.newInputStream(repo.resolve("repodata/repomd.xml.asc")))).nextObject()).get(0);
        signature.init(new BcPGPContentVerifierBuilderProvider(), secretKey.getPublicKey());
        signature.update(repomd);
        assertTrue(signature.verify());
    }

    @Test
    void modulesYamlGoesIntoTheRepodata() throws Exception {
        Path yaml = dir.resolve("modules.yaml");
        // The YAML text is read back after unzipping at 174 and must match byte for byte.
        Files.writeString(yaml, "---\ndocument: modulemd\n");
        List<RpmArtifact> rpms = List.of(hello());
        Path repo = dir.resolve("repo");
        // The modules file is passed as an artifact whose relative path is repodata/modules.yaml.
        new YumRepoMetadataWriter().writeWithModules(rpms.iterator(), 1, sink(repo), new RpmRepoMetadataWriterContext(),
                new RpmMetadataExtractor(), artifact(yaml, "repodata/modules.yaml"));

        String repomd = Files.readString(repo.resolve("repodata/repomd.xml"));
        // Group 1 captures the href and group 2 captures the hex prefix of the file name, which
        // 173 requires to be the SHA-1 of the gzip bytes.
        Matcher modules = Pattern.compile("<location href=\"(repodata/(\\w+)-modules.yaml.gz)\"/>").matcher(repomd);
        assertTrue(modules.find(), repomd);
        byte[] gz = Files.readAllBytes(repo.resolve(modules.group(1)));
        assertEquals(modules.group(2), sha1(gz));
        assertEquals("---\ndocument: modulemd\n",
                new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(dataFile(repo, repomd, "primary").contains("<name>hello</name>"));
    }

    /**
     * The data file of that type as repomd.xml lists it, checked against its SHA-1 and sizes, unzipped.
     */
    private static String dataFile(Path repo, String repomd, String type) throws Exception {
        // The pattern requires repomd.xml's exact layout and indentation; the backreference \1
        // requires the file name prefix to equal the compressed checksum in group 1. Groups 4 and
        // 5 are the compressed and unzipped sizes.
        Matcher data = Pattern.compile("<data type=\"" + type + "\">\n    <checksum type=\"sha\">(\\w+)</checksum>\n"
                + "    <open-checksum type=\"sha\">(\\w+)</open-checksum>\n    <location href=\"(repodata/\\1-" + type
                + ".xml.gz)\"/>\n    <timestamp>\\d+</timestamp>\n    <size>(\\d+)</size>\n"
                + "    <open-size>(\\d+)</open-size>").matcher(repomd);
        assertTrue(data.find(), repomd);
        byte[] gz = Files.readAllBytes(repo.resolve(data.group(3)));
        // The compressed file must match both its listed SHA-1 and its size, and the unzipped
        // bytes must match the open checksum and the open size.
        assertEquals(data.group(1), sha1(gz));
        assertEquals(Long.parseLong(data.group(4)), gz.length);
        byte[] open = new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
        assertEquals(data.group(2), sha1(open));
        assertEquals(Long.parseLong(data.group(5)), open.length);
        String xml = new String(open, StandardCharsets.UTF_8);
        // The unzipped text must be well-formed XML before any assertion searches it.
        parse(xml);
        return xml;
    }

    /**
     * Namespace awareness makes prefixes such as rpm: count, so an unbound prefix makes parsing
     * throw.
     */
    private static void parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A noarch package with one bash dependency, one file under /usr/bin and one changelog entry.
     */
    private RpmArtifact hello() throws Exception {
        return build("hello", "1.0", "1", Architecture.NOARCH, builder -> {
            builder.addDependencyMore("bash", "4.0");
            builder.addFile("/usr/bin/hello", content("hello.sh", "echo hello"));
            builder.changeLog("Ann <ann@example.com> - 1.0-1", "first release");
        });
    }

    /**
     * An x86_64 package with two files and no dependencies or changelog; its README is the file
     * that primary.xml must leave out.
     */
    private RpmArtifact world() throws Exception {
        return build("world", "2.1", "3", Architecture.X86_64, builder -> {
            builder.addFile("/etc/world.conf", content("world.conf", "size=1"));
            builder.addFile("/usr/share/doc/world/README", content("README", "world"));
        });
    }

    /**
     * A callback that adds each package's own entries to the builder before build writes the
     * package; it may throw.
     */
    private interface Contents {
        void add(FixedTimeBuilder builder) throws Exception;
    }

    /**
     * Sets BUILDTIME to BUILD_TIME on the builder's header as soon as the builder is created, so
     * every package carries the same build time.
     */
    private static class FixedTimeBuilder extends Builder {
        FixedTimeBuilder() {
            format.getHeader().createEntry(HeaderTag.BUILDTIME, BUILD_TIME);
        }

        void changeLog(String author, String text) {
            // redline gives CHANGELOGTIME the string type; rpm stores it as INT32 (type 4)
            format.getHeader().createEntry(HeaderTag.CHANGELOGTIME.getCode(), 4, new int[]{BUILD_TIME});
            // Name and text are one-element string arrays, matching the one-element time array
            // above, so together they make one changelog entry.
            format.getHeader().createEntry(HeaderTag.CHANGELOGNAME, new String[]{author});
            format.getHeader().createEntry(HeaderTag.CHANGELOGTEXT, new String[]{text});
        }
    }

    /**
     * Fills the common header fields, lets contents add the package's own entries, writes the
     * package into rpms/ and wraps the file as an artifact. For example, hello gives
     * "noarch/hello-1.0-1.noarch.rpm".
     */
    private RpmArtifact build(String name, String version, String release, Architecture arch, Contents contents)
            throws Exception {
        FixedTimeBuilder builder = new FixedTimeBuilder();
        builder.setPackage(name, version, release);
        builder.setType(RpmType.BINARY);
        builder.setPlatform(arch, Os.LINUX);
        builder.setSummary(name + " summary");
        builder.setDescription(name + " description");
        builder.setBuildHost("localhost");
        builder.setLicense("MIT");
        builder.setSourceRpm(name + "-" + version + "-" + release + ".src.rpm");
        contents.add(builder);
        // createDirectories also succeeds when rpms/ already exists from an earlier build in the
        // same test.
        Path rpms = Files.createDirectories(dir.resolve("rpms"));
        // build returns only the file name it chose, which is resolved against rpms/ on the next
        // line.
        String file = builder.build(rpms.toFile());
        return artifact(rpms.resolve(file), arch.name().toLowerCase() + "/" + file);
    }

    /**
     * Writes a payload source file under content/ and pins its modification time to FILE_TIME; a
     * second call with the same name overwrites it.
     */
    private java.io.File content(String name, String text) throws IOException {
        Path file = Files.createDirectories(dir.resolve("content")).resolve(name);
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(FILE_TIME));
        return file.toFile();
    }

    private static RpmArtifact artifact(Path file, String relativePath) throws Exception {
        // The checksum and size are taken once, from the file as it is at this point, and every
        // getter returns these stored values.
        String sha1 = sha1(Files.readAllBytes(file));
        long size = Files.size(file);
        return new RpmArtifact() {
            @Override
            public String getRelativePath() {
                return relativePath;
            }

            @Override
            public long getSize() {
                return size;
            }

            @Override
            public String getSha1() {
                return sha1;
            }

            @Override
            public long getLastModified() {
                return FILE_TIME;
            }

            // Each call opens a new stream on the file; an IOException is rethrown unchecked
            // because the interface method declares none.
            @Override
            public InputStream getStream() {
                try {
                    return Files.newInputStream(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public void dispose() {
            }
        };
    }

    /**
     * Writes each stream the writer hands over to root/relativePath, creating parent folders and
     * closing the stream. Files.copy without options throws if the target already exists, and that
     * error is rethrown unchecked.
     */
    private static MetadataSink sink(Path root) {
        return (relativePath, metadata) -> {
            try (InputStream in = metadata) {
                Path target = root.resolve(relativePath);
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * The try block must end before toString, because closing the armored stream writes the armor
     * trailer.
     */
    private static String armored(byte[] encoded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            armored.write(encoded);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    /**
     * Lowercase hex SHA-1, compared with the checksums and file name prefixes found in repomd.xml.
     */
    private static String sha1(byte[] data) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
