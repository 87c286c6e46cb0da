// Stand-in for the server core's web UI: Ajax helpers.
package org.talleto.common.wicket.util;

import org.apache.wicket.Page;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public abstract class AjaxUtils {

    /**
     * Refreshes the feedback panels of the page of the current Ajax request (none outside one).
     */
    public static void refreshFeedback() {
        AjaxRequestTarget target = AjaxRequestTarget.get();
        if (target != null) {
            refreshFeedback(target);
        }
    }

    /**
     * Re-renders the feedback panels of the page, to show the messages just added.
     */
    public static void refreshFeedback(AjaxRequestTarget target) {
        Page page = target.getPage();
        if (page == null) {
            return;
        }
        page.visitChildren(FeedbackPanel.class, new IVisitor<FeedbackPanel, Void>() {
            @Override
            public void component(FeedbackPanel panel, IVisit<Void> visit) {
                target.add(panel);
            }
        });
    }
}
