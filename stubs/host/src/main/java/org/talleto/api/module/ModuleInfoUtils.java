// Stand-in for the server core: module infos against a layout's path pattern ([orgPath], [org], [module],
// [baseRev], [folderItegRev], [fileItegRev], [classifier], [ext]; optional parts in parentheses).
package org.talleto.api.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.repo.RepoLayout;

public abstract class ModuleInfoUtils {


    private static Map<String, String> values(ModuleInfo info) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("orgPath", info.getOrganization() == null ? null : info.getOrganization().replace('.', '/'));
        values.put("org", info.getOrganization());
        values.put("module", info.getModule());
        values.put("baseRev", StringUtils.isBlank(info.getBaseRevision()) ? null : info.getBaseRevision());
        values.put("folderItegRev", info.getFolderIntegrationRevision());
        values.put("fileItegRev", info.getFileIntegrationRevision());
        values.put("classifier", info.getClassifier());
        values.put("ext", info.getExt());
        return values;
    }

    /**
     * The pattern with the known values put in; an optional part with an unknown value is left out; null when a
     * required value is unknown.
     */
    private static String fill(String pattern, Map<String, String> values) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '(') {
                int end = pattern.indexOf(')', i);
                String optional = fill(pattern.substring(i + 1, end), values);
                if (optional != null) {
                    result.append(optional);
                }
                i = end + 1;
            } else if (c == '[') {
                int end = pattern.indexOf(']', i);
                String value = values.get(pattern.substring(i + 1, end));
                if (value == null) {
                    return null;
                }
                result.append(value);
                i = end + 1;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    /**
     * The folder path of the module as far as its known values go (the folders of the layout's pattern up to the
     * first one with an unknown value; never the file name).
     */
    public static String constructBaseItemPath(ModuleInfo info, RepoLayout layout) {
        Map<String, String> values = values(info);
        String[] folders = layout.getArtifactPathPattern().split("/");
        List<String> path = new ArrayList<>();
        for (int i = 0; i < folders.length - 1; i++) {
            String folder = fill(folders[i], values);
            if (folder == null) {
                break;
            }
            path.add(folder);
        }
        return String.join("/", path);
    }

    /**
     * The module's version: its base revision, with the file integration revision (e.g. 1.0-20250101.120000-1).
     */
    public static String constructModuleVersion(ModuleInfo info, RepoLayout layout) {
        if (info.getBaseRevision() == null) {
            return null;
        }
        return info.getFileIntegrationRevision() == null ? info.getBaseRevision()
                : info.getBaseRevision() + "-" + info.getFileIntegrationRevision();
    }

    /**
     * The module of the path by the layout's pattern; not valid when the path does not match it.
     */
    public static ModuleInfo moduleInfoFromArtifactPath(String path, RepoLayout layout) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        String pattern = layout.getArtifactPathPattern();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '(') {
                regex.append("(?:");
            } else if (c == ')') {
                regex.append(")?");
            } else if (c == '[') {
                int end = pattern.indexOf(']', i);
                String name = pattern.substring(i + 1, end);
                names.add(name);
                switch (name) {
                    case "orgPath":
                        regex.append("(.+?)");
                        break;
                    case "folderItegRev":
                        regex.append("(").append(layout.getFolderIntegrationRevisionRegExp()).append(")");
                        break;
                    case "fileItegRev":
                        regex.append("(").append(layout.getFileIntegrationRevisionRegExp()).append(")");
                        break;
                    case "baseRev":
                        regex.append("([^/]+?)");
                        break;
                    case "ext":
                        // the extension has no dot: "app-1.0.zip" is version 1.0, extension zip
                        regex.append("([^/.]+)");
                        break;
                    default:
                        regex.append("([^/]+?)");
                }
                i = end;
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Matcher matcher = Pattern.compile(regex.toString()).matcher(path);
        if (!matcher.matches()) {
            return new ModuleInfoBuilder().build();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            String value = matcher.group(i + 1);
            if (value != null && !values.containsKey(names.get(i))) {
                values.put(names.get(i), value);
            }
        }
        return new ModuleInfoBuilder()
                .organization(values.containsKey("orgPath") ? values.get("orgPath").replace('/', '.') : values.get("org"))
                .module(values.get("module")).baseRevision(values.get("baseRev"))
                .folderIntegrationRevision(values.get("folderItegRev"))
                .fileIntegrationRevision(values.get("fileItegRev")).classifier(values.get("classifier"))
                .ext(values.get("ext")).build();
    }

    /**
     * The module's value of a layout token (its name without brackets, e.g. "module"); null for a token it has none
     * of.
     */
    public static String getTokenValue(ModuleInfo info, String token) {
        switch (token) {
            case "org":
            case "orgPath":
                return info.getOrganization();
            case "module":
                return info.getModule();
            case "baseRev":
                return info.getBaseRevision();
            case "folderItegRev":
                return info.getFolderIntegrationRevision();
            case "fileItegRev":
                return info.getFileIntegrationRevision();
            case "classifier":
                return info.getClassifier();
            case "ext":
                return info.getExt();
            default:
                return null;
        }
    }
}
