// Stand-in for the server core: the base of the storage interceptors that take the items as the storage layer
// hands them (VfsItem), changing nothing; it receives the storage events and passes them on in that form.
package org.talleto.repo.interceptor.storage;

import java.io.InputStream;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.StorageInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

public abstract class StorageInterceptorAdapter implements StorageInterceptor {

    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
    }

    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
    }

    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
    }

    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
    }

    public void beforePropertyCreate(VfsItem fsItem, MutableStatusHolder statusHolder, String key, String... values) {
    }

    public void afterPropertyCreate(VfsItem fsItem, MutableStatusHolder statusHolder, String key, String... values) {
    }

    public void beforePropertyDelete(VfsItem fsItem, MutableStatusHolder statusHolder, String key) {
    }

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        afterCreate(new StoredItem(item, null), statusHolder, new InterceptorCreateContext());
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder, Properties properties) {
        afterDelete(new StoredItem(item, properties), statusHolder, new DeleteContext(item.getRepoPath()));
    }

    @Override
    public void afterMove(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        afterMove(new StoredItem(source, properties), current(target), statusHolder, properties,
                new InterceptorMoveCopyContext());
    }

    @Override
    public void afterCopy(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        afterCopy(new StoredItem(source, properties), current(target), statusHolder, properties,
                new InterceptorMoveCopyContext());
    }

    /**
     * The target of a move or copy: a stored file as the storage's file to change (MutableVfsFile), else its info.
     */
    private static VfsItem current(ItemInfo item) {
        if (!item.isFolder()) {
            org.talleto.repo.StoringRepo storage = ContextHelper.get().beanForType(InternalRepositoryService.class)
                    .storingRepositoryByKey(item.getRepoPath().getRepoKey());
            VfsItem file = storage == null ? null : storage.getMutableFile(item.getRepoPath());
            if (file != null) {
                return file;
            }
        }
        return new StoredItem(item, null);
    }

    /**
     * An item of a storage event: its info and properties as they were at the event (for a deleted or moved-away
     * item), else read from storage.
     */
    public static class StoredItem implements VfsFile {
        private final ItemInfo info;
        private final Properties properties;

        public StoredItem(ItemInfo info, Properties properties) {
            this.info = info;
            this.properties = properties;
        }

        @Override
        public RepoPath getRepoPath() {
            return info.getRepoPath();
        }

        @Override
        public boolean isFile() {
            return !info.isFolder();
        }

        @Override
        public org.talleto.fs.FileInfo getInfo() {
            return (org.talleto.fs.FileInfo) info;
        }

        @Override
        public Properties getProperties() {
            return properties != null ? properties
                    : ContextHelper.get().beanForType(PropertiesService.class).getProperties(getRepoPath());
        }

        @Override
        public InputStream getStream() {
            return ContextHelper.get().beanForType(InternalRepositoryService.class)
                    .getResourceStreamHandle(getRepoPath()).getInputStream();
        }

        @Override
        public long length() {
            return info instanceof org.talleto.fs.FileInfo ? ((org.talleto.fs.FileInfo) info).getSize() : 0;
        }
    }

    /**
     * A file of a create event: its properties may be changed, and it tells whether it was stored before and, once
     * marked, the properties it had then.
     */
    public static class CreatedFile extends StoredItem implements org.talleto.storage.fs.MutableVfsFile {
        private final boolean originallyNew;
        private final Properties storedProperties;
        private Properties properties;
        private Properties originalProperties;
        private String createdBy;

        /**
         * @param properties       the properties the file is deployed with (null: those stored)
         * @param storedProperties the properties the file had before (null when it is new)
         */
        public CreatedFile(RepoPath repoPath, Properties properties, Properties storedProperties) {
            super(new org.talleto.model.xstream.fs.FileInfoImpl(repoPath), properties);
            this.properties = properties;
            this.originallyNew = storedProperties == null;
            this.storedProperties = storedProperties;
        }

        @Override
        public Properties getProperties() {
            return properties != null ? properties : super.getProperties();
        }

        /**
         * The file as stored (before it is stored: its path only).
         */
        @Override
        public org.talleto.fs.FileInfo getInfo() {
            org.talleto.fs.FileInfo stored = ContextHelper.get().beanForType(InternalRepositoryService.class)
                    .getFileInfo(getRepoPath());
            if (stored instanceof org.talleto.model.xstream.fs.ItemInfoImpl && createdBy != null) {
                ((org.talleto.model.xstream.fs.ItemInfoImpl) stored).setCreatedBy(createdBy);
            }
            return stored != null ? stored : super.getInfo();
        }

        /**
         * The user who deployed the file (its info tells it).
         */
        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        @Override
        public void setProperties(Properties properties) {
            this.properties = new Properties(properties);
            ContextHelper.get().beanForType(PropertiesService.class).setProperties(getRepoPath(), properties, false);
        }

        @Override
        public void setUpdated(long updated) {
        }

        @Override
        public boolean isOriginallyNew() {
            return originallyNew;
        }

        /**
         * Keeps the properties the file had before this event.
         */
        @Override
        public void markOriginalProperties() {
            originalProperties = storedProperties;
        }

        @Override
        public boolean isOriginalPropertiesAvailable() {
            return originalProperties != null;
        }

        @Override
        public org.talleto.md.PropertiesInfo getOriginalProperties() {
            return originalProperties;
        }
    }
}
