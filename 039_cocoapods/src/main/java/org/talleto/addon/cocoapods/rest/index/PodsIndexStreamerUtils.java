/*
 * Helpers that build pod download URLs and write them into spec text. Both URL builders join the
 * base URL, the repository key and pod, then add either pkg/name/version or git/org/repo/tag.
 * Remote repositories try the git coordinates first and local ones try name and version first.
 * Both return an empty string when neither set is complete, and the rewriters then leave the spec
 * unchanged. appendPodspecSource handles Ruby specs and getModifiedSourceJson handles JSON specs;
 * each inserts an http source of the given archive type.
 */
package org.talleto.addon.cocoapods.rest.index;

import com.google.common.base.Joiner;

import java.util.function.Supplier;
import java.util.regex.Matcher;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.cocoapods.util.PodspecJsonUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecPatterns;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class PodsIndexStreamerUtils {

    /**
     * Returns the content unchanged when no JSON source is found. Otherwise it first resolves the
     * source into the metadata, because the supplier builds its URL from those fields, and then
     * replaces exactly the matched span with a new source block.
     */
    static String getModifiedSourceJson(PodspecMetadata podspec, PodsIndexStreamerConstants.PodsArchiveType archiveType, Supplier<String> downloadUrlProvider) {
        Matcher matcher = PodspecPatterns.JSON_SOURCE.matcher(podspec.podspecContent);
        if (!matcher.find()) {
            return podspec.podspecContent;
        }
        PodspecJsonUtils.resolveJsonSourceContent(podspec, podspec.podspecContent);
        String downloadUrl = downloadUrlProvider.get();
        return StringUtils.isNotBlank(downloadUrl) ?
                podspec.podspecContent.substring(0, matcher.start()) + jsonSourceTag(downloadUrl, archiveType) + podspec.podspecContent.substring(matcher.end()) :
                podspec.podspecContent;
    }

    // Remote repos: prefer the git source, fall back to name and version
    static String getPodRemoteRepoDownloadUrl(String baseUrl, String repoKey, PodspecMetadata spec) {
        // For example, base URL base, repo key repo and git fields org, lib and v1.0 give
        // base/repo/pod/git/org/lib/v1.0.
        String downloadUrl = "";
        String baseApiUrl = getBaseApiUrl(baseUrl, repoKey);
        if (specValidForGit(spec)) {
            downloadUrl = getPodGitDownloadUrl(baseApiUrl, spec);
        } else if (hasNameAndVersion(spec)) {
            downloadUrl = getPodPkgDownloadUrl(baseApiUrl, spec);
        }
        return downloadUrl;
    }

    // Local repos: prefer name and version, fall back to the git source
    static String getPodLocalRepoDownloadUrl(String baseUrl, String repoKey, PodspecMetadata spec) {
        // With name Foo and version 1.2 this yields base/repo/pod/pkg/Foo/1.2, whatever git fields
        // are set.
        String downloadUrl = "";
        String baseApiUrl = getBaseApiUrl(baseUrl, repoKey);
        if (hasNameAndVersion(spec)) {
            downloadUrl = getPodPkgDownloadUrl(baseApiUrl, spec);
        } else if (specValidForGit(spec)) {
            downloadUrl = getPodGitDownloadUrl(baseApiUrl, spec);
        }
        return downloadUrl;
    }

    private static String getBaseApiUrl(String baseUrl, String repoKey) {
        return Joiner.on("/").join(baseUrl, repoKey, "pod");
    }

    private static String getPodGitDownloadUrl(String baseUrl, PodspecMetadata spec) {
        return Joiner.on("/").join(baseUrl, "git", spec.gitOrg, spec.gitRepo, spec.gitTagOrBranch);
    }

    private static String getPodPkgDownloadUrl(String baseUrl, PodspecMetadata spec) {
        return Joiner.on("/").join(baseUrl, "pkg", spec.name, spec.version);
    }

    private static boolean hasNameAndVersion(PodspecMetadata spec) {
        return StringUtils.isNotBlank(spec.name) && StringUtils.isNotBlank(spec.version);
    }

    private static boolean specValidForGit(PodspecMetadata spec) {
        return StringUtils.isNotBlank(spec.gitOrg) && StringUtils.isNotBlank(spec.gitRepo) && StringUtils.isNotBlank(spec.gitTagOrBranch);
    }

    /**
     * The pattern matches the closing end only when nothing but whitespace follows it, and the
     * source line is inserted just before it; text without such an ending throws. A spec
     * containing spec.name gets spec.source, any other gets s.source, for example s.source = {
     * :http => "URL", :type => 'tgz'} followed by a new end line.
     */
    static String appendPodspecSource(String spec, String url, PodsIndexStreamerConstants.PodsArchiveType archiveType) {
        Matcher end = PodsIndexStreamerConstants.PODSPEC_END.matcher(spec);
        if (!end.find()) {
            throw new IllegalArgumentException("Unresolvable podspec file");
        }
        String specPrefix = spec.contains("spec.name") ? "spec.source" : "s.source";
        return end.replaceFirst("  " + specPrefix + " = { :http => \""
                + url + "\", :type => '" + archiveType.value() + "'}\n  end\n");
    }

    /**
     * Yields a leading newline and a tab-indented source object with http and type keys, which
     * takes the place of the matched source text.
     */
    private static String jsonSourceTag(String url, PodsIndexStreamerConstants.PodsArchiveType archiveType) {
        return String.format("\n  \"source\": {\n\t\t\"http\": \"%s\",\n\t\t\"type\": \"%s\"\n\t}", url, archiveType.value());
    }

}
