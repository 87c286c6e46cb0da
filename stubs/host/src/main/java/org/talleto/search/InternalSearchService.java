// Stand-in for the server core: the search service as the core's own services see it.
package org.talleto.search;

import org.talleto.api.search.SearchService;

public interface InternalSearchService extends SearchService {
}
