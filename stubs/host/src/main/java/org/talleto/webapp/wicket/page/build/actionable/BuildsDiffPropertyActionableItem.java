// Stand-in for the server core's web UI: a row of the diff of two builds: a property.
package org.talleto.webapp.wicket.page.build.actionable;

import org.talleto.api.build.diff.BuildsDiffPropertyModel;
import org.talleto.api.build.diff.BuildsDiffStatus;

public class BuildsDiffPropertyActionableItem extends BuildsDiffActionableItem {

    private final BuildsDiffPropertyModel model;

    public BuildsDiffPropertyActionableItem(BuildsDiffPropertyModel model) {
        this.model = model;
    }

    @Override
    public String getName() {
        return model.getKey() + "=" + model.getValue();
    }

    @Override
    public String getDiffName() {
        return model.getDiffValue() == null ? null : model.getKey() + "=" + model.getDiffValue();
    }

    @Override
    public BuildsDiffStatus getStatus() {
        return model.getStatus();
    }
}
