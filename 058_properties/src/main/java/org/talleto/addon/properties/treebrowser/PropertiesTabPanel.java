/*
 * Shows and edits the metadata properties of one repository item in the tree browser's tab area.
 * At construction it loads the property definitions of the item's repository into a map keyed by
 * name, which feeds an editable combo box. It also builds a paged table whose provider refetches
 * the item's current properties from the properties service on every size query. Adding or editing
 * a property picks a modal panel from the definition's flags: closed value list, multiple choice,
 * and whether predefined values exist. Names absent from the map are handled as free-text
 * properties, and row actions and the Add link end by refreshing the tree's display panel.
 */
package org.talleto.addon.properties.treebrowser;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.ajax.markup.html.modal.ModalWindow;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.properties.actionable.PropertyListActionableItem;
import org.talleto.addon.properties.treebrowser.action.DeletePropertyRecursivelyAction;
import org.talleto.addon.properties.treebrowser.add.AddMultiClosedPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleClosedPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleOpenPanel;
import org.talleto.addon.properties.treebrowser.add.AddSingleOpenPredefinedPanel;
import org.talleto.addon.properties.treebrowser.add.AddValueBasePanel;
import org.talleto.addon.properties.treebrowser.edit.EditMultiClosedPanel;
import org.talleto.addon.properties.treebrowser.edit.EditPropertyValueBasePanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleClosedPanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleOpenPanel;
import org.talleto.addon.properties.treebrowser.edit.EditSingleOpenPredefinedPanel;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.fieldset.FieldSetBorder;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.exception.CancelException;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.action.callback.DeleteCallback;
import org.talleto.webapp.actionable.action.callback.DeleteCallbackAction;
import org.talleto.webapp.actionable.action.callback.EditCallBack;
import org.talleto.webapp.actionable.action.callback.EditCallbackAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;
import org.talleto.webapp.wicket.util.validation.NameValidator;
import org.talleto.webapp.wicket.util.validation.XsdNCNameValidator;

/**
 * Subclasses can change the recursion defaults, the warning label, the values table and the way a
 * property is saved through the protected and public hooks. The constructor calls several of these
 * hooks, so overrides run before any subclass field is assigned.
 */
public class PropertiesTabPanel extends Panel {
    @SpringBean
    private RepositoryService repoService;

    @SpringBean
    private PropertiesService propsService;

    @SpringBean
    private AuthorizationService authorizationService;

    /**
     * Bound through a PropertyModel to the combo box. It holds either a key of propertyItemMap or
     * any other text the combo box submits.
     */
    @WicketProperty
    private String selectedItem;

    /**
     * Bound to the recursive checkbox. saveProperty reads this field, not isRecursive(), to choose
     * between a recursive save and a single-item save.
     */
    @WicketProperty
    private boolean recursive;

    private final ItemInfo itemInfo;

    private RepoPath repoPath;
    private SortableTable<PropertyListActionableItem> valuesTable;
    /**
     * Definition lookup keyed by each PropertyItem's toString. It is filled once in the
     * constructor, so definitions added to the repository later do not appear until the panel is
     * built again.
     */
    private Map<String, PropertyItem> propertyItemMap;

