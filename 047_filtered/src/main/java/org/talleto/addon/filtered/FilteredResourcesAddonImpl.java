/*
 * Renders stored files as FreeMarker templates, records and reads the hidden boolean property that
 * marks a file for such rendering, and pulls single entries out of archives, including archives
 * nested inside archives. The constructor builds one template configuration that every later
 * rendering call shares; unless insecure templates are allowed, it uses a custom object wrapper
 * and a blocking template loader, and it always refuses class instantiation from templates. A
 * filtered download goes from getFilteredResource, which merges request and file properties, to
 * the request-aware filterResource, which builds the template model and may rewrite XML settings
 * content first, to the reader-based filterResource, which parses, processes and closes the
 * reader. Failures in both the filtering and archive paths come back as unfound resources carrying
 * a status code rather than as thrown exceptions.
 */
package org.talleto.addon.filtered;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import freemarker.core.Environment;
import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import jakarta.annotation.Nonnull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.PropertiesAddon;
import org.talleto.addon.filtered.adapters.ArtifactoryEnumerationModel;
import org.talleto.addon.filtered.adapters.ArtifactoryIteratorModel;
import org.talleto.addon.filtered.adapters.ArtifactoryTemplateAdapter;
import org.talleto.addon.filtered.adapters.BlockingTemplateLoader;
import org.talleto.addon.filteredresources.FilteredResourcesAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.factory.InfoFactory;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.RepoResource;
import org.talleto.fs.ZipEntryInfo;
import org.talleto.fs.ZipEntryRepoResource;
import org.talleto.fs.ZipEntryResourceInfo;
import org.talleto.io.ZipResourceStreamHandle;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;
import org.talleto.resource.FileResource;
import org.talleto.resource.ResolvedResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.resource.ZipEntryResource;
import org.talleto.security.Security;
import org.talleto.util.XmlUtils;
import org.talleto.util.ZipUtils;
import org.jdom2.Document;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.security.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilteredResourcesAddonImpl implements FilteredResourcesAddon {
    private static final Logger log = LoggerFactory.getLogger(FilteredResourcesAddonImpl.class);

    /**
     * Shared by every filterResource call; it is configured once here, and the number format is
     * set on it again on each render.
     */
    private Configuration freeMarkerConfiguration;

    public FilteredResourcesAddonImpl() {
        freeMarkerConfiguration = new Configuration();

        // suppress freemarker logging
        try {
            // If the logger library cannot be selected, the failure is only logged and
            // construction continues.
            freemarker.log.Logger.selectLoggerLibrary(freemarker.log.Logger.LIBRARY_NONE);
        } catch (ClassNotFoundException e) {
            log.error("Unable to suppress freemarker logger: {}", e.getMessage());
            log.debug("Unable to suppress freemarker logger", e);
        }

        DefaultObjectWrapper wrapper;
        // The setting is read while the configuration is built, so the wrapper and loader chosen
        // here stay for the lifetime of this instance.
        if (ConstantValues.allowInsecureTemplates.getBoolean()) {
            wrapper = new DefaultObjectWrapper();
        } else {
            wrapper = new DefaultObjectWrapper() {
                @Override
                protected TemplateModel handleUnknownType(final Object obj) {
                    if (obj.getClass().isEnum()) {
                        return new SimpleScalar(((Enum) obj).name());
                    }
                    if (Iterator.class.isAssignableFrom(obj.getClass())) {
                        return new ArtifactoryIteratorModel(obj, this);
                    }
                    if (Enumeration.class.isAssignableFrom(obj.getClass())) {
                        return new ArtifactoryEnumerationModel(obj, this);
                    }

                    return new ArtifactoryTemplateAdapter(obj, this);
                }
            };
        }
        freeMarkerConfiguration.setObjectWrapper(wrapper);
        if (!ConstantValues.allowInsecureTemplates.getBoolean()) {
            // Templates loaded by name, such as includes and imports, go through this loader only
            // in restricted mode.
            freeMarkerConfiguration.setTemplateLoader(new BlockingTemplateLoader());
        }
        // Unresolved references are written back into the output instead of aborting the render.
        freeMarkerConfiguration.setTemplateExceptionHandler(new RestoringInvalidReferenceExceptionHandler());
        // Every class name passed to the ?new built-in is rejected with a TemplateException,
        // whatever the insecure-templates setting is.
        freeMarkerConfiguration.setNewBuiltinClassResolver((String className, Environment env, Template template) -> {
            log.debug("Initiating class '{}' is not allowed.", className);
            throw new TemplateException("Instantiating classes is not allowed.", env);
        });
    }

    @Override
    public void toggleResourceFilterState(RepoPath repoPath, boolean filtered) {
        PropertiesAddon propertiesAddon = ContextHelper.get().beanForType(AddonsManager.class).
                addonByType(PropertiesAddon.class);
        if (filtered) {
            PropertySet propertySet = new PropertySet();
            propertySet.setName("artifactory");
            propertySet.setVisible(false);
            Property property = new Property();
            property.setName("filtered");
            propertiesAddon.addProperty(repoPath, propertySet, property, Boolean.TRUE.toString());
        } else {
            propertiesAddon.deleteProperty(repoPath, "artifactory.filtered");
        }
    }

    @Override
    public boolean isFilteredResourceFile(ItemInfo itemInfo) {
        PropertiesAddon propertiesAddon = ContextHelper.get().beanForType(AddonsManager.class).
                addonByType(PropertiesAddon.class);
        Properties properties = propertiesAddon.getProperties(itemInfo);
        return isFilteredResourceFile(properties);
    }

    @Override
    public boolean isFilteredResourceFile(Properties properties) {
        // Null properties or a missing key yield false; otherwise only a value that parseBoolean
        // accepts counts, so "TRUE" gives true and "yes" gives false.
        if (properties != null) {
            String key = "artifactory.filtered";
            String value = properties.getFirst(key);
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    @Override
    public RepoResource getFilteredResource(Request request, FileInfo fileInfo, InputStream inputStream) {
        // Request properties are merged first and the file's own properties second, so for a key
        // present in both, the file's values are applied last.
        Properties contextProperties = InfoFactoryHolder.get().createProperties();
        mergeToContextProperties(contextProperties, request.getProperties());
        PropertiesAddon propertiesAddon = ContextHelper.get().beanForType(AddonsManager.class).
                addonByType(PropertiesAddon.class);
        mergeToContextProperties(contextProperties, propertiesAddon.getProperties(fileInfo));
        try {
            String resource = filterResource(request, contextProperties,
                    new BufferedReader(new InputStreamReader(inputStream, "utf-8")));
            ResolvedResource resolvedResource = new ResolvedResource(new FileResource(fileInfo), resource);
            resolvedResource.expirable();
            return resolvedResource;
        } catch (ParseException e) {
            return handleException(fileInfo.getRepoPath(), e, 400, false);
        } catch (Exception e) {
            return handleException(fileInfo.getRepoPath(), e, 500, true);
        }
    }

    /**
     * Rather than throwing, builds a message from the path id and the exception message and
     * returns it inside an unfound resource with the given status.
     */
    private UnfoundRepoResource handleException(final RepoPath repoPath, final Exception e, final int statusCode,
                                                final boolean isError) {
        String errorMessage = String.format("Error occurred while processing the filtered resource '%s': %s",
                repoPath.getId(), e.getMessage());
        if (isError) {
            log.error(errorMessage, e);
        } else {
            log.warn(errorMessage, e);
        }
        return new UnfoundRepoResource(repoPath, errorMessage, statusCode);
    }

    @Override
    public String filterResource(Request request, Properties contextProperties, Reader reader) throws Exception {
        Map<Object, Object> params = Maps.newHashMap();

        //Include the properties and security to access in the freemarker template
        boolean isXmlSettings = false;
        params.put("properties", contextProperties);

        if (request != null) {
            params.put("request", new FilterRequest(request));
            // The check is made on FilterRequest's path, whose extension is stripped for checksum
            // requests. The ".xml" suffix match is case-sensitive.
            isXmlSettings = new FilterRequest(request).getRepoPath().getPath().endsWith(".xml");
        }
        final Security security = ContextHelper.get().beanForType(Security.class);
        params.put("security", security);
        // XML rewriting happens only when the global setting is on and the current user and path
        // both qualify.
        if (ConstantValues.mvnOverrideSettingsXml.getBoolean() && isOIDCOverrideSettingsNeeded(security, isXmlSettings)) {
            reader = getGeneratedReader(reader);
        }
        return filterResource(reader, params);
    }

    @VisibleForTesting
    Reader getGeneratedReader(Reader reader) throws IOException {
        Reader sourceReader;
        String xmlContent = IOUtils.toString(reader);
        sourceReader = new StringReader(xmlContent);
        Document parsedReader = XmlUtils.canParseXml(sourceReader);
        if (parsedReader != null) {
            reader = XmlUtils.overrideSettingConfiguration(new StringReader(xmlContent), parsedReader,
                    getGeneratedSettingsUserCredentialsTemplate(true, true));
        } else {
            log.debug("XML content is not valid, continuing to filter resource without OIDC override.");
            reader = new StringReader(xmlContent);
        }
        return reader;
    }

    private boolean isOIDCOverrideSettingsNeeded(Security security, boolean isXmlSettings) {
        // Requires a non-null username that starts with "token:" (case-sensitive) and a path
        // ending in ".xml".
        return security.getCurrentUsername() != null && security.getCurrentUsername().startsWith("token:") && isXmlSettings;
    }

    @Override
    public String filterResource(Reader reader, Object model) throws Exception {
        try {
            // With the pattern "0.####", numbers print without grouping and with at most four
            // decimals, so 12345.678901 renders as "12345.6789" and 1000 as "1000".
            freeMarkerConfiguration.setNumberFormat("0.####");
            Template template = new Template("template", reader, freeMarkerConfiguration, "utf-8");
            StringWriter stringWriter = new StringWriter();
            template.process(model, stringWriter);
            return stringWriter.toString();
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public RepoResource getZipResource(Request request, FileInfo info, InputStream stream) {
        String zipResourcePath = request.getZipResourcePath();
        if (request.isChecksum()) {
            zipResourcePath = PathUtils.stripExtension(zipResourcePath);
        }
        String[] zipEntryNames = PathUtils.splitZipResourcePathIfExist(zipResourcePath, true);
        ArchiveInputStream[] archiveInputStreams = null;

        try {
            archiveInputStreams = ZipUtils.getArchiveInputStreamArray(info.getName(), zipEntryNames.length);
            ArchiveEntry[] zipEntries = new ArchiveEntry[zipEntryNames.length];
            // Level 0 reads the repository stream. Each later level reads from the previous
            // archive stream, left positioned at the entry found on the previous pass, and that
            // entry's name is passed along. A name missing at any level ends the loop with a 404
            // naming it and the full URI.
            for (int i = 0; i < zipEntryNames.length; i++) {
                String zipEntryName = zipEntryNames[i];
                // In first archive input stream, take the original stream from the repository (zip)
                if (i == 0) {
                    archiveInputStreams[i] = ZipUtils.convertToArchiveInputStream(stream, info.getName());
                } else {
                    // nested archive input stream, take the previous archive input stream
                    archiveInputStreams[i] = ZipUtils.convertToArchiveInputStream(archiveInputStreams[i - 1], zipEntries[i - 1].getName());
                }
                zipEntries[i] = ZipUtils.locateArchiveEntry(archiveInputStreams[i], zipEntryName);
                if (zipEntries[i] == null) {
                    return new UnfoundRepoResource(request.getRepoPath(), "Unable to find zip resource: '" + zipEntryName
                            + "' using full URI '" + request.getUri() + "'", 404);
                }
            }
            InfoFactory factory = InfoFactoryHolder.get();
            ZipEntryInfo zipEntryInfo = factory.createArchiveEntry(zipEntries);
            // Measured on the deepest stream, which is positioned at the requested entry; that
            // stream stays open until the finally block.
            Pair<Long, ChecksumsInfo> sizeAndChecksums = ChecksumUtils.getSizeAndChecksumsInfoWithoutClosingIS(
                    archiveInputStreams[archiveInputStreams.length - 1]);

            // Before creating the ZipEntryResourceInfo,
            // the stream should be fully read to ensure the input stream is in a good status
            StreamSupportUtils.verifyStreamIsFullyRead(stream);

            ZipEntryResourceInfo zipEntryResourceInfo = factory.createZipEntryResource(info, zipEntryInfo,
                    sizeAndChecksums.getFirst(), sizeAndChecksums.getSecond());
            return new ZipEntryResource(zipEntryResourceInfo);
        } catch (IOException e) {
            log.debug(String.format(
                    "Failed to get zip resource: '%s' from '%s'", zipResourcePath, request.getRepoPath()), e);
            return new UnfoundRepoResource(request.getRepoPath(), "Failed to get zip resource: '" +
                    zipResourcePath + "'", 404);
        } finally {
            // Every level's archive stream is closed here, including after the early 404 return
            // inside the loop.
            for (ArchiveInputStream zipStream : archiveInputStreams) {
                IOUtils.closeQuietly(zipStream);
            }
        }
    }

    @Override
    public ResourceStreamHandle getZipResourceHandle(ZipEntryRepoResource resource, InputStream stream,
                                                     ChecksumsInfo checksumsInfo) throws IOException {
        return new ZipResourceStreamHandle(resource, stream, checksumsInfo);
    }

    /**
     * For each key in the source, the context's values are replaced with the source's values. Keys
     * found only in the context stay, and a null source changes nothing.
     */
    private void mergeToContextProperties(Properties contextProperties, Properties properties) {
        if (properties != null) {
            for (String propertyKey : properties.keySet()) {
                contextProperties.replaceValues(propertyKey, properties.get(propertyKey));
            }
        }
    }

    /**
     * Exposed to templates as "request" and delegates all but two methods. For checksum requests
     * it reports the path with its extension stripped, and it always reports isChecksum as false,
     * so templates see the content path.
     */
    private static class FilterRequest implements Request {
        private final Request toWrap;

        private FilterRequest(Request toWrap) {
            this.toWrap = toWrap;
        }

        @Override
        public RepoPath getRepoPath() {
            if (toWrap.isChecksum()) {
                return InfoFactoryHolder.get().createRepoPath(toWrap.getRepoPath().getRepoKey(),
                        PathUtils.stripExtension(toWrap.getRepoPath().getPath()));
            } else {
                return toWrap.getRepoPath();
            }
        }

        @Override
        public boolean isChecksum() {
            return false;
        }

        @Override
        public boolean isFromAnotherArtifactory() {
            return toWrap.isFromAnotherArtifactory();
        }

        @Override
        public boolean isHeadOnly() {
            return toWrap.isHeadOnly();
        }

        @Override
        public boolean isRange() {
            return toWrap.isRange();
        }

        @Override
        public long getLastModified() {
            return toWrap.getLastModified();
        }

        @Override
        public long getIfModifiedSince() {
            return toWrap.getIfModifiedSince();
        }

        @Override
        public boolean hasIfModifiedSince() {
            return toWrap.hasIfModifiedSince();
        }

        @Override
        public boolean isNewerThan(long time) {
            return toWrap.isNewerThan(time);
        }

        @Override
        public Enumeration<String> getHeadersKeys() {
            return toWrap.getHeadersKeys();
        }

        @Override
        @Deprecated
        public String getHeader(String headerName) {
            return toWrap.getHeader(headerName);
        }


        @Override
        @Deprecated
        public Enumeration getHeaders(String headerName) {
            return toWrap.getHeaders(headerName);
        }

        @Override
        @Deprecated
        public Map<String, String> getHeaders() {
            return toWrap.getHeaders();
        }

        @Override
        public Enumeration<String> getHeaderValues(@Nonnull String headerName) {
            return toWrap.getHeaderValues(headerName);
        }

        @Override
        public String getServletContextUrl() {
            return toWrap.getServletContextUrl();
        }

        @Override
        public String getUri() {
            return toWrap.getUri();
        }

        @Override
        public Properties getProperties() {
            return toWrap.getProperties();
        }

        @Override
        public boolean hasProperties() {
            return toWrap.hasProperties();
        }

        @Override
        public Map<String, String[]> getParameters() {
            return toWrap.getParameters();
        }

        @Override
        public String getZipResourcePath() {
            return toWrap.getZipResourcePath();
        }

        @Override
        public boolean isZipResourceRequest() {
            return toWrap.isZipResourceRequest();
        }

        @Override
        public boolean isNoneMatch(String etag) {
            return toWrap.isNoneMatch(etag);
        }

        @Override
        public boolean hasIfNoneMatch() {
            return toWrap.hasIfNoneMatch();
        }

        @Override
        public String getParameter(String name) {
            return toWrap.getParameter(name);
        }

        @Override
        public String[] getParameterValues(String name) {
            return toWrap.getParameterValues(name);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return toWrap.getInputStream();
        }

        @Override
        public long getContentLength() {
            return toWrap.getContentLength();
        }

        @Override
        public String getClientAddress() {
            return toWrap.getClientAddress();
        }
    }

    @Override
    public String getGeneratedSettingsUsernameTemplate() {
        return "${security.getCurrentUsername()}";
    }
}
