/*
 * Adds properties to a fixed list of files under a folder, reusing the base tab's add controls.
 * Each save writes to every listed file with a non-recursive call, the table of current properties
 * is hidden, and the recursive option is shown as checked and locked.
 */
package org.talleto.addon.properties.treebrowser;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.actionable.PropertyListActionableItem;
import org.talleto.api.properties.PropertiesService;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.fs.FileInfo;
import org.talleto.fs.FolderInfo;

public class SearchPropertiesTabPanel extends PropertiesTabPanel {
    @SpringBean
    private PropertiesService propsService;

    /**
     * The files that receive every save. It is assigned after the base constructor returns, so
     * hooks that the base constructor calls must not read it.
     */
    private final List<FileInfo> children;

    public SearchPropertiesTabPanel(String id, FolderInfo folderInfo, List<FileInfo> descendants) {
        super(id, folderInfo);
        this.children = descendants;
    }

    @Override
    public void saveProperty(PropertySet propertySet, Property property, String... values) {
        // Makes one service call per file, ignores the recursive flag, and saves nothing for an
        // empty list.
        for (FileInfo child : children) {
            propsService.addProperty(child.getRepoPath(), propertySet, property, values);
        }
    }

    @Override
    protected SortableTable<PropertyListActionableItem> createValuesTable() {
        SortableTable<PropertyListActionableItem> valuesTable = super.createValuesTable();
        // Still built, so the base form has its table component, but it is never rendered.
        valuesTable.setVisible(false);
        return valuesTable;
    }

    // all operations are recursive for search results
    @Override
    public boolean isRecursive() {
        return true;
    }

    // disable the option to set recursion
    @Override
    protected boolean isRecursiveCheckboxEnabled() {
        return false;
    }

    // the recursive checkbox is checked
    @Override
    protected boolean isRecursiveByDefault() {
        return true;
    }

    // add a note to indicate that checked results will be affected
    @Override
    protected void addWarningMessage() {
        // Shows the text of the "warning" resource without escaping, so markup inside it renders
        // as HTML.
        add(new Label("warning", getString("warning")).setEscapeModelStrings(false));
    }
}
