/*
 * Builds a Release text over the Packages indexes that exist and writes it, with optional
 * signatures, into the same folder. indexRelease derives candidate index paths from the context's
 * sorted component and architecture folders, while indexFlatRelease takes file names as given.
 * Both then pass the paths to entries, which checksums the existing files, in parallel when an
 * executor is present, while keeping their order. The result goes to releaseContent and
 * writeRelease. The executor belongs to the caller and is not shut down here.
 */
package org.jalrenor.repomd.debian.release;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianArchiveFormat;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.release.model.DebianReleaseMetadataEntry;
import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;
import org.jalrenor.repomd.debian.util.DebianConstants;
import org.jalrenor.repomd.util.GpgSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a distribution's Release file over its Packages indexes (their MD5, SHA-1 and SHA-256 with sizes), and,
 * when the work context has a signing key and passphrase, its InRelease (clear-signed) and Release.gpg (detached,
 * armored) beside it. The checksums are computed from the indexes as stored, in parallel on the executor given, or
 * one after the other in the calling thread without one.
 */
public class DebianReleaseMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(DebianReleaseMetadataIndexer.class);

    public static final String IN_RELEASE_FILENAME = "InRelease";

    private final Repo<DebianRepoWorkContext> repo;
    /**
     * May be null, in which case entries computes each checksum in the calling thread.
     */
    private final ExecutorService executorService;

    public DebianReleaseMetadataIndexer(Repo<DebianRepoWorkContext> repo, ExecutorService executorService) {
        this.repo = repo;
        this.executorService = executorService;
    }

    /**
     * Indexes the Release of the distribution as built under the work context's temp folder
     * (dists/&lt;distribution&gt;/&lt;temp prefix&gt;/&lt;distribution&gt;), where the virtual indexing writes it.
     *
     * @return the Packages indexes the Release lists
     */
    public List<Artifact> indexRelease(DebianReleaseContext context) {
        String distribution = context.getDistribution();
        // Example: distribution focal with temp prefix .tmp resolves to dists/focal/.tmp/focal.
        return indexRelease(context, DebianAutomaticConstants.DISTS_DIR + "/" + distribution + "/"
                + repo.getWorkContext().getTempPathPrefix() + "/" + distribution);
    }

    /**
     * Indexes the Release of the distribution whose folder (holding &lt;component&gt;/binary-&lt;arch&gt;/Packages*)
     * is the given one, and writes it, with its signatures, into that folder.
     *
     * @return the Packages indexes the Release lists
     */
    public List<Artifact> indexRelease(DebianReleaseContext context, String distributionPath) {
        DebianRepoWorkContext workContext = repo.getWorkContext();
        List<String> indexPaths = new ArrayList<>();
        // The TreeSet copies sort components and architecture folders, so Release lists its paths
        // in alphabetical order whatever set type the caller passed.
        for (String component : new TreeSet<>(context.getComponents())) {
            for (String architecture : new TreeSet<>(context.getArchitectures())) {
                // Architectures here are folder names, so the path reads like
                // main/binary-amd64/Packages, relative to distributionPath; each configured
                // compressed form follows it.
                indexPaths.add(component + "/" + architecture + "/Packages");
                for (DebianArchiveFormat format : workContext.getPackagesArchiveFormats()) {
                    indexPaths.add(component + "/" + architecture + "/Packages." + format.ext);
                }
            }
        }
        // Only paths that exist get an entry, so a missing compressed form or architecture drops
        // out instead of failing.
        List<DebianReleaseMetadataEntry> entries = entries(distributionPath, indexPaths);
        List<Artifact> indexed = new ArrayList<>();
        for (DebianReleaseMetadataEntry entry : entries) {
            // The returned list holds only the entries the repo resolves to an artifact; a null
            // from artifact is skipped.
            Artifact artifact = repo.artifact(distributionPath + "/" + entry.path);
            if (artifact != null) {
                indexed.add(artifact);
            }
        }
        TreeSet<String> architectures = new TreeSet<>();
        // The Architectures field takes bare names, so binary-amd64 becomes amd64; the ^ anchor
        // strips only a leading prefix and leaves other names unchanged.
        context.getArchitectures().forEach(folder -> architectures.add(folder.replaceFirst("^binary-", "")));
        String release = releaseContent(workContext, distribution(context), architectures,
                new TreeSet<>(context.getComponents()), entries);
        // Release is written only after every checksum is done, so it describes the indexes as
        // stored at that moment.
        writeRelease(distributionPath, release);
        return indexed;
    }

    /**
     * Writes a flat repository's Release (no suite, components or architectures of its own) over the given index
     * files of the folder, with its signatures.
     */
    public void indexFlatRelease(String folderPath, List<String> indexFileNames) {
        List<DebianReleaseMetadataEntry> entries = entries(folderPath, indexFileNames);
        // Null distribution, architectures and components make releaseContent leave out the Suite,
        // Codename, Architectures and Components fields.
        writeRelease(folderPath, releaseContent(repo.getWorkContext(), null, null, null, entries));
    }

    private static String distribution(DebianReleaseContext context) {
        return context.getDistribution();
    }

    /**
     * The checksums and sizes of the index files that exist, computed in parallel, in the given order.
     */
    private List<DebianReleaseMetadataEntry> entries(String folderPath, List<String> indexPaths) {
        List<Future<DebianReleaseMetadataEntry>> futures = new ArrayList<>();
        for (String indexPath : indexPaths) {
            // An empty folderPath means the repo root, so no leading slash is added.
            String path = folderPath.isEmpty() ? indexPath : folderPath + "/" + indexPath;
            if (repo.exists(path)) {
                if (executorService != null) {
                    // Futures are collected in indexPaths order and awaited in that order, so
                    // entries keep the requested order even when tasks finish out of order.
                    futures.add(executorService.submit(() -> entry(path, indexPath)));
                } else {
                    // Without an executor the checksum runs right here, and an IOException
                    // surfaces as UncheckedIOException directly rather than through
                    // ExecutionException.
                    futures.add(java.util.concurrent.CompletableFuture.completedFuture(entryUnchecked(path, indexPath)));
                }
            }
        }
        List<DebianReleaseMetadataEntry> entries = new ArrayList<>();
        for (Future<DebianReleaseMetadataEntry> future : futures) {
            try {
                entries.add(future.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to an unchecked exception, so
                // callers can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while indexing the Release of " + folderPath, e);
            } catch (ExecutionException e) {
                // Unwraps the task's cause so the message names the underlying failure. The first
                // failing future aborts the whole Release, and later futures are not awaited.
                throw new IllegalStateException("Failed to index the Release of " + folderPath + ": "
                        + e.getCause().getMessage(), e.getCause());
            }
        }
        return entries;
    }

    private DebianReleaseMetadataEntry entryUnchecked(String path, String releasePath) {
        try {
            return entry(path, releasePath);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Failed to index the Release entry of " + path, e);
        }
    }

    private DebianReleaseMetadataEntry entry(String path, String releasePath) throws IOException {
        // All three digests and the size are fed from one pass over the stream, so each index is
        // read only once.
        MessageDigest md5 = DigestUtils.getMd5Digest();
        MessageDigest sha1 = DigestUtils.getSha1Digest();
        MessageDigest sha256 = DigestUtils.getSha256Digest();
        long size = 0;
        try (InputStream in = repo.read(path)) {
            byte[] buffer = new byte[8192];
            // Loops until read returns -1; a zero-length read adds nothing.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                md5.update(buffer, 0, read);
                sha1.update(buffer, 0, read);
                sha256.update(buffer, 0, read);
                // The size is the byte count of the file as stored, compressed where applicable,
                // which is the size each Release line lists.
                size += read;
            }
        }
        DebianReleaseMetadataEntry entry = new DebianReleaseMetadataEntry();
        entry.md5sum = Hex.encodeHexString(md5.digest());
        entry.sha1 = Hex.encodeHexString(sha1.digest());
        entry.sha256 = Hex.encodeHexString(sha256.digest());
        entry.size = size;
        // releasePath is relative to the Release folder, unlike the repo path read above.
        entry.path = releasePath;
        return entry;
    }

    /**
     * The Release file as apt reads it (Debian's repository format): the distribution's fields, then one
     * checksum section per hash, each line " &lt;checksum&gt; &lt;size&gt; &lt;path&gt;".
     */
    static String releaseContent(DebianRepoWorkContext workContext, String distribution,
            java.util.Set<String> architectures, java.util.Set<String> components,
            List<DebianReleaseMetadataEntry> entries) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        // Locale.US and UTC give English day and month names in UTC, as the Release Date field
        // uses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder release = new StringBuilder();
        release.append("Origin: ").append(workContext.getOrigin()).append('\n');
        release.append("Label: ").append(workContext.getLabel()).append('\n');
        if (distribution != null) {
            // Suite and Codename both take the distribution name.
            release.append("Suite: ").append(distribution).append('\n');
            release.append("Codename: ").append(distribution).append('\n');
        }
        // Date is the time of writing, so two runs over unchanged indexes still produce different
        // Release bytes and signatures.
        release.append("Date: ").append(dateFormat.format(new Date())).append('\n');
        if (architectures != null) {
            release.append("Architectures: ").append(String.join(" ", architectures)).append('\n');
        }
        if (components != null) {
            release.append("Components: ").append(String.join(" ", components)).append('\n');
        }
        // Advertises by-hash downloads; DebianUtils.addByHashPackages creates the copies under the
        // same work-context flag.
        if (workContext.isUseAcquireByHash()) {
            release.append("Acquire-By-Hash: yes").append('\n');
        }
        // Each section header is written even when entries is empty, leaving a bare header with no
        // lines.
        appendSection(release, "MD5Sum", entries, entry -> entry.md5sum);
        appendSection(release, "SHA1", entries, entry -> entry.sha1);
        appendSection(release, "SHA256", entries, entry -> entry.sha256);
        return release.toString();
    }

    private static void appendSection(StringBuilder release, String name, List<DebianReleaseMetadataEntry> entries,
            Function<DebianReleaseMetadataEntry, String> checksum) {
        release.append(name).append(":\n");
        for (DebianReleaseMetadataEntry entry : entries) {
            // The size is right-aligned in 16 characters between single spaces; e.g. size 1234
            // becomes twelve spaces followed by 1234.
            release.append(' ').append(checksum.apply(entry)).append(String.format(" %16d ", entry.size))
                    .append(entry.path).append('\n');
        }
    }

    /**
     * Writes Release, and with a signing key and passphrase InRelease and Release.gpg; without them, signatures
     * left from before are deleted (they would no longer match).
     */
    private void writeRelease(String folderPath, String release) {
        String prefix = folderPath.isEmpty() ? "" : folderPath + "/";
        DebianRepoWorkContext workContext = repo.getWorkContext();
        byte[] releaseBytes = release.getBytes(StandardCharsets.UTF_8);
        log.debug("Writing {}{}", prefix, DebianConstants.RELEASE_FILENAME);
        // Release is written first; the signature files are written only after both signatures
        // have been produced.
        repo.write(prefix + DebianConstants.RELEASE_FILENAME, new ByteArrayInputStream(releaseBytes));
        String privateKey = workContext.getSigningPrivateKey();
        String passphrase = workContext.getSigningPassword();
        // A blank key or a null passphrase turns signing off; an empty passphrase string still
        // counts as given.
        if (privateKey == null || privateKey.trim().isEmpty() || passphrase == null) {
            log.debug("No signing key or passphrase: {}{} is not signed", prefix, DebianConstants.RELEASE_FILENAME);
            for (String signature : new String[]{IN_RELEASE_FILENAME, DebianConstants.RELEASE_GPG_FILENAME}) {
                if (repo.exists(prefix + signature)) {
                    repo.delete(prefix + signature);
                }
            }
            return;
        }
        try {
            // Both signatures are built before either is written, so a signing error leaves
            // InRelease and Release.gpg as they were.
            String inRelease = GpgSigner.clearSignFile(privateKey, passphrase, release);
            // Release.gpg signs exactly the UTF-8 bytes just written to Release, so it verifies
            // against that file.
            String signature = GpgSigner.signFile(privateKey, passphrase, new ByteArrayInputStream(releaseBytes));
            repo.write(prefix + IN_RELEASE_FILENAME, new ByteArrayInputStream(inRelease.getBytes(StandardCharsets.UTF_8)));
            // Armored signature text is ASCII, so US_ASCII encoding keeps it byte for byte.
            repo.write(prefix + DebianConstants.RELEASE_GPG_FILENAME,
                    new ByteArrayInputStream(signature.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to sign " + prefix + DebianConstants.RELEASE_FILENAME + ": "
                    + e.getMessage(), e);
        }
    }
}
