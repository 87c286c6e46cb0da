/*
 * Merges Puppet module entries gathered from several repositories into one list keyed by slug. A
 * module seen for the first time is added as is; a repeat is folded into the existing one, taking
 * the newer current release's details and combining dates, downloads, scores and releases. After
 * each incoming module is handled, its release list is sorted newest first.
 */
package org.talleto.addon.puppet.repo.merge;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.model.ReleaseMinor;
import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;
import org.springframework.context.ApplicationContext;

public class PuppetModulesMerger extends AbstractPuppetMerger<Module, Modules> {

    public PuppetModulesMerger(ApplicationContext applicationContext, String repoKey, String name,
                               String moduleGroups) {
        super(applicationContext, repoKey, name, moduleGroups);
    }

    @Override
    protected Class<Modules> getEntriesClass() {
        return Modules.class;
    }

    @Override
    protected Response getEntries(PuppetRepoHandler handler, String name, String moduleGroups, int limit, int offset) {
        return handler.getModules(name, moduleGroups, limit, offset);
    }

    @Override
    protected Pagination getPagination(Modules entries) {
        return entries.getPagination();
    }

    @Override
    protected List<Module> getResults(Modules entries) {
        return entries.getResults();
    }

    /**
     * Sorts in place by reversing ReleaseMinor's natural order, so the greatest release comes
     * first; returns the same module.
     */
    private Module sortModuleReleases(Module module) {
        module.setReleases(
                module.getReleases().stream()
                        .sorted((r1, r2) -> -r1.compareTo(r2))
                        .collect(Collectors.toList()));
        return module;
    }

    /**
     * Mutates and returns the given accumulator. Because newly added modules join the accumulator
     * immediately, two modules with the same slug inside one batch are also merged together.
     */
    @Override
    protected List<Module> mergeEntries(List<Module> allModules, List<Module> modules) {
        for (Module otherModule : modules) {
            Optional<Module> existingModule = allModules.stream()
                    .filter(m -> m.getSlug().equals(otherModule.getSlug()))
                    .findFirst();
            Module module;
            if (existingModule.isPresent()) {
                module = mergeModule(existingModule.get(), otherModule);
            } else {
                module = otherModule;
                allModules.add(module);
            }
            // Runs on both new and merged modules, so every module the batch touches ends with
            // sorted releases.
            sortModuleReleases(module);
        }
        return allModules;
    }

    private Module mergeModule(Module currentModule, Module otherModule) {
        // other module is latest version, set latest version's settings to current module
        if (currentModule.getCurrentRelease().compareTo(otherModule.getCurrentRelease()) < 0) {
            currentModule.setCurrentRelease(otherModule.getCurrentRelease());
            currentModule.setEndorsement(otherModule.getEndorsement());
            currentModule.setSupported(otherModule.getSupported());
            currentModule.setModuleGroup(otherModule.getModuleGroup());
        }
        // Keeps the earliest creation and the latest update across repos, while downloads are
        // summed and the feedback score takes the higher value.
        currentModule.setCreatedAt(min(currentModule.getCreatedAt(), otherModule.getCreatedAt()));
        currentModule.setUpdatedAt(max(currentModule.getUpdatedAt(), otherModule.getUpdatedAt()));
        currentModule.setDownloads(currentModule.getDownloads() + otherModule.getDownloads());
        currentModule.setFeedbackScore(Math.max(currentModule.getFeedbackScore(), otherModule.getFeedbackScore()));
        currentModule.setReleases(mergeReleaseMinor(currentModule.getReleases(), otherModule.getReleases()));
        return currentModule;
    }

    /**
     * Appends other releases not already present by equals, preserving current order; the current
     * list itself is modified, and sorting is left to sortModuleReleases.
     */
    private List<ReleaseMinor> mergeReleaseMinor(List<ReleaseMinor> currentReleases, List<ReleaseMinor> otherReleases) {
        for (ReleaseMinor release : otherReleases) {
            if (!currentReleases.contains(release)) {
                currentReleases.add(release);
            }
        }
        return currentReleases;
    }
}
