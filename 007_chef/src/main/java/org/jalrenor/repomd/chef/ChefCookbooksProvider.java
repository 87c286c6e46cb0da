/*
 * Declares the read operations for Chef cookbooks: listing with optional criteria, search, lookup
 * by name or by name and version, the latest version, the storage path of a version, and the
 * universe of all versions. The nullability annotations tell callers which results they must check
 * for null.
 */
package org.jalrenor.repomd.chef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookVersion;
import org.jalrenor.repomd.chef.model.InvalidDataException;

public interface ChefCookbooksProvider {

    @Nonnull
    CookbookList getAllCookbooks();

    @Nonnull
    CookbookList getAllCookbooks(@Nullable CookbookListCriteria listCriteria) throws InvalidDataException;

    @Nullable
    CookbookDetails getCookbook(String cookbookName);

    CookbookVersion getCookbookVersion(String cookbookName, String version);

    /**
     * Nullable, so callers must handle a missing path for a name and version pair.
     */
    @Nullable
    String getCookbookVersionInternalPath(String cookbookName, String version);

    @Nullable
    CookbookVersion getLatestCookbookVersion(String name);

    ChefUniverse getUniverse();

    CookbookList searchCookbooks(String query, CookbookListCriteria listCriteria) throws InvalidDataException;

}
