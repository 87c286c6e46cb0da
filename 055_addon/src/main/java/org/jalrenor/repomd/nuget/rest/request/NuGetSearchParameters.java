/*
 * Reads a request's query once, in the constructor. The $filter is normalised in two passes:
 * optional removal of IsLatestVersion terms, then rewriting of bare boolean properties into
 * explicit comparisons. Function arguments are stripped of their quotes. Getters serve the handler
 * and builders, and a few mutators let callers drop $skip or change $select. appendToUrl turns the
 * values back into a query string, quoting the arguments again, so unquoted values round-trip to
 * their quoted form.
 */
package org.jalrenor.repomd.nuget.rest.request;

import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * The query parameters of a NuGet v2 (OData) request: the OData options ($filter, $orderby, $skip, $top, $select,
 * $expand, $inlinecount, $skiptoken) as given, and the NuGet function arguments (searchTerm, id, packageIds, versions,
 * targetFramework(s), versionConstraints) without their single quotes.
 */
public class NuGetSearchParameters {

    /**
     * Matches one of three properties as a whole word, only when no eq or ne follows:
     * "IsLatestVersion and IsPrerelease eq false" becomes "IsLatestVersion eq true and
     * IsPrerelease eq false", and the term already compared is left alone.
     */
    private static final Pattern BARE_BOOLEAN = Pattern.compile(
            "\\b(IsLatestVersion|IsAbsoluteLatestVersion|IsPrerelease)\\b(?!\\s+(?:eq|ne)\\b)");

    private String filter;
    private String orderBy;
    private String skip;
    private String top;
    private String select;
    private String expand;
    private String inlineCount;
    private String skipToken;
    private String searchTerm;
    private String id;
    private String packageIds;
    private String versions;
    private String targetFramework;
    private String targetFrameworks;
    private String versionConstraints;
    /**
     * Both flags are false when the parameter is absent or holds anything but "true" in any case,
     * as Boolean.parseBoolean reads it.
     */
    private boolean includePreRelease;
    private boolean includeAllVersions;
    /**
     * The only value fixed at construction; the updates path passes it on when it rebuilds the
     * parameters.
     */
    private final boolean ignoreIsLatestVersionFilter;

    public NuGetSearchParameters(MultivaluedMap<String, String> queryParameters, boolean ignoreIsLatestVersionFilter) {
        this.ignoreIsLatestVersionFilter = ignoreIsLatestVersionFilter;
        // getFirst takes only the first value of a repeated parameter, and null when it is absent.
        filter = queryParameters.getFirst("$filter");
        if (ignoreIsLatestVersionFilter && filter != null) {
            // Removes the term together with its joining "and": "Id eq 'A' and IsLatestVersion"
            // becomes "Id eq 'A'", while a filter of only "IsLatestVersion" turns blank and
            // trimToNull makes it null.
            filter = StringUtils.trimToNull(filter.replaceAll(
                    "(?i)\\s*(and\\s+IsLatestVersion|IsLatestVersion\\s+and|IsLatestVersion)\\s*", " "));
        }
        // Runs after the stripping step, so removed terms are gone before the rewrite; a filter
        // that is absent or was stripped to nothing is skipped.
        if (filter != null) {
            // a bare boolean property ("IsLatestVersion"), as NuGet clients send it, compared as odata4j parses it
            filter = BARE_BOOLEAN.matcher(filter).replaceAll("$1 eq true");
        }
        orderBy = queryParameters.getFirst("$orderby");
        skip = queryParameters.getFirst("$skip");
        top = queryParameters.getFirst("$top");
        select = queryParameters.getFirst("$select");
        expand = queryParameters.getFirst("$expand");
        inlineCount = queryParameters.getFirst("$inlinecount");
        skipToken = queryParameters.getFirst("$skiptoken");
        // Function arguments are unquoted, while the OData options above are kept verbatim.
        searchTerm = unquote(queryParameters.getFirst("searchTerm"));
        id = unquote(queryParameters.getFirst("id"));
        packageIds = unquote(queryParameters.getFirst("packageIds"));
        versions = unquote(queryParameters.getFirst("versions"));
        targetFramework = unquote(queryParameters.getFirst("targetFramework"));
        targetFrameworks = unquote(queryParameters.getFirst("targetFrameworks"));
        versionConstraints = unquote(queryParameters.getFirst("versionConstraints"));
        includePreRelease = Boolean.parseBoolean(queryParameters.getFirst("includePrerelease"));
        includeAllVersions = Boolean.parseBoolean(queryParameters.getFirst("includeAllVersions"));
    }

