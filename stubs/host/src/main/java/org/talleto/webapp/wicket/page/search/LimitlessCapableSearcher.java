// Stand-in for the server core's web UI: a search that can be run again without its result limit.
package org.talleto.webapp.wicket.page.search;

import java.io.Serializable;
import java.util.List;

import org.talleto.api.search.ItemSearchResult;

public interface LimitlessCapableSearcher<T extends ItemSearchResult> extends Serializable {

    List<T> searchLimitlessArtifacts();
}
