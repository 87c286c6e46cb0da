// Stand-in for the server core: the Git LFS add-on as the core's SSH server calls it (git-lfs-authenticate).
package org.talleto.addon.gitlfs;

import org.apache.sshd.server.Command;
import org.talleto.addon.Addon;

public interface GitLfsAddon extends Addon {

    boolean isGitLfsCommand(String command);

    Command createGitLfsCommand(String command);
}
