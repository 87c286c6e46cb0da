// Stand-in for the server core's web UI: the CSS classes of item kinds.
package org.talleto.webapp.wicket.util;

public enum ItemCssClass {
    gem, folder, folderCompact, treeSearch, doc, xml, pom, jar;

    /**
     * The class of a file by its name.
     */
    public static ItemCssClass getFileCssClass(String path) {
        if (org.talleto.mime.MavenNaming.isPom(path)) {
            return pom;
        } else if (org.talleto.mime.NamingUtils.isXml(path)) {
            return xml;
        } else if (path.endsWith(".jar")) {
            return jar;
        }
        return doc;
    }

    public String getCssClass() {
        return name();
    }
}
