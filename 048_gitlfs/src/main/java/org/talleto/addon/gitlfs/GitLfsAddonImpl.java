/*
 * Spring component that recognizes SSH commands beginning with the git-lfs-authenticate name and
 * builds the command object that answers them, handing it the two injected services.
 * isGitLfsCommand does the prefix test; createGitLfsCommand does not repeat it, so callers test
 * first.
 */
package org.talleto.addon.gitlfs;

import org.apache.sshd.server.Command;
import org.talleto.addon.Addon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GitLfsAddonImpl implements GitLfsAddon, Addon {

    @Autowired
    UserGroupStoreService userGroupStoreService;
    @Autowired
    CentralConfigService centralConfigService;

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isGitLfsCommand(String command) {
        if (command != null) {
            // A prefix match only, so any text after the command name, valid or not, still returns
            // true here.
            return command.startsWith(GitLfsAuthenticateCommand.COMMAND_NAME);
        }
        return false;
    }

    @Override
    public Command createGitLfsCommand(String command) {
        return new GitLfsAuthenticateCommand(centralConfigService, userGroupStoreService, command);
    }
}
