/*
 * Holds one license request row for display: license name, id, status and scopes, tied to a
 * repository path through the base class, plus an optional request info set afterwards. Equality
 * and hashing use the id, license name and repository path only. The id doubles as the display
 * name. The show-in-tree action is offered only when a path exists and the caller may read it.
 */
package org.talleto.addon.blackduck.wicket.build.licenses;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.talleto.util.PathUtils;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;
import org.talleto.webapp.actionable.action.ShowInTreeAction;

public class BlackDuckRequestView extends RepoAwareActionableItemBase {

    private String id;
    private String licenseName;
    /**
     * Scopes are kept as one flattened string rather than a collection; the setter takes a list
     * and flattens it through PathUtils instead of the Joiner used by the constructor.
     */
    private String scopes;
    private String status;

    private BlackDuckRequestInfo requestInfo;

    public BlackDuckRequestView(String licenseName, String id,
                                RepoPath repoPath, String status, Set<String> scopes) {
        super(repoPath);
        this.licenseName = licenseName;
        this.id = id;
        this.status = status;
        // For scopes {"compile", "test"} this stores "compile,test", in the set's iteration order;
        // Guava's Joiner throws on a null set or a null element.
        this.scopes = Joiner.on(",").join(scopes);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = PathUtils.collectionToDelimitedString(scopes);
    }

    public BlackDuckRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(BlackDuckRequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BlackDuckRequestView that = (BlackDuckRequestView) o;

        // The id and license name must be non-null here, or this throws NullPointerException;
        // status, scopes and request info do not affect equality.
        if (!getId().equals(that.getId())) {
            return false;
        }
        if (!licenseName.equals(that.licenseName)) {
            return false;
        }
        if (getRepoPath() != null ? !getRepoPath().equals(that.getRepoPath()) : that.getRepoPath() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal views hash alike; a null repository
        // path simply adds nothing.
        int result = 31 * getId().hashCode();
        result = 31 * result + licenseName.hashCode();
        if (getRepoPath() != null) {
            result = 31 * result + getRepoPath().hashCode();
        }
        return result;
    }

    @Override
    public String getDisplayName() {
        return getId();
    }

    @Override
    public String getCssClass() {
        return null;
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        // canRead is consulted only for a non-null path.
        if (getRepoPath() != null && authService.canRead(getRepoPath())) {
            getActions().add(new ShowInTreeAction());
        }
    }

    /**
     * Guava function reading the status, usable for transforming or indexing lists of views; a
     * null view maps to null.
     */
    public static final Function<BlackDuckRequestView, String> $status = new Function<BlackDuckRequestView, String>() {
        @Override
        public String apply(@Nullable BlackDuckRequestView input) {
            return input != null ? input.getStatus() : null;
        }
    };
}
