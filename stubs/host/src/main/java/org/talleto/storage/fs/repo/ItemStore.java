// Stand-in for the server core: the storage of files, folders and their properties, under the home's data
// folder (data/repositories/<repoKey>/<path>, properties beside in data/properties/<repoKey>/<path>.properties).
package org.talleto.storage.fs.repo;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.model.xstream.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemStore {

    private final File filesRoot;
    private final File propertiesRoot;

    public ItemStore(File dataDir) {
        this.filesRoot = new File(dataDir, "repositories");
        this.propertiesRoot = new File(dataDir, "properties");
    }

    public File fileOf(RepoPath repoPath) {
        File repoRoot = new File(filesRoot, repoPath.getRepoKey());
        return repoPath.getPath().isEmpty() ? repoRoot : new File(repoRoot, repoPath.getPath());
    }

    private File propertiesFileOf(RepoPath repoPath) {
        File repoRoot = new File(propertiesRoot, repoPath.getRepoKey());
        return new File(repoRoot, (repoPath.getPath().isEmpty() ? "" : repoPath.getPath()) + ".properties");
    }

    public boolean exists(RepoPath repoPath) {
        return fileOf(repoPath).exists();
    }

    public boolean isFolder(RepoPath repoPath) {
        return fileOf(repoPath).isDirectory();
    }

    /**
     * The info of a stored file, null when there is no file at the path.
     */
    public FileInfo getFileInfo(RepoPath repoPath) {
        File file = fileOf(repoPath);
        if (!file.isFile()) {
            return null;
        }
        FileInfoImpl info = new FileInfoImpl(RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath()));
        info.setSize(file.length());
        info.setLastModified(file.lastModified());
        try {
            info.setCreated(Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class)
                    .creationTime().toMillis());
            try (InputStream in = new FileInputStream(file)) {
                info.setSha1(DigestUtils.sha1Hex(in));
            }
            try (InputStream in = new FileInputStream(file)) {
                info.setMd5(DigestUtils.md5Hex(in));
            }
            try (InputStream in = new FileInputStream(file)) {
                info.setSha2(DigestUtils.sha256Hex(in));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + repoPath, e);
        }
        return info;
    }

    public InputStream read(RepoPath repoPath) throws IOException {
        return new FileInputStream(fileOf(repoPath));
    }

    /**
     * Stores the stream at the path (replacing a file there), creating the folders; the stream is closed.
     */
    public FileInfo save(RepoPath repoPath, InputStream content) throws IOException {
        File file = fileOf(repoPath);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        try (InputStream in = content) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return getFileInfo(repoPath);
    }

    public void createFolder(RepoPath repoPath) {
        fileOf(repoPath).mkdirs();
    }

    /**
     * Deletes the file or the folder with all it holds, and their properties.
     */
    public boolean delete(RepoPath repoPath) {
        File file = fileOf(repoPath);
        if (!file.exists()) {
            return false;
        }
        FileUtils.deleteQuietly(file);
        FileUtils.deleteQuietly(propertiesFileOf(repoPath));
        if (!repoPath.getPath().isEmpty()) {
            FileUtils.deleteQuietly(new File(new File(propertiesRoot, repoPath.getRepoKey()), repoPath.getPath()));
        }
        return true;
    }

    /**
     * The files and folders directly in the folder (none for a file or a missing path), by name.
     */
    public List<ItemInfo> getChildren(RepoPath folder) {
        List<ItemInfo> children = new ArrayList<>();
        File[] files = fileOf(folder).listFiles();
        if (files == null) {
            return children;
        }
        java.util.Arrays.sort(files);
        for (File child : files) {
            if (child.getName().startsWith(".") && child.getName().endsWith(".tmp")) {
                continue;
            }
            String path = folder.getPath().isEmpty() ? child.getName() : folder.getPath() + "/" + child.getName();
            RepoPath childPath = RepoPathFactory.create(folder.getRepoKey(), path, child.isDirectory());
            children.add(child.isDirectory() ? new StoredFolder(childPath, child.lastModified()) : getFileInfo(childPath));
        }
        return children;
    }

    /**
     * Every file under the folder, depth first.
     */
    public List<FileInfo> getFilesUnder(RepoPath folder) {
        List<FileInfo> files = new ArrayList<>();
        for (ItemInfo child : getChildren(folder)) {
            if (child.isFolder()) {
                files.addAll(getFilesUnder(child.getRepoPath()));
            } else {
                files.add((FileInfo) child);
            }
        }
        return files;
    }

    public Properties getProperties(RepoPath repoPath) {
        Properties properties = new Properties();
        File file = propertiesFileOf(repoPath);
        if (!file.isFile()) {
            return properties;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    properties.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the properties of " + repoPath, e);
        }
        return properties;
    }

    public void setProperties(RepoPath repoPath, Properties properties) {
        File file = propertiesFileOf(repoPath);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : properties.asMap().entrySet()) {
            for (String value : entry.getValue()) {
                text.append(escape(entry.getKey())).append('\t').append(escape(value)).append('\n');
            }
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the properties of " + repoPath, e);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static final class StoredFolder implements org.talleto.fs.FolderInfo {
        private final RepoPath repoPath;
        private final long lastModified;

        private StoredFolder(RepoPath repoPath, long lastModified) {
            this.repoPath = repoPath;
            this.lastModified = lastModified;
        }

        @Override
        public RepoPath getRepoPath() {
            return repoPath;
        }

        @Override
        public String getName() {
            return repoPath.getName();
        }

        @Override
        public String getRepoKey() {
            return repoPath.getRepoKey();
        }

        @Override
        public String getRelPath() {
            return repoPath.getPath();
        }

        @Override
        public boolean isFolder() {
            return true;
        }

        @Override
        public long getCreated() {
            return lastModified;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }
    }
}
