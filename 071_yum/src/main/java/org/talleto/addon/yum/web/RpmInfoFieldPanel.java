/*
 * Shows an RPM's header fields in three field sets: general facts, the description, and
 * miscellaneous origin details. Numbers and times are turned into strings before they are shown.
 */
package org.talleto.addon.yum.web;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.talleto.common.wicket.component.LabeledValue;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class RpmInfoFieldPanel extends TitledPanel {
    public RpmInfoFieldPanel(String id, final RpmMetadata metadata) {
        super(id);

        // Holds name, version, release, epoch, build date, size and summary. These child ids have
        // to match the panel's markup.
        FieldSetBorder generalBorder = new FieldSetBorder("generalBorder");
        add(generalBorder);

        LabeledValue nameLabel = new LabeledValue("name", "Name: ", metadata.name);
        generalBorder.add(nameLabel);

        LabeledValue versionLabel = new LabeledValue("version", "Version: ", metadata.version);
        generalBorder.add(versionLabel);

        LabeledValue releaseLabel = new LabeledValue("release", "Release: ", metadata.release);
        generalBorder.add(releaseLabel);

        // Epoch and size are longs, so they are turned into text before being shown.
        LabeledValue epochLabel = new LabeledValue("epoch", "Epoch: ", Long.toString(metadata.epoch));
        generalBorder.add(epochLabel);

        // The build time is counted in seconds; it is scaled to milliseconds for Date, and
        // Date.toString then formats it in the JVM's default time zone.
        LabeledValue buildDate = new LabeledValue("buildDate", "Build Date: ",
                new Date(TimeUnit.SECONDS.toMillis(metadata.buildTime)).toString());
        generalBorder.add(buildDate);

        LabeledValue size = new LabeledValue("size", "Size: ", Long.toString(metadata.size));
        generalBorder.add(size);

        LabeledValue summary = new LabeledValue("summary", "Summary: ", metadata.summary);
        generalBorder.add(summary);

        FieldSetBorder descriptionBorder = new FieldSetBorder("descriptionBorder");
        // A multi-line label keeps the line breaks of the package description.
        descriptionBorder.add(new MultiLineLabel("descriptionContent", metadata.description));
        add(descriptionBorder);

        // Groups the values that say where the package came from: URL, vendor, packager, build
        // host and source RPM.
        FieldSetBorder miscBorder = new FieldSetBorder("miscBorder");
        add(miscBorder);

        LabeledValue urlLabel = new LabeledValue("url", "URL: ", metadata.url);
        miscBorder.add(urlLabel);

        LabeledValue vendorLabel = new LabeledValue("vendor", "Vendor: ", metadata.vendor);
        miscBorder.add(vendorLabel);

        LabeledValue packagerLabel = new LabeledValue("packager", "Packager: ", metadata.packager);
        miscBorder.add(packagerLabel);

        LabeledValue buildHostLabel = new LabeledValue("buildHost", "Build Host: ", metadata.buildHost);
        miscBorder.add(buildHostLabel);

        LabeledValue sourceRpmLabel = new LabeledValue("sourceRpm", "Source RPM: ", metadata.sourceRpm);
        miscBorder.add(sourceRpmLabel);
    }

    @Override
    public String getTitle() {
        return "RPM Info";
    }
}
