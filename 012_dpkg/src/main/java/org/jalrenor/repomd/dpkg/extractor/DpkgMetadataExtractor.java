/*
 * Reads the control file out of a Debian package, turns it into DpkgMetadata, then rewrites its
 * checksum, size and path fields to match the stored artifact. extract opens the outer archive
 * through repo.read, finds the control.tar.gz entry, gunzips and untars it down to the control
 * entry, and hands the UTF-8 text to interpret, which splits it into fields. getDpkgMetadata
 * starts from text already at hand instead, optionally runs the validators the work context
 * enables, then calls enrichMetadata. Subclasses supply writeArtifactPath and may turn off the
 * MD5sum field.
 */
package org.jalrenor.repomd.dpkg.extractor;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.validator.DpkgControlFieldsValidators;
import org.jalrenor.repomd.dpkg.validator.DpkgDependenciesValidator;
import org.jalrenor.repomd.dpkg.validator.DpkgPackageMetadataValidator;
import org.jalrenor.repomd.util.validation.MetadataValidationException;
import org.jalrenor.repomd.util.smarchive.SmarchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DpkgMetadataExtractor implements PackageMetadataExtractor<WorkContext, DpkgMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(DpkgMetadataExtractor.class);

    /**
     * Returns null only when the package couldn't be opened; a package without a control file
     * yields "" and so a metadata object with every field null.
     */
    public DpkgMetadata extract(Repo repo, Artifact artifact) {
        log.debug("Extracting Debian metadata from control file in {}", artifact.getPath());
        String control = read(repo, artifact);
        return control == null ? null : interpret(control);
    }

    /**
     * Skips validation entirely, whatever the work context says.
     */
    public DpkgMetadata getDpkgMetadata(Artifact artifact, String control) {
        DpkgMetadata metadata = interpret(control);
        enrichMetadata(metadata, artifact);
        return metadata;
    }

    /**
     * The metadata of the given control-file content, checked by the validators of the repository's work
     * context when it runs validations, then enriched as {@link #enrichMetadata} does.
     */
    public DpkgMetadata getDpkgMetadata(Repo<? extends DpkgWorkContext> repo, Artifact artifact, String control)
            throws MetadataValidationException {
        DpkgMetadata metadata = interpret(control);
        DpkgWorkContext workContext = repo.getWorkContext();
        if (workContext.shouldRunValidations()) {
            // Validators run in the map's insertion order; the first one that throws stops the
            // rest, and enrichMetadata is then never reached.
            for (DpkgPackageMetadataValidator validator : getDpkgMetadataValidators(workContext).values()) {
                validator.validate(metadata);
            }
        }
        enrichMetadata(metadata, artifact);
        return metadata;
    }

    /**
     * The validators of the rules that the work context enables, by rule name.
     */
    protected Map<String, DpkgPackageMetadataValidator> getDpkgMetadataValidators(DpkgWorkContext workContext) {
        // A LinkedHashMap keeps the fixed order mandatory, depends, emptyDepends, provides,
        // descriptionMd5, status. The Depends validator is created anew on each call, while the
        // others are shared constants.
        Map<String, DpkgPackageMetadataValidator> validators = new LinkedHashMap<>();
        if (workContext.mandatoryFieldsValidationEnabled()) {
            validators.put("mandatory", DpkgControlFieldsValidators.MANDATORY_FIELDS);
        }
        if (workContext.dependsFieldValidationEnabled()) {
            validators.put("depends", new DpkgDependenciesValidator());
        }
        if (workContext.emptyDependsFieldValidationEnabled()) {
            validators.put("emptyDepends", DpkgControlFieldsValidators.EMPTY_DEPENDS);
        }
        if (workContext.providesFieldValidationEnabled()) {
            validators.put("provides", DpkgControlFieldsValidators.PROVIDES);
        }
        if (workContext.descriptionMd5FieldValidationEnabled()) {
            validators.put("descriptionMd5", DpkgControlFieldsValidators.DESCRIPTION_MD5);
        }
        if (workContext.statusFieldValidationEnabled()) {
            validators.put("status", DpkgControlFieldsValidators.STATUS);
        }
        return validators;
    }

    /**
     * Whether the package's MD5 goes into its Packages stanza (as MD5sum).
     */
    protected boolean shouldAppendMd5ToPackagesFile() {
        // Subclasses override this to return false, which leaves MD5sum out of the enriched
        // content.
        return true;
    }

    /**
     * Sets a field of the control-file content: the line of the field, found by its old value, gets the new
     * value; without an old value the field is added at the end.
     */
    protected void appendOrReplace(DpkgMetadata metadata, String field, String oldValue, String newValue) {
        if (oldValue != null) {
            // The old value is quoted, so characters such as dots match literally. The whole line
            // must read field, colon, optional spaces or tabs, the old value and optional trailing
            // blanks. For example, "Package: a\nSize: 100\nDepends: b" with Size 100→2048 becomes
            // "Package: a\nSize: 2048\nDepends: b".
            Matcher line = Pattern.compile("(?m)^" + Pattern.quote(field) + ":[ \\t]*" + Pattern.quote(oldValue) + "[ \\t]*$")
                    .matcher(metadata.controlFileContent);
            if (line.find()) {
                metadata.controlFileContent = metadata.controlFileContent.substring(0, line.start()) + field + ": "
                        + newValue + metadata.controlFileContent.substring(line.end());
                return;
            }
        }
        // Trimming first drops any trailing newline, so exactly one "\n" separates the appended
        // field from the rest.
        metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + field + ": " + newValue;
    }

    public void enrichMetadata(DpkgMetadata metadata, Artifact artifact) {
        // The subclass sets the path first, before the checksum text replacements run on the
        // content.
        writeArtifactPath(metadata, artifact);
        if (metadata.sha1Digest != null) {
            // String.replace swaps every occurrence of the old SHA1 text anywhere in the content,
            // not only the one on the SHA1 line.
            metadata.controlFileContent = metadata.controlFileContent.replace(metadata.sha1Digest, artifact.getSha1());
        } else {
            //Add SHA1 to control-file content since it is missing there
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "SHA1: " + artifact.getSha1();
        }
        String sha256 = artifact.getSha256();
        if (StringUtils.isNotBlank(sha256)) {
            if (metadata.sha256Digest != null) {
                metadata.controlFileContent = metadata.controlFileContent.replace(metadata.sha256Digest, sha256);
            } else {
                //Add SHA256 to control-file content since it is missing there
                metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "SHA256: " + sha256;
            }
        }
        metadata.sha1Digest = artifact.getSha1();
        metadata.sha256Digest = sha256;
        if (metadata.size != null) {
            // For example, a stanza "Size: 100" for an artifact of length 2048 becomes "Size:
            // 2048". If no whole line matches the old value, "Size: 2048" is appended at the end.
            appendOrReplace(metadata, "Size", metadata.size, "" + artifact.getLength());
        } else {
            metadata.controlFileContent = metadata.controlFileContent.trim() + "\n" + "Size: " + artifact.getLength();
        }
        metadata.size = "" + artifact.getLength();
        String md5 = artifact.getMd5();
        if (shouldAppendMd5ToPackagesFile() && StringUtils.isNotBlank(md5)) {
            // With no MD5sum in the original content, md5Digest is null and appendOrReplace
            // appends the field.
            appendOrReplace(metadata, "MD5sum", metadata.md5Digest, md5);
            metadata.md5Digest = md5;
        }
    }

    protected abstract void writeArtifactPath(DpkgMetadata metadata, Artifact artifact);

    public static DpkgMetadata interpret(String control) {
        // Outer newlines are stripped and then the text is trimmed, so the split below sees no
        // empty first or last row.
        control = StringUtils.stripEnd(control, "\n\r");
        control = StringUtils.stripStart(control, "\n\r");
        control = control.trim();
        // A newline starts a new field only when no whitespace follows it, so continuation lines
        // stay with their field. For example, "Description: tool\n more text\nDepends: x" yields
        // two rows, "Description: tool\n more text" and "Depends: x".
        String[] controlRows = control.split("\\n(?!\\s|\\t)");
        if (log.isTraceEnabled()) {
            log.trace("Interpreting raw dpkg metadata for repository index compatibility:");
            for (String line : controlRows) {
                log.trace(line);
            }
        }
        DpkgMetadata dpkgPackagesMetadata = new DpkgMetadata();
        ArrayList<String> rows = Lists.newArrayList(controlRows);

        dpkgPackagesMetadata.controlFileContent = control;
        dpkgPackagesMetadata.artifactRelativePath = get("Filename", rows);
        dpkgPackagesMetadata.sha1Digest = get("SHA1", rows);
        dpkgPackagesMetadata.packageName = get("Package", rows);
        dpkgPackagesMetadata.version = get("Version", rows);
        dpkgPackagesMetadata.sha256Digest = get("SHA256", rows);
        dpkgPackagesMetadata.md5Digest = get("MD5sum", rows);
        dpkgPackagesMetadata.architecture = get("Architecture", rows);
        dpkgPackagesMetadata.size = get("Size", rows);
        dpkgPackagesMetadata.maintainer = get("Maintainer", rows);
        dpkgPackagesMetadata.section = get("Section", rows);
        dpkgPackagesMetadata.priority = get("Priority", rows);
        dpkgPackagesMetadata.website = get("Website", rows);
        dpkgPackagesMetadata.description = get("Description", rows);
        // The Depends value is split into a list, while every other field is kept as raw text,
        // including any continuation lines.
        dpkgPackagesMetadata.depends = getDepends(get("Depends", rows));
        dpkgPackagesMetadata.license = getLicense(get("License", rows));
        log.trace("Completed interpretation of raw dpkg metadata for package {}", dpkgPackagesMetadata.packageName);
        return dpkgPackagesMetadata;
    }

    private static String getLicense(String licenseRow) {
        if (StringUtils.isNotBlank(licenseRow)) {
            // Any value merely containing either phrase counts as no license.
            return (licenseRow.contains("unknown") || licenseRow.contains("no license listed")) ? null : licenseRow;
        } else {
            return null;
        }
    }

    private static List<String> getDepends(String dependsRow) {
        List<String> depends = null;
        if (StringUtils.isNotBlank(dependsRow)) {
            // The -1 limit keeps trailing empty entries, and the spaces around entries stay too.
            // For example, "libc6 (>= 2.3), zlib1g" yields "libc6 (>= 2.3)" and " zlib1g". A blank
            // row gives null rather than an empty list.
            depends = Lists.newArrayList(dependsRow.split(",", -1));
        }
        return depends;
    }

    private static String get(String name, List<String> lines) {
        for (String line : lines) {
            // Rows match by prefix and the first in content order wins; the "Name:" part and the
            // whitespace after it are removed, and a blank remainder becomes null.
            if (line.startsWith(name)) {
                String extractedLine = line.replaceFirst(name + ":\\s*", "");
                return StringUtils.isBlank(extractedLine) ? null : extractedLine;
            }
        }
        return null;
    }

    private String read(Repo repo, Artifact artifact) {
        String relativePath = artifact.getPath();
        log.debug("Preparing to read the dpkg control file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        String controlContent;
        try {
            controlContent = getControlFileContent(repo, artifact);
        } catch (Exception e) {
            // Any failure from parsing the control archive surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
        log.debug("Finished reading the artifact '{}' for dpkg metadata", relativePath);
        return controlContent;
    }

    private String getControlFileContent(Repo repo, Artifact artifact) throws Exception {
        byte[] controlArchiveContent = getControlArchiveContent(repo, artifact);
        return controlArchiveContent == null ? null : readControlEntry(controlArchiveContent);
    }

    private byte[] getControlArchiveContent(Repo repo, Artifact artifact) throws Exception {
        log.trace("Extracting the dpkg control file content from artifact '{}'", artifact.getPath());
        InputStream stream = null;

        try {
            stream = repo.read(artifact.getPath());
            // From here the outer package is read as a sequence of archive entries.
            ArchiveInputStream archiveInputStream = SmarchiveInputStream.realize(stream);

            ArchiveEntry controlArchiveEntry = getControlArchiveEntry(archiveInputStream);
            if(controlArchiveEntry == null){
                log.error("Unable to find the control archive ('control.tar.gz') within the dpkg content");
                // An empty array, unlike null, goes on to readControlEntry, where parsing it as
                // gzip fails.
                return new byte[0];
            }

            // The limit stops reading at the entry's declared size, so the bytes of the next
            // archive entry are not pulled in.
            byte[] controlEntryBytes = IOUtils.toByteArray(
                    ByteStreams.limit(archiveInputStream, controlArchiveEntry.getSize()));
            log.trace("Finished extracting the dpkg control file content from artifact '{}'", artifact.getPath());
            return controlEntryBytes;
        } catch (Exception e) {
            log.debug("Can't read Artifact at path" + artifact.getPath() + ": {}", e);
            // Every failure while opening or scanning the package ends up here, which makes
            // extract return null instead of throwing.
            return null;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    private ArchiveEntry getControlArchiveEntry(ArchiveInputStream archiveStream) throws IOException {
        ArchiveEntry archiveEntry;
        while ((archiveEntry = archiveStream.getNextEntry()) != null) {
            String entryName = archiveEntry.getName();
            // The first readable entry whose name ends in "control.tar.gz" wins; a control archive
            // with any other compression is not matched.
            if (entryName.endsWith("control.tar.gz") && archiveStream.canReadEntryData(archiveEntry)) {
                return archiveEntry;
            }
        }
        return null;
    }

    private String readControlEntry(byte[] controlArchiveContent) throws IOException {
        log.trace("Un-tarring the dpkg control file contents");
        ByteArrayInputStream controlArchiveStream = new ByteArrayInputStream(controlArchiveContent);
        try (GZIPInputStream unGZippedControlArchive = new GZIPInputStream(controlArchiveStream);
             TarArchiveInputStream unTarredControlArchive = new TarArchiveInputStream(unGZippedControlArchive)) {

            TarArchiveEntry controlFileEntry = getControlFileEntry(unTarredControlArchive);
            if (controlFileEntry == null) {
                log.error("Unable to find the control file ('control') within the dpkg control archive ('control.tar.gz')");
                // Returning "" rather than null lets interpret build metadata whose fields are all
                // null.
                return "";
            }
            long entryLength = controlFileEntry.getSize();
            // The text is read up to the tar entry's size and decoded as UTF-8.
            return IOUtils.toString(ByteStreams.limit(unTarredControlArchive, entryLength), "UTF-8");
        }
    }

    private TarArchiveEntry getControlFileEntry(TarArchiveInputStream controlStream) throws IOException {
        TarArchiveEntry controlArchiveEntry;
        while ((controlArchiveEntry = controlStream.getNextTarEntry()) != null) {
            String entryName = controlArchiveEntry.getName();
            // Both the bare name and the "./"-prefixed name are accepted, since both forms appear
            // as tar entry names.
            if (("control".equals(entryName) || "./control".equals(entryName)) && controlStream
                    .canReadEntryData(controlArchiveEntry)) {
                return controlArchiveEntry;
            }
        }
        return null;
    }

}
