/*
 * Exposes a wrapped object to FreeMarker templates. A template can read a key only if the object's
 * runtime class is assignable to one of a fixed list of classes, and only if the key names one of
 * that class's public methods, either directly or as an is/get property. A static initializer
 * fills a multimap from each listed class's canonical name to its permitted methods. On each get,
 * getMatchingClass picks the class and isKeyAllowed checks the key against the map. Only then does
 * BeanModel resolve the key; otherwise get throws TemplateSecurityException.
 */
package org.talleto.addon.filtered.adapters;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import freemarker.ext.beans.BeanModel;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;
import org.talleto.security.Security;
import org.talleto.security.User;
import org.jalrenor.common.StreamSupportUtils;

public class ArtifactoryTemplateAdapter extends BeanModel implements TemplateHashModel, AdapterTemplateModel {

    private static final String KEY_IS_NOT_ALLOWED_FOR_TEMPLATING = "key is not allowed for templating: ";

    private static final List<String> denyListKeys = Lists.newArrayList(
            "class",
            "getClass",
            "classLoader",
            "getClassLoader",
            "getProtectionDomain",
            "protectionDomain");
    private static final List<Class<?>> allowedClasses = Lists.newArrayList(
            Map.Entry.class,
            Security.class,
            User.class,
            Properties.class,
            Request.class,
            RepoPath.class,
            Enumeration.class);
    /**
     * Filled once by the static block and only read afterwards; a class name can map to several
     * methods, including overloads that share a name.
     */
    private static final Multimap<String, Method> allowedMethodsMap = HashMultimap.create();

    static {
        // The static lists above are declared earlier in the file, so they are already initialized
        // when this runs.
        initializeAllowedMethods();
    }

    /**
     * A null obj makes getClass throw NullPointerException, so every adapter has a non-null class
     * to match.
     */
    private final Class<?> objectClass;

    public ArtifactoryTemplateAdapter(Object obj, ObjectWrapper wrapper) {
        super(obj, (BeansWrapper) wrapper);
        this.objectClass = obj.getClass();
    }

    @Override
    public TemplateModel get(String key) throws TemplateModelException {
        // Both rejections use the same message, so a caller cannot tell an unlisted class from a
        // denied key.
        Class<?> matchedClass = getMatchingClass();
        if (matchedClass == null) {
            throw new TemplateSecurityException(KEY_IS_NOT_ALLOWED_FOR_TEMPLATING + key);
        }
        boolean keyAllowed = isKeyAllowed(key, matchedClass);
        if (!keyAllowed) {
            throw new TemplateSecurityException(KEY_IS_NOT_ALLOWED_FOR_TEMPLATING + key);
        }
        return super.get(key);
    }

    private static void initializeAllowedMethods() {
        //Takes classes, gets their methods and add them to allowed map except denied keys and unsecured update/set methods
        allowedClasses.forEach(clazz ->
            Arrays.stream(clazz.getMethods())
                    .filter(method -> {
                        String key = method.getName();
                        // For User or Security, a method such as setX or updateX is dropped here
                        // along with the deny-listed names.
                        return !denyListKeys.contains(key)
                                && !isUnsecuredKey(clazz, key);
                    })
                    .forEach(
                            method -> allowedMethodsMap.put(clazz.getCanonicalName(), method))
        );
    }

    private boolean isKeyAllowed(String key, Class<?> matchedClass) {
        // An unmapped class name yields an empty collection and so false; for key "name", methods
        // name, isName or getName all match.
        return StreamSupportUtils.stream(allowedMethodsMap.get(matchedClass.getCanonicalName()))
                .anyMatch(m -> m.getName().equals(key) || isPropertyAllowed(key, m.getName()));
    }

    /**
     * Gets the allowed class the wrapped object is assignable to (the last one in the list if several match).
     * Called each time a key is requested.
     *
     * @return the matching allowed class, or null if none matches.
     */
    private Class<?> getMatchingClass() {
        // The loop does not stop at the first match, so a class that implements both Security and
        // Request matches Request, the later entry.
        Class<?> matchedClass = null;
        for (Class<?> clazz : allowedClasses) {
            if (clazz.isAssignableFrom(objectClass)) {
                matchedClass = clazz;
            }
        }
        return matchedClass;
    }

    private boolean isPropertyAllowed(String key, String m) {
        // For key "userName", this accepts "isUserName" or "getUserName"; an empty key makes
        // charAt(0) throw.
        return m.equals("is" + Character.toUpperCase(key.charAt(0)) + key.substring(1))
                || m.equals("get" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
    }

    /**
     * The check uses isAssignableFrom, so subtypes of User or Security are covered too.
     */
    private static boolean isUnsecuredKey(Class<?> cls, String key){
        return Stream.of(User.class, Security.class)
                .anyMatch(clazz -> clazz.isAssignableFrom(cls)
                        && (key.startsWith("update") || key.startsWith("set")));
    }
}
