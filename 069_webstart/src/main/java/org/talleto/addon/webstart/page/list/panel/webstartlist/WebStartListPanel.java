/*
 * Shows launch links for the JNLP files reachable through one virtual repository. A search for
 * "*.jnlp" across all repositories is narrowed to files whose local or cached repository belongs
 * to that virtual repository. Each kept file is read, and JnlpUtils.isJavaFxApplet decides its
 * link type: an Ajax link that opens a modal applet preview, or a plain external link to the
 * file's URL. virtualRepoUrl is set in the constructor before any link is built, because both link
 * types call getItemPath, which reads it.
 */
package org.talleto.addon.webstart.page.list.panel.webstartlist;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.artifact.ArtifactSearchControls;
import org.talleto.api.search.artifact.ArtifactSearchResult;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableFileInfo;
import org.talleto.webapp.servlet.RequestUtils;
import org.talleto.webapp.wicket.page.browse.treebrowser.tabs.jnlp.JavafxAppletPreviewPanel;
import org.talleto.webapp.wicket.util.JnlpUtils;

@SuppressWarnings({"serial"})
public class WebStartListPanel extends TitledPanel {

    @SpringBean
    private SearchService searchService;

    @SpringBean
    private RepositoryService repositoryService;

    private String virtualRepoUrl;

    public WebStartListPanel(String id, VirtualRepoDescriptor descriptor) {
        super(id);
        add(new CssClass("jnlp-tab"));

        // constructing the virtual repo url
        String servletContextUrl = RequestUtils.getWicketServletContextUrl();
        String key = descriptor.getKey();
        // With a context URL ending in "/ctx" and key "apps", this gives ".../ctx/apps/". The
        // trailing slash lets getItemPath append a repository-relative path directly.
        virtualRepoUrl = servletContextUrl + "/" + key + "/";

        RepeatingView links = new RepeatingView("jnlpLink");
        add(links);
        // Every JNLP file's content is fetched here, at build time, to choose its link type, so
        // page construction cost grows with the number of files.
        List<FileInfo> jnlpFiles = getJnlpFiles(descriptor);
        for (FileInfo fileInfo : jnlpFiles) {
            String jnlpContent = repositoryService.getStringContent(fileInfo);
            boolean javaFxApplet = JnlpUtils.isJavaFxApplet(jnlpContent);
            if (javaFxApplet) {
                links.add(new LaunchAppletLink(links.newChildId(), fileInfo));
            } else {
                links.add(new WebStartLink(links.newChildId(), fileInfo));
            }
        }

        // No children in the repeating view means the filtered search found no JNLP file for this
        // repository.
        if (!links.iterator().hasNext()) {
            warn(String.format("No JNLP found in \"%s\" repository", key));
        }
    }

    private List<FileInfo> getJnlpFiles(VirtualRepoDescriptor descriptor) {
        ArtifactSearchControls controls = new ArtifactSearchControls();
        // The query is not restricted by repository. The loop below keeps only files from the
        // chosen virtual repository.
        controls.setQuery("*.jnlp");
        ItemSearchResults<ArtifactSearchResult> results = searchService.searchArtifacts(controls);
        List<ArtifactSearchResult> searchResults = results.getResults();
        List<FileInfo> jnlpFiles = new ArrayList<FileInfo>();
        for (ArtifactSearchResult result : searchResults) {
            ItemInfo itemInfo = result.getItemInfo();
            // Results whose item info is not a MutableFileInfo are skipped without notice.
            if (itemInfo instanceof MutableFileInfo) {
                FileInfo fileInfo = (FileInfo) itemInfo;
                // Maps the file's storing repository to the virtual repositories that contain it.
                // The file is kept only if the chosen descriptor is among them, as judged by the
                // list's contains.
                LocalRepoDescriptor repoDescriptor =
                        repositoryService.localOrCachedRepoDescriptorByKey(fileInfo.getRepoKey());
                List<VirtualRepoDescriptor> virtualRepoDescriptors =
                        repositoryService.getVirtualReposContainingRepo(repoDescriptor);
                if (virtualRepoDescriptors.contains(descriptor)) {
                    jnlpFiles.add(fileInfo);
                }
            }
        }
        return jnlpFiles;
    }

    private String getItemPath(ItemInfo itemInfo) {
        // For the example above, a repo path "com/x/app.jnlp" becomes
        // ".../ctx/apps/com/x/app.jnlp", so links point through the virtual repository, not the
        // storing one.
        return virtualRepoUrl + itemInfo.getRepoPath().getPath();
    }

    // An inner class rather than static, because its constructor calls the enclosing panel's
    // getItemPath.
    private class WebStartLink extends ExternalLink {

        private WebStartLink(String id, ItemInfo fileInfo) {
            super(id, getItemPath(fileInfo), String.format("Launch \"%s\" Web Start", fileInfo.getName()));
            add(new CssClass("webstart-link"));
        }
    }

    private class LaunchAppletLink extends TitledAjaxLink {

        /**
         * Only the file info is kept. The JNLP content is read again on each click rather than
         * held between requests.
         */
        private FileInfo fileInfo;

        private LaunchAppletLink(String id, FileInfo fileInfo) {
            super(id, String.format("View \"%s\" as Applet", fileInfo.getName()));
            add(new CssClass("applet-link"));
            this.fileInfo = fileInfo;
        }

        /**
         * Re-reads the JNLP content and builds applet info from it and the file's
         * virtual-repository URL. It then puts a JavafxAppletPreviewPanel into the modal handler
         * found for this link and shows it through the Ajax target.
         */
        public void onClick(AjaxRequestTarget target) {
            ModalHandler modalHandler = ModalHandler.getInstanceFor(this);
            String jnlpContent = repositoryService.getStringContent(fileInfo);
            String href = getItemPath(fileInfo);
            JnlpUtils.AppletInfo appletInfo = JnlpUtils.getAppletInfo(jnlpContent, href);
            BaseModalPanel panel = new JavafxAppletPreviewPanel(appletInfo);
            modalHandler.setModalPanel(panel);
            modalHandler.showAsPage(target);
        }
    }
}
