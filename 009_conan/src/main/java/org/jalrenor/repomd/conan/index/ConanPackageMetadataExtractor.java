/*
 * Loads a stored conaninfo.txt through the repository and parses it. extract reads the artifact's
 * path as UTF-8 text and hands it to ConanInfoParser.
 */
package org.jalrenor.repomd.conan.index;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

/**
 * Reads the package metadata out of a stored conaninfo.txt.
 */
public class ConanPackageMetadataExtractor implements PackageMetadataExtractor<ConanWorkContext, ConanPackageMetadata, Artifact> {

    @Override
    public ConanPackageMetadata extract(Repo<ConanWorkContext> repo, Artifact artifact) {
        try (InputStream in = repo.read(artifact.getPath())) {
            return ConanInfoParser.parseMetadata(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, whether reading or parsing, becomes an unchecked IllegalStateException
            // that names the path and keeps the cause. Try-with-resources closes the stream either
            // way.
            throw new IllegalStateException("Couldn't read Conan package info " + artifact.getPath() + ": " + e.getMessage(), e);
        }
    }
}
