// Stand-in for the server core: questions about repository layouts.
package org.talleto.util;

import org.talleto.descriptor.repo.RepoLayout;

public abstract class RepoLayoutUtils {

    public static boolean isDefaultM2(RepoLayout layout) {
        return RepoLayout.MAVEN_2_DEFAULT.equals(layout);
    }

    public static boolean isDefaultIvy(RepoLayout layout) {
        return RepoLayout.IVY_DEFAULT.equals(layout);
    }

    public static boolean isDefaultGradle(RepoLayout layout) {
        return RepoLayout.GRADLE_DEFAULT.equals(layout);
    }

    public static final RepoLayout MAVEN_2_DEFAULT = RepoLayout.MAVEN_2_DEFAULT;
}
