/*
 * Contract shared by the search-results root and its folders: compactable tree nodes that can drop
 * result files, expose them and walk up toward the root.
 */
package org.talleto.addon.search.actionable.model.searchtree;

import java.util.List;

import org.talleto.fs.FileInfo;
import org.talleto.webapp.actionable.model.Compactable;

public interface SearchActionableItem extends Compactable, SearchResultAware {

    void removeAllChildren();

    void removeChildren(List<FileInfo> children);

    SearchActionableItem getParent();

    List<FileInfo> getDescendants();

    String getDeleteSuccessMessage();
}
