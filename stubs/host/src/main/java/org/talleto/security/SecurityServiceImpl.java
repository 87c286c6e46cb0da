// Stand-in for the server core: users and their permissions from the start's settings, and password login.
// Settings: users=<name>,...; user.<name>.password, user.<name>.email, user.<name>.admin=true|false,
// user.<name>.permissions=READ,DEPLOY,DELETE,ANNOTATE,MANAGE (on every repository; an admin has them all);
// anonymous.permissions=... for requests without credentials (none when unset).
package org.talleto.security;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.talleto.repo.RepoPath;
import org.talleto.storage.security.service.UserGroupStoreService;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Service
public class SecurityServiceImpl implements UserGroupStoreService, InternalSecurityService, AuthorizationService,
        AuthenticationManager {

    private final Map<String, UserInfo> users = new LinkedHashMap<>();
    private final Map<String, Set<ArtifactoryPermission>> permissions = new LinkedHashMap<>();
    private final Set<ArtifactoryPermission> anonymousPermissions;

    public SecurityServiceImpl() {
        ArtifactoryProperties settings = ArtifactoryHome.get().getArtifactoryProperties();
        for (String name : StringUtils.split(settings.getProperty("users", ""), ',')) {
            name = name.trim();
            boolean admin = Boolean.parseBoolean(settings.getProperty("user." + name + ".admin", "false"));
            users.put(name, new UserInfoBuilder(name)
                    .password(settings.getProperty("user." + name + ".password", null))
                    .email(settings.getProperty("user." + name + ".email", null))
                    .admin(admin)
                    .build());
            permissions.put(name, admin ? EnumSet.allOf(ArtifactoryPermission.class)
                    : parse(settings.getProperty("user." + name + ".permissions", "")));
        }
        anonymousPermissions = parse(settings.getProperty("anonymous.permissions", ""));
    }

    private static Set<ArtifactoryPermission> parse(String list) {
        Set<ArtifactoryPermission> set = EnumSet.noneOf(ArtifactoryPermission.class);
        Arrays.stream(StringUtils.split(list, ',')).map(String::trim)
                .forEach(p -> set.add(ArtifactoryPermission.valueOf(p.toUpperCase())));
        return set;
    }

    @Override
    public UserInfo findUser(String username) {
        return username == null ? null : users.get(username);
    }

    @Override
    public String createEncryptedPasswordIfNeeded(UserInfo user, String password) {
        return password;
    }

    /**
     * A Spring Security UserDetails of a stored user, for authentications made from a token.
     */
    public UserDetails userDetails(String username) {
        UserInfo user = users.get(username);
        boolean admin = user != null && user.isAdmin();
        return new User(username, "", admin ? Arrays.asList(new SimpleGrantedAuthority("admin"),
                new SimpleGrantedAuthority("user")) : Collections.singletonList(new SimpleGrantedAuthority("user")));
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        String name = authentication.getName();
        String password = authentication.getCredentials() == null ? null : authentication.getCredentials().toString();
        UserInfo user = findUser(name);
        if (user == null || user.getPassword() == null || password == null || !MessageDigest.isEqual(
                user.getPassword().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
            throw new BadCredentialsException("Bad credentials for user '" + name + "'");
        }
        UserDetails details = userDetails(name);
        return new UsernamePasswordAuthenticationToken(details, password, details.getAuthorities());
    }

    private Set<ArtifactoryPermission> currentPermissions() {
        String username = currentUsername();
        return UserInfo.ANONYMOUS.equals(username) ? anonymousPermissions
                : permissions.getOrDefault(username, EnumSet.noneOf(ArtifactoryPermission.class));
    }

    @Override
    public boolean isAdmin() {
        UserInfo user = findUser(currentUsername());
        return user != null && user.isAdmin();
    }

    @Override
    public boolean hasPermission(ArtifactoryPermission permission) {
        return currentPermissions().contains(permission);
    }

    @Override
    public boolean canRead(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.READ);
    }

    @Override
    public boolean canDeploy(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.DEPLOY);
    }

    @Override
    public boolean canDelete(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.DELETE);
    }

    @Override
    public boolean canAnnotate(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.ANNOTATE);
    }

    @Override
    public boolean canManage(RepoPath repoPath) {
        return hasPermission(ArtifactoryPermission.MANAGE);
    }

    @Override
    public String currentUsername() {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return UserInfo.ANONYMOUS;
        }
        Object principal = authentication.getPrincipal();
        return principal instanceof UserDetails ? ((UserDetails) principal).getUsername() : authentication.getName();
    }

    @Override
    public boolean isAnonymous() {
        return UserInfo.ANONYMOUS.equals(currentUsername());
    }
}
