/*
 * Shows five counters for the displayed license models: approved, not found, unapproved, unknown
 * and neutral. Each counter is colored when it is non-zero. The counts are recomputed before every
 * render from the owning BuildLicensesPanel, so the summary follows whatever that panel currently
 * displays. The panel itself is also marked warn or approved from the same counts, using the
 * predicates in ModuleFilterHelper.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.help.HelpBubble;

public class SummaryPanel extends Panel {

    /**
     * Source of the displayed licenses. It is read again on every render rather than copied.
     */
    private final BuildLicensesPanel buildLicensesPanel;

    private Label unknownLicenses;
    private Label approved;
    private Label unapproved;
    private Label unfound;
    private Label neutral;

    /**
     * Every counter shows 0 until the first render replaces its model.
     */
    public SummaryPanel(String id, BuildLicensesPanel buildLicensesPanel) {
        super(id);
        this.buildLicensesPanel = buildLicensesPanel;
        String zero = String.valueOf("0");
        add(approved = new Label("approved", zero));
        add(unfound = new Label("unfound", zero));
        add(unapproved = new Label("unapproved", zero));
        add(unknownLicenses = new Label("unknown", zero));
        add(neutral = new Label("neutral", zero));
        add(new HelpBubble("summary.help", new ResourceModel("summary.help")));
    }

    @Override
    protected void onBeforeRender() {
        // Runs before super, so the labels hold their new counts and classes before the child
        // components render.
        updateLabels(buildLicensesPanel.getDisplayedLicenses());
        super.onBeforeRender();
    }

    private void updateLabels(Iterable<ModuleLicenseModelWicket> data) {
        int approvedSize = getIterableSize(Iterables.filter(data, ModuleFilterHelper.APPROVED_LICENSE));
        // Old color classes are removed first. The label persists between renders, so a class
        // added earlier would otherwise stay after its count drops to zero.
        removeCssClassFromComponent(approved);
        approved.setDefaultModel(Model.of(String.valueOf(approvedSize)));
        if (approvedSize > 0) {
            approved.add(new CssClass("green-listed-label"));
        }
        int unfoundSize = getIterableSize(Iterables.filter(data, ModuleFilterHelper.NOT_FOUND_LICENSE));
        removeCssClassFromComponent(unfound);
        unfound.setDefaultModel(Model.of(String.valueOf(unfoundSize)));
        if (unfoundSize > 0) {
            unfound.add(new CssClass("orange-listed-label"));
        }
        removeCssClassFromComponent(neutral);
        // Neutral models are counted before unapproved ones, because the unapproved figure
        // subtracts them.
        int neutralSize = getIterableSize(Iterables.filter(data, ModuleFilterHelper.NEUTRAL_MODEL));
        neutral.setDefaultModel(Model.of(String.valueOf(neutralSize)));
        if (neutralSize > 0) {
            neutral.add(new CssClass("gray-listed-label"));
        }
        int unApprovedSize = Iterables.size(Iterables.filter(data, ModuleFilterHelper.NOT_APPROVED_LICENSE));
        removeCssClassFromComponent(unapproved);
        // The shown figure is the unapproved count minus the neutral count: 5 unapproved models
        // and 2 neutral ones give 3.
        int trueNumberOfUnapprovedLicenses = unApprovedSize - neutralSize;
        unapproved.setDefaultModel(Model.of(String.valueOf(trueNumberOfUnapprovedLicenses)));
        if (unApprovedSize > 0) {
            unapproved.add(new CssClass("black-listed-label"));
        }
        int unknown = Iterables.size(Iterables.filter(data, ModuleFilterHelper.UNKNOWN_LICENSE));
        removeCssClassFromComponent(unknownLicenses);
        unknownLicenses.setDefaultModel(Model.of(String.valueOf(unknown)));
        if (unknown > 0) {
            unknownLicenses.add(new CssClass("black-listed-label"));
        }

        // The panel's own CssClass behaviors from the previous render are removed, so exactly one
        // of warn or approved is added below.
        List<CssClass> behaviors = getBehaviors(CssClass.class);
        if (behaviors != null && !behaviors.isEmpty()) {
            for (CssClass behavior : behaviors) {
                remove(behavior);
            }
        }
        // Equal unapproved and neutral counts, such as 2 and 2, with nothing not found or unknown,
        // leave the panel marked approved.
        if ((unApprovedSize > 0 && neutralSize != unApprovedSize) || unfoundSize > 0 || unknown > 0) {
            add(new CssClass("warn"));
        } else {
            add(new CssClass("approved"));
        }
    }

    /**
     * Removes every CssClass behavior from the component and leaves other behavior types in place.
     */
    private void removeCssClassFromComponent(Component component) {
        List<? extends Behavior> behaviors = component.getBehaviors();
        Iterable<? extends Behavior> cssBehaviors = Iterables.filter(behaviors, new Predicate<Behavior>() {
            @Override
            public boolean apply(@Nullable Behavior input) {
                return input instanceof CssClass;
            }
        });
        for (Behavior cssBehavior : cssBehaviors) {
            component.remove(cssBehavior);
        }
    }

    /**
     * Walks the whole iterable. Each filtered view passed in therefore iterates the data again.
     */
    private int getIterableSize(Iterable iterable) {
        return Iterables.size(iterable);
    }
}
