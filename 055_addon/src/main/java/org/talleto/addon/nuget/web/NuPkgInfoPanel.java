/*
 * Builds a read-only view of a NuGet package's spec, fetched through the NuGet service bean for
 * the given repo path. Every child id the markup expects is first added as an empty container and
 * later swapped for a real panel only when there is data to show, so each id always resolves. When
 * the spec or its metadata is missing, a message label replaces the empty label, the remaining ids
 * stay empty containers, and the constructor returns early. Otherwise a field panel is added, and
 * the dependency, framework assembly and reference lists (from the metadata) and the file list
 * (from the spec itself) each get a collapsible panel when non-empty.
 */
package org.talleto.addon.nuget.web;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.spec.NuSpecFile;
import org.talleto.addon.nuget.spec.NuSpecFrameworkAssembly;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.talleto.addon.nuget.spec.NuSpecPackage;
import org.talleto.common.wicket.behavior.collapsible.CollapsibleBehavior;
import org.talleto.repo.RepoPath;
import org.talleto.spring.InternalContextHelper;

public class NuPkgInfoPanel extends Panel {
    /**
     * Constructor
     *
     * @param panelId       - panel id
     * @param nuPkgRepoPath - repo path of the NuPkg
     */
    @SuppressWarnings({"unchecked"})
    public NuPkgInfoPanel(String panelId, RepoPath nuPkgRepoPath) {
        super(panelId);
        final InternalNuGetService nuGetService = InternalContextHelper.get().beanForType(InternalNuGetService.class);
        NuSpecPackage nuPkgSpec = nuGetService.getNuPkgSpec(nuPkgRepoPath);

        // On the success path this container is never replaced, so the label id renders with no
        // message.
        WebMarkupContainer emptyLabel = new WebMarkupContainer("emptyLabel");
        //Add as placeholder
        add(emptyLabel);

        if (nuPkgSpec == null || nuPkgSpec.getMetadata() == null) {
            String msg = "Not displaying NuPkg info tab: unable to assemble package spec (broken package?).";
            Label emptyLabelMessage = new Label("emptyLabel", msg);
            // The placeholder was added to this panel first because Wicket's replaceWith needs a
            // component that already has a parent.
            emptyLabel.replaceWith(emptyLabelMessage);

            // Each remaining id is still registered here even though nothing is shown, since the
            // markup refers to all of them.
            add(new WebMarkupContainer("fieldPanel"));
            add(new WebMarkupContainer("dependenciesPanel"));
            add(new WebMarkupContainer("frameworkAssembliesPanel"));
            add(new WebMarkupContainer("referencesPanel"));
            add(new WebMarkupContainer("filesPanel"));
            return;
        }
        // Built only after the null checks above, so the field panel always receives a spec with
        // metadata.
        NuPkgInfoFieldPanel fieldPanel = new NuPkgInfoFieldPanel("fieldPanel", nuPkgSpec);
        add(fieldPanel);

        NuSpecMetadata metadata = nuPkgSpec.getMetadata();

        // The placeholder is added before the list is checked; a null or empty list leaves this
        // empty container in place.
        WebMarkupContainer dependenciesPlaceHolder = new WebMarkupContainer("dependenciesPanel");
        add(dependenciesPlaceHolder);
        // Raw list: the element type is not checked here and is handed unchanged to the
        // dependencies panel.
        List dependencies = metadata.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            NuPkgInfoDependenciesPanel panelToReplaceWith = new NuPkgInfoDependenciesPanel("dependenciesPanel",
                    dependencies);
            panelToReplaceWith.add(new CollapsibleBehavior());
            dependenciesPlaceHolder.replaceWith(panelToReplaceWith);
        }

        WebMarkupContainer frameworkAssembliesPlaceHolder = new WebMarkupContainer("frameworkAssembliesPanel");
        add(frameworkAssembliesPlaceHolder);
        List<NuSpecFrameworkAssembly> frameworkAssemblies = metadata.getFrameworkAssemblies();
        if (frameworkAssemblies != null && !frameworkAssemblies.isEmpty()) {
            NuPkgInfoFrameworkAssembliesPanel panelToReplaceWith = new NuPkgInfoFrameworkAssembliesPanel(
                    "frameworkAssembliesPanel",
                    frameworkAssemblies);
            panelToReplaceWith.add(new CollapsibleBehavior());
            frameworkAssembliesPlaceHolder.replaceWith(panelToReplaceWith);
        }

        WebMarkupContainer referencesPlaceHolder = new WebMarkupContainer("referencesPanel");
        add(referencesPlaceHolder);
        // May hold plain references and reference groups; NuPkgInfoReferencesPanel flattens both
        // kinds into table rows.
        List references = metadata.getReferences();
        if (references != null && !references.isEmpty()) {
            NuPkgInfoReferencesPanel panelToReplaceWith = new NuPkgInfoReferencesPanel("referencesPanel", references);
            panelToReplaceWith.add(new CollapsibleBehavior());
            referencesPlaceHolder.replaceWith(panelToReplaceWith);
        }

        WebMarkupContainer filesPlaceHolder = new WebMarkupContainer("filesPanel");
        add(filesPlaceHolder);
        // Unlike the three lists above, files are read from the package spec rather than its
        // metadata.
        List<NuSpecFile> files = nuPkgSpec.getFiles();
        if (files != null && !files.isEmpty()) {
            NuPkgInfoFilesPanel panelToReplaceWith = new NuPkgInfoFilesPanel("filesPanel", files);
            panelToReplaceWith.add(new CollapsibleBehavior());
            filesPlaceHolder.replaceWith(panelToReplaceWith);
        }
    }
}
