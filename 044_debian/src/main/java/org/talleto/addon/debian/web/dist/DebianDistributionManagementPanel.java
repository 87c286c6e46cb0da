/*
 * Builds a panel that tells users how to point APT at a Debian repository path. For a local
 * repository it adds a link to the public key download target and a curl line that feeds that key
 * to apt-key; for any other key it rewrites the path and adds an empty placeholder in place of the
 * link. It then appends a line adding a deb entry built from the servlet context URL and the
 * repository path, and shows the whole script in a shell syntax highlighter.
 */
package org.talleto.addon.debian.web.dist;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.links.TitledExternalLink;
import org.talleto.common.wicket.component.panel.fieldset.FieldSetPanel;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;
import org.talleto.util.PathUtils;

public class DebianDistributionManagementPanel extends FieldSetPanel {

    @SpringBean
    private AddonsManager addonsManager;

    @SpringBean
    private RepositoryService repositoryService;

    public DebianDistributionManagementPanel(String id, RepoPath path) {
        super(id);
        addDistributionPanel(path);
    }

    @Override
    public String getTitle() {
        return "Debian Repository";
    }

    private void addDistributionPanel(RepoPath path) {
        StringBuilder configureAptBuilder = new StringBuilder();
        String repoPath = path.toPath();
        if (isLocalRepository(path)) {
            String downloadTarget = addonsManager.addonByType(DebianAddon.class).getPublicKeyDownloadTarget();
            TitledExternalLink link = new TitledExternalLink("downloadLink", "Download Public Key", downloadTarget);
            link.add(new CssClass("item-link"));
            add(link);
            //Add public key to APT
            configureAptBuilder.append("# Add public key to APT\n");
            configureAptBuilder.append("curl ").append(downloadTarget).append(" | sudo apt-key add -\n");
        } else {
            // Only the first "-cache/" is replaced, for example "debs-cache/pool" becomes
            // "debs/pool".
            repoPath = repoPath.replaceFirst("-cache/", "/");
            // An empty container keeps the "downloadLink" markup id backed by a component when no
            // key link is shown.
            add(new WebMarkupContainer("downloadLink"));
        }

        //Configure APT
        configureAptBuilder.append("\n# Configure APT to use this repository\n");
        String servletContextUrl = HttpUtils.getServletContextUrl(WicketUtils.getHttpServletRequest());
        // Trailing slashes are trimmed so the deb line reads, for example, ".../debs
        // <your-distribution> <component>" rather than ".../debs/ <your-distribution>
        // <component>".
        repoPath = PathUtils.trimTrailingSlashes(repoPath);
        configureAptBuilder.append("sudo sh -c \"echo 'deb ").append(servletContextUrl).append("/").append(repoPath)
                .append(" <your-distribution> <component>' >> /etc/apt/sources.list\"");

        add(WicketUtils.getSyntaxHighlighter("configureApt", configureAptBuilder.toString(),
                Syntax.shellForDistManagement));
    }

    private boolean isLocalRepository(RepoPath path) {
        // A path counts as local only when the repository service finds a local descriptor for its
        // key; any other key gives null.
        return repositoryService.localRepoDescriptorByKey(path.getRepoKey()) != null;
    }
}
