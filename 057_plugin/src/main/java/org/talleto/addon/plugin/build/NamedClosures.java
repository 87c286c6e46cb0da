/*
 * Keeps the closures a staging or promotion block defines, by name, and hands out per-call copies.
 * Inside the block each call such as release { ... } or release(info) { ... } lands in
 * methodMissing, which stores the closure and passes the info on to registerPluginInfo.
 */
package org.talleto.addon.plugin.build;

import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.talleto.addon.plugin.AbstractInfoEnabledPlugin;

/**
 * The staging and promotion blocks: each named closure, with or without an information map, kept by its name.
 */
abstract class NamedClosures extends AbstractInfoEnabledPlugin {

    protected final Map<String, Closure> closuresByName = Maps.newHashMap();

    public void methodMissing(String name, Object args) {
        Object[] argsArray = InvokerHelper.asArray(args);
        // One argument is the closure alone, two are the info map then the closure; a repeated
        // name replaces the earlier closure.
        if (argsArray.length == 1) {
            register(name, null, (Closure) argsArray[0]);
        } else if (argsArray.length == 2) {
            register(name, (Map) argsArray[0], (Closure) argsArray[1]);
        } else {
            throw new IllegalArgumentException("'" + name + "' must be supplied with a closure.");
        }
    }

    private void register(String name, Map info, Closure closure) {
        closuresByName.put(name, closure);
        registerPluginInfo(name, info);
    }

    /**
     * Null for an unknown name; otherwise a clone whose free names resolve on the given context
     * first, leaving the stored closure untouched.
     */
    protected Closure prepared(String name, Object context) {
        Closure closure = closuresByName.get(name);
        if (closure == null) {
            return null;
        }
        Closure clone = (Closure) closure.clone();
        clone.setResolveStrategy(Closure.DELEGATE_FIRST);
        clone.setDelegate(new org.talleto.addon.plugin.DefaultMethodsDelegate(context));
        return clone;
    }
}
