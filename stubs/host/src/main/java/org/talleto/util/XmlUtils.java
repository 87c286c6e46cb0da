// Stand-in for the server core: XML helpers of the filtered settings files.
package org.talleto.util;

import java.io.Reader;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public abstract class XmlUtils {

    /**
     * The parsed document, null when the text is no well-formed XML.
     */
    public static Document canParseXml(Reader reader) {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setExpandEntities(false);
            return builder.build(reader);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Maven settings with every server's password set to the credentials template (the element is added
     * where it lacks); the text as it was when it has no servers.
     */
    public static Reader overrideSettingConfiguration(Reader original, Document settings, String credentialsTemplate) {
        Element root = settings.getRootElement();
        Element servers = root.getChild("servers", root.getNamespace());
        if (servers == null || servers.getChildren("server", root.getNamespace()).isEmpty()) {
            return original;
        }
        for (Element server : servers.getChildren("server", root.getNamespace())) {
            Element password = server.getChild("password", root.getNamespace());
            if (password == null) {
                password = new Element("password", root.getNamespace());
                server.addContent(password);
            }
            password.setText(credentialsTemplate);
        }
        return new StringReader(new XMLOutputter().outputString(settings));
    }
}
