// Stand-in for the server core: the REST layer's role check of @RolesAllowed resources: "user" is any caller (the
// resources check the permissions themselves), "admin" an administrator, "ha" another node of the cluster.
package org.talleto.rest.common.provider;

import java.util.Arrays;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@Provider
public class RolesAllowedFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        RolesAllowed rolesAllowed = resourceInfo.getResourceMethod().getAnnotation(RolesAllowed.class);
        if (rolesAllowed == null) {
            rolesAllowed = resourceInfo.getResourceClass().getAnnotation(RolesAllowed.class);
        }
        if (rolesAllowed == null) {
            return;
        }
        String[] roles = rolesAllowed.value();
        context.register((ContainerRequestFilter) request -> {
            if (Arrays.stream(roles).noneMatch(RolesAllowedFeature::hasRole)) {
                request.abortWith(Response.status(Response.Status.FORBIDDEN)
                        .entity("Request requires one of the roles " + Arrays.toString(roles)).build());
            }
        }, Priorities.AUTHORIZATION);
    }

    private static boolean hasRole(String role) {
        if ("user".equals(role)) {
            return true;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .anyMatch(authority -> authority.getAuthority().equalsIgnoreCase(role));
    }
}
