/*
 * Minimal work context for Gems checksum work. It supplies a fixed context path, a temp directory
 * under the home's temp work dir, and system authentication switching. getRepo, getSubject and
 * getContextMap throw UnsupportedOperationException, so any code that uses this context must call
 * only the other methods.
 */
package org.talleto.addon.gems.repo;

import java.nio.file.Path;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.talleto.addon.common.repomd.WorkContextAuthenticationHelper;
import org.talleto.common.ArtifactoryHome;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;

@NoArgsConstructor
public class GemsChecksumWorkContext implements WorkContext {

    @Override
    public String getContextPath() {
        return "etags";
    }

    @Override
    public Repo getRepo() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public Object getSubject() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public Map<String, Object> getContextMap() {
        throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }

    @Override
    public Path getTempDirectory() {
        // Resolved on every call from the global home instance, so it follows whatever temp work
        // dir that instance currently reports.
        return ArtifactoryHome.get().getTempWorkDir().toPath();
    }

    @Override
    public void setSystem() {
        // Delegates to the shared helper, passing this context. Calls should be paired with
        // unsetSystem.
        WorkContextAuthenticationHelper.setSystem(this);
    }

    @Override
    public void unsetSystem() {
        WorkContextAuthenticationHelper.unsetSystem(this);
    }
}
