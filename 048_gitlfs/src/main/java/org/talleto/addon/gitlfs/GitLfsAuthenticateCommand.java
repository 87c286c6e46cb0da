/*
 * Handles a git-lfs-authenticate SSH command by parsing it into a repository key, an operation and
 * an optional blob digest, then replying with the LFS endpoint URL and a bearer token for the
 * session user. The constructor passes the raw command text to the base class. The parsed details
 * are kept in the command field, which sendAuthHeader reads. A null there means the text did not
 * match the expected form.
 */
package org.talleto.addon.gitlfs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.security.ssh.UsernameAttributeKey;
import org.talleto.security.ssh.command.AbstractAuthenticateCommand;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.jalrenor.client.util.PathUtils;

public class GitLfsAuthenticateCommand extends AbstractAuthenticateCommand {

    public static final String COMMAND_NAME = "git-lfs-authenticate";
    /**
     * For example, "git-lfs-authenticate artifactory/lfs upload abc" gives group 1 "lfs" (the part
     * after the literal artifactory/ prefix), group 2 "upload" and group 3 " abc", with its space.
     * matches() requires the whole string to fit, so a fourth token makes parsing fail.
     */
    private static final Pattern COMMAND_PATTERN =
            Pattern.compile(COMMAND_NAME + " artifactory/([^\\s]+) ([^\\s]+)( [^\\s]*)?");
    private GitLfsCommandDetails command;

    public GitLfsAuthenticateCommand(CentralConfigService centralConfigService,
            UserGroupStoreService userGroupStoreService, String command) {
        super(centralConfigService, userGroupStoreService, command);
    }

    @Override
    protected void parseCommandDetails(String command) {
        Matcher matcher = COMMAND_PATTERN.matcher(command);
        if (!matcher.matches()) {
            this.command = null;
            return;
        }
        GitLfsCommandDetails gitLfsCommandDetails = new GitLfsCommandDetails();
        gitLfsCommandDetails.repoKey = matcher.group(1);
        gitLfsCommandDetails.operation = matcher.group(2);
        String blob = matcher.group(3);
        if (blob != null) {
            // A lone trailing space matches group 3 as " ", which becomes an empty digest rather
            // than null.
            blob = blob.substring(1);  //remove the preceding space
        }
        gitLfsCommandDetails.blobDigest = blob;
        this.command = gitLfsCommandDetails;
    }

    @Override
    protected void sendAuthHeader() throws IOException {
        // A command that failed to parse is only reported here, as an IOException, not at parse
        // time.
        if (command == null) {
            throw new IOException("Invalid " + COMMAND_NAME + " command");
        }
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> header = new HashMap<>();

        setResponseHeaderAndData(response, header);

        writeResponse(response, header);
    }

    /**
     * Constructs the {@code header} response parameter and the {@code response} object data
     *
     * @param response Will be filled with the LFS endpoint href
     * @param header   Will be filled with the bearer Authorization header
     */
    private void setResponseHeaderAndData(Map<String, Object> response, Map<String, Object> header) {
        String urlBase = getBaseUrl();

        // The repository key becomes the last segment under api/lfs/ of the configured base URL.
        response.put("href", PathUtils.addTrailingSlash(urlBase) + "api/lfs/" + command.repoKey);
        String username = serverSession.getAttribute(new UsernameAttributeKey());
        // A new token is generated on every call for the username stored on the SSH session.
        CreatedTokenInfo tokenInfo = generateUniqueToken(username);
        header.put("Authorization", "Bearer " + tokenInfo.getTokenValue());
    }
}
