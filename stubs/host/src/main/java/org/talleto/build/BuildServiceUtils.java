// Stand-in for the server core: helpers over the stored files found for a build's artifacts.
package org.talleto.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.build.api.Artifact;
import org.talleto.fs.FileInfo;

public abstract class BuildServiceUtils {

    /**
     * The stored files of the build artifacts (null where an artifact has none).
     */
    public static List<FileInfo> toFileInfoList(Set<ArtifactoryBuildArtifact> buildArtifacts) {
        List<FileInfo> infos = new ArrayList<>();
        for (ArtifactoryBuildArtifact buildArtifact : buildArtifacts) {
            infos.add(buildArtifact.getFileInfo());
        }
        return infos;
    }

    public static List<FileInfo> filterOutNullFileInfos(Collection<FileInfo> infos) {
        return infos.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The stored file found for that artifact of the build (the same artifact, or with matchChecksums one of equal
     * SHA-1 or MD5); null when none.
     */
    public static FileInfo findArtifactFileInfoInSet(Set<ArtifactoryBuildArtifact> buildArtifacts, Artifact artifact,
            boolean matchChecksums) {
        for (ArtifactoryBuildArtifact buildArtifact : buildArtifacts) {
            Artifact candidate = buildArtifact.getArtifact();
            boolean same = candidate == artifact || (sameChecksum(candidate.getSha1(), artifact.getSha1())
                    && (matchChecksums || Objects.equals(candidate.getName(), artifact.getName())))
                    || (matchChecksums && sameChecksum(candidate.getMd5(), artifact.getMd5()));
            if (same && buildArtifact.getFileInfo() != null) {
                return buildArtifact.getFileInfo();
            }
        }
        return null;
    }

    private static boolean sameChecksum(String one, String other) {
        return StringUtils.isNotBlank(one) && one.equals(other);
    }
}
