// Stand-in for the server core's web UI: Java Web Start helpers (virtual repositories with a signing key pair, JNLP applets).
package org.talleto.webapp.wicket.util;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class JnlpUtils {

    private static final String JAVAFX_APPLET_CLASS = "com.sun.javafx.runtime.adapter.Applet";

    /**
     * The virtual repositories that have a signing key pair (the ones that serve Web Start applications).
     */
    public static List<VirtualRepoDescriptor> filterNonWebstartRepos(List<VirtualRepoDescriptor> repos) {
        List<VirtualRepoDescriptor> result = new ArrayList<>();
        for (VirtualRepoDescriptor repo : repos) {
            if (StringUtils.isNotBlank(repo.getKeyPair())) {
                result.add(repo);
            }
        }
        return result;
    }

    /**
     * Whether the JNLP describes a JavaFX applet: an applet-desc run by the JavaFX applet adapter, or beside a
     * javafx-desc. Content that is no JNLP is none.
     */
    public static boolean isJavaFxApplet(String jnlpContent) {
        Element applet = appletDesc(jnlpContent);
        return applet != null && (JAVAFX_APPLET_CLASS.equals(applet.getAttribute("main-class"))
                || applet.getOwnerDocument().getElementsByTagNameNS("*", "javafx-desc").getLength() > 0);
    }

    /**
     * The applet of the JNLP (its applet-desc), to be run from the JNLP at the href.
     */
    public static AppletInfo getAppletInfo(String jnlpContent, String href) {
        Element applet = appletDesc(jnlpContent);
        if (applet == null) {
            throw new IllegalArgumentException("The JNLP at '" + href + "' has no applet");
        }
        return new AppletInfo(applet.getAttribute("name"), applet.getAttribute("main-class"),
                applet.getAttribute("width"), applet.getAttribute("height"), href);
    }

    private static Element appletDesc(String jnlpContent) {
        if (StringUtils.isBlank(jnlpContent)) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList applets = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(jnlpContent.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS("*", "applet-desc");
            return applets.getLength() == 0 ? null : (Element) applets.item(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An applet of a JNLP: its name, main class and size, and the JNLP's URL.
     */
    public static class AppletInfo implements Serializable {
        private final String name;
        private final String mainClass;
        private final String width;
        private final String height;
        private final String jnlpHref;

        public AppletInfo(String name, String mainClass, String width, String height, String jnlpHref) {
            this.name = name;
            this.mainClass = mainClass;
            this.width = width;
            this.height = height;
            this.jnlpHref = jnlpHref;
        }

        public String getName() {
            return name;
        }

        public String getMainClass() {
            return mainClass;
        }

        public String getWidth() {
            return width;
        }

        public String getHeight() {
            return height;
        }

        public String getJnlpHref() {
            return jnlpHref;
        }
    }
}
