// Stand-in for the server core: the base of the requests for repository items; reads matrix parameters.
package org.talleto.api.request;

import org.apache.commons.lang.StringUtils;
import org.talleto.md.Properties;

public abstract class ArtifactoryRequestBase {

    /**
     * Adds to the properties each matrix parameter of the path (";a=1;b=2,3": a with 1, b with 2 and 3; a name
     * without '=' gets an empty value). The path is already decoded.
     */
    public static void processMatrixParams(Properties properties, String path) {
        int semicolon = path.indexOf(';');
        if (semicolon < 0) {
            return;
        }
        for (String param : StringUtils.split(path.substring(semicolon + 1), ';')) {
            int eq = param.indexOf('=');
            String key = eq < 0 ? param : param.substring(0, eq);
            if (eq < 0) {
                properties.put(key, "");
                continue;
            }
            for (String value : StringUtils.splitPreserveAllTokens(param.substring(eq + 1), ',')) {
                properties.put(key, value);
            }
        }
    }
}
