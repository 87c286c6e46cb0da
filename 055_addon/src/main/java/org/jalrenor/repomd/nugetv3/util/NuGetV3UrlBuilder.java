/*
 * Builds the URIs of NuGet v3 registration resources, the v2 package download and the search
 * service from base URLs the caller passes in. Each registration path joins the base, which base()
 * makes end in one slash, with the lower-cased package id. The path builders join strings and hand
 * them to URI.create, which throws IllegalArgumentException on characters a URI may not hold.
 * search instead builds and encodes its query with Spring's UriComponentsBuilder.
 */
package org.jalrenor.repomd.nugetv3.util;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The URLs of the NuGet v3 resources.
 */
public class NuGetV3UrlBuilder {

    /**
     * Only static builders, so no instances are made.
     */
    private NuGetV3UrlBuilder() {
    }

    /**
     * &lt;registration base&gt;/&lt;id lower&gt;/index.json
     */
    public static URI registration(String registrationBaseUrl, String packageId) {
        return URI.create(base(registrationBaseUrl) + lower(packageId) + "/index.json");
    }

    /**
     * &lt;registration base&gt;/&lt;id lower&gt;/page/&lt;lower&gt;/&lt;upper&gt;.json
     */
    public static URI registrationPage(String registrationBaseUrl, String packageId, String lower, String upper) {
        // The page bounds are lower-cased as well as the id, so a bound "1.0.0-Beta" becomes
        // "1.0.0-beta".
        return URI.create(base(registrationBaseUrl) + lower(packageId) + "/page/" + lower(lower) + "/" +
                lower(upper) + ".json");
    }

    /**
     * &lt;registration base&gt;/&lt;id lower&gt;/&lt;version lower&gt;.json
     */
    public static URI registrationSpecificVersion(String registrationBaseUrl, String packageId, String version) {
        // The version passes through trimSemVer2MetaData before it is lower-cased and given the
        // .json suffix.
        return URI.create(base(registrationBaseUrl) + lower(packageId) + "/" +
                lower(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version)) + ".json");
    }

    /**
     * The v2 download of the package: &lt;v2 base&gt;/Download/&lt;id&gt;/&lt;version&gt;
     */
    public static URI packageContent(String v2BaseUrl, String packageId, String version) {
        // Unlike the registration URIs, the id and version keep their case here.
        return URI.create(base(v2BaseUrl) + "Download/" + packageId + "/" +
                NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version));
    }

    public static URI search(String searchUrl, String q, int skip, int take, boolean preRelease,
            String semVerLevel) {
        // A null q becomes an empty q parameter rather than being left out; skip, take and
        // prerelease are always sent.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(searchUrl)
                .queryParam("q", StringUtils.defaultString(q))
                .queryParam("skip", skip)
                .queryParam("take", take)
                .queryParam("prerelease", preRelease);
        // semVerLevel is sent only when it holds non-whitespace text.
        if (StringUtils.isNotBlank(semVerLevel)) {
            builder.queryParam("semVerLevel", semVerLevel);
        }
        // encode() percent-encodes the query values, e.g. a space in q, which the string-built
        // URIs above do not do.
        return builder.encode().build().toUri();
    }

    private static String base(String url) {
        // Appends a slash only when it is missing, so "a/b" and "a/b/" both give "a/b/"; a null
        // url throws NullPointerException.
        return url.endsWith("/") ? url : url + "/";
    }

    private static String lower(String value) {
        return StringUtils.lowerCase(value);
    }
}
