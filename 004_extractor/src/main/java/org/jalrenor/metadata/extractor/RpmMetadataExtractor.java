/*
 * Builds one RpmMetadata per RPM artifact: the reader parses the package, then extract copies the
 * artifact's own facts (path, SHA-1, size, time, header byte range) and the header tags into the
 * model and fills the dependency, file and change log lists. Every tag is read through the string,
 * strings, number and numbers helpers, which turn a missing or mistyped tag into null, 0 or an
 * empty array, so a package that lacks optional tags still yields metadata. Each list is built
 * from parallel header arrays matched by index, where the first array drives the loop and shorter
 * companion arrays give defaults. The only field is the reader, which every call shares.
 */
package org.jalrenor.metadata.extractor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.freecompany.redline.header.AbstractHeader;
import org.freecompany.redline.header.Header;
import org.freecompany.redline.header.Header.HeaderTag;
import org.freecompany.redline.header.RpmType;
import org.freecompany.redline.header.Signature;
import org.jalrenor.metadata.api.PackageMetadataExtractor;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.ChangeLog;
import org.jalrenor.metadata.extractor.model.Entry;
import org.jalrenor.metadata.extractor.model.FileEntry;
import org.jalrenor.metadata.extractor.model.RpmFormat;
import org.jalrenor.metadata.extractor.model.RpmMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an RPM's headers with {@link RpmFormatReader} and turns them into the {@link RpmMetadata} that YUM
 * repodata lists. The package checksum is the artifact's SHA-1. A truncated RPM fails (the reader throws
 * {@link java.nio.BufferUnderflowException}), and an artifact without content fails with an IOException.
 */
public class RpmMetadataExtractor implements PackageMetadataExtractor<RpmMetadata, RpmArtifact> {
    private static final Logger log = LoggerFactory.getLogger(RpmMetadataExtractor.class);

    // rpmsenseFlags of rpm's rpmds.h
    private static final int SENSE_LESS = 1 << 1;
    private static final int SENSE_GREATER = 1 << 2;
    private static final int SENSE_EQUAL = 1 << 3;
    /**
     * These three bits are what mark a requirement as pre in addEntries.
     */
    private static final int SENSE_PREREQ = 1 << 6;
    private static final int SENSE_SCRIPT_PRE = 1 << 9;
    private static final int SENSE_SCRIPT_POST = 1 << 10;
    // rpmfileAttrs of rpm's rpmfiles.h
    private static final int FILE_GHOST = 1 << 6;
    /**
     * MODE_TYPE masks the file-type bits of a POSIX st_mode (octal literals here), and MODE_DIR is
     * the directory type within those bits.
     */
    private static final int MODE_TYPE = 0170000;
    private static final int MODE_DIR = 0040000;

    private final RpmFormatReader reader = new RpmFormatReader();

