// Stand-in for the maker's build-info Go extractor: repacks a repository archive (a git zipball with one top
// folder) as a Go module zip, each entry under "<module>@<version>/".
package org.jalrenor.build.extractor.go.extractor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.jalrenor.build.api.util.Log;

public class GoZipBallStreamer implements Closeable {

    private static final String MOD_FILE = "go.mod";

    private final ZipFile zipFile;
    private final String projectName;
    private final String version;
    private final Log log;
    /**
     * Where the module zip is written; set by the caller before packProject.
     */
    protected ArchiveOutputStream archiveOutputStream;

    public GoZipBallStreamer(ZipFile zipFile, String projectName, String version, Log log) {
        this.zipFile = zipFile;
        this.projectName = projectName;
        this.version = version;
        this.log = log;
    }

    /**
     * Writes the module's files: those under the module's folder of the archive (its top folder, or "vN/" in it
     * for a "/vN" module that keeps its code there), without the folders of nested modules (their own go.mod) and
     * without vendored packages.
     */
    @SuppressWarnings("unchecked")
    public void packProject() throws IOException {
        Set<String> modFolders = new HashSet<>();
        for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
            String name = stripTopFolder(entry.getName());
            if (!entry.isDirectory() && name != null && (name.equals(MOD_FILE) || name.endsWith("/" + MOD_FILE))) {
                modFolders.add(name.substring(0, name.length() - MOD_FILE.length()));
            }
        }
        String moduleRoot = moduleRoot(modFolders);
        String prefix = projectName + "@" + version + "/";
        Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            String name = stripTopFolder(entry.getName());
            if (entry.isDirectory() || name == null || !name.startsWith(moduleRoot)) {
                continue;
            }
            String relative = name.substring(moduleRoot.length());
            if (inNestedModule(relative, moduleRoot, modFolders) || isVendoredPackage(relative)) {
                log.debug("Skipping " + entry.getName());
                continue;
            }
            ZipArchiveEntry moduleEntry = new ZipArchiveEntry(prefix + relative);
            moduleEntry.setTime(entry.getTime());
            archiveOutputStream.putArchiveEntry(moduleEntry);
            try (InputStream in = zipFile.getInputStream(entry)) {
                IOUtils.copy(in, archiveOutputStream);
            }
            archiveOutputStream.closeArchiveEntry();
        }
    }

    private String moduleRoot(Set<String> modFolders) {
        int major = GoVersionUtils.getMajorProjectVersion(projectName, log);
        String majorFolder = "v" + major + "/";
        if (major >= 2 && projectName.endsWith("/v" + major) && modFolders.contains(majorFolder)) {
            return majorFolder;
        }
        return "";
    }

    private static boolean inNestedModule(String relative, String moduleRoot, Set<String> modFolders) {
        for (String folder : modFolders) {
            if (folder.startsWith(moduleRoot) && folder.length() > moduleRoot.length()
                    && relative.startsWith(folder.substring(moduleRoot.length()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Go's rule: files in packages under a vendor folder are left out (vendor/modules.txt stays).
     */
    private static boolean isVendoredPackage(String name) {
        int i;
        if (name.startsWith("vendor/")) {
            i = "vendor/".length();
        } else if (name.contains("/vendor/")) {
            i = name.indexOf("/vendor/") + "/vendor/".length();
        } else {
            return false;
        }
        return name.substring(i).contains("/");
    }

    /**
     * The entry name under the archive's top folder; null for the top folder itself.
     */
    private static String stripTopFolder(String entryName) {
        int slash = entryName.indexOf('/');
        return slash < 0 || slash == entryName.length() - 1 ? null : entryName.substring(slash + 1);
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
