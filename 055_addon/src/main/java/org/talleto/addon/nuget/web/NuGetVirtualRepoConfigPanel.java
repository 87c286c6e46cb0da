/*
 * Builds the NuGet section of a virtual repository's config form: a checkbox bound to the
 * descriptor, a URL label supplied by the NuGet web addon and a help bubble, all inside a titled
 * border. Clicking the checkbox sends an Ajax update that writes the value into the descriptor and
 * shows or hides the URL label without reloading the page.
 */
package org.talleto.addon.nuget.web;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.NuGetWebAddon;
import org.talleto.common.wicket.behavior.border.TitledBorderBehavior;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;

@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class NuGetVirtualRepoConfigPanel extends Panel {

    /**
     * Injected by Wicket's Spring integration; the constructor reads it, so injection must already
     * be in place at that point.
     */
    @SpringBean
    private AddonsManager addonsManager;

    public NuGetVirtualRepoConfigPanel(String panelId, VirtualRepoDescriptor repoDescriptor) {
        super(panelId);

        // The compound model binds children by id, so the checkbox with id enableNuGetSupport
        // reads and writes that property of repoDescriptor.
        Form form = new SecureForm("form", new CompoundPropertyModel(repoDescriptor));

        WebMarkupContainer nuGetBorder = new WebMarkupContainer("nuGetBorder");

        nuGetBorder.add(new TitledBorderBehavior("fieldset-border", "NuGet"));

        NuGetWebAddon nuGetWebAddon = addonsManager.addonByType(NuGetWebAddon.class);
        final Label nuGetUrlLabel = nuGetWebAddon.getNuGetUrlLabel(repoDescriptor);
        nuGetBorder.add(nuGetUrlLabel);

        final StyledCheckbox enableCheckbox = new StyledCheckbox("enableNuGetSupport").
                setTitle("Enable NuGet Support");
        enableCheckbox.setOutputMarkupId(true);
        enableCheckbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // By the time onUpdate runs, the behavior has already stored the submitted value,
                // and the label's visibility follows it; adding the label to the target re-renders
                // only that component.
                boolean enabled = enableCheckbox.isChecked();
                nuGetUrlLabel.setVisible(enabled);
                target.add(nuGetUrlLabel);
            }
        });
        nuGetBorder.add(enableCheckbox);

        nuGetBorder.add(new HelpBubble("enableNuGetSupport.help", "Mark to handle NuGet requests, " +
                "unifying packages from all NuGet-enabled repositories."));

        form.add(nuGetBorder);

        add(form);
    }
}
