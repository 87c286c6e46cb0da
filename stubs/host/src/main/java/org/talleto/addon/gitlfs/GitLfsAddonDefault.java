// Stand-in for the server core: its default (unlicensed) Git LFS add-on, which knows no SSH command.
package org.talleto.addon.gitlfs;

import org.apache.sshd.server.Command;
import org.springframework.stereotype.Component;

@Component
public class GitLfsAddonDefault implements GitLfsAddon {

    @Override
    public boolean isGitLfsCommand(String command) {
        return false;
    }

    @Override
    public Command createGitLfsCommand(String command) {
        return null;
    }
}
