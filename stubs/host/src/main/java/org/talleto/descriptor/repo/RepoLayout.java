// Stand-in for the server core: a repository layout (how module, version and file name form a path), e.g.
// maven-2-default: [orgPath]/[module]/[baseRev](-[folderItegRev])/[module]-[baseRev](-[fileItegRev])(-[classifier]).[ext]
package org.talleto.descriptor.repo;

import java.util.Objects;

/**
 * Pairs a layout name with its artifact path pattern and its folder and file integration-revision
 * regexes. byName searches only the four constants and gives null for any other name. equals,
 * hashCode and toString use the name alone, so two layouts with the same name but different
 * patterns count as equal.
 */
public class RepoLayout {

    public static final RepoLayout MAVEN_2_DEFAULT = new RepoLayout("maven-2-default",
            "[orgPath]/[module]/[baseRev](-[folderItegRev])/[module]-[baseRev](-[fileItegRev])(-[classifier]).[ext]",
            "SNAPSHOT", "SNAPSHOT|(?:(?:[0-9]{8}.[0-9]{6})-(?:[0-9]+))");
    public static final RepoLayout SIMPLE_DEFAULT = new RepoLayout("simple-default",
            "[orgPath]/[module]/[module]-[baseRev].[ext]", ".*", ".*");
    public static final RepoLayout IVY_DEFAULT = new RepoLayout("ivy-default",
            "[org]/[module]/[baseRev](-[folderItegRev])/[type]s/[module](-[classifier])-[baseRev](-[fileItegRev]).[ext]",
            "\\d{14}", "\\d{14}");
    public static final RepoLayout GRADLE_DEFAULT = new RepoLayout("gradle-default",
            "[org]/[module]/[baseRev](-[folderItegRev])/[module]-[baseRev](-[fileItegRev])(-[classifier]).[ext]",
            "\\d{14}", "\\d{14}");

    private String name;
    private String artifactPathPattern;
    private String folderIntegrationRevisionRegExp;
    private String fileIntegrationRevisionRegExp;

    public RepoLayout() {
    }

    public RepoLayout(String name, String artifactPathPattern, String folderIntegrationRevisionRegExp,
            String fileIntegrationRevisionRegExp) {
        this.name = name;
        this.artifactPathPattern = artifactPathPattern;
        this.folderIntegrationRevisionRegExp = folderIntegrationRevisionRegExp;
        this.fileIntegrationRevisionRegExp = fileIntegrationRevisionRegExp;
    }

    /**
     * The layout of that name (the four the stand-in knows); null for another name.
     */
    public static RepoLayout byName(String name) {
        for (RepoLayout layout : new RepoLayout[]{MAVEN_2_DEFAULT, SIMPLE_DEFAULT, IVY_DEFAULT, GRADLE_DEFAULT}) {
            if (layout.name.equals(name)) {
                return layout;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getArtifactPathPattern() {
        return artifactPathPattern;
    }

    public String getFolderIntegrationRevisionRegExp() {
        return folderIntegrationRevisionRegExp;
    }

    public String getFileIntegrationRevisionRegExp() {
        return fileIntegrationRevisionRegExp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepoLayout && Objects.equals(name, ((RepoLayout) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