    /**
     * Basic ctor.
     *
     * @param id       The component id
     * @param itemInfo The item info to display properties for
     */
    public PropertiesTabPanel(String id, ItemInfo itemInfo) {
        super(id);
        // Lets Ajax responses re-render this panel by its markup id.
        setOutputMarkupId(true);
        this.itemInfo = itemInfo;
        // repoPath must be set before the permission check, the definition map and the table
        // provider, because each of them reads it.
        repoPath = itemInfo.getRepoPath();
        // Overridable hook, called after itemInfo is assigned, so an override may use itemInfo but
        // not fields of its own subclass.
        recursive = isRecursiveByDefault();
        // A component with id "warning" is always added. The base version is hidden, and
        // subclasses may show text instead.
        addWarningMessage();
        //Properties form
        Form propertiesForm = new SecureForm("propertiesForm");
        add(propertiesForm);
        //Add property to file button
        FieldSetBorder addPropertyBorder = new FieldSetBorder("addPropertyBorder");
        // set the visibility according to the annotation permission
        boolean canAnnotate = authorizationService.canAnnotate(repoPath);
        // Users without annotate permission on the path never see the add controls, and getColumns
        // also leaves out the actions column for them.
        addPropertyBorder.setVisible(canAnnotate);
        propertiesForm.add(addPropertyBorder);
        //Add property to file drop down box
        //a temp map that is used to store the property objects
        propertyItemMap = createPropertyItemMap();
        // The keys come from a HashMap, so the drop-down lists them in no sorted order.
        List<String> propertyItemKeys = Lists.newArrayList(propertyItemMap.keySet());
        ComboBox allowedSetsDropDown = new ComboBox("allowedSetsComboBox", new PropertyModel(this, "selectedItem"),
                propertyItemKeys);

        allowedSetsDropDown.add(new NameValidator("Invalid Property Name  '%s'"));
        allowedSetsDropDown.add(new XsdNCNameValidator("Invalid Property Name  '%s'"));

        // Together with the two validators above, this means an empty or invalid name fails form
        // validation, so onSubmit does not run for it.
        allowedSetsDropDown.setRequired(true);
        addPropertyBorder.add(allowedSetsDropDown);
        addRecursiveCheckbox(addPropertyBorder);

        //Ajax updating refresh action
        addPropertyBorder.add(new TitledAjaxSubmitLink("add", "Add", propertiesForm) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // A null result means the submitted name is not a known definition key.
                PropertyItem item = propertyItemMap.get(selectedItem);
                // Requires this panel to sit inside a TreeBrowsePanel that has a child with id
                // "tree".
                MarkupContainer browsePanel = findParent(TreeBrowsePanel.class);
                ActionableItemsTree tree = (ActionableItemsTree) browsePanel.get("tree");

                if (item != null) {//in case of choosing predefined property
                    Property property = item.getProperty();
                    // A closed definition with a value count of one leaves nothing to choose, so
                    // its first predefined value is saved at once with no modal. For example, a
                    // closed property whose only value is "x" saves "x" directly.
                    if (property.isClosedPredefinedValues() && (property.getValueCount() == 1)) {
                        handleSingleValuedAddProperty(item, target, tree);
                    } else {
                        handleExistingAddPropertyChoice(item, target, tree);
                    }
                } else {//non existing property
                    handleNonExistingProperty(target, tree);
                }

                // Runs on every branch, so messages from saveProperty or from the blank-name check
                // reach the page.
                AjaxUtils.refreshFeedback(target);
            }
        });

        //Properties table
        valuesTable = createValuesTable();
        propertiesForm.add(valuesTable);
    }

    /**
     * Only folders allow recursive saves, so for a file the checkbox is disabled.
     */
    protected boolean isRecursiveCheckboxEnabled() {
        return itemInfo.isFolder();
    }

    protected boolean isRecursiveByDefault() {
        return false;
    }

    public SortableTable getValuesTable() {
        return valuesTable;
    }

    /**
     * Subclasses may override this, but the save in this class reads the recursive field directly.
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * Backs the values table. The list is rebuilt from the service on each size() call and sorted
     * in place before each page is cut from it.
     */
    private class PropertyDataProvider extends SortableDataProvider<PropertyListActionableItem> {

        private List<PropertyListActionableItem> list = Lists.newArrayList();

        private PropertyDataProvider() {
            // The default order is by property name, ascending, and this key matches the sort keys
            // of the columns.
            setSort("propertyName", SortOrder.ASCENDING);
            reloadData();
        }

        public Iterator<PropertyListActionableItem> iterator(int first, int count) {
            // Sorting the list in place means every page is cut from the current sort order.
            ListPropertySorter.sort(list, getSort());
            // Expects first + count to stay within the list size, as the table derives count from
            // size(). subList returns a view backed by list, not a copy.
            final List<PropertyListActionableItem> listToReturn = list.subList(first, first + count);

            return listToReturn.iterator();
        }

        public int size() {
            // Refetching here keeps the table in step with changes made through the modals or the
            // row actions, at the cost of one service call per size query.
            reloadData();
            return list.size();
        }

        @Override
        public IModel<PropertyListActionableItem> model(PropertyListActionableItem object) {
            return new Model(object);
        }

        /**
         * Clears the list and refills it with one row per property key. All rows share one actions
         * list, and each callback reads the event source to find the row it acts on.
         */
        private void reloadData() {
            list.clear();
            DeleteCallback callback = new DeleteCallback() {
                public void onDelete(ItemEvent e) {
                    AjaxRequestTarget target = e.getTarget();
                    PropertyListActionableItem propertyListActionableItem = (PropertyListActionableItem) e.getSource();
                    String propertyName = propertyListActionableItem.getPropertyName();
                    try {
                        // A CancelException from the service becomes an error message, and the
                        // rest of the handler still runs.
                        propsService.deleteProperty(repoPath, propertyName);
                        info("Property '" + propertyName + "' was deleted successfully.");
                    } catch (CancelException ce) {
                        error("Failed to delete property: " + ce.getMessage());
                    }
                    //Rebuild the property table
                    reloadData();
                    MarkupContainer browsePanel =
                            PropertiesTabPanel.this.findParent(TreeBrowsePanel.class);
                    ActionableItemsTree tree = (ActionableItemsTree) browsePanel.get("tree");
                    target.add(tree.refreshDisplayPanel());
                    AjaxUtils.refreshFeedback(target);
                }
            };
            EditCallBack editCallBack = new EditCallBack() {
                public void onEdit(ItemEvent e) {
                    AjaxRequestTarget requestTarget = e.getTarget();
                    MarkupContainer browsePanel =
                            PropertiesTabPanel.this.findParent(TreeBrowsePanel.class);
                    final ActionableItemsTree tree = (ActionableItemsTree) browsePanel.get("tree");

                    //The edit button refresh behavior
                    EditValueButtonRefreshBehavior refreshBehavior = new EditValueButtonRefreshBehavior() {
                        @Override
                        public void refresh(String[] valueStrings, AjaxRequestTarget ajaxRequestTarget) {
                            ajaxRequestTarget.add(tree.refreshDisplayPanel());
                        }
                    };
                    //convert the string to a string list
                    PropertyListActionableItem propertyListActionableItem = (PropertyListActionableItem) e.getSource();
                    String valuesAsString = propertyListActionableItem.getPropertyValues();
                    // The values arrive as one string split on ";". For example, "a; b;;c" gives
                    // a, b and c, because StringTokenizer skips empty tokens and each token is
                    // trimmed. An empty string gives an empty list.
                    StringTokenizer tokenizer = new StringTokenizer(valuesAsString, ";");
                    List<PredefinedValue> values = Lists.newArrayList();
                    while (tokenizer.hasMoreTokens()) {
                        values.add(new PredefinedValue(tokenizer.nextToken().trim(), false));
                    }
                    //get the property item from the property items map
                    //dynamic properties may not appear in the repo config map
                    //so we will create new non existing property item object
                    PropertyItem propertyItem = propertyItemMap.get(propertyListActionableItem.getPropertyName());
                    if (propertyItem != null) {//dynamical properties may not appear in the repo config map
                        handleExistingEditPropertyChoice(propertyItem, refreshBehavior, requestTarget, values,
                                valuesAsString);
                    } else {
                        handleEditNonExistingProperty(refreshBehavior, requestTarget,
                                propertyListActionableItem.getPropertyName(), valuesAsString);
                    }
                }
            };
            // One list shared by every row built below.
            List<ItemAction> actions = new ArrayList<ItemAction>();
            actions.add(new EditCallbackAction(editCallBack));
            actions.add(new DeleteCallbackAction(callback));
            // cannot run recursive operations on files
            if (itemInfo.isFolder()) {
                actions.add(new DeletePropertyRecursivelyAction(repoPath, PropertiesTabPanel.this));
            }

            // Builds one row per key, holding all of that key's values.
            Properties properties = propsService.getProperties(repoPath);
            Set<String> keys = properties.keySet();
            for (String key : keys) {
                Set<String> values = properties.get(key);
                PropertyListActionableItem actionableItem = new PropertyListActionableItem(key, values, actions);
                list.add(actionableItem);
            }
        }
    }

    private void addRecursiveCheckbox(FieldSetBorder container) {
        // Bound to this panel's recursive field.
        StyledCheckbox recursiveCheckbox = new StyledCheckbox("recursive", new PropertyModel(this, "recursive"));
        recursiveCheckbox.setLabel(Model.of("Recursive"));
        // Disabled for files and in the search subclass, so the value from isRecursiveByDefault
        // then stays fixed.
        recursiveCheckbox.setEnabled(isRecursiveCheckboxEnabled());
        container.add(recursiveCheckbox);
        container.add(new HelpBubble("recursive.help", new ResourceModel("recursive.help")));
    }

    protected void addWarningMessage() {
        // A hidden placeholder, so the markup's "warning" id always has a component.
        add(new Label("warning").setVisible(false));
    }

    private void handleSingleValuedAddProperty(PropertyItem item, AjaxRequestTarget target, ActionableItemsTree tree) {
        Property chosenProperty = item.getProperty();
        List<PredefinedValue> valueList = chosenProperty.getPredefinedValues();
        // Takes the first predefined value; onSubmit routes here only for closed definitions whose
        // value count is one.
        String value = valueList.get(0).getValue();
        saveProperty(item.getParentSet(), chosenProperty, value);
        target.add(tree.refreshDisplayPanel());
    }

    //only when a defined value is selected
    private void handleExistingAddPropertyChoice(PropertyItem item, AjaxRequestTarget target,
            ActionableItemsTree tree) {
        Property property = item.getProperty();
        boolean closed = property.isClosedPredefinedValues();
        boolean multipleChoice = property.isMultipleChoice();
        boolean noPredefinedValues = property.getPredefinedValues().isEmpty();

        AddValueBasePanel addPropertyPanel;
        //In case of available predefined values
        if (!multipleChoice && !closed && !noPredefinedValues) {
            addPropertyPanel = new AddSingleOpenPredefinedPanel(tree, this, item);
        } else if (!multipleChoice && closed) {
            addPropertyPanel = new AddSingleClosedPanel(tree, this, item);
        } else if (multipleChoice && closed) {
            addPropertyPanel = new AddMultiClosedPanel(tree, this, item);
        } else {//No predefined values
            addPropertyPanel = new AddSingleOpenPanel(tree, this, item);
        }
        displayModalPanel(target, addPropertyPanel);
    }

    /**
     * Public and overridable; the search subclass replaces it. Writes all given values to the
     * item, using addPropertyRecursively instead when the recursive field is true.
     */
    public void saveProperty(PropertySet propertySet, Property property, String... values) {
        try {
            if (recursive) {
                propsService.addPropertyRecursively(repoPath, propertySet, property, values);
            } else {
                propsService.addProperty(repoPath, propertySet, property, values);
            }
        } catch (CancelException e) {
            // Failures are reported as messages, not thrown. refreshFeedback is called without a
            // target here, unlike the other calls in this class.
            error("Failed to save properties: " + e.getMessage());
            AjaxUtils.refreshFeedback();
        }
    }

    private void handleNonExistingProperty(AjaxRequestTarget target, ActionableItemsTree tree) {
        final String invalidPropertyErrorMessage = "Please choose or enter a valid property to add";
        // Null, empty or whitespace-only names are rejected with an error and no modal opens.
        if (StringUtils.isBlank(selectedItem)) {
            error(invalidPropertyErrorMessage);
            return;
        }
        //non existing property that dynamically added
        Property property = new org.talleto.descriptor.property.Property();
        property.setName(selectedItem);
        PropertyItem propertyItem = new PropertyItem(property, repoPath);

        AddValueBasePanel addPropertyPanel = new AddSingleOpenPanel(tree, this, propertyItem);
        displayModalPanel(target, addPropertyPanel);
    }

    private void displayModalPanel(AjaxRequestTarget target, BaseModalPanel panel) {
        // A null panel shows nothing.
        if (panel != null) {
            // Uses the modal window obtained for this component and replaces whatever content it
            // held.
            ModalWindow modelWindow = ModalHandler.getInstanceFor(this);
            modelWindow.setContent(panel);
            modelWindow.show(target);
        }
    }

    /**
     * Adds one entry for each property in each property set of the repository's local or cached
     * descriptor.
     */
    private Map<String, PropertyItem> createPropertyItemMap() {
        Map<String, PropertyItem> propertyItemMap = new HashMap<String, PropertyItem>();
        LocalRepoDescriptor descriptor = repoService.localOrCachedRepoDescriptorByKey(repoPath.getRepoKey());
        List<PropertySet> propertySets = new ArrayList<PropertySet>(descriptor.getPropertySets());
        for (PropertySet propertySet : propertySets) {
            List<Property> propertyList = propertySet.getProperties();
            for (Property property : propertyList) {
                PropertyItem item = new PropertyItem(propertySet, property, repoPath);
                // Keyed by the item's display string, so two items with the same string keep only
                // the one put last.
                propertyItemMap.put(item.toString(), item);
            }
        }
        return propertyItemMap;
    }

    protected SortableTable<PropertyListActionableItem> createValuesTable() {
        PropertyDataProvider provider = new PropertyDataProvider();
        SortableTable<PropertyListActionableItem> valuesTable =
                new SortableTable<PropertyListActionableItem>("propertiesTable", getColumns(), provider, 25);
        valuesTable.setOutputMarkupId(true);
        return valuesTable;
    }

    private List<IColumn<PropertyListActionableItem>> getColumns() {
        List<IColumn<PropertyListActionableItem>> columns = Lists.newArrayList();
        // Row actions appear only for users allowed to annotate the path.
        if (authorizationService.canAnnotate(repoPath)) {
            columns.add(new ActionsColumn(""));
        }
        // The column expressions and sort keys both use the row's propertyName and propertyValues
        // properties.
        columns.add(new PropertyColumn(Model.of("Property"), "propertyName", "propertyName"));
        columns.add(new PropertyColumn(Model.of("Value(s)"), "propertyValues", "propertyValues"));
        return columns;
    }

    //only when a defined value is selected
    private void handleExistingEditPropertyChoice(PropertyItem item, EditValueButtonRefreshBehavior refreshBehavior,
            AjaxRequestTarget target, List<PredefinedValue> values, String valuesAsString) {
        Property property = item.getProperty();
        boolean closed = property.isClosedPredefinedValues();
        boolean multipleChoice = property.isMultipleChoice();
        boolean noPredefinedValues = property.getPredefinedValues().isEmpty();

        EditPropertyValueBasePanel editPropertyPropertyPanel;
        // Uses the same decision table as the add path, and passes the current values in the form
        // each panel expects.
        if (!multipleChoice && !closed && !noPredefinedValues) {
            //not multiple choice, not closed(auto complete), existing difined values
            PredefinedValue value = values.isEmpty() ? new PredefinedValue("", false) : values.get(0);
            editPropertyPropertyPanel =
                    new EditSingleOpenPredefinedPanel(refreshBehavior, item, value);
        } else if (!multipleChoice && closed) {
            //single choice - combo box
            PredefinedValue value = values.isEmpty() ? null : values.get(0);
            editPropertyPropertyPanel = new EditSingleClosedPanel(refreshBehavior, item, value);
        } else if (multipleChoice && closed) {
            //multiple choice - check box list
            editPropertyPropertyPanel = new EditMultiClosedPanel(refreshBehavior, item, values);
        } else {
            //no pre defined values - single open panel
            editPropertyPropertyPanel = new EditSingleOpenPanel(refreshBehavior, item, valuesAsString);
        }
        displayModalPanel(target, editPropertyPropertyPanel);
    }

    private void handleEditNonExistingProperty(EditValueButtonRefreshBehavior refreshBehavior,
            AjaxRequestTarget target, String propertyName, String valuesAsString) {
        final String invalidPropertyErrorMessage = "Please choose or enter a valid property to add";
        // A blank row name is rejected in the same way as on the add path.
        if (StringUtils.isBlank(propertyName)) {
            error(invalidPropertyErrorMessage);
            return;
        }
        //non existing property that dynamically added
        Property property = new Property();
        property.setName(propertyName);
        PropertyItem propertyItem = new PropertyItem(property, repoPath);

        EditSingleOpenPanel editPropertyPanel =
                new EditSingleOpenPanel(refreshBehavior, propertyItem, valuesAsString);
        displayModalPanel(target, editPropertyPanel);
    }
}
