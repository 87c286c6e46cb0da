package org.talleto.addon.plugin.realms;

import com.google.common.collect.Sets;

import groovy.lang.Closure;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.addon.plugin.TypeUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.security.RealmAwareAuthenticationManager;
import org.talleto.security.RealmAwareAuthenticationProvider;
import org.talleto.security.RealmPolicy;
import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.util.StringUtils;

public class RealmsPluginImpl implements RealmsPlugin {
    private static final Logger _log = LoggerFactory.getLogger(RealmsPluginImpl.class);

    /**
     * Names of realms added so far; used for auto naming and for the override log.
     */
    private Set<String> _realms = Sets.newHashSet();
    private ArtifactoryContext _context;

    public RealmsPluginImpl(ArtifactoryContext context) {
        _context = context;
    }

    /**
     * Each undeclared method in the realms block defines a realm named after the method: either a
     * closure alone, or a config map and a closure.
     */
    @SuppressWarnings({"unchecked"})
    public void methodMissing(String name, Object args) {
        Object[] arr = InvokerHelper.asArray(args);
        // The realm has only a closure
        if (arr.length == 1) {
            Closure cl = (Closure) arr[0];
            addRealm(name, null, cl);
        } else if (arr.length == 2) {
            // The realm has configuration params and a closure
            Map map = (Map) arr[0];
            Closure cl = (Closure) arr[1];
            addRealm(name, map, cl);
        } else {
            throw new IllegalArgumentException("A realm must be supplied with an execution closure.");
        }
    }

    /**
     * Adds a new realm according to the given params
     *
     * @param realmName The name that will be assigned to the realm.
     *                  If such a realm exists, it will be overridden.
     * @param args      The additional arguments for the realm scheduling details
     * @param closure   The closure to execute upon authentication
     */
    @SuppressWarnings({"unchecked"})
    private void addRealm(String realmName, Map args, Closure closure) {
        String newRealmName;

        if (!StringUtils.hasLength(realmName)) {
            // Auto names count the known realms; with one realm added the name is relam#1.
            newRealmName = "relam#" + _realms.size();
            _log.info("Realm has no valid name. Auto assigned the name: {}.", newRealmName);
        } else {
            if (_realms.contains(realmName)) {
                _log.info("Overriding existing realm with name. '" + realmName + "'.");
            }
            newRealmName = realmName;
        }

        // By default users are auto created and the policy is SUFFICIENT, unless the map says
        // otherwise.
        boolean autoCreateUsers = true;
        RealmPolicy realmPolicy = RealmPolicy.SUFFICIENT;

        if (args != null) {
            Object autoCreateUsersVal = args.get("autoCreateUsers");
            if (autoCreateUsersVal != null) {
                autoCreateUsers = TypeUtils.toBoolean(autoCreateUsersVal);
            }

            Object policy = args.get("realmPolicy");
            if (policy != null) {
                // Groovy coerces the value, so a string naming an enum constant is accepted.
                realmPolicy = DefaultGroovyMethods.asType(policy, RealmPolicy.class);
            }
        }

        // The clone goes to the provider, which sets its own delegate on it.
        Closure clone = (Closure) closure.clone();
        RealmAwareAuthenticationProvider provider = new PluggableAuthenticationProvider(newRealmName, clone,
                autoCreateUsers, realmPolicy, _context);
        RealmAwareAuthenticationManager authenticationManager =
                _context.beanForType(RealmAwareAuthenticationManager.class);
        authenticationManager.addRealmAwareAuthenticationProvider(provider);

        /**
         * Reorder pluggable authentication providers - we want to have only pluggables authentication provider at the
         * beginning of the providers list (will be most prioritized if searching the provider list linearly)
         * also, if the provider is already exist we should replace it with the new one.
         * The final list will look like this [PluggableAuthProvider, PluggableAuthProvider, AuthenProvier ...]
         */

        List<AuthenticationProvider> providers = authenticationManager.getProviders();
        //For locating the position of the first non pluggable authentication provider
        int pos = 0;
        boolean foundExisting = false;


        // Scans the leading run of pluggable providers; pos stops at one with the same realm or at
        // the first non-pluggable provider. With [P(a), P(b), Other], adding b replaces index 1
        // and adding c inserts at index 2.
        for (AuthenticationProvider existingProvider : providers) {
            if (existingProvider instanceof PluggableAuthenticationProvider) {
                if (((PluggableAuthenticationProvider) existingProvider).getRealm().equals(newRealmName)) {
                    foundExisting = true;
                    break;
                }
            } else {
                break;
            }
            pos++;
        }
        if (foundExisting) {
            //Exact same plugin provider, get rid of the older and put the newer ant its place to maintain order
            providers.set(pos, provider);
        } else {
            //Just insert it at the pluggable providers "tail" position
            providers.add(pos, provider);
        }
        _realms.add(newRealmName);
    }
}
