// Stand-in for the server core's web UI: the border around generated settings that offers to deploy them: a target
// repository, a target path (the settings' file name at first), a toolbar and the deployment link.
package org.talleto.webapp.wicket.page.home.settings.modal.editable;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.talleto.descriptor.repo.LocalRepoDescriptor;

public abstract class BaseSettingsProvisioningBorder extends Border {

    protected LocalRepoDescriptor selectedRepo;

    protected String deploymentPath;

    public BaseSettingsProvisioningBorder(String id, Form form, TextArea<String> content, String saveToFileName) {
        super(id);
        deploymentPath = saveToFileName;
        addToBorder(new DropDownChoice<LocalRepoDescriptor>("targetRepo", new PropertyModel<>(this, "selectedRepo"),
                new LoadableDetachableModel<List<? extends LocalRepoDescriptor>>() {
                    @Override
                    protected List<? extends LocalRepoDescriptor> load() {
                        return getDeployableRepoDescriptors();
                    }
                }, new ChoiceRenderer<>("key", "key")));
        addToBorder(new TextField<>("deploymentPath", new PropertyModel<String>(this, "deploymentPath")));
        addToBorder(newToolbar("toolbar"));
        addToBorder(getDeploymentLink("deploy", "Deploy", form, content));
    }

    protected abstract List<? extends LocalRepoDescriptor> getDeployableRepoDescriptors();

    protected abstract Component newToolbar(String id);

    protected abstract Component getDeploymentLink(String id, String title, Form form, TextArea<String> content);
}
