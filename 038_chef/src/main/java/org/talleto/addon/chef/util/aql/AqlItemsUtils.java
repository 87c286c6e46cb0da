/*
 * Static helpers for AQL items. They filter a list to the items the authorization service reports
 * as readable, pick the item whose repo comes earliest in a preferred list of repo keys, and check
 * read access by building a RepoPath from repo, path and name. Lombok gives the class a private
 * constructor, so it is never instantiated.
 */
package org.talleto.addon.chef.util.aql;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AqlItemsUtils {

    public static List<AqlItem> filterItemsWithReadPermission(
            @Nonnull List<AqlItem> items, @Nonnull AuthorizationService authService) {
        return items.stream()
                .filter(item -> canRead(item, authService))
                .collect(Collectors.toList());
    }

    public static AqlItem getAqlItemFromFirstRepoFound(
            @Nonnull List<AqlItem> aqlItems, @Nonnull List<String> localRepoKeys) {
        // Items whose repo is absent from the list sort after the others; the rest are ordered by
        // their index in the list. With keys [a, b], an item in b comes before an item in c. An
        // empty item list makes get(0) throw IndexOutOfBoundsException.
        return aqlItems.stream().sorted((item1, item2) -> {
            int indexOfRepoItem2 = localRepoKeys.indexOf(item2.getRepo());
            int indexOfRepoItem1 = localRepoKeys.indexOf(item1.getRepo());
            if (indexOfRepoItem1 < 0) {
                return 1;
            } else if (indexOfRepoItem2 < 0) {
                return -1;
            }
            return indexOfRepoItem1 < indexOfRepoItem2 ? -1 : 1;
        }).collect(Collectors.toList()).get(0);
    }

    private static boolean canRead(AqlItem item, AuthorizationService authorizationService) {
        return canRead(item.getRepo(), item.getPath(), item.getName(), authorizationService);
    }

    static boolean canRead(String repo, String path, String name, AuthorizationService authorizationService) {
        boolean canRead = false;
        // A blank repo, path or name gives false without asking the service. Otherwise path "x/y"
        // and name "z.tgz" are checked as "x/y/z.tgz".
        if (StringUtils.isNotBlank(repo) && StringUtils.isNotBlank(path) && StringUtils.isNotBlank(name)) {
            RepoPath repoPath = RepoPathFactory.create(repo, path + "/" + name);
            canRead = authorizationService.canRead(repoPath);
        }
        return canRead;
    }

}
