/*
 * Turns a NuGet package file into its NuSpecMetadata. extract reads the artifact through the
 * repository, and readNuSpec walks the zip entries to the first root-level .nuspec. parseNuSpec
 * then builds a namespace-aware DOM from those bytes and copies the metadata fields, the
 * dependency, reference and framework assembly lists and the files list into a NuSpecPackage. The
 * helpers at the bottom match child elements by local name only, so whatever namespace the nuspec
 * declares is ignored. Read and parse failures surface as IOException or IllegalArgumentException,
 * and extract turns both into an empty metadata object.
 */
package org.jalrenor.repomd.nuget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.nuget.spec.NuSpecDependency;
import org.talleto.addon.nuget.spec.NuSpecDependencyGroup;
import org.talleto.addon.nuget.spec.NuSpecFile;
import org.talleto.addon.nuget.spec.NuSpecFrameworkAssembly;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.talleto.addon.nuget.spec.NuSpecPackage;
import org.talleto.addon.nuget.spec.NuSpecReference;
import org.talleto.addon.nuget.spec.NuSpecReferenceGroup;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the .nuspec (the one at the root of the .nupkg zip) of a NuGet package.
 */
public class NuGetMetadataExtractor implements PackageMetadataExtractor<NuGetWorkContext, NuSpecMetadata, Artifact> {

    /**
     * The metadata of the package, or an empty (not valid) one when the file can't be read as a package.
     */
    @Override
    public NuSpecMetadata extract(Repo<NuGetWorkContext> repo, Artifact artifact) {
        // A null artifact yields the empty metadata instead of an exception.
        if (artifact == null) {
            return new NuSpecMetadata();
        }
        // try-with-resources closes the repository stream on every path; a null stream from read
        // skips parsing entirely.
        try (InputStream in = repo.read(artifact.getPath())) {
            NuSpecPackage nuSpecPackage = in == null ? null : readNuSpec(in);
            // Callers never receive null: a missing package or missing metadata falls back to a
            // fresh NuSpecMetadata, which the indexer then rejects through isValid.
            return nuSpecPackage == null || nuSpecPackage.getMetadata() == null ? new NuSpecMetadata()
                    : nuSpecPackage.getMetadata();
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from readNuSpec or parseNuSpec (no root nuspec, bad
            // XML) and IOException from the stream or zip; both give the same empty result, so
            // callers check validity instead of catching.
            return new NuSpecMetadata();
        }
    }

    /**
     * The .nuspec of a .nupkg stream.
     *
     * @throws IllegalArgumentException when the package has no .nuspec at its root or it is no XML
     */
    public static NuSpecPackage readNuSpec(InputStream nupkg) throws IOException {
        // Closing the ZipInputStream also closes the stream it wraps, so nupkg is closed when this
        // method returns or throws.
        try (ZipInputStream zip = new ZipInputStream(nupkg)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Only a file entry without "/" in its name counts, so "content/x.nuspec" is
                // skipped while "Pkg.NuSpec" matches through the lowercase check; the first match
                // wins.
                if (!entry.isDirectory() && !entry.getName().contains("/") &&
                        entry.getName().toLowerCase().endsWith(".nuspec")) {
                    // IOUtils.toByteArray reads the zip stream only to the end of the current
                    // entry, which yields just the nuspec bytes.
                    return parseNuSpec(IOUtils.toByteArray(zip));
                }
            }
        }
        // Reached after the last entry when none was a root-level .nuspec.
        throw new IllegalArgumentException("no .nuspec file at the root of the package");
    }

