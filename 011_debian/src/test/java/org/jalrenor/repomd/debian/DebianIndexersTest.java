/*
 * Runs the Debian indexers end to end against InMemoryDebianRepo and checks what they write. Each
 * test builds .deb archives in memory, stores them with their distribution, component and
 * architecture attributes, and runs one factory's indexer. It then reads back the Packages
 * indexes, their compressed copies, the Release file and, when a key is set, the detached and
 * clear-signed signatures. The helpers at the bottom build the ar and tar.gz archives and an
 * armored RSA key pair, and they check the hash lines and signatures in Release.
 */
package org.jalrenor.repomd.debian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.indexer.DebianRepoMetadataIndexerFactory;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.util.GpgSigner;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DebianIndexersTest {

    /**
     * Fixed entry time for the ar and tar entries, in seconds. The ar entry takes it as is, and
     * the tar entry needs it times 1000 as milliseconds.
     */
    private static final long ENTRY_TIME = 1700000000L;

    /**
     * Index folders of focal/main, relative to the repository root, for each architecture.
     */
    private static final String AMD64 = "dists/focal/main/binary-amd64/";
    private static final String I386 = "dists/focal/main/binary-i386/";

    @Test
    void indexesPackagesAndSignedReleaseOfADistributionThenIncrementally() throws Exception {
        InMemoryDebianRepo repo = new InMemoryDebianRepo();
        // Index 0 is the armored secret key ring and index 1 the public one; the indexer reads the
        // key and passphrase through getSigningPrivateKey and getSigningPassword.
        String[] keys = keyPair("secret");
        repo.privateKey = keys[0];
        repo.passphrase = "secret";
        // The bytes are kept so that the Size and hash lines can be checked against them.
        byte[] hello = deb(control("hello", "1.0", "amd64", "libc6 (>= 2.17), common"));
        repo.put("pool/h/hello_1.0_amd64.deb", hello, "focal", "main", "amd64");
        repo.put("pool/w/world_2.0_i386.deb", deb(control("world", "2.0", "i386", null)), "focal", "main", "i386");
        // Architecture "all": InMemoryDebianRepo.findArtifacts returns it for whatever
        // architecture is asked.
        repo.put("pool/c/common_0.1_all.deb", deb(control("common", "0.1", "all", null)), "focal", "main", "all");

        // Only amd64 and all are named in events, yet the assertions below also expect an i386
        // index.
        DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index(repo,
                DebianIndexEvent.ALL("focal", "main", "amd64"), DebianIndexEvent.ALL("focal", "main", "all"));

        String amd64 = repo.text(AMD64 + "Packages");
        // Filename, Size and hash lines are stripped ((?m) makes ^ match at each line start), so
        // only the control fields must come through unchanged and in order.
        assertEquals("Package: common\nVersion: 0.1\nArchitecture: all\nMaintainer: Test <test@example.org>\n"
                + "Description: the common package\n one more line\n", stanza(amd64, "common").replaceAll("(?m)^(Filename|Size|SHA1|SHA256|MD5sum):.*\n", ""));
        String helloStanza = stanza(amd64, "hello");
        assertTrue(helloStanza.contains("Depends: libc6 (>= 2.17), common\n"));
        assertTrue(helloStanza.contains("Filename: pool/h/hello_1.0_amd64.deb\n"));
        assertTrue(helloStanza.contains("Size: " + hello.length + "\n"));
        assertTrue(helloStanza.contains("MD5sum: " + DigestUtils.md5Hex(hello) + "\n"));
        assertTrue(helloStanza.contains("SHA1: " + DigestUtils.sha1Hex(hello) + "\n"));
        assertTrue(helloStanza.contains("SHA256: " + DigestUtils.sha256Hex(hello) + "\n"));
        // world is i386 only, so the amd64 lookup never matches it.
        assertFalse(amd64.contains("Package: world"));
        // "all" went into the forced i386 too, next to the i386 package
        assertTrue(repo.text(I386 + "Packages").contains("Package: world\n"));
        assertTrue(repo.text(I386 + "Packages").contains("Package: common\n"));
        // Both compressed copies must decompress to exactly the plain Packages text, one for each
        // format in getPackagesArchiveFormats.
        assertEquals(amd64, IOUtils.toString(new GZIPInputStream(repo.read(AMD64 + "Packages.gz")), StandardCharsets.UTF_8));
        assertEquals(amd64, IOUtils.toString(new BZip2CompressorInputStream(repo.read(AMD64 + "Packages.bz2")), StandardCharsets.UTF_8));
        // Set through writeArtifactAttributes while the package is extracted.
        assertEquals("hello", repo.getAttribute("pool/h/hello_1.0_amd64.deb", "deb.name"));

        String release = repo.text("dists/focal/Release");
        assertTrue(release.startsWith("Origin: Talleto\nLabel: Talleto\nSuite: focal\nCodename: focal\nDate: "));
        // The architecture "all" is not listed among the Architectures.
        assertTrue(release.contains("\nArchitectures: amd64 i386\nComponents: main\nMD5Sum:\n"));
        assertReleaseLists(repo, release, "main/binary-amd64/Packages");
        assertReleaseLists(repo, release, "main/binary-i386/Packages.bz2");
        // Everything after the SHA256 header is counted: 2 architectures times Packages, .gz and
        // .bz2 gives 6 lines, so SHA256 must be the last section.
        assertEquals(6, release.split("\n SHA256:|\nSHA256:\n")[1].trim().split("\n").length);
        assertSigned(repo, keys[1], release);

        // incrementally: hello deleted, hello 1.1 added
        repo.files.remove("pool/h/hello_1.0_amd64.deb");
        repo.put("pool/h/hello_1.1_amd64.deb", deb(control("hello", "1.1", "amd64", null)), "focal", "main", "amd64");
        // The deleted path no longer resolves through repo.artifact (that would give null), so the
        // DELETE event carries a proxy that only knows its path.
        DebianRepoMetadataIndexerFactory.INCREMENTAL.create(null).index(repo,
                DebianIndexEvent.DELETE(deleted("pool/h/hello_1.0_amd64.deb"), "focal", "main", "amd64"),
                DebianIndexEvent.ADD(repo.artifact("pool/h/hello_1.1_amd64.deb"), "focal", "main", "amd64"));
        amd64 = repo.text(AMD64 + "Packages");
        assertTrue(amd64.contains("Filename: pool/h/hello_1.1_amd64.deb\n"));
        assertFalse(amd64.contains("hello_1.0"));
        // common was not in the events, so it must survive the incremental rewrite.
        assertTrue(amd64.contains("Package: common\n"));
        String newRelease = repo.text("dists/focal/Release");
        // Release is rewritten with the hash of the new Packages.gz, and it is signed again.
        assertReleaseLists(repo, newRelease, "main/binary-amd64/Packages.gz");
        assertSigned(repo, keys[1], newRelease);
    }

    @Test
    void trivialLayoutIsOneFlatRepositoryAtTheRoot() {
        InMemoryDebianRepo repo = new InMemoryDebianRepo();
        // Null coordinates: the trivial layout does not use them.
        repo.put("a/hello_1.0_amd64.deb", deb(control("hello", "1.0", "amd64", null)), null, null, null);
        repo.put("b/c/world_2.0_i386.deb", deb(control("world", "2.0", "i386", null)), null, null, null);

        // The cast passes null as the varargs array itself, not as an array holding one null
        // event.
        DebianRepoMetadataIndexerFactory.TRIVIAL.create(null).index(repo, (DebianIndexEvent[]) null);

        // One flat index at the root lists packages from nested folders by their full paths.
        String packages = repo.text("Packages");
        assertTrue(packages.contains("Filename: a/hello_1.0_amd64.deb\n"));
        assertTrue(packages.contains("Filename: b/c/world_2.0_i386.deb\n"));
        String release = repo.text("Release");
        assertFalse(release.contains("Suite:"));
        assertReleaseLists(repo, release, "Packages");
        assertReleaseLists(repo, release, "Packages.gz");
        // unsigned: no key
        assertFalse(repo.exists("InRelease"));
        assertFalse(repo.exists("Release.gpg"));
    }

    @Test
    void packagesWithoutControlOrFailingValidationAreLeftOut() {
        InMemoryDebianRepo repo = new InMemoryDebianRepo();
        repo.put("pool/good_1.0_amd64.deb", deb(control("good", "1.0", "amd64", null)), "focal", "main", "amd64");
        // ar(null) leaves out control.tar.gz entirely.
        repo.put("pool/nocontrol_1.0_amd64.deb", ar(null), "focal", "main", "amd64");
        // The >> operator with no version should fail Depends validation, which this repo's work
        // context turns on.
        repo.put("pool/baddeps_1.0_amd64.deb", deb(control("baddeps", "1.0", "amd64", "libc6 (>> )")), "focal", "main", "amd64");

        // Extracting on its own throws, while indexing below must carry on and leave the package
        // out.
        assertThrows(RuntimeException.class, () -> new DebianMetadataExtractor(repo).extract(repo,
                repo.artifact("pool/nocontrol_1.0_amd64.deb")));
        DebianRepoMetadataIndexerFactory.AUTOMATIC.create(null).index(repo, DebianIndexEvent.ALL("focal", "main", "amd64"));

        String packages = repo.text(AMD64 + "Packages");
        assertTrue(packages.contains("Package: good\n"));
        assertFalse(packages.contains("nocontrol"));
        assertFalse(packages.contains("baddeps"));
        // The validation message is recorded as an attribute on the rejected package.
        assertEquals("Invalid Depends field entry 'libc6 (>> )' in package baddeps",
                repo.getAttribute("pool/baddeps_1.0_amd64.deb", "deb.index.status"));
        assertNull(repo.getAttribute("pool/good_1.0_amd64.deb", "deb.index.status"));
    }

    /**
     * Stands for an artifact that is gone: the handler answers getPath with the path and returns
     * null for every other method.
     */
    private static org.jalrenor.repomd.Artifact deleted(String path) {
        return (org.jalrenor.repomd.Artifact) java.lang.reflect.Proxy.newProxyInstance(DebianIndexersTest.class.getClassLoader(),
                new Class[]{org.jalrenor.repomd.Artifact.class}, (proxy, method, args) ->
                        "getPath".equals(method.getName()) ? path : null);
    }

    /**
     * Checks that Release lists the index with its MD5, SHA1 and SHA256, each followed by the size
     * and the path relative to Release's folder. A distribution's Release (it has a Suite) lives
     * under dists/focal/, and the trivial one at the root.
     */
    private static void assertReleaseLists(InMemoryDebianRepo repo, String release, String index) {
        String folder = release.contains("Suite: focal") ? "dists/focal/" : "";
        byte[] content = repo.files.get(folder + index);
        // Right-aligned in 16 columns; for example, a size of 1234 gives 12 spaces then 1234.
        String size = String.format("%16d", content.length);
        assertTrue(release.contains(" " + DigestUtils.md5Hex(content) + " " + size + " " + index + "\n"), index);
        assertTrue(release.contains(" " + DigestUtils.sha1Hex(content) + " " + size + " " + index + "\n"), index);
        assertTrue(release.contains(" " + DigestUtils.sha256Hex(content) + " " + size + " " + index + "\n"), index);
    }

    /**
     * Release.gpg is a detached signature of Release, InRelease is Release clear-signed; both by the key.
     */
    private static void assertSigned(InMemoryDebianRepo repo, String publicKey, String release) throws Exception {
        assertEquals(release, repo.text("dists/focal/Release"));
        // Release.gpg must verify as an armored detached signature over the UTF-8 bytes of
        // release.
        assertTrue(GpgSigner.verifyFile(publicKey, repo.text("dists/focal/Release.gpg"),
                new ByteArrayInputStream(release.getBytes(StandardCharsets.UTF_8))));

        ArmoredInputStream armored = new ArmoredInputStream(repo.read("dists/focal/InRelease"));
        ByteArrayOutputStream clearText = new ByteArrayOutputStream();
        int b;
        // isClearText stays true while the stream is in the signed text between the clear-sign
        // header and the signature armor.
        while (armored.isClearText() && (b = armored.read()) >= 0) {
            clearText.write(b);
        }
        // the armored stream answers the clear text and the first character of the signature's armor line
        String signedText = clearText.toString(StandardCharsets.UTF_8.name());
        // Cutting after the last newline drops that stray character and keeps the final line
        // ending.
        signedText = signedText.substring(0, signedText.lastIndexOf('\n') + 1);
        // Clear-signed text may come back with CRLF line endings, so they are made plain before
        // comparing.
        assertEquals(release, signedText.replace("\r\n", "\n"));
        // After the clear text, the rest of the stream is the signature packet list.
        PGPSignature signature = ((PGPSignatureList) new BcPGPObjectFactory(armored).nextObject()).get(0);
        PGPPublicKey key = new PGPPublicKeyRing(new ArmoredInputStream(
                new ByteArrayInputStream(publicKey.getBytes(StandardCharsets.US_ASCII))), new org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator())
                .getPublicKey();
        signature.init(new BcPGPContentVerifierBuilderProvider(), key);
        // The signed form of clear text has trailing spaces and tabs stripped from each line,
        // lines joined by CRLF, and no final line ending. That is why the last newline is cut, and
        // the -1 limit keeps empty lines.
        String[] lines = release.substring(0, release.length() - 1).split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            signature.update(((i > 0 ? "\r\n" : "") + lines[i].replaceAll("[ \\t]+$", "")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(signature.verify());
    }

    private static String stanza(String packages, String name) {
        // Stanzas are separated by a blank line.
        for (String stanza : packages.split("\n\n")) {
            if (stanza.startsWith("Package: " + name + "\n")) {
                // The split removes the separator together with the stanza's last newline, so one
                // is added back.
                return stanza + "\n";
            }
        }
        // The whole index goes into the message to show what was written instead.
        throw new AssertionError("No stanza of " + name + " in\n" + packages);
    }

    private static String control(String name, String version, String architecture, String depends) {
        return "Package: " + name + "\nVersion: " + version + "\nArchitecture: " + architecture
                + "\nMaintainer: Test <test@example.org>\n" + (depends == null ? "" : "Depends: " + depends + "\n")
                + "Description: the " + name + " package\n one more line\n";
    }

    static byte[] deb(String control) {
        // The control text goes in as ./control inside a gzipped tar.
        return ar(tgz("./control", control));
    }

    /**
     * A .deb: debian-binary, control.tar.gz (when given), data.tar.gz; fixed entry times.
     */
    static byte[] ar(byte[] controlTarGz) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ArArchiveOutputStream ar = new ArArchiveOutputStream(out)) {
                arEntry(ar, "debian-binary", "2.0\n".getBytes(StandardCharsets.US_ASCII));
                // With null, the .deb has no control.tar.gz, which is the case the extractor
                // rejects.
                if (controlTarGz != null) {
                    arEntry(ar, "control.tar.gz", controlTarGz);
                }
                arEntry(ar, "data.tar.gz", tgz("./usr/share/doc/test/README", "test\n"));
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Only in-memory streams are written, so the checked IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static void arEntry(ArArchiveOutputStream ar, String name, byte[] content) throws IOException {
        // Owner and group 0, and mode 0100644 in octal, meaning a regular file readable by
        // everyone and writable by the owner.
        ar.putArchiveEntry(new ArArchiveEntry(name, content.length, 0, 0, 0100644, ENTRY_TIME));
        ar.write(content);
        ar.closeArchiveEntry();
    }

    private static byte[] tgz(String name, String text) {
        try {
            byte[] content = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the tar stream also closes the gzip stream, so out holds the complete gzip
            // data before toByteArray.
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(content.length);
                entry.setModTime(new Date(ENTRY_TIME * 1000));
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An RSA key pair: the armored secret key ring (protected by the passphrase) and public key ring.
     */
    private static String[] keyPair(String passphrase) throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537, a 2048-bit modulus, and certainty 12 for the prime tests.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        BcPGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // Self-certified key ring for one user id, with SHA-256 signatures; the secret key is
        // encrypted with AES-256 under a key derived from the passphrase, and SHA-1 serves as the
        // digest calculator.
        PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
                "Test <test@example.org>", sha1, null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(passphrase.toCharArray()));
        return new String[]{armor(rings.generateSecretKeyRing().getEncoded()), armor(rings.generatePublicKeyRing().getEncoded())};
    }

    private static String armor(byte[] encoded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the armored stream writes the armor trailer, so out is read only after the try
        // block.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            armored.write(encoded);
        }
        return out.toString(StandardCharsets.US_ASCII.name());
    }
}
