// Stand-in for the server core's web UI: the panel that keeps a build's artifacts and/or dependencies (of the scopes
// chosen) as a named search result of the web session: a name, two check boxes, the scopes and the save, add, subtract
// and intersect links, which the subclass makes (here all are off: keeping results is the search add-on's).
package org.talleto.webapp.wicket.page.build.tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.CheckBoxMultipleChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.string.Strings;
import org.jalrenor.build.api.Build;
import org.talleto.addon.AddonType;
import org.talleto.api.build.BuildService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;

public class BuildSearchResultsPanel extends Panel {

    @SpringBean
    protected AuthorizationService authorizationService;

    @SpringBean
    protected BuildService buildService;

    protected final AddonType requestingAddon;
    protected final Build build;
    protected String resultName;
    protected boolean artifacts = true;
    protected boolean dependencies;
    protected Set<String> scopes;
    protected Set<String> selectedScopes;
    private String tooltipMessage;

    public BuildSearchResultsPanel(AddonType requestingAddon, Build build) {
        super("saveSearchResultsPanel");
        this.requestingAddon = requestingAddon;
        this.build = build;
        scopes = buildService.findScopes(build);
        selectedScopes = new TreeSet<>(scopes);
        setOutputMarkupId(true);

        Form<Void> form = new Form<>("saveResultsForm");
        add(form);
        form.add(newResultCombo("resultName"));
        form.add(new StyledCheckbox("artifacts", new PropertyModel<Boolean>(this, "artifacts")).setOutputMarkupId(true));
        form.add(new StyledCheckbox("dependencies", new PropertyModel<Boolean>(this, "dependencies"))
                .setOutputMarkupId(true));
        form.add(new CheckBoxMultipleChoice<String>("scopes", new PropertyModel<List<String>>(this, "selectedScopesList"),
                new ArrayList<>(scopes)));
        form.add(createSaveResultsLink("saveResultsLink", "Save").setOutputMarkupId(true));
        form.add(createAddResultsLink("addResultsLink", "Add").setOutputMarkupId(true));
        form.add(createSubtractResultsLink("subtractResultsLink", "Subtract").setOutputMarkupId(true));
        form.add(createIntersectResultsLink("intersectResultsLink", "Intersect").setOutputMarkupId(true));
        postInit();
        updateState();
    }

    public List<String> getSelectedScopesList() {
        return new ArrayList<>(selectedScopes);
    }

    public void setSelectedScopesList(List<String> selected) {
        selectedScopes = new TreeSet<>(selected);
    }

    protected Component newResultCombo(String id) {
        return new ComboBox(id, new PropertyModel<String>(this, id), getSearchNameChoices()).setEnabled(false);
    }

    protected void postInit() {
    }

    protected Component createSaveResultsLink(String id, String title) {
        return new WebMarkupContainer(id).setEnabled(false);
    }

    protected Component createAddResultsLink(String id, String title) {
        return new WebMarkupContainer(id).setEnabled(false);
    }

    protected Component createSubtractResultsLink(String id, String title) {
        return new WebMarkupContainer(id).setEnabled(false);
    }

    protected Component createIntersectResultsLink(String id, String title) {
        return new WebMarkupContainer(id).setEnabled(false);
    }

    /**
     * Turns the links and check boxes on or off as the name and the user allow (here: all off).
     */
    public void updateState() {
        setAllEnable(false);
    }

    /**
     * The names of the search results kept in the web session.
     */
    protected List<String> getSearchNameChoices() {
        return new ArrayList<>(ArtifactoryWebSession.get().getResultNames());
    }

    /**
     * Escapes the markup in the result name (it is shown in messages that keep their markup).
     */
    protected void encodeResultName() {
        resultName = resultName == null ? null : Strings.escapeMarkup(resultName).toString();
    }

    protected void setAllEnable(boolean enabled) {
        Form<?> form = (Form<?>) get("saveResultsForm");
        form.visitChildren((component, visit) -> component.setEnabled(enabled));
    }

    protected void setTooltipMessage(String tooltipMessage) {
        this.tooltipMessage = tooltipMessage;
    }

    public String getTooltipMessage() {
        return tooltipMessage;
    }
}
