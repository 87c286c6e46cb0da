/*
 * Lists every change-log entry of an RPM under the title "Change Log". Each entry is shown as its
 * own field set item.
 */
package org.talleto.addon.yum.web;

import com.google.common.collect.Lists;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.jalrenor.metadata.extractor.model.ChangeLog;
import org.jalrenor.metadata.extractor.model.RpmMetadata;

public class RpmInfoChangeLogPanel extends TitledPanel {

    public RpmInfoChangeLogPanel(String id, RpmMetadata metadata) {
        super(id);

        // The change logs are copied into a new list, so the list view holds its own list rather
        // than the metadata's collection.
        add(new ListView<ChangeLog>("changeLogList", Lists.newArrayList(metadata.changeLogs)) {
            @Override
            protected void populateItem(ListItem<ChangeLog> changeLogListItem) {
                changeLogListItem.add(new ChangeLogItem("changeLogItem", changeLogListItem.getModelObject()));
            }
        });
    }

    @Override
    public String getTitle() {
        return "Change Log";
    }
}
