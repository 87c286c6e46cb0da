/*
 * For each add event, reads the package metadata with NuGetMetadataExtractor and writes every
 * non-blank field as a property on the package path, clearing the blank ones. It then replaces the
 * multi-valued dependency property with flattened dependency strings and stores a SHA-512 digest
 * of the file content. Other event types, and packages whose metadata is not valid, leave the
 * properties as they were.
 */
package org.jalrenor.repomd.nuget;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.NuGetProperties;
import org.talleto.addon.nuget.spec.NuSpecDependency;
import org.talleto.addon.nuget.spec.NuSpecDependencyGroup;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;

/**
 * Indexes added NuGet packages: the .nuspec fields become the package file's nuget.* properties (dependencies as
 * "id:version:targetFramework" values), with the SHA-512 digest (Base64) of the file.
 */
public class NuGetMetadataIndexer implements RepoMetadataIndexer<NuGetWorkContext, IndexEvent> {

    @Override
    public void index(Repo<NuGetWorkContext> repo, IndexEvent... indexEvents) {
        // Events are handled in order; an exception from one of them, such as the
        // UncheckedIOException from the digest, stops the rest.
        for (IndexEvent event : indexEvents) {
            if (event instanceof IndexEvent.Add && event.getArtifact() != null) {
                indexPackage(repo, event.getArtifact().getPath());
            }
        }
    }

    private void indexPackage(Repo<NuGetWorkContext> repo, String path) {
        // The extractor swallows read and parse errors, so an unreadable file only shows up as
        // invalid metadata here.
        NuSpecMetadata metadata = new NuGetMetadataExtractor().extract(repo, repo.artifact(path));
        // Nothing is written or removed for invalid metadata, so any earlier properties on the
        // path stay.
        if (!metadata.isValid()) {
            return;
        }
        set(repo, path, NuGetProperties.Id, metadata.getId());
        set(repo, path, NuGetProperties.Version, metadata.getVersion());
        set(repo, path, NuGetProperties.Title, metadata.getTitle());
        set(repo, path, NuGetProperties.Authors, metadata.getAuthors());
        set(repo, path, NuGetProperties.Owners, metadata.getOwners());
        set(repo, path, NuGetProperties.Summary, metadata.getSummary());
        set(repo, path, NuGetProperties.Description, metadata.getDescription());
        set(repo, path, NuGetProperties.Copyright, metadata.getCopyright());
        set(repo, path, NuGetProperties.IconUrl, metadata.getIconUrl());
        set(repo, path, NuGetProperties.LicenseUrl, metadata.getLicenseUrl());
        set(repo, path, NuGetProperties.ProjectUrl, metadata.getProjectUrl());
        set(repo, path, NuGetProperties.ReleaseNotes, metadata.getReleaseNotes());
        set(repo, path, NuGetProperties.RequireLicenseAcceptance,
                String.valueOf(metadata.isRequireLicenseAcceptance()));
        set(repo, path, NuGetProperties.Tags, metadata.getTags());
        set(repo, path, NuGetProperties.Language, metadata.getLanguage());
        // Removing first means dependencies from an earlier file at this path don't linger, and a
        // package with none ends up with no property.
        repo.removeAttribute(path, NuGetProperties.Dependency.nodePropertyName());
        List<String> dependencies = dependencies(metadata);
        if (!dependencies.isEmpty()) {
            repo.setAttributes(path, NuGetProperties.Dependency.nodePropertyName(), dependencies.toArray());
        }
        set(repo, path, NuGetProperties.Digest, sha512(repo, path));
    }

    /**
     * A null, empty or whitespace value removes the property, so a re-indexed package loses fields
     * it no longer declares.
     */
    private static void set(Repo<NuGetWorkContext> repo, String path, NuGetProperties property, String value) {
        if (StringUtils.isNotBlank(value)) {
            repo.setAttribute(path, property.nodePropertyName(), value);
        } else {
            repo.removeAttribute(path, property.nodePropertyName());
        }
    }

    /**
     * Example: top-level dependency A 1.0 gives "A:1.0:"; group net45 holding B without a version
     * gives "B::net45"; an empty group netstandard2.0 gives "::netstandard2.0".
     */
    private static List<String> dependencies(NuSpecMetadata metadata) {
        List<String> result = new ArrayList<>();
        if (metadata.getDependencies() == null) {
            return result;
        }
        for (Object dependency : metadata.getDependencies()) {
            if (dependency instanceof NuSpecDependency) {
                result.add(dependency((NuSpecDependency) dependency, ""));
            } else if (dependency instanceof NuSpecDependencyGroup) {
                NuSpecDependencyGroup group = (NuSpecDependencyGroup) dependency;
                // A group without a target framework gets an empty third part.
                String framework = StringUtils.defaultString(group.getTargetFramework());
                if (group.getDependencies() == null) {
                    result.add("::" + framework);
                } else {
                    group.getDependencies().forEach(d -> result.add(dependency(d, framework)));
                }
            }
        }
        return result;
    }

    private static String dependency(NuSpecDependency dependency, String framework) {
        // A missing version becomes an empty middle part, as in "B::net45".
        return dependency.getId() + ":" + StringUtils.defaultString(dependency.getVersion()) + ":" + framework;
    }

    /**
     * Reads the file a second time, separately from the extractor, in 8 KB chunks so the whole
     * package is never held in memory.
     */
    private static String sha512(Repo<NuGetWorkContext> repo, String path) {
        try (InputStream in = repo.read(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // The 64-byte SHA-512 digest becomes an 88-character Base64 string.
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (IOException e) {
            // Wrapped unchecked because index declares no checked exceptions.
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
