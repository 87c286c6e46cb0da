package org.talleto.addon.plugin;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * The delegate of an event block (download, upload, storage, build, replication): each named closure in it, e.g.
 * {@code afterCreate { item -> }}, is kept under its action type, {@code <Name>Action} in the package of the block.
 * A Groovy object, since a closure asks only those for the names it lacks.
 */
public abstract class ActionsPlugin extends GroovyObjectSupport {

    private final SetMultimap<Class<? extends PluginAction>, Closure> actionsByType;

    protected ActionsPlugin(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        this.actionsByType = actionsByType;
    }

    @SuppressWarnings("unchecked")
    public void methodMissing(String name, Object args) {
        Object[] argsArray = InvokerHelper.asArray(args);
        if (argsArray.length != 1 || !(argsArray[0] instanceof Closure)) {
            throw new IllegalArgumentException("The action '" + name + "' must be supplied with a closure.");
        }
        String typeName = "org.talleto.addon.plugin." + getClass().getPackage().getName()
                .substring("org.talleto.addon.plugin.".length()) + "." + StringUtils.capitalize(name) + "Action";
        Class<? extends PluginAction> type;
        try {
            type = (Class<? extends PluginAction>) Class.forName(typeName, true, PluginAction.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown action '" + name + "'.");
        }
        actionsByType.put(type, (Closure) argsArray[0]);
    }
}