    static NuSpecPackage parseNuSpec(byte[] nuspec) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // This Xerces feature makes the parse fail with a SAXException on any DOCTYPE, so no
            // external entities or entity definitions are processed; that failure becomes the
            // IllegalArgumentException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Namespace awareness is what gives elements a local name; without it getLocalName
            // returns null and children() would match nothing.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(new ByteArrayInputStream(nuspec));
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalArgumentException("the .nuspec is no valid XML: " + e.getMessage());
        }
        Element root = document.getDocumentElement();
        // The first "metadata" child of the root is used, whatever the root element is called.
        Element metadataElement = child(root, "metadata");
        NuSpecMetadata metadata = new NuSpecMetadata();
        // Without a metadata element the package still gets an empty NuSpecMetadata, not null.
        if (metadataElement != null) {
            metadata.setId(text(metadataElement, "id"));
            metadata.setVersion(text(metadataElement, "version"));
            metadata.setTitle(text(metadataElement, "title"));
            metadata.setAuthors(text(metadataElement, "authors"));
            metadata.setOwners(text(metadataElement, "owners"));
            metadata.setLicenseUrl(text(metadataElement, "licenseUrl"));
            metadata.setProjectUrl(text(metadataElement, "projectUrl"));
            metadata.setIconUrl(text(metadataElement, "iconUrl"));
            // parseBoolean ignores case and is false for null, so "True" gives true while a
            // missing element or "yes" gives false.
            metadata.setRequireLicenseAcceptance(Boolean.parseBoolean(text(metadataElement,
                    "requireLicenseAcceptance")));
            metadata.setDescription(text(metadataElement, "description"));
            metadata.setSummary(text(metadataElement, "summary"));
            metadata.setReleaseNotes(text(metadataElement, "releaseNotes"));
            metadata.setCopyright(text(metadataElement, "copyright"));
            metadata.setLanguage(text(metadataElement, "language"));
            metadata.setTags(text(metadataElement, "tags"));
            // DOM getAttribute returns "" rather than null for an absent attribute, unlike the
            // attribute() helper used below.
            metadata.setMinClientVersion(metadataElement.getAttribute("minClientVersion"));
            metadata.setDependencies(dependencies(child(metadataElement, "dependencies")));
            metadata.setReferences(references(child(metadataElement, "references")));
            metadata.setFrameworkAssemblies(frameworkAssemblies(child(metadataElement, "frameworkAssemblies")));
        }
        // files stays null when there is no files element, so an absent list can be told apart
        // from an empty <files/>.
        List<NuSpecFile> files = null;
        Element filesElement = child(root, "files");
        if (filesElement != null) {
            files = new ArrayList<>();
            for (Element file : children(filesElement, "file")) {
                // src and target become "" when the attribute is absent.
                files.add(new NuSpecFile(file.getAttribute("src"), file.getAttribute("target")));
            }
        }
        return new NuSpecPackage(metadata, files);
    }

    /**
     * Returns a mixed list in document order: a NuSpecDependency for each top-level dependency and
     * a NuSpecDependencyGroup for each group, skipping other elements; it returns null when there
     * is no dependencies element.
     */
    private static List<Object> dependencies(Element dependencies) {
        if (dependencies == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        for (Element element : children(dependencies, null)) {
            if ("dependency".equals(element.getLocalName())) {
                result.add(dependency(element));
            } else if ("group".equals(element.getLocalName())) {
                List<NuSpecDependency> groupDependencies = new ArrayList<>();
                children(element, "dependency").forEach(d -> groupDependencies.add(dependency(d)));
                // An empty group is stored with a null list, which the indexer writes as "::" plus
                // the framework.
                result.add(new NuSpecDependencyGroup(attribute(element, "targetFramework"),
                        groupDependencies.isEmpty() ? null : groupDependencies));
            }
        }
        return result;
    }

    private static NuSpecDependency dependency(Element element) {
        return new NuSpecDependency(attribute(element, "id"), attribute(element, "version"));
    }

    /**
     * Same shape as dependencies(), except that an empty group keeps an empty list rather than
     * null.
     */
    private static List<Object> references(Element references) {
        if (references == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        for (Element element : children(references, null)) {
            if ("reference".equals(element.getLocalName())) {
                result.add(new NuSpecReference(attribute(element, "file")));
            } else if ("group".equals(element.getLocalName())) {
                List<NuSpecReference> groupReferences = new ArrayList<>();
                children(element, "reference").forEach(r -> groupReferences.add(new NuSpecReference(
                        attribute(r, "file"))));
                NuSpecReferenceGroup group = new NuSpecReferenceGroup();
                group.setTargetFramework(attribute(element, "targetFramework"));
                group.setReferences(groupReferences);
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Elements other than frameworkAssembly are skipped; a missing parent gives null.
     */
    private static List<NuSpecFrameworkAssembly> frameworkAssemblies(Element frameworkAssemblies) {
        if (frameworkAssemblies == null) {
            return null;
        }
        List<NuSpecFrameworkAssembly> result = new ArrayList<>();
        for (Element element : children(frameworkAssemblies, "frameworkAssembly")) {
            result.add(new NuSpecFrameworkAssembly(attribute(element, "assemblyName"),
                    attribute(element, "targetFramework")));
        }
        return result;
    }

    private static String attribute(Element element, String name) {
        // The hasAttribute check turns an absent attribute into null instead of the "" that
        // getAttribute alone would give.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        // Returns the first matching direct child, or null.
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Scans direct children only, not deeper descendants, and skips text and comment nodes; a null
     * name takes every element. Matching by local name ignores any prefix.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        // getTextContent joins all descendant text; a missing element gives null and an empty one
        // gives "" after trimming.
        return child == null ? null : child.getTextContent().trim();
    }
}
