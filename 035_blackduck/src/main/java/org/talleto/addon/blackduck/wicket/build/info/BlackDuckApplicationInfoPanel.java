/*
 * Builds a read-only Wicket panel for one application from a BlackDuckApplicationInfo: a link
 * titled with the application name, its version and description passed through
 * BlackDuckInfoPanel.truncate with a limit of 200, its approval status and its owner. The status
 * text goes through BlackDuckRequestInfo.Status and is coloured by the same rule the licenses
 * panel uses for component statuses.
 */
package org.talleto.addon.blackduck.wicket.build.info;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.talleto.addon.blackduck.service.impl.BlackDuckApplicationInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.wicket.artifact.info.BlackDuckInfoPanel;
import org.talleto.addon.blackduck.wicket.build.licenses.BlackDuckApplicationLicensesPanel;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.help.HelpBubble;

public class BlackDuckApplicationInfoPanel extends Panel {
    public BlackDuckApplicationInfoPanel(String id, BlackDuckApplicationInfo info) {
        // The compound model wraps info, but each child below is given its value directly from the
        // info getters.
        super(id, new CompoundPropertyModel(info));

        add(new ExternalLink("link", info.getLink(), info.getName()));
        add(new HelpBubble("appName.help", new ResourceModel("appName.help")));

        add(new LabeledValue("appVersion", BlackDuckInfoPanel.truncate(info.getVersion(), 200)));
        add(new LabeledValue("appDescription", BlackDuckInfoPanel.truncate(info.getDescription(), 200)));
        // A null or empty status becomes an empty string without calling Status.fromString; any
        // other text is replaced by the toString form of the parsed enum.
        String approvalStatus = StringUtils.isNotEmpty(info.getApprovalStatus()) ? BlackDuckRequestInfo.Status.fromString(
                info.getApprovalStatus()).toString() : "";
        LabeledValue appApprovalStatus = new LabeledValue("appApprovalStatus", approvalStatus);
        add(appApprovalStatus);
        // The raw status text, not the converted one, is passed here; applyCssByStatus parses it
        // again with Status.fromString.
        BlackDuckApplicationLicensesPanel.applyCssByStatus(info.getApprovalStatus(), appApprovalStatus);
        Label appApprovalStatusHelp = new HelpBubble("appApprovalStatus.help",
                new ResourceModel("appApprovalStatus.help"));
        add(appApprovalStatusHelp);
        add(new LabeledValue("appOwner", info.getOwner()));
        Label appOwnerHelp = new HelpBubble("appOwner.help", new ResourceModel("appOwner.help"));
        add(appOwnerHelp);
        // With no approval status only the two help bubbles are hidden; the status and owner
        // values are still added and shown.
        if (StringUtils.isEmpty(info.getApprovalStatus())){
            appApprovalStatusHelp.setVisible(false);
            appOwnerHelp.setVisible(false);
        }
    }
}
