/*
 * Answers Chef cookbook requests (listing, search, one cookbook's details, one version, a
 * version's storage path and the dependency universe) by building AQL item queries over the chef.*
 * properties stored on cookbook files. The constructor works out once which repository keys to
 * search: for a virtual repo, every resolved local and cached repo; otherwise only the repo
 * itself. Each query ANDs that repo OR-clause with property conditions, usually adds a property
 * result filter that limits which properties come back per item, and includes the item fields the
 * converters read. Listing and search stream a lazy result into AqlItemsToCookbooks. The other
 * lookups run eagerly through executeAqlQuery, which drops items that fail the read-permission
 * check before a converter turns the rows into model objects.
 */
package org.talleto.addon.chef.repo;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.addon.chef.util.aql.AqlItemsToChefUniverse;
import org.talleto.addon.chef.util.aql.AqlItemsToCookbookDetails;
import org.talleto.addon.chef.util.aql.AqlItemsToCookbookVersion;
import org.talleto.addon.chef.util.aql.AqlItemsToCookbooks;
import org.talleto.addon.chef.util.aql.AqlItemsUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.Cookbook;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookVersion;
import org.jalrenor.repomd.chef.model.InvalidDataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AQL based CookbooksProvider
 *
 */
public class AqlCookbooksProvider implements ChefCookbooksProvider {

    private static final Logger log = LoggerFactory.getLogger(AqlCookbooksProvider.class);


    private AqlService aqlService;
    /**
     * OR of one repo-equals clause per searched repository key. It is built once in the
     * constructor and is the first AND term of every query, so the set of searched repos stays
     * fixed after construction.
     */
    private AqlBase.OrClause<AqlApiItem> inRepoKeys;
    /**
     * Keys of the same searched repositories, in the order the constructor added them;
     * getCookbookVersionInternalPath hands them to the helper that chooses among matches from
     * different repos.
     */
    private List<String> localRepoKeys = Lists.newArrayList();
    private String baseUrl;
    private AuthorizationService authorizationService;
    /**
     * The repository requests are made against; its own key, even when it is virtual, is the key
     * passed to every converter.
     */
    private Repo repository;

    public AqlCookbooksProvider(AqlService aqlService, @Nonnull String baseUrl,
            AuthorizationService authorizationService,  Repo repository) {
        this.aqlService = aqlService;
        this.baseUrl = baseUrl;
        this.authorizationService = authorizationService;
        this.repository = repository;
        // Has to run after the fields above are set, because it reads repository.
        calculateRepoKeys();
    }

    /**
     * Example: a virtual repo that resolves to local repos a and b gives localRepoKeys [a, b] in
     * the set's iteration order and inRepoKeys repo == a OR repo == b. A non-virtual repo gives a
     * one-element list and a one-term OR.
     */
    private void calculateRepoKeys() {
        List<AqlApiElement<AqlApiItem>> repoClauses = Lists.newArrayList();
        if (repository instanceof VirtualRepo) {
            Set<LocalRepo> repos = ((VirtualRepo) repository).getResolvedLocalAndCachedRepos();
            for (LocalRepo localRepo : repos) {
                localRepoKeys.add(localRepo.getKey());
                repoClauses.add(AqlApiItem.repo().equal(localRepo.getKey()));
            }
        } else {
            localRepoKeys.add(repository.getKey());
            repoClauses.add(AqlApiItem.repo().equal(repository.getKey()));
        }

        // AqlBase.or takes the clauses as an array, so the list is copied into one.
        AqlApiElement[] aqlApiElements = repoClauses.toArray(new AqlApiElement[0]);
        inRepoKeys = AqlBase.or(aqlApiElements);
    }

