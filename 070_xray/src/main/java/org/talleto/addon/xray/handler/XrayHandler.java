/*
 * Defines a per-format handler. handles() decides whether a repository path belongs to the
 * handler, and the four create methods turn event details into an XrayEvent. The two potential
 * methods give the file extensions and exact file names the handler wants indexed. In the handlers
 * here, a create method returns null for a path the handler does not claim.
 */
package org.talleto.addon.xray.handler;

import java.util.Set;

import org.talleto.addon.xray.XrayEventDetails;
import org.talleto.addon.xray.eventMsg.XrayEvent;
import org.talleto.repo.RepoPath;

public interface XrayHandler {

    XrayEvent createDeployEvent(XrayEventDetails eventDetails);

    XrayEvent createDeleteEvent(XrayEventDetails eventDetails);

    XrayEvent createCopyEvent(XrayEventDetails eventDetails);

    XrayEvent createMoveEvent(XrayEventDetails eventDetails);

    Set<String> potentialExtensionsForIndex();

    Set<String> potentialArtifactNamesForIndex();

    boolean handles(RepoPath itemPath);
}
