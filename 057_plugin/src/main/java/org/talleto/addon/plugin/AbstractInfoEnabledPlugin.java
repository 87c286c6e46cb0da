package org.talleto.addon.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.AuthorizationService;
import org.talleto.security.UserInfo;
import org.talleto.storage.security.service.UserGroupStoreService;

/**
 * Keeps the information map each named closure was registered with (version, description, httpMethod, users,
 * groups, params) and answers who may run it: an admin always; else a user named in "users" or a member of a group
 * named in "groups".
 */
public abstract class AbstractInfoEnabledPlugin implements InfoEnabledPlugin {

    private final Map<String, Map> infoByName = Maps.newLinkedHashMap();

    protected void registerPluginInfo(String name, Map info) {
        infoByName.put(name, info != null ? info : Collections.emptyMap());
    }

    @Override
    public List<PluginInfo> getPluginInfo() {
        List<PluginInfo> infos = Lists.newArrayList();
        infoByName.forEach((name, info) -> infos.add(new PluginInfo(name, info)));
        return infos;
    }

    protected boolean isPermittedToExecuted(String name) {
        AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
        if (authorizationService.isAdmin()) {
            return true;
        }
        Map info = infoByName.getOrDefault(name, Collections.emptyMap());
        String username = authorizationService.currentUsername();
        if (values(info.get("users")).contains(username)) {
            return true;
        }
        Collection<String> groups = values(info.get("groups"));
        UserInfo user = username == null ? null
                : ContextHelper.get().beanForType(UserGroupStoreService.class).findUser(username);
        return user != null && groups.stream().anyMatch(user::isInGroup);
    }

    /**
     * Whether the HTTP method is the one the closure was registered with (any when none was given; GET by default
     * of the caller).
     */
    protected boolean isMethodMatch(String name, String method) {
        Object httpMethod = infoByName.getOrDefault(name, Collections.emptyMap()).get("httpMethod");
        return httpMethod == null || method == null || httpMethod.toString().equalsIgnoreCase(method);
    }

    private static Collection<String> values(Object value) {
        List<String> values = Lists.newArrayList();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> values.add(String.valueOf(v)));
        } else if (value != null) {
            values.add(value.toString());
        }
        return values;
    }
}
