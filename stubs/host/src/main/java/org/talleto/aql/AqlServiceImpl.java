// Stand-in for the server core: runs item queries by walking the stored files (and reading their properties; property
// rows carry the item id and come in the order the query asks for); a query
// on the kind of item finds the folders too (the root as path "." and name ".").
package org.talleto.aql;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.properties.PropertiesService;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service
public class AqlServiceImpl implements AqlService {

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AqlItem> AqlEagerResult<T> executeQueryEager(AqlBase<?, T> query) {
        List<T> rows = new ArrayList<>();
        for (RepoDescriptor descriptor : repositoryService.getAllRepoDescriptors()) {
            String key = descriptor.getKey();
            File root = storageRoot(key);
            if (root == null) {
                continue;
            }
            for (String path : files(root, "")) {
                RepoPath repoPath = RepoPathFactory.create(key, path);
                FileInfo info = repositoryService.getFileInfo(repoPath);
                if (info == null) {
                    continue;
                }
                Map<String, Set<String>> properties = propertiesService.getProperties(repoPath).asMap();
                int slash = path.lastIndexOf('/');
                String folder = slash < 0 ? "." : path.substring(0, slash);
                AqlBase.Candidate candidate = new AqlBase.Candidate(key, folder, repoPath.getName(),
                        path.split("/").length, info.getSize(), info.getCreated(), info.getLastModified(), properties);
                candidate.sha1 = info.getSha1();
                candidate.md5 = info.getMd5();
                candidate.sha2 = info.getSha2();
                if (query.getFilter() != null && !query.getFilter().test(candidate)) {
                    continue;
                }
                // the rows are full rows, with no property where the query includes none
                AqlItem item = new org.talleto.aql.result.rows.AqlBaseFullRowImpl(new AqlItem(key, folder,
                        repoPath.getName(), info.getSize(), info.getCreated(), info.getLastModified(), info.getSha1()),
                        null, null);
                if (!query.isIncludeProperties()) {
                    rows.add((T) item);
                    continue;
                }
                for (Map.Entry<String, Set<String>> property : properties.entrySet()) {
                    for (String value : property.getValue()) {
                        if (query.getPropertyResultFilter() == null
                                || query.getPropertyResultFilter().accepts(property.getKey(), value)) {
                            rows.add((T) new org.talleto.aql.result.rows.FullRow(item, property.getKey(), value,
                                    org.talleto.storage.fs.NodeIds.of(repoPath)));
                        }
                    }
                }
            }
            if (query.getFilter() != null && AqlBase.namesType(query.getFilter())) {
                for (String path : folders(root, "")) {
                    int slash = path.lastIndexOf('/');
                    String folder = path.isEmpty() || slash < 0 ? "." : path.substring(0, slash);
                    String name = path.isEmpty() ? "." : path.substring(slash + 1);
                    long modified = new File(root, path).lastModified();
                    AqlBase.Candidate candidate = new AqlBase.Candidate(key, folder, name,
                            path.isEmpty() ? 0 : path.split("/").length, 0, modified, modified,
                            propertiesService.getProperties(RepoPathFactory.create(key, path)).asMap());
                    candidate.type = "folder";
                    if (query.getFilter().test(candidate)) {
                        rows.add((T) new AqlItem(key, folder, name, 0, modified, modified, null));
                    }
                }
            }
        }
        return new AqlEagerResult<>(query.sort(rows));
    }

    /**
     * The folder of the stored files of a local repository, cache or virtual repository; null for a remote one.
     */
    private File storageRoot(String key) {
        org.talleto.repo.Repo repo = repositoryService.repositoryByKey(key);
        org.talleto.repo.LocalRepo storage = repo instanceof org.talleto.repo.virtual.VirtualRepo
                ? ((org.talleto.repo.virtual.VirtualRepo) repo).getStorage()
                : repo instanceof org.talleto.repo.LocalRepo ? (org.talleto.repo.LocalRepo) repo : null;
        return storage == null ? null : storage.getFile("");
    }

    /**
     * The folder and the folders under it ("" for the folder itself).
     */
    private static List<String> folders(File folder, String prefix) {
        List<String> result = new ArrayList<>();
        result.add(prefix);
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                result.addAll(folders(child, prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName()));
            }
        }
        return result;
    }

    private static List<String> files(File folder, String prefix) {
        List<String> result = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children == null) {
            return result;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".") && child.getName().endsWith(".tmp")) {
                continue;
            }
            String path = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            if (child.isDirectory()) {
                result.addAll(files(child, path));
            } else {
                result.add(path);
            }
        }
        return result;
    }

    @Override
    public org.talleto.aql.result.AqlComposedResult executeQueryLazy(String query,
            org.talleto.aql.model.AqlOperatorEnum operator, AqlBase<?, ?>... extensions) {
        org.talleto.aql.api.domain.sensitive.AqlApiItem parsed = AqlTextQuery.parse(query);
        List<AqlBase.Criterion> criteria = new ArrayList<>();
        if (parsed.getFilter() != null) {
            criteria.add(parsed.getFilter());
        }
        for (AqlBase<?, ?> extension : extensions) {
            if (extension.getFilter() != null) {
                criteria.add(extension.getFilter());
            }
        }
        AqlBase.Criterion[] all = criteria.toArray(new AqlBase.Criterion[0]);
        org.talleto.aql.api.domain.sensitive.AqlApiItem items = org.talleto.aql.api.domain.sensitive.AqlApiItem.create();
        if (all.length > 0) {
            items.filter(operator == org.talleto.aql.model.AqlOperatorEnum.or ? AqlBase.or(all) : AqlBase.and(all));
        }
        boolean withProperties = java.util.Arrays.stream(extensions).anyMatch(AqlBase::isIncludeProperties);
        List<AqlItem> rows = new ArrayList<>();
        for (AqlItem item : executeQueryEager(items).getResults()) {
            RepoPath repoPath = org.talleto.aql.util.AqlUtils.fromAql(item);
            Map<String, Set<String>> properties = withProperties
                    ? propertiesService.getProperties(repoPath).asMap() : Map.of();
            if (properties.isEmpty()) {
                rows.add(item);
            }
            for (Map.Entry<String, Set<String>> property : properties.entrySet()) {
                for (String value : property.getValue()) {
                    rows.add(new org.talleto.aql.result.rows.FullRow(item, property.getKey(), value,
                            org.talleto.storage.fs.NodeIds.of(repoPath)));
                }
            }
        }
        for (AqlBase<?, ?> extension : extensions) {
            if (!extension.getSortFields().isEmpty()) {
                sortLike(extension, rows);
            }
        }
        return new org.talleto.aql.result.AqlComposedResult(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sortLike(AqlBase extension, List<AqlItem> rows) {
        extension.sort(rows);
    }
}
