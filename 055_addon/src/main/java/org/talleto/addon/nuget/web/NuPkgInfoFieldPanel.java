/*
 * Renders the general information of a package spec: an optional icon, fields taken from the
 * metadata and a separate description box. Required fields are always added, while optional ones
 * start as empty placeholders that are swapped for labels only when a value is present. The panel
 * title falls back from the package title to its id.
 */
package org.talleto.addon.nuget.web;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.talleto.addon.nuget.spec.NuSpecPackage;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuPkgInfoFieldPanel extends TitledPanel {
    /**
     * Kept so that getTitle can read the metadata after construction.
     */
    private NuSpecPackage nuPkgSpec;

    public NuPkgInfoFieldPanel(String id, NuSpecPackage nuPkgSpec) {
        super(id);
        this.nuPkgSpec = nuPkgSpec;

        NuSpecMetadata metadata = nuPkgSpec.getMetadata();

        //Create a panel to show the nuget package info
        FieldSetBorder generalBorder = new FieldSetBorder("generalBorder");
        add(generalBorder);

        WebMarkupContainer packageIconPanel = new WebMarkupContainer("packageIconPanel");
        packageIconPanel.setOutputMarkupId(true);
        // The placeholder has to be added before replaceWith, which works only on a component that
        // already has a parent; the replacement reuses the same id and markup slot.
        generalBorder.add(packageIconPanel);
        String iconUrl = metadata.getIconUrl();
        if (StringUtils.isNotBlank(iconUrl)) {
            packageIconPanel.replaceWith(new NuPkgIconPanel("packageIconPanel", metadata).
                    setOutputMarkupId(true));
        }

        addOptionalLink(generalBorder, "id", "ID", metadata.getProjectUrl(), metadata.getId());
        addOptionalField(generalBorder, "packageTitle", "Title", metadata.getTitle());
        generalBorder.add(new LabeledValue("version", "Version: ", metadata.getVersion()));
        generalBorder.add(new LabeledValue("authors", "Authors: ", metadata.getAuthors()));
        generalBorder.add(new LabeledValue("owners", "Owners: ", metadata.getOwners()));
        String licenseUrl = metadata.getLicenseUrl();
        addOptionalLink(generalBorder, "licenseUrl", "License URL", licenseUrl, licenseUrl);
        generalBorder.add(new LabeledValue("requireLicenseAcceptance", "Require License Acceptance: ",
                Boolean.toString(metadata.isRequireLicenseAcceptance())));
        addOptionalField(generalBorder, "summary", "Summary", metadata.getSummary());
        generalBorder.add(new LabeledValue("language", "Language: ", metadata.getLanguage()));
        addOptionalField(generalBorder, "tags", "Tags", metadata.getTags());

        FieldSetBorder descriptionBorder = new FieldSetBorder("descriptionBorder");
        // MultiLineLabel turns line breaks in the description into HTML breaks, so paragraphs in
        // the spec survive rendering.
        descriptionBorder.add(new MultiLineLabel("descriptionContent", metadata.getDescription()));
        add(descriptionBorder);
    }

    private void addOptionalLink(FieldSetBorder generalBorder, String id, String displayName, String link,
            String linkLabel) {
        generalBorder.add(new LabeledValue(id, displayName + ": "));
        if (StringUtils.isBlank(link) || !isWebUrl(link)) {
            link = "";
        }
        generalBorder.add(new ExternalLink(id + "Link", link, linkLabel));
    }

    private static boolean isWebUrl(String link) {
        String trimmed = link.trim();
        return StringUtils.startsWithIgnoreCase(trimmed, "http://") ||
                StringUtils.startsWithIgnoreCase(trimmed, "https://");
    }

    /**
     * Always adds a placeholder under the id so the markup has a matching component. A null or
     * blank value leaves the placeholder empty; any other value replaces it with a label such as
     * "Summary: text".
     */
    private void addOptionalField(Border border, String id, String displayName, String value) {
        WebMarkupContainer placeHolder = new WebMarkupContainer(id);
        border.add(placeHolder);
        if (StringUtils.isNotBlank(value)) {
            String label = displayName + ": ";
            placeHolder.replaceWith(new LabeledValue(id, label, value));
        }
    }

    @Override
    public String getTitle() {
        // A null or whitespace-only title, such as "  ", falls back to the package id.
        NuSpecMetadata metadata = nuPkgSpec.getMetadata();
        String displayTitle = metadata.getTitle();
        if (StringUtils.isBlank(displayTitle)) {
            displayTitle = metadata.getId();
        }
        return displayTitle;
    }
}
