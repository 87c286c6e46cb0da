// Stand-in for the maker's binary-store library: builds a provider chain from its configuration: each provider's class is the one whose
// @BinaryProviderClassInfo names the configured type (found on the classpath under org.jalrenor and org.talleto).
package org.jalrenor.storage.binstore.providers.builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryProviderFactory {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderFactory.class);

    private static final String[] SCANNED_PACKAGES = {"org/jalrenor/", "org/talleto/"};
    private static final byte[] ANNOTATION_DESCRIPTOR =
            ("L" + BinaryProviderClassInfo.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);

    private static volatile Map<String, Class<? extends BinaryProviderBase>> providerClasses;

    private BinaryProviderFactory() {
    }

    /**
     * The chain from this provider down: the provider, its next providers and its sub-providers, each made from its
     * type's class, given its configuration and the manager, and initialised (the lower ones first).
     */
    public static BinaryProviderBase buildProviders(ProviderMetaData metaData, BinaryProviderManager manager) {
        return buildProvider(metaData, manager);
    }

    public static BinaryProviderBase buildProvider(ProviderMetaData metaData, BinaryProviderManager manager) {
        Class<? extends BinaryProviderBase> providerClass = getProviderClass(metaData.getType());
        BinaryProviderBase provider;
        try {
            provider = providerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BinaryStorageException("Could not create binary provider " + metaData + " of class " +
                    providerClass.getName() + ": " + e.getMessage(), e);
        }
        BinaryProviderBase.MutableBinaryProvider mutable = provider.getMutableBinaryProvider();
        mutable.setProviderMetaData(metaData);
        mutable.setBinaryProviderManager(manager);
        if (metaData.getProviderMetaData() != null) {
            mutable.setNext(buildProvider(metaData.getProviderMetaData(), manager));
        }
        List<BinaryProviderBase> subProviders = new ArrayList<>();
        for (ProviderMetaData sub : metaData.getSubProviderMetaData()) {
            subProviders.add(buildProvider(sub, manager));
        }
        mutable.setSubBinaryProviders(subProviders);
        log.debug("Initializing binary provider {}", metaData);
        provider.initialize();
        return provider;
    }

    /**
     * Destroys the provider, the ones below it and its sub-providers.
     */
    public static void destroy(BinaryProviderBase provider) {
        try {
            provider.destroy();
        } catch (Exception e) {
            log.warn("Failed to destroy binary provider {}: {}", provider.getId(), e.getMessage());
        }
        provider.getSubBinaryProviders().forEach(BinaryProviderFactory::destroy);
        BinaryProviderBase next = provider.next();
        if (!(next instanceof org.jalrenor.storage.binstore.providers.base.EmptyBinaryProvider)) {
            destroy(next);
        }
    }

    public static Class<? extends BinaryProviderBase> getProviderClass(String type) {
        Class<? extends BinaryProviderBase> providerClass = getProviderClasses().get(type);
        if (providerClass == null) {
            throw new BinaryStorageException("No binary provider of type '" + type + "' (known types: " +
                    getProviderClasses().keySet() + ")");
        }
        return providerClass;
    }

    /**
     * The provider classes on the classpath by their type name.
     */
    public static Map<String, Class<? extends BinaryProviderBase>> getProviderClasses() {
        if (providerClasses == null) {
            synchronized (BinaryProviderFactory.class) {
                if (providerClasses == null) {
                    providerClasses = Collections.unmodifiableMap(scan());
                }
            }
        }
        return providerClasses;
    }

    private static Map<String, Class<? extends BinaryProviderBase>> scan() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BinaryProviderFactory.class.getClassLoader();
        }
        Set<String> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry).getAbsolutePath());
            }
        }
        try {
            for (String pkg : SCANNED_PACKAGES) {
                Enumeration<URL> urls = loader.getResources(pkg);
                while (urls.hasMoreElements()) {
                    String root = rootOf(urls.nextElement(), pkg);
                    if (root != null) {
                        roots.add(root);
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Could not list the classpath: {}", e.getMessage());
        }
        Map<String, Class<? extends BinaryProviderBase>> found = new HashMap<>();
        for (String root : roots) {
            File file = new File(root);
            try {
                if (file.isDirectory()) {
                    scanDirectory(file.toPath(), loader, found);
                } else if (file.isFile() && root.endsWith(".jar")) {
                    scanJar(file, loader, found);
                }
            } catch (IOException e) {
                log.warn("Could not scan {}: {}", root, e.getMessage());
            }
        }
        log.debug("Binary provider types: {}", found.keySet());
        return found;
    }

    private static String rootOf(URL url, String pkg) {
        String path = URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8);
        if ("file".equals(url.getProtocol())) {
            return path.endsWith(pkg) ? path.substring(0, path.length() - pkg.length()) : null;
        }
        if ("jar".equals(url.getProtocol()) && path.startsWith("file:") && path.contains("!/")) {
            return path.substring("file:".length(), path.indexOf("!/"));
        }
        return null;
    }

    private static void scanDirectory(Path root, ClassLoader loader, Map<String, Class<? extends BinaryProviderBase>> found)
            throws IOException {
        for (String pkg : SCANNED_PACKAGES) {
            Path dir = root.resolve(pkg);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (contains(Files.readAllBytes(file), ANNOTATION_DESCRIPTOR)) {
                        String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                        register(name, loader, found);
                    }
                }
            }
        }
    }

    private static void scanJar(File jar, ClassLoader loader, Map<String, Class<? extends BinaryProviderBase>> found)
            throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.endsWith(".class") || !(name.startsWith(SCANNED_PACKAGES[0]) || name.startsWith(SCANNED_PACKAGES[1]))) {
                    continue;
                }
                try (InputStream in = jarFile.getInputStream(entry)) {
                    if (contains(in.readAllBytes(), ANNOTATION_DESCRIPTOR)) {
                        register(name, loader, found);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void register(String classFile, ClassLoader loader, Map<String, Class<? extends BinaryProviderBase>> found) {
        String className = classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
        try {
            Class<?> type = Class.forName(className, false, loader);
            BinaryProviderClassInfo info = type.getAnnotation(BinaryProviderClassInfo.class);
            if (info != null && BinaryProviderBase.class.isAssignableFrom(type)) {
                Class<? extends BinaryProviderBase> previous = found.putIfAbsent(info.nativeName(),
                        (Class<? extends BinaryProviderBase>) type);
                if (previous != null && previous != type) {
                    log.warn("Binary provider type '{}' is named by {} and {}; {} is used", info.nativeName(),
                            previous.getName(), type.getName(), previous.getName());
                }
            }
        } catch (Throwable e) {
            log.debug("Could not load {}: {}", className, e.getMessage());
        }
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