    @Override
    public RpmMetadata extract(RpmArtifact artifact) throws IOException {
        // A null format is turned into an IOException that names the artifact's path.
        RpmFormat format = reader.read(artifact);
        if (format == null) {
            throw new IOException("No content for the RPM '" + artifact.getRelativePath() + "'");
        }
        Header header = format.format.getHeader();
        Signature signature = format.format.getSignature();

        RpmMetadata metadata = new RpmMetadata();
        metadata.artifactRelativePath = artifact.getRelativePath();
        // checksumType "sha" labels the SHA-1 taken from the artifact; no digest is computed here.
        metadata.checksum = artifact.getSha1();
        metadata.checksumType = "sha";
        // The artifact gives milliseconds and the metadata holds whole seconds, so the fraction is
        // dropped: 90,500 ms becomes 90 s.
        metadata.lastModified = TimeUnit.MILLISECONDS.toSeconds(artifact.getLastModified());
        metadata.packageSize = artifact.getSize();
        // The header's byte range is copied exactly as the reader measured it.
        metadata.headerStart = format.headerStart;
        metadata.headerEnd = format.headerEnd;

        metadata.name = string(header, HeaderTag.NAME);
        metadata.version = string(header, HeaderTag.VERSION);
        metadata.release = string(header, HeaderTag.RELEASE);
        // A missing EPOCH reads as 0; the cast keeps the low 32 bits of the unsigned value.
        metadata.epoch = (int) number(header, HeaderTag.EPOCH);
        metadata.summary = string(header, HeaderTag.SUMMARY);
        metadata.description = string(header, HeaderTag.DESCRIPTION);
        metadata.packager = string(header, HeaderTag.PACKAGER);
        metadata.url = string(header, HeaderTag.URL);
        metadata.buildTime = number(header, HeaderTag.BUILDTIME);
        metadata.size = number(header, HeaderTag.SIZE);
        metadata.archiveSize = number(header, HeaderTag.ARCHIVESIZE);
        // When the header has no ARCHIVESIZE (read as 0), the signature's PAYLOADSIZE is used
        // instead; if both are missing the value stays 0.
        if (metadata.archiveSize == 0) {
            metadata.archiveSize = number(signature, Signature.SignatureTag.PAYLOADSIZE);
        }
        metadata.license = string(header, HeaderTag.LICENSE);
        metadata.vendor = string(header, HeaderTag.VENDOR);
        metadata.group = string(header, HeaderTag.GROUP);
        metadata.buildHost = string(header, HeaderTag.BUILDHOST);
        metadata.sourceRpm = string(header, HeaderTag.SOURCERPM);
        // A source package has no source RPM of its own; repodata lists it with the arch "src".
        boolean source = metadata.sourceRpm == null || format.type == RpmType.SOURCE;
        // Either condition is enough: a package whose header lacks SOURCERPM is listed as src even
        // when the reader typed it as binary.
        metadata.architecture = source ? "src" : string(header, HeaderTag.ARCH);

        // Only the requires list passes true, which turns on the rpmlib( skip and the pre flag.
        addEntries(metadata.provide, header, HeaderTag.PROVIDENAME, HeaderTag.PROVIDEFLAGS, HeaderTag.PROVIDEVERSION,
                false);
        addEntries(metadata.require, header, HeaderTag.REQUIRENAME, HeaderTag.REQUIREFLAGS, HeaderTag.REQUIREVERSION,
                true);
        addEntries(metadata.conflict, header, HeaderTag.CONFLICTNAME, HeaderTag.CONFLICTFLAGS,
                HeaderTag.CONFLICTVERSION, false);
        addEntries(metadata.obsolete, header, HeaderTag.OBSOLETENAME, HeaderTag.OBSOLETEFLAGS,
                HeaderTag.OBSOLETEVERSION, false);
        // addFiles and addChangeLogs append to the lists already held by the metadata rather than
        // replacing them.
        addFiles(metadata.files, header);
        addChangeLogs(metadata.changeLogs, header);
        log.debug("Extracted the RPM metadata of '{}' ({}-{}-{}.{})", metadata.artifactRelativePath, metadata.name,
                metadata.version, metadata.release, metadata.architecture);
        return metadata;
    }

