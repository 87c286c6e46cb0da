/*
 * Renders checkboxes that choose which build scopes feed a license table, and whether dependencies
 * and published artifacts are included. Each change is reported through the overridable
 * updateModelInPanel hook. Two top-level checkboxes are bound by property name to the dependencies
 * and includePublishedArtifacts fields, and one checkbox per scope shares the selectedScopes set.
 * While the dependencies box is unchecked, its handler and the published box's handler send every
 * scope, and the per-scope boxes show as checked and disabled. Once it is checked, selectedScopes
 * is sent instead.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.IAjaxCallDecorator;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.build.BuildService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.ajax.NoAjaxIndicatorDecorator;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.panel.fieldset.FieldSetPanel;
import org.talleto.common.wicket.model.SelectedItemModel;
import org.jalrenor.build.api.Build;

/**
 * List all of the build scopes present in the build.
 */
public class BuildLicensesScopePanel extends FieldSetPanel {
    @SpringBean
    protected BuildService buildService;

    /**
     * Scopes found in the build, or the single "unspecified" fallback.
     */
    private Set<String> scopes;

    /**
     * Bound to its checkbox by field name through PropertyModel. The constructor's default
     * overwrites the initial value written here.
     */
    @WicketProperty
    protected boolean dependencies = true;

    @WicketProperty
    protected boolean includePublishedArtifacts = true;

    /**
     * Scopes ticked in the per-scope boxes. The same set object backs each box and is handed to
     * updateModelInPanel.
     */
    private Set<String> selectedScopes;

    public BuildLicensesScopePanel(String id, Build build) {
        // Both flags start off and every scope starts selected.
        this(id, build, false, false, null);
    }

    @SuppressWarnings({"AnonymousHasLambdaAlternative"})
    public BuildLicensesScopePanel(String id, Build build, boolean defaultIncludePublished,
            final boolean defaultDependencies, @Nullable Set<String> defaultSelectedScopes) {
        super(id);

        Form form = new SecureForm("form");

        //Get the scopes from the build
        scopes = buildService.findScopes(build);
        if (scopes.isEmpty()) {
            scopes = Sets.newHashSet("unspecified");
        }

        // A passed set is used as is rather than copied; without one, a fresh copy of all scopes
        // starts selected.
        selectedScopes = (defaultSelectedScopes != null) ? defaultSelectedScopes : Sets.newHashSet(scopes);

        StyledCheckbox includePublishedArtifacts = addCheckBox(form, "includePublishedArtifacts", defaultIncludePublished);
        final StyledCheckbox dependenciesCheckbox = addCheckBox(form, "dependencies", defaultDependencies);

        includePublishedArtifacts.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                if (!dependenciesCheckbox.isChecked()) {
                    // With dependencies off, the scope selection is ignored and every scope is
                    // sent.
                    updateModelInPanel(target, scopes);
                } else {
                    updateModelInPanel(target, selectedScopes);
                }
            }
        });

        final MarkupContainer scopesContainer = createScopesContainer(selectedScopes);
        form.add(scopesContainer);

        dependenciesCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                if (!dependenciesCheckbox.isChecked()) {
                    updateModelInPanel(target, scopes);
                } else {
                    updateModelInPanel(target, selectedScopes);
                }
                // The scope container is refreshed because its boxes' enabled and checked states
                // depend on dependencies.
                target.add(scopesContainer);
            }

            @Override
            protected IAjaxCallDecorator getAjaxCallDecorator() {
                return new NoAjaxIndicatorDecorator();
            }
        });

        add(form);
    }

    private MarkupContainer createScopesContainer(Set<String> selectedScopes) {
        WebMarkupContainer scopesContainer = new WebMarkupContainer("scopesContainer");
        scopesContainer.setOutputMarkupId(true);

        if (scopes.isEmpty()) {
            scopesContainer.setVisible(false);
            return scopesContainer;
        }

        RepeatingView scopesView = new RepeatingView("scopeCheckbox");
        scopesContainer.add(scopesView);
        for (final String scope : scopes) {
            StyledCheckbox checkbox = new StyledCheckbox(scopesView.newChildId(), new SelectedItemModel(selectedScopes, scope)) {
                @Override
                public boolean isEnabled() {
                    //noinspection RedundantIfStatement
                    if (dependencies && super.isEnabled()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean isChecked() {
                    //noinspection RedundantIfStatement
                    if (dependencies && !super.isChecked()) {
                        return false;
                    }
                    return true;
                }
            };
            checkbox.setLabel(Model.of(scope));
            checkbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
                @Override
                protected void onUpdate(AjaxRequestTarget target) {
                    updateModelInPanel(target, selectedScopes);
                }
            });
            scopesView.add(checkbox);
        }
        return scopesContainer;
    }

    /**
     * No-op hook; an owner overrides it to refilter its table when a checkbox changes.
     */
    protected void updateModelInPanel(AjaxRequestTarget target, Set<String> selectedScopes) {}

    private StyledCheckbox addCheckBox(Form form, String id, boolean checkByDefault) {
        StyledCheckbox checkbox = new StyledCheckbox(id, new PropertyModel(this, id));
        // PropertyModel targets the field named like the id, so this writes the default into that
        // field.
        checkbox.setDefaultModelObject(checkByDefault);
        checkbox.setOutputMarkupId(true);
        form.add(checkbox);
        form.add(new HelpBubble(id + ".help", new ResourceModel(id + ".help")));
        return checkbox;
    }

    public boolean isIncludePublishedArtifacts() {
        return includePublishedArtifacts;
    }

    public Set<String> getSelectedScopes() {
        return selectedScopes;
    }

    @Override
    public String getTitle() {
        return "Includes";
    }

}