    @Nonnull
    @Override
    public CookbookList getAllCookbooks() {
        // The interface method declares no checked exception, so InvalidDataException from the
        // criteria overload is rethrown wrapped in a RuntimeException.
        try {
            return getAllCookbooks(null);
        } catch (InvalidDataException e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    public CookbookList getAllCookbooks(@Nullable CookbookListCriteria criteria) throws InvalidDataException {
        long startTime = System.currentTimeMillis();

        // Selects items in the searched repos and, through the property result filter, returns
        // only their chef.name, chef.maintainer and chef.description properties. Sorting by item
        // id keeps all rows of one item next to each other in the stream.
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        inRepoKeys,
                        AqlBase.propertyResultFilter(
                                AqlBase.or(
                                        AqlApiItem.property().key().equal("chef.name"),
                                        AqlApiItem.property().key().equal("chef.maintainer"),
                                        AqlApiItem.property().key().equal("chef.description")
                                )
                        )
                ))
                .include(
                        AqlApiItem.itemId(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.name(),
                        AqlApiItem.created(),
                        AqlApiItem.modified(),
                        AqlApiItem.statistic().downloads(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                )
                .addSortElement(AqlApiItem.itemId());

        // Execute AQL search for cookbooks lazily
        AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query);

        // Convert to a list of cookbooks and return it
        CookbookList cookbookList = new AqlItemsToCookbooks(baseUrl, repository.getKey(), authorizationService)
                .from(result, criteria);

        // The result is read lazily during conversion, so the logged time covers both the database
        // streaming and the list construction.
        long endTime = System.currentTimeMillis();
        log.debug("Streamed from db and construct cookbook list in {}ms", (endTime - startTime));
        return cookbookList;
    }

    /**
     * Finds every version of one cookbook. Items must have a chef.version key and a chef.name
     * property equal to cookbookName, and the result filter returns seven chef.* properties per
     * item, ordered by item id. The details converter builds the cookbook from the rows that pass
     * the read check.
     */
    @Override
    public CookbookDetails getCookbook(@Nonnull String cookbookName) {
        // Execute an AQL search for all cookbook versions having this cookbook name
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        inRepoKeys,
                        AqlApiItem.property().key().equal("chef.version"),
                        AqlApiItem.property().property("chef.name",
                                AqlComparatorEnum.equals, cookbookName),
                        AqlBase.propertyResultFilter(
                                AqlBase.or(
                                        AqlApiItem.property().key().equal("chef.name"),
                                        AqlApiItem.property().key().equal("chef.version"),
                                        AqlApiItem.property().key().equal("chef.maintainer"),
                                        AqlApiItem.property().key().equal("chef.description"),
                                        AqlApiItem.property().key().equal("chef.category"),
                                        AqlApiItem.property().key().equal("chef.external"),
                                        AqlApiItem.property().key().equal("chef.issues")
                                )
                        )

                ))
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.itemId(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.created(),
                        AqlApiItem.modified(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value(),
                        AqlApiItem.statistic().downloads()
                )
                .addSortElement(AqlApiItem.itemId())
                .asc();

        // Eager execution; only items that pass the read-permission check are converted.
        List<AqlItem> aqlItems = executeAqlQuery(query);
        return new AqlItemsToCookbookDetails(cookbookName, baseUrl, repository.getKey()).from(aqlItems);
    }