    /**
     * 'NuGet.Core' gives NuGet.Core; two single quotes inside stand for one.
     */
    private static String unquote(String value) {
        if (value == null) {
            return null;
        }
        // Trimmed first so surrounding spaces do not hide the quotes; the length check keeps a
        // lone "'" from being cut.
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        // Doubled quotes collapse even without outer quotes: "'O''Brien'" becomes "O'Brien".
        return trimmed.replace("''", "'");
    }

    public String getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSkip() {
        return skip;
    }

    /**
     * Clears the offset, so a later appendToUrl leaves $skip out.
     */
    public void resetSkip() {
        skip = null;
    }

    public String getTop() {
        return top;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public void resetSelect() {
        select = null;
    }

    public String getExpand() {
        return expand;
    }

    public String getInlineCount() {
        return inlineCount;
    }

    public String getSkipToken() {
        return skipToken;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public String getId() {
        return id;
    }

    public String getPackageIds() {
        return packageIds;
    }

    public String getVersions() {
        return versions;
    }

    public String getTargetFramework() {
        return targetFramework;
    }

    public String getTargetFrameworks() {
        return targetFrameworks;
    }

    public String getVersionConstraints() {
        return versionConstraints;
    }

    public boolean isIncludePreRelease() {
        return includePreRelease;
    }

    public boolean isIncludeAllVersions() {
        return includeAllVersions;
    }

    public boolean isIgnoreIsLatestVersionFilter() {
        return ignoreIsLatestVersionFilter;
    }

    /**
     * Appends the parameters that are set as a query string (unencoded), the function arguments quoted again.
     */
    public void appendToUrl(StringBuilder url) {
        // Fixed order: OData options, then function arguments, then the two flags, which appear
        // only when true, so a false flag prints the same as an absent one.
        StringBuilder query = new StringBuilder();
        append(query, "$filter", filter, false);
        append(query, "$orderby", orderBy, false);
        append(query, "$skip", skip, false);
        append(query, "$top", top, false);
        append(query, "$select", select, false);
        append(query, "$expand", expand, false);
        append(query, "$inlinecount", inlineCount, false);
        append(query, "$skiptoken", skipToken, false);
        append(query, "searchTerm", searchTerm, true);
        append(query, "id", id, true);
        append(query, "packageIds", packageIds, true);
        append(query, "versions", versions, true);
        append(query, "targetFramework", targetFramework, true);
        append(query, "targetFrameworks", targetFrameworks, true);
        append(query, "versionConstraints", versionConstraints, true);
        append(query, "includePrerelease", includePreRelease ? "true" : null, false);
        append(query, "includeAllVersions", includeAllVersions ? "true" : null, false);
        url.append(query);
    }

    private static void append(StringBuilder query, String key, String value, boolean quote) {
        // Null values are left out entirely, while an empty string still writes "key=".
        if (value == null) {
            return;
        }
        // '&' goes only between pairs and no leading '?' is written, so the caller supplies the
        // separator before the query.
        if (query.length() > 0) {
            query.append('&');
        }
        // Quoting doubles inner quotes, the inverse of unquote: O'Brien becomes
        // searchTerm='O''Brien'.
        query.append(key).append('=').append(quote ? "'" + value.replace("'", "''") + "'" : value);
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        // Gives the same text that appendToUrl writes into an empty builder.
        appendToUrl(query);
        return query.toString();
    }
}
