/*
 * Declares the Chef operations the REST sub-resource delegates to, each taking the target
 * repository and returning a finished JAX-RS Response. ChefLocalRepoHandler implements them
 * through the repository's cookbook provider and the repository's own upload and delete.
 */
package org.jalrenor.repomd.chef.rest.handler;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;

public interface ChefRepoHandler {
    public Response getCookbooks(Repo<ChefWorkContext> repo, @Nonnull CookbookListCriteria criteria);

    public Response getCookbook(Repo<ChefWorkContext> repo, String cookbookName);

    public Response getCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion);

    public Response getUniverse(Repo<ChefWorkContext> repo);

    public Response searchCookbooks(Repo<ChefWorkContext> repo, String term, CookbookListCriteria criteria);

    /**
     * The context supplies the base URL that the local implementation joins with the repository id
     * to build the redirect location.
     */
    public Response downloadCookbookVersion(Repo<ChefWorkContext> repo, ChefRequestContext context, String cookbookName,
                                            String cookbookVersion);

    public Response deleteCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion);
    
    /**
     * In the local implementation a trailing ".tgz" is removed from the file name, the stream is
     * read to a temp file and closed, and the version comes from the archive's metadata.
     */
    public Response deployCookbook(Repo<ChefWorkContext> repo, String cookbookFileName, String category,
                                   InputStream in);
    
}
