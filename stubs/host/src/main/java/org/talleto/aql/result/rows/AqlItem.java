// Stand-in for the server core: a row of an item query: a stored file.
package org.talleto.aql.result.rows;

public class AqlItem {

    private final String repo;
    private final String path;
    private final String name;
    private final long size;
    private final long created;
    private final long modified;
    private final String actualSha1;

    public AqlItem(String repo, String path, String name, long size, long created, long modified, String actualSha1) {
        this.repo = repo;
        this.path = path;
        this.name = name;
        this.size = size;
        this.created = created;
        this.modified = modified;
        this.actualSha1 = actualSha1;
    }

    public String getRepo() {
        return repo;
    }

    /**
     * The folder of the item in its repository ("." for the root).
     */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public java.util.Date getCreated() {
        return new java.util.Date(created);
    }

    public java.util.Date getModified() {
        return new java.util.Date(modified);
    }

    /**
     * When the item was last updated (the stand-in keeps its last change).
     */
    public java.util.Date getUpdated() {
        return new java.util.Date(modified);
    }

    /**
     * The id of the stored item.
     */
    public long getNodeId() {
        return org.talleto.storage.fs.NodeIds.of(org.talleto.aql.util.AqlUtils.fromAql(this));
    }

    public String getActualSha1() {
        return actualSha1;
    }

    /**
     * The SHA-1 the file was deployed with (the stand-in keeps the computed one only).
     */
    public String getOriginalSha1() {
        return actualSha1;
    }

    /**
     * The SHA-256 of the stored file, read from storage; null when it is gone.
     */
    public String getSha2() {
        org.talleto.repo.RepoPath repoPath = org.talleto.aql.util.AqlUtils.fromAql(this);
        org.talleto.repo.service.InternalRepositoryService service = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        if (!service.exists(repoPath)) {
            return null;
        }
        try (java.io.InputStream in = service.getResourceStreamHandle(repoPath).getInputStream()) {
            return org.apache.commons.codec.digest.DigestUtils.sha256Hex(in);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * The MD5 of the stored file, read from storage; null when it is gone.
     */
    public String getActualMd5() {
        org.talleto.fs.FileInfo info = storedInfo();
        return info == null ? null : info.getMd5();
    }

    /**
     * The MD5 the file was deployed with (the stand-in keeps the computed one only).
     */
    public String getOriginalMd5() {
        return getActualMd5();
    }

    public String getCreatedBy() {
        org.talleto.fs.FileInfo info = storedInfo();
        return info == null ? null : info.getCreatedBy();
    }

    public String getModifiedBy() {
        org.talleto.fs.FileInfo info = storedInfo();
        return info == null ? null : info.getModifiedBy();
    }

    private org.talleto.fs.FileInfo storedInfo() {
        return org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.repo.service.InternalRepositoryService.class)
                .getFileInfo(org.talleto.aql.util.AqlUtils.fromAql(this));
    }
}
