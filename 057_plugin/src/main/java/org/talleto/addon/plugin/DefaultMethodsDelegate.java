package org.talleto.addon.plugin;

import groovy.lang.GroovyObjectSupport;
import groovy.lang.MissingPropertyException;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * The delegate of a plugin closure while it runs: the closure's free names (status, message, groups, user...) are
 * read, set and called on the context object of the run; what the context lacks goes on to the script.
 */
public class DefaultMethodsDelegate extends GroovyObjectSupport {

    private final Object context;

    public DefaultMethodsDelegate(Object context) {
        this.context = context;
    }

    public Object getCtx() {
        return context;
    }

    public Object propertyMissing(String name) {
        if (context == null) {
            throw new MissingPropertyException(name, DefaultMethodsDelegate.class);
        }
        return InvokerHelper.getProperty(context, name);
    }

    public void propertyMissing(String name, Object value) {
        if (context == null) {
            throw new MissingPropertyException(name, DefaultMethodsDelegate.class);
        }
        InvokerHelper.setProperty(context, name, value);
    }

    public Object methodMissing(String name, Object args) {
        if (context == null) {
            throw new groovy.lang.MissingMethodException(name, DefaultMethodsDelegate.class,
                    InvokerHelper.asArray(args));
        }
        return InvokerHelper.invokeMethod(context, name, args);
    }
}
