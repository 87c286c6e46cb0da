// Stand-in for the server core: the diff of two builds, as the REST API answers it.
package org.talleto.api.rest.build.diff;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.talleto.api.build.diff.BuildsDiffArtifactModel;
import org.talleto.api.build.diff.BuildsDiffDependencyModel;
import org.talleto.api.build.diff.BuildsDiffPropertyModel;

public class BuildsDiff {

    public final Section<BuildsDiffArtifactModel> artifacts = new Section<>();
    public final Section<BuildsDiffDependencyModel> dependencies = new Section<>();
    public final Section<BuildsDiffPropertyModel> properties = new Section<>();

    public static class Section<T> {
        @JsonProperty("new")
        public final List<T> newItems = new ArrayList<>();
        public final List<T> updated = new ArrayList<>();
        public final List<T> unchanged = new ArrayList<>();
        public final List<T> removed = new ArrayList<>();
    }
}
