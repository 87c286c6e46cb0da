// Stand-in for the maker's binary-store library: reads the binary-store configuration (binarystore.xml) into the chain's provider metadata, each provider's
// params completed from its type's defaults (every binarystore-defaults.xml on the classpath), the data folder and binariesDir (<data>/filestore).
package org.jalrenor.storage.binstore.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The format:
 * <pre>
 * &lt;config&gt;
 *   &lt;chain&gt;   (the chain from the top; one nested provider is the next one down, several are sub-providers;
 *              &lt;sub-provider&gt; is always a sub-provider, &lt;dynamic-provider&gt; the template of cluster sharding)
 *     &lt;provider id="eventual" type="eventual"&gt;&lt;provider id="s3" type="s3-storage-v3"/&gt;&lt;/provider&gt;
 *   &lt;/chain&gt;
 *   &lt;provider id="s3" type="s3-storage-v3"&gt;   (params of the provider with that id, as child elements;
 *     &lt;endpoint&gt;http://127.0.0.1:9000&lt;/endpoint&gt;    &lt;property name=".." value=".."/&gt; a property)
 *   &lt;/provider&gt;
 * &lt;/config&gt;
 * </pre>
 */
public class BinaryStoreConfigReader {

    public static final String DEFAULTS_RESOURCE = "binarystore-defaults.xml";
    public static final String BASE_DATA_DIR = "baseDataDir";
    public static final String BINARIES_DIR = "binariesDir";

    private static final String PROVIDER = "provider";
    private static final String SUB_PROVIDER = "sub-provider";
    private static final String DYNAMIC_PROVIDER = "dynamic-provider";
    private static final String PROPERTY = "property";

    private BinaryStoreConfigReader() {
    }

    /**
     * The chain of one plain file provider keeping binaries under baseDataDir/filestore.
     */
    public static ProviderMetaData defaultChain(File baseDataDir) {
        ProviderMetaData fileSystem = new ProviderMetaData("file-system", "file-system");
        complete(fileSystem, baseDataDir, readDefaults());
        return fileSystem;
    }

    public static ProviderMetaData read(File configFile, File baseDataDir) {
        try (InputStream in = Files.newInputStream(configFile.toPath())) {
            return read(in, baseDataDir);
        } catch (IOException e) {
            throw new BinaryStorageException("Could not read the binary store configuration " + configFile + ": " +
                    e.getMessage(), e);
        }
    }

    /**
     * The top provider of the configured chain.
     */
    public static ProviderMetaData read(InputStream configXml, File baseDataDir) {
        Element root = parse(configXml).getDocumentElement();
        Map<String, Element> paramsById = new HashMap<>();
        Element chain = null;
        for (Element child : children(root)) {
            if ("chain".equals(child.getTagName())) {
                chain = child;
            } else if (PROVIDER.equals(child.getTagName())) {
                paramsById.put(child.getAttribute("id"), child);
            }
        }
        if (chain == null) {
            throw new BinaryStorageException("The binary store configuration has no <chain>");
        }
        List<Element> top = providerChildren(chain);
        if (top.size() != 1) {
            throw new BinaryStorageException("The binary store <chain> must hold one top <provider>, found " + top.size());
        }
        Map<String, Map<String, String>> defaults = readDefaults();
        ProviderMetaData first = toMetaData(top.get(0), paramsById, defaults, baseDataDir);
        return first;
    }

    private static ProviderMetaData toMetaData(Element element, Map<String, Element> paramsById,
            Map<String, Map<String, String>> defaults, File baseDataDir) {
        String id = element.getAttribute("id");
        String type = element.getAttribute("type");
        Element configured = paramsById.get(id);
        if (type.isEmpty() && configured != null) {
            type = configured.getAttribute("type");
        }
        if (type.isEmpty()) {
            throw new BinaryStorageException("Binary provider '" + id + "' has no type");
        }
        ProviderMetaData metaData = new ProviderMetaData(id.isEmpty() ? type : id, type);
        addParams(metaData, element);
        if (configured != null) {
            addParams(metaData, configured);
        }
        List<Element> nested = new ArrayList<>();
        for (Element child : children(element)) {
            switch (child.getTagName()) {
                case PROVIDER:
                    nested.add(child);
                    break;
                case SUB_PROVIDER:
                    metaData.addSubProvider(toMetaData(child, paramsById, defaults, baseDataDir));
                    break;
                case DYNAMIC_PROVIDER:
                    metaData.setDynamicProviderMetaData(toMetaData(child, paramsById, defaults, baseDataDir));
                    break;
                default:
            }
        }
        if (nested.size() == 1) {
            metaData.setProviderMetaData(toMetaData(nested.get(0), paramsById, defaults, baseDataDir));
        } else {
            for (Element sub : nested) {
                metaData.addSubProvider(toMetaData(sub, paramsById, defaults, baseDataDir));
            }
        }
        complete(metaData, baseDataDir, defaults);
        return metaData;
    }

    private static void addParams(ProviderMetaData metaData, Element element) {
        for (Element child : children(element)) {
            String tag = child.getTagName();
            if (PROPERTY.equals(tag)) {
                metaData.addProperty(new Property(child.getAttribute("name"), child.getAttribute("value")));
            } else if (!PROVIDER.equals(tag) && !SUB_PROVIDER.equals(tag) && !DYNAMIC_PROVIDER.equals(tag)) {
                metaData.addParam(new Param(tag, child.getTextContent().trim()));
            }
        }
    }

    private static void complete(ProviderMetaData metaData, File baseDataDir, Map<String, Map<String, String>> defaults) {
        Map<String, String> typeDefaults = defaults.getOrDefault(metaData.getType(), new HashMap<>());
        typeDefaults.forEach((name, value) -> {
            if (metaData.getParamValue(name) == null) {
                metaData.addParam(new Param(name, value));
            }
        });
        if (metaData.getParamValue(BASE_DATA_DIR) == null && baseDataDir != null) {
            metaData.addParam(new Param(BASE_DATA_DIR, baseDataDir.getAbsolutePath()));
        }
        if (metaData.getParamValue(BINARIES_DIR) == null && metaData.getParamValue(BASE_DATA_DIR) != null) {
            metaData.addParam(new Param(BINARIES_DIR,
                    new File(metaData.getParamValue(BASE_DATA_DIR), "filestore").getPath()));
        }
    }

    /**
     * The default params of each provider type, from every binarystore-defaults.xml on the classpath
     * (&lt;config&gt;&lt;provider type=".."&gt;&lt;param&gt;value&lt;/param&gt;...&lt;/provider&gt;&lt;/config&gt;).
     */
    public static Map<String, Map<String, String>> readDefaults() {
        Map<String, Map<String, String>> defaults = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BinaryStoreConfigReader.class.getClassLoader();
        }
        try {
            Enumeration<URL> resources = loader.getResources(DEFAULTS_RESOURCE);
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    for (Element provider : children(parse(in).getDocumentElement())) {
                        if (PROVIDER.equals(provider.getTagName())) {
                            Map<String, String> params = defaults.computeIfAbsent(provider.getAttribute("type"),
                                    type -> new LinkedHashMap<>());
                            for (Element param : children(provider)) {
                                params.putIfAbsent(param.getTagName(), param.getTextContent().trim());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new BinaryStorageException("Could not read the binary provider defaults: " + e.getMessage(), e);
        }
        return defaults;
    }

    private static List<Element> providerChildren(Element element) {
        List<Element> providers = new ArrayList<>();
        for (Element child : children(element)) {
            if (PROVIDER.equals(child.getTagName())) {
                providers.add(child);
            }
        }
        return providers;
    }

    private static List<Element> children(Element element) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }

    private static Document parse(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        } catch (Exception e) {
            throw new BinaryStorageException("Could not parse the binary store configuration: " + e.getMessage(), e);
        }
    }
}
