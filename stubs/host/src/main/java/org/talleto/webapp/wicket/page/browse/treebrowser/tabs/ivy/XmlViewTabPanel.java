// Stand-in for the server core's web UI: the text of a stored XML file (an Ivy file or other XML).
package org.talleto.webapp.wicket.page.browse.treebrowser.tabs.ivy;

import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.context.ContextHelper;
import org.talleto.webapp.actionable.RepoAwareActionableItem;

public class XmlViewTabPanel extends Panel {

    public enum XmlTypes {
        IVY_XML("Ivy View"), GENERAL_XML("XML View");

        private final String tabTitle;

        XmlTypes(String tabTitle) {
            this.tabTitle = tabTitle;
        }

        public String getTabTitle() {
            return tabTitle;
        }
    }

    public XmlViewTabPanel(String id, RepoAwareActionableItem repoItem, XmlTypes xmlType) {
        super(id);
        add(new MultiLineLabel("content",
                ContextHelper.get().getRepositoryService().getStringContent(repoItem.getRepoPath())));
    }
}
