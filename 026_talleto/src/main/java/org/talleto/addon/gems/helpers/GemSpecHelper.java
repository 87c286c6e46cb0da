/*
 * Reads a gem specification held as a JRuby object and copies its fields into a GemInfo. Values
 * are fetched by walking instance variables named in dotted paths such as @version.@version, then
 * converted to Java strings. Author and license arrays are flattened into plain text. Dependencies
 * are split into development and runtime lists by their @type, and each dependency's requirement
 * pairs are joined into one readable string.
 */
package org.talleto.addon.gems.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jalrenor.metadata.extractor.model.GemDependenciesInfo;
import org.jalrenor.metadata.extractor.model.GemDependencyInfo;
import org.jalrenor.metadata.extractor.model.GemInfo;
import org.jruby.RubyArray;
import org.jruby.RubyObject;
import org.jruby.runtime.builtin.IRubyObject;

public abstract class GemSpecHelper {

    public static GemInfo buildGemInfo(RubyObject spec) {
        GemInfo gemInfo = new GemInfo();
        String name = val(spec, "@name", String.class);
        String version = val(spec, "@version.@version", String.class);
        String platform = val(spec, "@platform", String.class);
        GemDependenciesInfo dependencies = buildGemDependenciesInfo(spec);

        String info = val(spec, "@description", String.class);
        String summary = val(spec, "@summary", String.class);
        String authors = valArray(spec, "@authors");
        String license = valArray(spec, "@license");
        String homepage = val(spec, "@homepage", String.class);

        gemInfo.setName(name);
        gemInfo.setVersion(version);
        gemInfo.setPlatform(platform);
        gemInfo.setAuthors(authors);
        gemInfo.setInfo(info);
        gemInfo.setDependencies(dependencies);
        gemInfo.setHomepage(homepage);
        gemInfo.setSummary(summary);
        gemInfo.setLicense(license);

        return gemInfo;
    }

    private static GemDependenciesInfo buildGemDependenciesInfo(RubyObject spec) {
        GemDependenciesInfo dependencies = new GemDependenciesInfo();
        List<GemDependencyInfo> devDeps = new ArrayList<>();
        List<GemDependencyInfo> rtDeps = new ArrayList<>();
        // Each element is read as a dependency object. Its @type picks the target list, and any
        // non-null type other than development or runtime is added to neither list.
        RubyArray rubyArray = ((RubyObject) val(spec, "@dependencies")).convertToArray();
        for (Object o : rubyArray) {
            GemDependencyInfo dependency = buildGemDependencyInfo((RubyObject) o);
            String type = val((RubyObject) o, "@type", String.class);
            if ("development".equals(type)) {
                devDeps.add(dependency);
            } else if ("runtime".equals(type)) {
                rtDeps.add(dependency);
            } else if (type == null) {
                // we assume that null is runtime
                rtDeps.add(dependency);
            }
        }
        dependencies.setDevelopment(devDeps);
        dependencies.setRuntime(rtDeps);
        return dependencies;
    }

    private static GemDependencyInfo buildGemDependencyInfo(RubyObject dep) {
        String depName = val(dep, "@name", String.class);
        IRubyObject versionRequirements = val(dep, "@version_requirements.@requirements");
        String depVersion = buildDependencyVersion(versionRequirements);
        GemDependencyInfo dependency = new GemDependencyInfo();
        dependency.setName(depName);
        dependency.setRequirements(depVersion);
        return dependency;
    }

    /**
     * Requirements are an array of pairs. Items within a pair are joined by a space and pairs by
     * ", ", so pairs printing as [">=", "1.0"] and ["<", "2.0"] give ">= 1.0, < 2.0".
     */
    private static String buildDependencyVersion(IRubyObject requirements) {
        StringBuilder sb = new StringBuilder();
        RubyArray rubyArray = requirements.convertToArray();
        for (Iterator iterator1 = rubyArray.iterator(); iterator1.hasNext(); ) {
            Object o1 = iterator1.next();
            RubyArray rubyArray1 = ((RubyObject) o1).convertToArray();
            for (Iterator iterator = rubyArray1.iterator(); iterator.hasNext(); ) {
                Object next = iterator.next();
                sb.append(next);
                if (iterator.hasNext()) {
                    sb.append(" ");
                }
            }
            if (iterator1.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Without a target type, or when the last variable on the path is unset, the raw object is
     * returned through an unchecked cast, possibly null.
     */
    private static <T> T val(RubyObject rubyObject, String fqn, Class<T> type) {
        RubyObject o = getRubyObject(rubyObject, fqn);
        return type != null && o != null ? o.toJava(type) : (T) o;

    }

    private static <T> T val(RubyObject rubyObject, String fqn) {
        return val(rubyObject, fqn, null);
    }

    /**
     * Strips brackets and double quotes from the array's printed form, so an array printing as
     * ["a", "b"] becomes a, b. Values that themselves contain those characters lose them too.
     */
    private static String valArray(RubyObject rubyObject, String fqn) {
        Object val = val(rubyObject, fqn);
        return val != null ? val.toString().replace("[", "").replace("]", "").replace("\"", "") : null;
    }

    /**
     * Splits the path on dots and reads each instance variable in turn from the previous result.
     * Every step except the last must find an object, because the next step calls into it.
     */
    private static RubyObject getRubyObject(RubyObject rubyObject, String fqn) {
        String[] split = fqn.split("\\.");
        RubyObject o = rubyObject;
        for (String name : split) {
            o = (RubyObject) o.getInstanceVariable(name);
        }
        return o;
    }
}
