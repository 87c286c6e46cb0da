/*
 * Builds bower package info from a property stored on a cache folder and holds the marker prefixes
 * put into rewritten dependency values.
 */
package org.talleto.addon.bower.helpers;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.bower.rest.BowerPackageInfo;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BowerResolverUtil {

    /**
     * BowerExternalDependenciesHandler writes these prefixes followed by the fetcher path minus
     * its leading '_external/'.
     */
    public static final String SHORTHAND_RESOLVER = "$$$art-shorthand-resolver$$$-";
    public static final String EXTERNAL_RESOLVER = "$$$art-external$$$-";

    public static Response packageInfoFromProperties(RepoPath cacheFolder, String packageName) {
        Properties properties = ContextHelper.get().beanForType(PropertiesService.class).getProperties(cacheFolder);
        String pkgUrl = properties.getFirst("bower.pkg." + packageName);
        if (StringUtils.isNotBlank(pkgUrl)) {
            BowerPackageInfo info = new BowerPackageInfo();
            // generate the package info for bower
            info.name = packageName;
            info.url = "art://" + pkgUrl;
            return Response.ok(info).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // A missing or blank property gives null, not an error response.
        return null;
    }
}
