// Stand-in for the server core: an SSH command that answers a client's authentication request with a JSON body
// (href and header) and exits.
package org.talleto.security.ssh.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SessionAware;
import org.apache.sshd.server.session.ServerSession;
import org.codehaus.jackson.map.ObjectMapper;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.request.RepoRequests;
import org.talleto.security.access.AccessService;
import org.talleto.storage.security.service.UserGroupStoreService;

public abstract class AbstractAuthenticateCommand implements Command, SessionAware {

    protected final CentralConfigService centralConfigService;
    protected final UserGroupStoreService userGroupStoreService;
    protected ServerSession serverSession;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exitCallback;

    protected AbstractAuthenticateCommand(CentralConfigService centralConfigService,
            UserGroupStoreService userGroupStoreService, String command) {
        this.centralConfigService = centralConfigService;
        this.userGroupStoreService = userGroupStoreService;
        parseCommandDetails(command);
    }

    protected abstract void parseCommandDetails(String command);

    protected abstract void sendAuthHeader() throws IOException;

    @Override
    public void start(Environment env) throws IOException {
        try {
            sendAuthHeader();
            exitCallback.onExit(0);
        } catch (RuntimeException | IOException e) {
            err.write((e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            err.flush();
            exitCallback.onExit(1, e.getMessage());
        }
    }

    /**
     * The server's URL: the configured urlBase, else the URL the server is reached at.
     */
    protected String getBaseUrl() {
        String urlBase = centralConfigService.getDescriptor().getUrlBase();
        if (urlBase != null && !urlBase.trim().isEmpty()) {
            return urlBase.trim();
        }
        return RepoRequests.getServletContextUrl();
    }

    /**
     * A new access token for the user.
     */
    protected CreatedTokenInfo generateUniqueToken(String username) {
        if (userGroupStoreService.findUser(username) == null) {
            throw new IllegalStateException("No such user: " + username);
        }
        return ContextHelper.get().beanForType(AccessService.class).createToken(UserTokenSpec.create(username), false);
    }

    /**
     * Writes {"href": ..., "header": {...}} and more fields of the response as one JSON line.
     */
    protected void writeResponse(Map<String, Object> response, Map<String, Object> header) throws IOException {
        response.put("header", header);
        out.write(new ObjectMapper().writeValueAsBytes(response));
        out.write('\n');
        out.flush();
    }

    @Override
    public void setSession(ServerSession session) {
        this.serverSession = session;
    }

    @Override
    public void setInputStream(InputStream in) {
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(ExitCallback callback) {
        this.exitCallback = callback;
    }

    @Override
    public void destroy() {
    }
}
