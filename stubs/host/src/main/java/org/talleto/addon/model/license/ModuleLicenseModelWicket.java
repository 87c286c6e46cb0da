// Stand-in for the server core's web UI: a row of the build licences table (a module licence that can be selected
// and acted on).
package org.talleto.addon.model.license;

import java.util.HashSet;
import java.util.Set;

import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.ModuleLicenseModel;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;
import org.talleto.webapp.actionable.action.ItemAction;

public class ModuleLicenseModelWicket extends RepoAwareActionableItemBase {

    private final ModuleLicenseModel model;
    private boolean selected;

    public ModuleLicenseModelWicket(ModuleLicenseModel model) {
        super(model.getRepoPath());
        this.model = model;
    }

    public ModuleLicenseModel getModel() {
        return model;
    }

    @Override
    public RepoPath getRepoPath() {
        return model.getRepoPath();
    }

    public String getId() {
        return model.getId();
    }

    public LicenseInfo getLicense() {
        return model.getLicense();
    }

    public void setLicense(LicenseInfo license) {
        model.setLicense(license);
    }

    public LicenseInfo getExtractedLicense() {
        return model.getExtractedLicense();
    }

    public boolean isNeutral() {
        return model.isNeutral();
    }

    public String getMd5() {
        return model.getMd5();
    }

    public String getSha1() {
        return model.getSha1();
    }

    public Set<String> getScopes() {
        return model.getScopes();
    }

    public String getScopeNames() {
        return model.getScopeNames();
    }

    public boolean isNotFound() {
        return model.isNotFound();
    }

    public boolean isOverridable() {
        return model.isOverridable();
    }

    public boolean hasConflicts() {
        return model.hasConflicts();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * No actions on a licence row besides its links.
     */
    public Set<ItemAction> getActions() {
        return new HashSet<>();
    }

    @Override
    public String getDisplayName() {
        return getId();
    }

    @Override
    public String getCssClass() {
        return "";
    }

    @Override
    public void filterActions(AuthorizationService authService) {
    }
}
