/*
 * Builds a Wicket panel with one label that lists the names of the licenses the license service
 * finds in the browsed item's properties.
 */
package org.talleto.addon.license.ui.treebrowser;

import java.util.Set;
import java.util.TreeSet;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.api.license.LicenseInfo;
import org.talleto.webapp.actionable.RepoAwareActionableItem;

/**
 * The licences set on the browsed item, shown in its general info.
 */
public class LicensesGeneralInfoPanel extends Panel {

    @SpringBean
    private LicensesService licensesService;

    public LicensesGeneralInfoPanel(RepoAwareActionableItem actionableItem) {
        super("licensesPanel");
        // A TreeSet drops duplicate names and sorts them, so licenses named "MIT", "Apache" and
        // "MIT" show as "Apache, MIT".
        Set<String> names = new TreeSet<>();
        for (LicenseInfo license : licensesService.getPathLicensesByProps(actionableItem.getRepoPath())) {
            names.add(license.getName());
        }
        // With no licenses the label reads "Not Found" rather than an empty string.
        add(new Label("licenses", names.isEmpty() ? "Not Found" : String.join(", ", names)));
    }
}
