// Stand-in for the server core: writes the file list of a folder as JSON to the response ({"uri", "created",
// "files": [{"uri", "size", "lastModified", "folder", "sha1", "sha2"}]}), file by file, to the depth asked for.
package org.talleto.addon.artifact;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.JsonGenerator;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonFactory;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;

abstract class FileListStreamer {

    private final HttpServletResponse response;
    private final String requestUrl;
    protected final RepoPath root;
    private final boolean recursive;
    private final int depth;
    private final boolean includeFolders;
    private final boolean includeRoot;
    protected final InternalRepositoryService repositoryService =
            ContextHelper.get().beanForType(InternalRepositoryService.class);

    FileListStreamer(HttpServletResponse response, String requestUrl, RepoPath root, boolean recursive, int depth,
            boolean includeFolders, boolean includeRoot) {
        this.response = response;
        this.requestUrl = requestUrl;
        this.root = root;
        this.recursive = recursive;
        this.depth = depth;
        this.includeFolders = includeFolders;
        this.includeRoot = includeRoot;
    }

    /**
     * The repositories (keys) whose items under the root's path are listed.
     */
    protected abstract List<String> repositories();

    public void streamFileList() throws IOException {
        response.setStatus(200);
        response.setContentType("application/vnd.org.jfrog.artifactory.storage.FileList+json");
        JsonGenerator json = JacksonFactory.createJsonGenerator(response.getOutputStream(), false);
        json.writeStartObject();
        json.writeStringField("uri", requestUrl);
        json.writeStringField("created", iso(System.currentTimeMillis()));
        json.writeArrayFieldStart("files");
        if (includeRoot) {
            json.writeStartObject();
            json.writeStringField("uri", "/");
            json.writeBooleanField("folder", true);
            json.writeEndObject();
        }
        java.util.Set<String> written = new java.util.HashSet<>();
        for (String repoKey : repositories()) {
            write(json, RepoPathFactory.create(repoKey, root.getPath()), "", 1, written);
        }
        json.writeEndArray();
        json.writeEndObject();
        json.flush();
    }

    private void write(JsonGenerator json, RepoPath folder, String relative, int level, java.util.Set<String> written)
            throws IOException {
        for (ItemInfo item : repositoryService.getChildren(folder)) {
            String uri = relative + "/" + item.getName();
            if (!written.add(uri)) {
                continue;
            }
            if (!item.isFolder() || includeFolders) {
                json.writeStartObject();
                json.writeStringField("uri", uri);
                json.writeNumberField("size", item.isFolder() ? -1 : ((FileInfo) item).getSize());
                json.writeStringField("lastModified", iso(item.getLastModified()));
                json.writeBooleanField("folder", item.isFolder());
                if (!item.isFolder()) {
                    json.writeStringField("sha1", ((FileInfo) item).getSha1());
                    json.writeStringField("sha2", ((FileInfo) item).getChecksumsInfo().getSha256());
                }
                json.writeEndObject();
            }
            if (item.isFolder() && recursive && (depth <= 0 || level < depth)) {
                write(json, item.getRepoPath(), uri, level + 1, written);
            }
        }
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
