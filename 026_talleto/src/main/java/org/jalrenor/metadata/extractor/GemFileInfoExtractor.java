/*
 * Turns a .gem artifact into a GemInfo by copying its stream to extracted.gem in the work folder,
 * scanning that tar for the metadata.gz entry, gunzipping it and parsing the YAML. The YAML goes
 * through RubyObjectsAsMaps, so tagged Ruby objects come back as nested maps, and toGemInfo then
 * reads those maps by key. Each call writes the same extracted.gem, replacing the previous copy.
 */
package org.jalrenor.metadata.extractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.jalrenor.metadata.extractor.api.GemArtifact;
import org.jalrenor.metadata.extractor.model.GemDependenciesInfo;
import org.jalrenor.metadata.extractor.model.GemDependencyInfo;
import org.jalrenor.metadata.extractor.model.GemInfo;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Reads a .gem file (a tar holding metadata.gz, the gzipped YAML of its Gem::Specification) into a GemInfo. The
 * file is copied into the given work folder first.
 */
public class GemFileInfoExtractor {

    /**
     * Folder that receives the copied gem; it must already exist or Files.copy throws.
     */
    private final File tempDir;

    public GemFileInfoExtractor(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Returns the spec from the first entry named exactly metadata.gz, or throws
     * IllegalArgumentException when the tar has no such entry.
     */
    public GemInfo extract(GemArtifact artifact) throws Exception {
        File gemFile = new File(tempDir, "extracted.gem");
        try {
            // REPLACE_EXISTING lets a file left by an earlier call be overwritten instead of
            // failing with FileAlreadyExistsException.
            Files.copy(artifact.getStream(), gemFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The artifact is disposed even when the copy throws.
            artifact.dispose();
        }
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new FileInputStream(gemFile))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                if ("metadata.gz".equals(entry.getName())) {
                    // The tar stream yields only the current entry's bytes, so the gzip reader
                    // sees metadata.gz alone.
                    String yaml = IOUtils.toString(new GZIPInputStream(tar), StandardCharsets.UTF_8);
                    // A top-level YAML value that is not a map fails with ClassCastException on
                    // entering toGemInfo.
                    return toGemInfo(new Yaml(new RubyObjectsAsMaps()).load(yaml));
                }
            }
        }
        throw new IllegalArgumentException("No metadata.gz in the gem");
    }

    private static GemInfo toGemInfo(Map<String, Object> spec) {
        GemInfo gemInfo = new GemInfo();
        gemInfo.setName(str(spec.get("name")));
        Object version = spec.get("version");
        // A Gem::Version arrives as a map such as {version: "1.2.3"}, giving "1.2.3"; a plain
        // scalar is used as it is.
        gemInfo.setVersion(version instanceof Map ? str(((Map) version).get("version")) : str(version));
        gemInfo.setPlatform(str(spec.get("platform")));
        gemInfo.setAuthors(joined(spec.get("authors")));
        gemInfo.setInfo(str(spec.get("description")));
        gemInfo.setSummary(str(spec.get("summary")));
        gemInfo.setHomepage(str(spec.get("homepage")));
        gemInfo.setLicense(joined(spec.get("licenses")));
        GemDependenciesInfo dependencies = new GemDependenciesInfo();
        // A missing or non-list dependencies value leaves both lists empty.
        if (spec.get("dependencies") instanceof List) {
            for (Object o : (List) spec.get("dependencies")) {
                Map dep = (Map) o;
                GemDependencyInfo dependency = new GemDependencyInfo();
                dependency.setName(str(dep.get("name")));
                dependency.setRequirements(requirements(dep.get("requirement")));
                // The type is stored as symbol text; anything but ":development", including no
                // type at all, counts as runtime.
                if (":development".equals(str(dep.get("type")))) {
                    dependencies.getDevelopment().add(dependency);
                } else {
                    dependencies.getRuntime().add(dependency);
                }
            }
        }
        gemInfo.setDependencies(dependencies);
        return gemInfo;
    }

    /**
     * A Gem::Requirement's pairs of operator and version, as "~> 1.0, >= 1.0.2".
     */
    private static String requirements(Object requirement) {
        // Each pair is [operator, version]; ["~>", {version: "1.0"}] gives "~> 1.0". With no pairs
        // the result is "".
        List<String> parts = new ArrayList<>();
        if (requirement instanceof Map && ((Map) requirement).get("requirements") instanceof List) {
            for (Object pair : (List) ((Map) requirement).get("requirements")) {
                List opVersion = (List) pair;
                Object version = opVersion.get(1);
                parts.add(opVersion.get(0) + " " + (version instanceof Map ? ((Map) version).get("version") : version));
            }
        }
        return String.join(", ", parts);
    }

    /**
     * A collection such as ["A", "B"] gives "A, B"; a single value goes through str, so null stays
     * null.
     */
    private static String joined(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
        return str(value);
    }

    private static String str(Object value) {
        return value != null ? value.toString() : null;
    }

    /**
     * Plain YAML types, with Ruby's tagged objects (!ruby/object:Gem::Specification ...) read as maps and dates as
     * text.
     */
    private static class RubyObjectsAsMaps extends SafeConstructor {
        RubyObjectsAsMaps() {
            super(new LoaderOptions());
            // The prefix key makes every tag that starts with "!ruby/", such as
            // !ruby/object:Gem::Version, build as a map; SafeConstructor would otherwise reject
            // these tags.
            this.yamlMultiConstructors.put("!ruby/", new ConstructYamlMap());
            // Timestamps are kept as their text rather than built as dates.
            this.yamlConstructors.put(Tag.TIMESTAMP, new ConstructYamlStr());
        }
    }
}
