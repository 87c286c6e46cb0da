// Stand-in for the server core: questions about repository layouts.
package org.talleto.util;

import org.talleto.descriptor.repo.RepoLayout;

public abstract class RepoLayoutUtils {

    public static boolean isDefaultM2(RepoLayout layout) {
        return RepoLayout.MAVEN_2_DEFAULT.equals(layout);
    }

    /**
     * The tokens of the layout's artifact path pattern in their order, bracketed ("[orgPath]", "[module]"...).
     */
    public static java.util.List<String> getLayoutTokens(org.talleto.descriptor.repo.RepoLayout layout) {
        java.util.List<String> tokens = new java.util.ArrayList<>();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\[[^\\]]+\\]")
                .matcher(layout.getArtifactPathPattern());
        while (matcher.find()) {
            if (!tokens.contains(matcher.group())) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    public static boolean isDefaultIvy(RepoLayout layout) {
        return RepoLayout.IVY_DEFAULT.equals(layout);
    }

    public static boolean isDefaultGradle(RepoLayout layout) {
        return RepoLayout.GRADLE_DEFAULT.equals(layout);
    }
}
