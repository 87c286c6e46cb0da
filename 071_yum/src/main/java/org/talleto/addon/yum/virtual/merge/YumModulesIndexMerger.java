/*
 * Merges modulemd YAML indexes from several repository paths into one multi-document YAML stream.
 * The stream is filled through the write callback of the returned input stream. Each index is read
 * whole, split into documents at lines starting with "---", and each document is parsed and
 * grouped by module name in a sorted map, as either module defaults or a module descriptor.
 * Defaults met later for the same module only fill a blank stream or add profiles that are
 * missing, after which the stored YAML text is regenerated. Output writes each module's defaults
 * and then its descriptors as the stored document text.
 */
package org.talleto.addon.yum.virtual.merge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.yum.virtual.merge.modules.YumModule;
import org.talleto.addon.yum.virtual.merge.modules.YumModuleDefaults;
import org.talleto.addon.yum.virtual.merge.modules.YumModuleDescriptor;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.iostreams.streams.in.OutputToInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YumModulesIndexMerger extends YumMerger {

    private static final Logger log = LoggerFactory.getLogger(YumModulesIndexMerger.class);

    /**
     * Document separator; documents are split on it and it is put back in front of each document's
     * text.
     */
    private static final String YAML_START_MARKER = "---";
    private static final String YAML_END_MARKER = "...";
    private static final String DATA_FIELD = "data";
    /**
     * Falls back to "\n" when the line.separator property is not set.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator") != null ?
            System.getProperty("line.separator") : "\n";

    /**
     * YAML mapper shared by parsing and rewriting; unknown properties are ignored so extra fields
     * under data do not stop binding to the model classes.
     */
    private static final ObjectMapper mapper = new ObjectMapper(
            new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);


    public YumModulesIndexMerger(List<RepoPath> indexes, InternalRepositoryService repoService) {
        super(indexes, repoService);
    }

    @Override
    public InputStream merge() {
        CachedThreadPoolTaskExecutor executor = ContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class);
        return new OutputToInputStream(new DummyExecutorService(executor)) {
            @Override
            protected void write(OutputStream os) throws IOException {
                try (OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    // Keyed by module name so one module found in several indexes merges into a
                    // single entry and output comes in name order.
                    SortedMap<String, YumModule> modules = new TreeMap<>();
                    for (RepoPath indexPath : indexes) {
                        mergeIndexToMap(indexPath, modules);
                    }
                    // Written only after every index is merged, so each module's defaults already
                    // hold what all indexes added.
                    writeModules(modules, writer);
                }
            }
        };
    }

    /**
     * Per module, the defaults document comes first, then descriptors in the set's order of
     * stream, version, context and arch.
     */
    private void writeModules(SortedMap<String, YumModule> modules, OutputStreamWriter writer) throws IOException {
        for(YumModule module : modules.values()) {
            if(module.defaults() != null) {
                writer.write(module.defaults().getFileContent());
            }
            for(YumModuleDescriptor descriptor : module.descriptors()) {
                writer.write(descriptor.getFileContent());
            }
        }
        writer.flush();
    }

    private void mergeIndexToMap(RepoPath indexPath, Map<String, YumModule> modules) throws IOException {

        try (InputStream inputStream = getIndexInputStream(indexPath)) {

            // The whole index is read into memory, because splitting needs the full text.
            String multiDocYaml = IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
            // Without this, text before the first separator would form its own piece but lack the
            // marker restored below.
            if (!multiDocYaml.startsWith(YAML_START_MARKER))  {
                // put a separator at the start so the first document is split the same way as the others
                multiDocYaml = YAML_START_MARKER + LINE_SEPARATOR + multiDocYaml;
            }

            // Multiline mode makes "^" match at each line start, and the lookahead requires
            // whitespace or end of line after the dashes; the marker is consumed. Example:
            // "---\nA\n---\nB" splits into "", "\nA\n" and "\nB", and the empty first piece is
            // skipped below.
            String[] yamls = multiDocYaml.split("(?m)^" + YAML_START_MARKER + "(?=\\s|$)");
            for (String moduleYaml : yamls) {
                if(StringUtils.isBlank(moduleYaml)) {
                    continue;
                }
                // reconstruct the YAML start marker that was stripped out
                moduleYaml = YAML_START_MARKER + moduleYaml;

                ObjectNode node = mapper.readValue(moduleYaml, new TypeReference<ObjectNode>() {});
                // A document without a "document" field makes get return null and throws here; the
                // catch below reports it.
                String documentType = node.get("document").asText();
                if("modulemd-defaults".equals(documentType)){
                    YumModuleDefaults moduleDefaults = mapper.treeToValue(node.get(DATA_FIELD), YumModuleDefaults.class);
                    moduleDefaults.setFileContent(moduleYaml);
                    mergeModuleDefaults(moduleDefaults, modules);
                } else if ("modulemd".equals(documentType)) {
                    YumModuleDescriptor moduleDescriptor = mapper.treeToValue(node.get(DATA_FIELD), YumModuleDescriptor.class);
                    moduleDescriptor.setFileContent(moduleYaml);
                    mergeModuleDescriptor(moduleDescriptor, modules);
                } else {
                    log.warn("Ignoring document with unrecognizable type: {}", documentType);
                }
            }
        } catch (Exception e) {
            throw new IOException("Error during merge of index: " + indexPath.toPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The first defaults seen for a module are kept with their original text; later ones are
     * merged into that same object.
     */
    private void mergeModuleDefaults(YumModuleDefaults moduleDefaults, Map<String, YumModule> modules) throws IOException {
        String moduleName = moduleDefaults.getModule();
        log.trace("Merging module defaults for module: {}", moduleName);
        YumModule module = modules.get(moduleName);
        if(module == null) {
            module = new YumModule().name(moduleName);
            modules.put(moduleName, module);
        }

        YumModuleDefaults existingDefaults = module.defaults();
        if(existingDefaults == null) {
            module.defaults(moduleDefaults);
            log.trace("Using new module defaults: {}", moduleDefaults);
            return;
        }
        // The text is regenerated only on a change, so unchanged defaults are written exactly as
        // read.
        boolean defaultsChanged = mergeModuleDefaultsIfNeeded(existingDefaults, moduleDefaults);
        if(defaultsChanged) {
            updateFileContent(existingDefaults);

        }
    }

    /**
     * Existing values win: the stream changes only when the current one is blank, and profiles are
     * added only under keys not yet present. Example: existing {a}, incoming {a, b} adds b and
     * returns true; incoming {a} alone returns false.
     */
    private boolean mergeModuleDefaultsIfNeeded(YumModuleDefaults existingDefaults, YumModuleDefaults moduleDefaults) {
        boolean rewriteContent = false;
        String moduleName = moduleDefaults.getModule();
        // replace stream if the current one is empty
        if(StringUtils.isBlank(existingDefaults.getStream()) && StringUtils.isNotBlank(moduleDefaults.getStream())) {
            existingDefaults.setStream(moduleDefaults.getStream());
            log.trace("Changing module {} default stream to: {}", moduleName, moduleDefaults.getStream());
            rewriteContent = true;
        }
        // A null incoming map counts as empty here, so nothing is merged from it.
        if(MapUtils.isNotEmpty(moduleDefaults.getProfiles())) {
            // replace profiles if the current map is empty
            if(MapUtils.isEmpty(existingDefaults.getProfiles())) {
                existingDefaults.setProfiles(moduleDefaults.getProfiles());
                log.trace("Changing module {} default profiles to: {}", moduleName, moduleDefaults.getProfiles());
                rewriteContent = true;
            } else {
                // insert the individual profiles not found in the current map
                for(Map.Entry<String, String[]> entry: moduleDefaults.getProfiles().entrySet()) {
                    if(!existingDefaults.getProfiles().containsKey(entry.getKey())) {
                        existingDefaults.getProfiles().put(entry.getKey(), entry.getValue());
                        log.trace("Adding to module {} a default profile {}: {}", moduleName, entry.getKey(), entry.getValue());
                        rewriteContent = true;
                    }
                }
            }
        }
        return rewriteContent;
    }

    /**
     * Reparses the stored text so top-level fields other than data are kept, then swaps in data
     * serialized from the updated object; fileContent itself is left out of that serialization.
     */
    private void updateFileContent(YumModuleDefaults updatedDefaults) throws IOException {
        ObjectNode resultNode = mapper.readValue(updatedDefaults.getFileContent(), new TypeReference<ObjectNode>() {});
        JsonNode updatedData = mapper.valueToTree(updatedDefaults);
        resultNode.set(DATA_FIELD, updatedData);
        String fileContent = mapper.writeValueAsString(resultNode);
        // Adds the "..." end marker after the serialized text unless it already ends with one.
        if(!fileContent.trim().endsWith("\n" + YAML_END_MARKER)){
            fileContent = fileContent + YAML_END_MARKER + LINE_SEPARATOR;
        }
        log.debug("Rewriting module defaults: \n{}", fileContent);
        updatedDefaults.setFileContent(fileContent);
    }

    /**
     * The sorted set does not add a descriptor whose stream, version, context and arch all compare
     * equal to one already present, so the first index seen keeps that entry.
     */
    private void mergeModuleDescriptor(YumModuleDescriptor moduleDescriptor, Map<String, YumModule> modules) {
        String moduleName = moduleDescriptor.getName();
        YumModule module = modules.get(moduleName);
        if(module == null) {
            module = new YumModule().name(moduleName);
            modules.put(moduleName, module);
        }
        module.descriptors().add(moduleDescriptor);
    }
}
