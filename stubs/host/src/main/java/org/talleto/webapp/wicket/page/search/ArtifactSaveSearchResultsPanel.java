// Stand-in for the server core's web UI: the search pages' form that saves the current results under a name in the
// web session (or adds them to, subtracts them from, intersects them with a saved set); subclasses make the links.
package org.talleto.webapp.wicket.page.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonType;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.webapp.wicket.application.ArtifactoryWebSession;

public abstract class ArtifactSaveSearchResultsPanel extends Panel {

    @SpringBean
    protected AuthorizationService authorizationService;

    protected String resultName;
    protected boolean completeVersion;
    private final AddonType requestingAddon;
    private String tooltipMessage;

    protected ArtifactSaveSearchResultsPanel(String id, IModel model, AddonType requestingAddon) {
        super(id, model);
        this.requestingAddon = requestingAddon;
        setOutputMarkupId(true);
        Form<Void> form = new Form<>("saveResultsForm");
        add(form);
        form.add(newResultCombo("resultName"));
        form.add(new StyledCheckbox("completeVersion", new PropertyModel<Boolean>(this, "completeVersion"))
                .setTitle("Complete Version"));
        form.add(createSaveResultsLink("saveResultsLink", "Save"));
        form.add(createAddResultsLink("addResultsLink", "Add"));
        form.add(createSubtractResultsLink("subtractResultsLink", "Subtract"));
        form.add(createIntersectResultsLink("intersectResultsLink", "Intersect"));
        add(new AttributeModifier("title", new PropertyModel<String>(this, "tooltipMessage")));
        postInit();
    }

    @Override
    protected void onBeforeRender() {
        updateState();
        super.onBeforeRender();
    }

    protected abstract Component newResultCombo(String id);

    protected abstract void postInit();

    protected abstract TitledAjaxSubmitLink createSubtractResultsLink(String id, String title);

    protected abstract TitledAjaxSubmitLink createAddResultsLink(String id, String title);

    protected abstract TitledAjaxSubmitLink createSaveResultsLink(String id, String title);

    protected abstract Component createIntersectResultsLink(String id, String title);

    /**
     * Enables or disables the links by the name, the results and the user's permissions.
     */
    public abstract void updateState();

    public AddonType getRequestingAddon() {
        return requestingAddon;
    }

    /**
     * The names of the saved search results of the web session.
     */
    public List<String> getSearchNameChoices() {
        return new ArrayList<>(ArtifactoryWebSession.get().getResultNames());
    }

    /**
     * The name as it is kept in the session: without surrounding blanks.
     */
    protected void encodeResultName() {
        resultName = StringUtils.trim(resultName);
    }

    protected void setAllEnable(boolean enabled) {
        get("saveResultsForm").setEnabled(enabled);
    }

    protected void setTooltipMessage(String tooltipMessage) {
        this.tooltipMessage = tooltipMessage;
    }

    public String getTooltipMessage() {
        return tooltipMessage;
    }

    /**
     * Updates the links' state when the name changes in the browser.
     */
    protected class UpdateStateBehavior extends AjaxFormComponentUpdatingBehavior {

        public UpdateStateBehavior(String event) {
            super(event);
        }

        @Override
        protected void onUpdate(AjaxRequestTarget target) {
            updateState();
            target.add(ArtifactSaveSearchResultsPanel.this);
        }
    }
}