    /**
     * Matches items whose chef.name and chef.version properties equal the two arguments. The
     * result filter returns those two properties plus dependencies, platforms and
     * artifactory.licenses, and the file size is included. The version converter then builds the
     * version from the readable rows, using the base URL and repository key.
     */
    @Override
    public CookbookVersion getCookbookVersion(@Nonnull String cookbookName, @Nonnull String cookbookVersion) {
        // Execute an AQL search for the requested cookbook version
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        inRepoKeys,
                        AqlApiItem.property().property("chef.name",
                                AqlComparatorEnum.equals, cookbookName),
                        AqlApiItem.property().property("chef.version",
                                AqlComparatorEnum.equals, cookbookVersion),
                        AqlBase.propertyResultFilter(
                                AqlBase.or(
                                        AqlApiItem.property().property("chef.name",
                                                AqlComparatorEnum.equals, cookbookName),
                                        AqlApiItem.property().property("chef.version",
                                                AqlComparatorEnum.equals, cookbookVersion),
                                        AqlApiItem.property().key().equal(
                                                "chef.dependencies"),
                                        AqlApiItem.property().key().equal(
                                                "chef.platforms"),
                                        AqlApiItem.property().key().equal("artifactory.licenses")))))
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.itemId(),
                        AqlApiItem.size(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                )
                .addSortElement(AqlApiItem.itemId())
                .asc();

        // Find the cookbook version in the AQL list
        List<AqlItem> aqlItems = executeAqlQuery(query);
        return new AqlItemsToCookbookVersion(cookbookName, cookbookVersion, baseUrl, repository.getKey()).from(aqlItems);
    }

    /**
     * Gives the storage path of a name/version pair, or null when no readable item matches. Unlike
     * the other lookups it has no property result filter and no sort element, and it includes only
     * the item's name, repo, path and id.
     */
    @Override
    public String getCookbookVersionInternalPath(@Nonnull String cookbookName, @Nonnull String cookbookVersion) {
        // Execute an AQL search for the requested cookbook version
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        inRepoKeys,
                        AqlApiItem.property().property("chef.name",
                                AqlComparatorEnum.equals, cookbookName),
                        AqlApiItem.property().property("chef.version",
                                AqlComparatorEnum.equals, cookbookVersion))
                )
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.itemId()
                )
                .asc();

        // Find the cookbook version in the AQL list
        List<AqlItem> aqlItems = executeAqlQuery(query);
        String path = null;
        if (!aqlItems.isEmpty()) {
            // Matches may come from more than one searched repo; the helper receives localRepoKeys
            // to pick one of them.
            AqlItem aqlItem = AqlItemsUtils.getAqlItemFromFirstRepoFound(aqlItems, localRepoKeys);
            // Joins folder and file name, without the repo key. For example, path x/y and name
            // z.tgz give x/y/z.tgz.
            path = aqlItem.getPath() + "/" + aqlItem.getName();
        }
        return path;
    }

    /**
     * Costs two lookups: getCookbook to read the latest version string, then getCookbookVersion
     * for that string. Returns null when getCookbook returns null; otherwise it returns whatever
     * the version lookup yields.
     */
    public CookbookVersion getLatestCookbookVersion(@Nonnull String cookbookName) {
        CookbookDetails cookbook = getCookbook(cookbookName);
        CookbookVersion cookbookVersion = null;
        if (cookbook != null) {
            String latestVersion = cookbook.getLatestVersion();
            cookbookVersion = getCookbookVersion(cookbookName, latestVersion);
        }
        return cookbookVersion;
    }

    /**
     * Collects name, version and dependency properties for the items in the searched repos that
     * the filter's chef.name and chef.version key conditions accept, with size included and rows
     * ordered by item id. AqlItemsToChefUniverse builds the universe from the readable rows.
     */
    @Override
    public ChefUniverse getUniverse() {
        // Execute an AQL search for all cookbook properties
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                        inRepoKeys,
                        AqlApiItem.property().key().equal("chef.name"),
                        AqlApiItem.property().key().equal("chef.version"),
                        AqlBase.propertyResultFilter(
                                AqlBase.or(
                                        AqlApiItem.property().key().equal("chef.name"),
                                        AqlApiItem.property().key().equal("chef.version"),
                                        AqlApiItem.property().key().equal(
                                                "chef.dependencies")
                                )
                        )
                ))
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.itemId(),
                        AqlApiItem.size(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                )
                .addSortElement(AqlApiItem.itemId())
                .asc();

        List<AqlItem> aqlItems = executeAqlQuery(query);
        return new AqlItemsToChefUniverse(baseUrl, repository.getKey()).from(aqlItems);
    }

    /**
     * Wraps term in * wildcards and matches it against name, description or maintainer, so the
     * term ngi matches a cookbook named nginx. A null term becomes the literal pattern *null*
     * through string concatenation. The returned properties and fields match those of
     * getAllCookbooks.
     */
    @Override
    public CookbookList searchCookbooks(String term, CookbookListCriteria criteria) throws InvalidDataException {
        // Dereferences criteria straight away, so unlike getAllCookbooks(null) this method throws
        // NullPointerException for null criteria.
        int start = criteria.getStart();
        AqlApiItem query = AqlApiItem.createWithEmptyResults()
                .filter(AqlBase.and(
                                inRepoKeys,
                                AqlBase.or(
                                        AqlApiItem.property().property("chef.name",
                                                AqlComparatorEnum.matches, "*" + term + "*"),
                                        AqlApiItem.property()
                                                .property("chef.description",
                                                        AqlComparatorEnum.matches, "*" + term + "*"),
                                        AqlApiItem.property()
                                                .property("chef.maintainer",
                                                        AqlComparatorEnum.matches, "*" + term + "*")
                                ),
                                AqlBase.propertyResultFilter(
                                        AqlBase.or(
                                                AqlApiItem.property().key().equal(
                                                        "chef.name"),
                                                AqlApiItem.property().key().equal(
                                                        "chef.version"),
                                                AqlApiItem.property().key().equal("chef.maintainer"),
                                                AqlApiItem.property().key().equal(
                                                        "chef.description")
                                        )
                                )
                        )
                )
                .include(
                        AqlApiItem.name(),
                        AqlApiItem.itemId(),
                        AqlApiItem.repo(),
                        AqlApiItem.path(),
                        AqlApiItem.created(),
                        AqlApiItem.modified(),
                        AqlApiItem.statistic().downloads(),
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value()
                )
                .addSortElement(AqlApiItem.itemId())
                .asc();

        // Execute AQL search for cookbooks lazily
        AqlLazyResult<AqlItem> result = aqlService.executeQueryLazy(query);

        // Convert to a list of cookbooks
        List<Cookbook> cookbooks = new AqlItemsToCookbooks(baseUrl, repository.getKey(), authorizationService)
                .from(result, criteria).getCookbooks();

        // Create the final return object
        CookbookList cookbookList = new CookbookList();
        // A new list is built, so total is the number of cookbooks the converter returned for
        // these criteria, and start is echoed back from the criteria.
        cookbookList.setCookbooks(cookbooks);
        cookbookList.setStart(start);
        cookbookList.setTotal(cookbooks.size());

        return cookbookList;
    }

    /**
     * Shared eager path for the details, version, internal-path and universe lookups. It loads all
     * rows into memory, logs the raw count, and keeps only the items that pass the authorization
     * service's read-permission check.
     */
    private List<AqlItem> executeAqlQuery(AqlApiItem query) {
        AqlEagerResult<AqlItem> aqlQueryResult = aqlService.executeQueryEager(query);
        log.trace("Found {} items having Chef properties", aqlQueryResult.getSize());
        List<AqlItem> aqlItems =
                AqlItemsUtils.filterItemsWithReadPermission(aqlQueryResult.getResults(), authorizationService);
        log.trace("{} items with read permissions", aqlItems.size());
        return aqlItems;
    }
}
