// Stand-in for the maker's Conda repository-metadata library: writes a subdir's repodata.json and
// current_repodata.json from the packages it holds (their info/index.json, read from inside .tar.bz2 packages and
// from the info-*.tar.zst member of .conda packages, with the md5, sha256 and size of the package file).
package org.jalrenor.repomd.conda;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.conda.model.IndexJson;
import org.jalrenor.repomd.conda.model.RepoData;
import org.jalrenor.repomd.conda.model.RepoDataPackage;
import org.jalrenor.repomd.conda.utils.CondaUtils;
import org.jalrenor.repomd.conda.utils.CondaVersionComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each folder's repodata.json in step with the packages stored there and derives
 * current_repodata.json each time it is written; it holds no fields, so one instance can serve any
 * repository.
 */
public class CondaMetadataIndexer implements RepoMetadataIndexer<CondaWorkContext, CondaIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(CondaMetadataIndexer.class);

    /**
     * Entry name looked for inside a package's tar; indexJsonOfTar compares entry names against it
     * after stripping a leading './'.
     */
    private static final String INDEX_JSON = "info/index.json";

    /**
     * Applies each event to the repodata.json of its folder: an event with a package puts the package in (or takes
     * it out when it is no longer stored); an event with only a folder indexes all the folder's packages again.
     * current_repodata.json is derived after each.
     */
    @Override
    public void index(Repo<CondaWorkContext> repo, CondaIndexEvent... indexEvents) {
        for (CondaIndexEvent event : indexEvents) {
            Artifact artifact = event.getArtifact();
            // A package event's folder is the package's parent path; a folder-only event's path
            // has null or '.' mapped to the root '' inside trim.
            String folder = artifact != null ? CondaUtils.parentPath(artifact.getPath()) : trim(event.getPath());
            // Events are applied in order, and each one reads the repodata.json the previous event
            // wrote, so several events for one folder build on each other.
            RepoData repoData = artifact != null ? update(repo, folder, artifact) : reindex(repo, folder);
            // Both files are rewritten after every event, even when the package entry did not
            // change.
            write(repo, folder, repoData);
            // The logged count adds both maps, .tar.bz2 and .conda.
            log.debug("Indexed {} in {}: {} packages", event, repo.getId(),
                    repoData.getPackages().size() + repoData.getCondaPackages().size());
        }
    }

    /**
     * Changes one entry only; a missing or unreadable repodata.json starts from an empty one named
     * after the folder. The package is put in when its file exists and yields an entry, and
     * otherwise removed, so both a deleted file and an unreadable package drop the entry.
     */
    private RepoData update(Repo<CondaWorkContext> repo, String folder, Artifact artifact) {
        RepoData repoData = read(repo, path(folder, CondaUtils.REPODATA_JSON));
        if (repoData == null) {
            repoData = createNewRepoData(subdir(folder));
        }
        SortedMap<String, RepoDataPackage> packages = packagesOf(repoData, artifact.getName());
        // exists is checked first, so the file of a removed package is never opened.
        RepoDataPackage repoDataPackage = repo.exists(artifact.getPath()) ? getRepoDataPackage(repo, artifact) : null;
        if (repoDataPackage != null) {
            packages.put(artifact.getName(), repoDataPackage);
        } else {
            packages.remove(artifact.getName());
        }
        return repoData;
    }

    /**
     * Rebuilds the folder from scratch: of the old repodata.json only the 'removed' list is
     * carried over, while info, unnamed fields and every package entry are recomputed or dropped.
     */
    private RepoData reindex(Repo<CondaWorkContext> repo, String folder) {
        RepoData repoData = createNewRepoData(subdir(folder));
        RepoData existing = read(repo, path(folder, CondaUtils.REPODATA_JSON));
        if (existing != null) {
            repoData.getRemoved().addAll(existing.getRemoved());
        }
        // Both formats are searched in turn; any returned file whose parent is not exactly this
        // folder is skipped, e.g. 'linux-64/old/a.conda' is not indexed under 'linux-64'.
        for (String pattern : new String[]{"*" + CondaUtils.TAR_BZ2, "*" + CondaUtils.CONDA}) {
            for (Artifact artifact : repo.findArtifacts(folder, pattern)) {
                if (!folder.equals(CondaUtils.parentPath(artifact.getPath()))) {
                    continue;
                }
                RepoDataPackage repoDataPackage = getRepoDataPackage(repo, artifact);
                // A package that can't be read is left out rather than failing the whole rebuild.
                if (repoDataPackage != null) {
                    packagesOf(repoData, artifact.getName()).put(artifact.getName(), repoDataPackage);
                }
            }
        }
        return repoData;
    }

    /**
     * current_repodata.json is derived before either write, and repodata.json is written first. An
     * IOException from either write becomes an IllegalStateException, which leaves index without
     * handling the later events.
     */
    private void write(Repo<CondaWorkContext> repo, String folder, RepoData repoData) {
        RepoData current = reindexCurrentRepoData(repoData, folder);
        try {
            repo.write(path(folder, CondaUtils.REPODATA_JSON), json(repoData));
            repo.write(path(folder, CondaUtils.CURRENT_REPODATA_JSON), json(current));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the repodata of '" + folder + "' in " + repo.getId(), e);
        }
    }

    /**
     * An empty repodata.json of the subdir.
     */
    public RepoData createNewRepoData(String subdir) {
        RepoData repoData = new RepoData();
        repoData.setSubdir(subdir);
        // A new file therefore always carries repodata_version.
        repoData.setRepodataVersion(RepoData.REPODATA_VERSION);
        return repoData;
    }

    /**
     * The current_repodata.json of a repodata.json: of each package name, only the packages (all builds, both
     * formats) of its newest version.
     *
     * @param parentPath the folder of the files, whose name is the subdir when the repodata names none
     */
    public RepoData reindexCurrentRepoData(RepoData repoData, String parentPath) {
        RepoData current = new RepoData();
        // Copies info, including its subdir, but not 'removed' or fields the model doesn't name.
        current.getInfo().putAll(repoData.getInfo());
        // The folder's name is used only when the info named no subdir.
        if (current.getSubdir() == null) {
            current.setSubdir(subdir(trim(parentPath)));
        }
        current.setRepodataVersion(repoData.getRepodataVersion() != null ? repoData.getRepodataVersion()
                : RepoData.REPODATA_VERSION);
        // Two passes: first the newest version of each package name across both maps, then a
        // filter of each map against it.
        CondaVersionComparator versions = new CondaVersionComparator();
        Map<String, String> newest = new HashMap<>();
        List<RepoDataPackage> all = new ArrayList<>(repoData.getPackages().values());
        all.addAll(repoData.getCondaPackages().values());
        for (RepoDataPackage repoDataPackage : all) {
            // merge keeps the earlier value on a tie; e.g. if the comparator ranks 2.0 above 1.0
            // and 1.5, versions 1.0, 2.0, 1.5 of one name leave '2.0'.
            newest.merge(repoDataPackage.getName(), repoDataPackage.getVersion(),
                    (a, b) -> versions.compare(a, b) >= 0 ? a : b);
        }
        repoData.getPackages().forEach((file, repoDataPackage) -> {
            if (isNewest(repoDataPackage, newest, versions)) {
                current.getPackages().put(file, repoDataPackage);
            }
        });
        repoData.getCondaPackages().forEach((file, repoDataPackage) -> {
            if (isNewest(repoDataPackage, newest, versions)) {
                current.getCondaPackages().put(file, repoDataPackage);
            }
        });
        return current;
    }

    private static boolean isNewest(RepoDataPackage repoDataPackage, Map<String, String> newest,
            CondaVersionComparator versions) {
        // Matches by the comparator, not equals, so every build in either format whose version
        // ranks equal to the newest is kept.
        return versions.compare(repoDataPackage.getVersion(), newest.get(repoDataPackage.getName())) == 0;
    }

    /**
     * The repodata entry of a stored package: its info/index.json with the md5, sha256 and size of the file; null
     * when the file can't be read or holds no info/index.json.
     */
    public RepoDataPackage getRepoDataPackage(Repo<CondaWorkContext> repo, Artifact artifact) {
        String path = artifact.getPath();
        // A path CondaUtils does not treat as a package gets no entry.
        if (!CondaUtils.isCondaPackage(path)) {
            return null;
        }
        try (InputStream content = repo.read(path)) {
            if (content == null) {
                return null;
            }
            // Both digests wrap the raw stream, so they hash the stored package bytes, not the
            // decompressed content.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            InputStream digested = new DigestInputStream(new DigestInputStream(content, md5), sha256);
            // A .conda path is read as a zip and any other package path as a bzip2 tar; the shield
            // keeps the digesting stream open if the decompressor is closed.
            byte[] indexJson = path.endsWith(CondaUtils.CONDA) ? indexJsonOfConda(digested)
                    : indexJsonOfTar(new BZip2CompressorInputStream(CloseShieldInputStream.wrap(digested)));
            // The archive readers stop once index.json is found, so the rest of the file is read
            // out here; without it the md5 and sha256 would cover only a prefix of the file.
            IOUtils.consume(digested);
            if (indexJson == null) {
                log.warn("'{}' in {} holds no {}, not indexed", path, repo.getId(), INDEX_JSON);
                return null;
            }
            // The same bytes are parsed twice: once into the repodata fields, once into the
            // IndexJson kept as the package's index.
            RepoDataPackage repoDataPackage = JsonUtils.getInstance()
                    .readValue(new ByteArrayInputStream(indexJson), RepoDataPackage.class);
            repoDataPackage.setIndex(JsonUtils.getInstance().readValue(new ByteArrayInputStream(indexJson),
                    IndexJson.class));
            // Each digest is taken once, after the whole file has passed through.
            repoDataPackage.setMd5(Hex.encodeHexString(md5.digest()));
            repoDataPackage.setSha256(Hex.encodeHexString(sha256.digest()));
            // Size is the artifact's stored length, not a count of the bytes read.
            repoDataPackage.setSize(artifact.getLength());
            return repoDataPackage;
        } catch (IOException | RuntimeException e) {
            log.warn("Could not read the Conda package '{}' in {}: {}", path, repo.getId(), e.toString());
            log.debug("", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A .conda package is a zip whose info-<name>.tar.zst member holds info/index.json.
     */
    private static byte[] indexJsonOfConda(InputStream in) throws IOException {
        // The shield keeps the zip reader from closing the caller's digesting stream.
        ZipArchiveInputStream zip = new ZipArchiveInputStream(CloseShieldInputStream.wrap(in));
        ArchiveEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            // Only the first member named info-*.tar.zst is read; a zip without one gives null.
            if (name.startsWith("info-") && name.endsWith(".tar.zst")) {
                // Closing the zstd stream must not close the zip, hence the shield; the return
                // leaves the loop after the first match.
                try (InputStream tar = new ZstdCompressorInputStream(CloseShieldInputStream.wrap(zip))) {
                    return indexJsonOfTar(tar);
                }
            }
        }
        return null;
    }

    private static byte[] indexJsonOfTar(InputStream in) throws IOException {
        TarArchiveInputStream tar = new TarArchiveInputStream(in);
        ArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            // Strips a leading './' so that both 'info/index.json' and './info/index.json' match.
            String name = entry.getName().startsWith("./") ? entry.getName().substring(2) : entry.getName();
            // A directory of that name is passed over; the first regular entry that matches wins.
            if (INDEX_JSON.equals(name) && !entry.isDirectory()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The tar stream ends at the current entry's boundary, so only that entry's bytes
                // are copied.
                IOUtils.copy(tar, out);
                return out.toByteArray();
            }
        }
        return null;
    }

    /**
     * Gives null when the file is absent, its stream is null or parsing throws an IOException, so
     * callers start again from an empty repodata; only IOException is caught here.
     */
    private static RepoData read(Repo<CondaWorkContext> repo, String path) {
        if (!repo.exists(path)) {
            return null;
        }
        try (InputStream in = repo.read(path)) {
            return in == null ? null : JsonUtils.getInstance().readValue(in, RepoData.class);
        } catch (IOException e) {
            log.warn("Could not read '{}' in {}, it is written anew: {}", path, repo.getId(), e.getMessage());
            return null;
        }
    }

    private static InputStream json(RepoData repoData) throws IOException {
        // Serialized to UTF-8 bytes in memory, so repo.write receives a finished stream.
        return new ByteArrayInputStream(JsonUtils.getInstance().valueToString(repoData, true)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static SortedMap<String, RepoDataPackage> packagesOf(RepoData repoData, String fileName) {
        // .tar.bz2 names go to 'packages'; every other name, .conda or not, goes to
        // 'packages.conda'.
        return fileName.endsWith(CondaUtils.TAR_BZ2) ? repoData.getPackages() : repoData.getCondaPackages();
    }

    /**
     * The subdir a folder stands for: its name ("" at the root).
     */
    private static String subdir(String folder) {
        return CondaUtils.name(folder);
    }

    private static String path(String folder, String name) {
        // At the root no separator is added: ('', 'repodata.json') gives 'repodata.json', and
        // ('linux-64', 'repodata.json') gives 'linux-64/repodata.json'.
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    private static String trim(String path) {
        // null and '.' mean the root; appending '/x' and taking the parent lets parentPath settle
        // the folder, e.g. 'linux-64' becomes the parent of 'linux-64/x'.
        String folder = path == null || ".".equals(path) ? "" : path;
        return CondaUtils.parentPath(folder + "/x");
    }
}