    /**
     * Walks the name array of one dependency kind and pairs each name with the flags and the
     * version stored at the same index.
     */
    private void addEntries(List<Entry> entries, Header header, HeaderTag nameTag, HeaderTag flagsTag,
            HeaderTag versionTag, boolean requires) {
        String[] names = strings(header, nameTag);
        long[] flags = numbers(header, flagsTag);
        String[] versions = strings(header, versionTag);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // A missing flags value reads as 0, which has no comparison bit, so the entry also
            // gets no version parts.
            int flag = i < flags.length ? (int) flags[i] : 0;
            // rpmlib() requirements are met by rpm itself, and repodata leaves them out (as createrepo does).
            if (requires && name.startsWith("rpmlib(")) {
                continue;
            }
            Entry entry = new Entry();
            entry.name = name;
            entry.flags = flags(flag);
            String evr = i < versions.length ? versions[i] : null;
            // Version parts are set only when there is a comparison and a non-empty version:
            // "1:2.3-4" has its colon at index 1, giving epoch "1", and the last dash then splits
            // version "2.3" from release "4"; "2.3" alone gives epoch "0", version "2.3" and no
            // release.
            if (entry.flags != null && evr != null && !evr.isEmpty()) {
                int colon = evr.indexOf(':');
                entry.epoch = colon > 0 ? evr.substring(0, colon) : "0";
                String versionRelease = evr.substring(colon + 1);
                int dash = versionRelease.lastIndexOf('-');
                entry.version = dash > 0 ? versionRelease.substring(0, dash) : versionRelease;
                entry.release = dash > 0 ? versionRelease.substring(dash + 1) : null;
            }
            // A requirement is marked pre when any of the prereq or pre/post script bits is set;
            // for every other kind pre stays false.
            entry.pre = requires && (flag & (SENSE_PREREQ | SENSE_SCRIPT_PRE | SENSE_SCRIPT_POST)) != 0;
            entries.add(entry);
        }
    }

    /**
     * Maps the three comparison bits to repodata's flag names; for example, flags 12 (GREATER 4 |
     * EQUAL 8) gives "GE".
     */
    private static String flags(int flag) {
        switch (flag & (SENSE_LESS | SENSE_GREATER | SENSE_EQUAL)) {
            case SENSE_EQUAL:
                return "EQ";
            case SENSE_LESS:
                return "LT";
            case SENSE_LESS | SENSE_EQUAL:
                return "LE";
            case SENSE_GREATER:
                return "GT";
            case SENSE_GREATER | SENSE_EQUAL:
                return "GE";
            // No comparison bit, or a mix such as LESS with GREATER (6), gives null.
            default:
                return null;
        }
    }

    /**
     * Builds each path from the compressed form (BASENAMES joined to DIRNAMES through DIRINDEXES)
     * when base names exist, otherwise from OLDFILENAMES, and then gives each path a type.
     */
    private void addFiles(List<FileEntry> files, Header header) {
        String[] baseNames = strings(header, HeaderTag.BASENAMES);
        String[] paths;
        if (baseNames.length > 0) {
            String[] dirNames = strings(header, HeaderTag.DIRNAMES);
            long[] dirIndexes = numbers(header, HeaderTag.DIRINDEXES);
            paths = new String[baseNames.length];
            for (int i = 0; i < baseNames.length; i++) {
                // No separator is added, so each directory name must already end in "/": index 0
                // with dirNames[0] "/usr/bin/" and base name "ls" gives "/usr/bin/ls". DIRINDEXES
                // must cover every base name, or the indexing throws
                // ArrayIndexOutOfBoundsException.
                paths[i] = dirNames[(int) dirIndexes[i]] + baseNames[i];
            }
        } else {
            paths = strings(header, HeaderTag.OLDFILENAMES);
        }
        long[] modes = numbers(header, HeaderTag.FILEMODES);
        long[] fileFlags = numbers(header, HeaderTag.FILEFLAGS);
        for (int i = 0; i < paths.length; i++) {
            String type = "file";
            // The ghost flag is checked first, so a ghost directory is typed "ghost" and not
            // "dir"; missing modes or flags leave the type as "file".
            if (i < fileFlags.length && (fileFlags[i] & FILE_GHOST) != 0) {
                type = "ghost";
            } else if (i < modes.length && (modes[i] & MODE_TYPE) == MODE_DIR) {
                type = "dir";
            }
            files.add(new FileEntry(paths[i], type));
        }
    }

    /**
     * CHANGELOGTIME drives the loop: one change log per time, with a null author or text where
     * those arrays are shorter.
     */
    private void addChangeLogs(List<ChangeLog> changeLogs, Header header) {
        long[] times = numbers(header, HeaderTag.CHANGELOGTIME);
        String[] authors = strings(header, HeaderTag.CHANGELOGNAME);
        String[] texts = strings(header, HeaderTag.CHANGELOGTEXT);
        for (int i = 0; i < times.length; i++) {
            changeLogs.add(new ChangeLog(i < authors.length ? authors[i] : null, times[i],
                    i < texts.length ? texts[i] : null));
        }
    }

    private static String string(AbstractHeader header, AbstractHeader.Tag tag) {
        String[] values = strings(header, tag);
        return values.length > 0 ? values[0] : null;
    }

    /**
     * A tag that is absent or whose values are not a String array gives an empty array, so callers
     * can loop over the result without null checks.
     */
    private static String[] strings(AbstractHeader header, AbstractHeader.Tag tag) {
        AbstractHeader.Entry<?> entry = header.getEntry(tag);
        if (entry == null || !(entry.getValues() instanceof String[])) {
            return new String[0];
        }
        return (String[]) entry.getValues();
    }

    /**
     * Gives the first value, or 0 when the tag is missing or not numeric.
     */
    private static long number(AbstractHeader header, AbstractHeader.Tag tag) {
        long[] values = numbers(header, tag);
        return values.length > 0 ? values[0] : 0;
    }

    /**
     * The values of an integer tag of any width, read unsigned as rpm stores them.
     */
    private static long[] numbers(AbstractHeader header, AbstractHeader.Tag tag) {
        AbstractHeader.Entry<?> entry = header.getEntry(tag);
        Object values = entry == null ? null : entry.getValues();
        // Missing entries, non-array values and String arrays all give an empty result.
        if (values == null || !values.getClass().isArray() || values instanceof String[]) {
            return new long[0];
        }
        long[] numbers = new long[Array.getLength(values)];
        for (int i = 0; i < numbers.length; i++) {
            Object value = Array.get(values, i);
            // Masking undoes Java's sign extension: a stored short of 0xFFFF reads as 65535, and
            // an int of -1 reads as 4294967295.
            if (value instanceof Short) {
                numbers[i] = ((Short) value) & 0xffff;
            } else if (value instanceof Integer) {
                numbers[i] = ((Integer) value) & 0xffffffffL;
            } else {
                // Any other element, such as a byte or a long, is widened by longValue with its
                // sign kept.
                numbers[i] = ((Number) value).longValue();
            }
        }
        return numbers;
    }
}
