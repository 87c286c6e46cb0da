/*
 * Shows the licenses recorded in an artifact's metadata as a list of links, and lets the user
 * query Code Center for that artifact. The constructor reads the license names for the item's repo
 * path and renders them through getLicensesListView. Each license link asks
 * BlackDuckConnectionProvider for a URL and redirects to it. The query link calls BlackDuckService
 * and, on a non-null result, replaces this panel with a newly built one so the list is read from
 * metadata again. Errors from either link go to the feedback panel and leave the content in place.
 */
package org.talleto.addon.blackduck.wicket.general;

import com.google.common.collect.Lists;

import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.addon.blackduck.service.impl.BlackDuckPropertiesHelper;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlackDuckLicenseGeneralInfoPanel extends Panel {
    private final static Logger log = LoggerFactory.getLogger(BlackDuckLicenseGeneralInfoPanel.class);

    @SpringBean
    private BlackDuckPropertiesHelper blackDuckPropertiesHelper;

    @SpringBean
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    @SpringBean
    private BlackDuckService blackDuckService;

    private final RepoPath repoPath;

    public BlackDuckLicenseGeneralInfoPanel(final RepoAwareActionableItem actionableItem) {
        // The fixed id lets a new instance take this one's place in the same parent through
        // replaceWith.
        super("licensesPanel");
        // Each instance writes its markup id, so a replacement built by the query link can be
        // re-rendered through Ajax.
        setOutputMarkupId(true);
        repoPath = actionableItem.getRepoPath();
        Set<String> licensesFromMetadata = blackDuckPropertiesHelper.getLicensesFromMetadata(repoPath);
        add(getLicensesListView(licensesFromMetadata));

        add(new TitledAjaxLink("query", "Query Code Center") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                try {
                    // A null result means no component info was returned; the panel is kept as it
                    // is and an error is shown.
                    if (blackDuckService.getExternalComponentInfo(repoPath) == null) {
                        showError(target, "Can't find component info, Check the log for additional information");
                        return;
                    }
                    // The new panel reads the licenses from metadata again, so the list reflects
                    // the metadata as it stands after the query.
                    BlackDuckLicenseGeneralInfoPanel newPanel = new BlackDuckLicenseGeneralInfoPanel(actionableItem);
                    BlackDuckLicenseGeneralInfoPanel.this.replaceWith(newPanel);
                    target.add(newPanel);
                } catch (Exception e) {
                    // The exception text is wrapped in quotes after the fixed prefix; for example,
                    // a message timeout appears as 'timeout'.
                    showError(target, "'" + e.getMessage() + "'");
                }
            }

            private void showError(AjaxRequestTarget target, String errorMsg) {
                error("Could not query Code Center for component: " + errorMsg);
                AjaxUtils.refreshFeedback(target);
            }
        });
        add(new HelpBubble("queryBlackDuck.help", new ResourceModel("queryBlackDuck.help")));
    }

    public ListView<String> getLicensesListView(Set<String> licenses) {
        // An empty set gets the single entry "Not Found", which populateItem shows as plain text.
        // This adds to the caller's set, so that set must be mutable.
        if (licenses.isEmpty()) {
            licenses.add("Not Found");
        }
        // ListView needs a List, so the set is copied and the order follows the set's iteration
        // order.
        ListView<String> listView = new ListView<String>("licensesListView", Lists.newArrayList(licenses)) {

            @Override
            @SuppressWarnings("unchecked")
            protected void populateItem(final ListItem<String> licensesList) {
                final String licenseName = licensesList.getModelObject();
                // Any entry equal to "Not Found", including a real license of that name, is
                // rendered as a label rather than a link.
                if (licenseName.equals("Not Found")) {
                    licensesList.add(new Label("licensesLink", "Not Found"));
                } else {
                    licensesList.add(
                            new TitledAjaxLink("licensesLink", licenseName) {

                                @Override
                                public void onClick(AjaxRequestTarget target) {
                                    try {
                                        String url = blackDuckConnectionProvider.buildLicenseLink(licenseName);
                                        // The URL is built on each click. Any exception from
                                        // building it or from redirecting is logged and reported
                                        // in feedback.
                                        WicketUtils.getWebResponse().sendRedirect(url);
                                    } catch (Exception e) {
                                        log.error("Could not connect to Black Duck server", e);
                                        error("Could not connect to Black Duck server");
                                        AjaxUtils.refreshFeedback(target);
                                    }
                                }
                            });
                }

                //Comma separator
                licensesList.add(new Label("commaLabel",
                        ", ").setVisible(licensesList.getIndex() < getModelObject().size() - 1));
            }
        };
        listView.setOutputMarkupId(true);
        return listView;
    }
}
