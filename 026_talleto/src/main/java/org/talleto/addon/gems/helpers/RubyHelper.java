/*
 * Runs RubyGems index and gemspec operations through a JRuby ScriptingContainer that is created
 * lazily and evaluates the gems_helper.rb resource, instantiating the class it yields once. Each
 * gem method passes its arguments to the same-named Ruby method on that single instance through
 * call. The container and the helper instance are built together, under a lock, the first time
 * getScriptingContainer, getRuntime or call is reached. marshal and unmarshal read and write Ruby
 * Marshal data with the container's runtime. download is separate: it hands the request to
 * RepoHelper with the injected DownloadService.
 */
package org.talleto.addon.gems.helpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.model.NameVersionPlatformRequirementsTuple;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.jruby.Ruby;
import org.jruby.RubyArray;
import org.jruby.RubyObject;
import org.jruby.embed.EmbedEvalUnit;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.ScriptingContainer;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.runtime.marshal.MarshalStream;
import org.jruby.runtime.marshal.UnmarshalStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RubyHelper {
    /**
     * Used only by download.
     */
    private final DownloadService downloadService;
    // Logging
    private static final Logger log = LoggerFactory.getLogger(RubyHelper.class);
    private static final String GEMS_HELPER = "gems_helper.rb";
    /**
     * Volatile so the unlocked null check in initIfNeeded sees a fully built container, because
     * init assigns it only after gemsHelper is set.
     */
    private volatile ScriptingContainer scriptingContainer;
    /**
     * The Ruby helper instance that every call targets. It is written only in init, before the
     * container is published.
     */
    private Object gemsHelper;

    @Autowired
    public RubyHelper(DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    public Response download(String repoKey, String path, HttpServletRequest request, HttpServletResponse response) {
        try {
            log.debug("downloading [{}] {}", request.getMethod(), path);
            // An IOException is logged with its stack trace and becomes a bodiless 500 rather than
            // propagating.
            JerseyArtifactoryResponse jerseyArtifactoryResponse = RepoHelper.processDownload(repoKey, path, request, response, downloadService);
            return jerseyArtifactoryResponse.build();
        } catch (IOException e) {
            log.error("Could not retrieve {}/{} [got {}]", repoKey, path, e.getMessage());
            log.error("", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    // Ruby methods

    public NameVersionPlatformTuple getGemNameVersionPlatform(File gemFile) {
        String result = call("name_version_platform", gemFile.getAbsolutePath());
        // The Ruby result must be a comma-joined triple, for example "rake,13.0.1,ruby" gives name
        // rake, version 13.0.1 and platform ruby. A result with fewer than two commas makes the
        // indexing throw.
        String[] nvp = result.split(",");
        return new NameVersionPlatformTuple(nvp[0], nvp[1], nvp[2]);
    }

    public String[] getLicenses(File gemFile) {
        try {
            RubyArray result = call("get_licenses", gemFile.getAbsolutePath());
            // A null Ruby result gives an empty array. Any exception, including a failed cast, is
            // logged only at debug and also gives an empty array, so callers cannot tell a failure
            // from a gem with no licenses.
            return result != null ? (String[]) result.toArray(new String[result.size()]): new String[0];
        } catch (Exception e) {
            log.debug("Fetching licenses has failed", e);
            return new String[0];
        }
    }

    public void reindex(List<NameVersionPlatformTuple> tuples, File tempDir) {
        call("reindex", tuples, tempDir.getAbsolutePath());
    }

    public void createGemspecRz(File gemFile, File dest) {
        call("gemspec_rz", gemFile.getAbsolutePath(), dest.getAbsolutePath());
    }

    public byte[] buildDependenciesResult(List<NameVersionPlatformRequirementsTuple> tuples) {
        return call("build_dependencies_result", tuples);
    }

    public InputStream getDependencies(File gemspecRzFile) {
        // The Ruby method must return a byte array. The stream reads those bytes directly and does
        // not copy them.
        byte[] byteArray = call("get_dependencies", gemspecRzFile.getAbsolutePath());
        return new ByteArrayInputStream(byteArray);
    }

    public String getGemFileDependencies(File gemspecRzFile) {
        return call("get_gemfile_dependencies", gemspecRzFile.getAbsolutePath());
    }

    public String getRequiredRubyVersion(File gemspecRzFile) {
        RubyObject requiredRubyVersion = call("get_required_ruby_version", gemspecRzFile.getAbsolutePath());
        // Converts the Ruby object with toString and passes a Ruby nil through as Java null.
        return requiredRubyVersion != null ? requiredRubyVersion.toString() : null;
    }

    public String getRequiredRubyGemsVersion(File gemspecRzFile) {
        RubyObject requiredRubygemsVersion = call("get_required_rubygems_version", gemspecRzFile.getAbsolutePath());
        return requiredRubygemsVersion != null ? requiredRubygemsVersion.toString() : null;
    }

    public RubyArray nvpToRuby(NameVersionPlatformTuple tuple) {
        return call("nvp_to_ruby", tuple);
    }

    public void marshal(IRubyObject object, OutputStream outputStream) throws IOException {
        // Uses the container's runtime, so the first marshal also initializes the Ruby helper.
        MarshalStream marshalStream = new MarshalStream(getRuntime(), outputStream, 30);
        marshalStream.dumpObject(object);
    }

    public Object unmarshal(InputStream inputStream) throws IOException {
        // A null stream yields null instead of an error. try-with-resources closes the
        // UnmarshalStream after one object is read.
        if (inputStream == null) {
            return null;
        }
        try (UnmarshalStream unmarshalStream = new UnmarshalStream(getRuntime(), inputStream, null, false)) {
            return unmarshalStream.unmarshalObject();
        }
    }

    public ScriptingContainer getScriptingContainer() {
        initIfNeeded();
        return scriptingContainer;
    }

    private void initIfNeeded() {
        // The fast path takes no lock. Only the first callers, while the container is still null,
        // pay for the synchronized init.
        if (scriptingContainer == null) {
            init();
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void init() {
        // Checked again inside the lock so threads that both passed the unlocked check build only
        // one container.
        if (scriptingContainer == null) {
            LocalContextScope localContextScope = resolveLocalContextScope();
            ScriptingContainer scriptingContainerInstance = new ScriptingContainer(
                    localContextScope,
                    LocalVariableBehavior.PERSISTENT);
            // The loader comes from the first thread that initializes. It is also the loader that
            // locates gems_helper.rb below.
            scriptingContainerInstance.setClassLoader(Thread.currentThread().getContextClassLoader());
            // Init helper
            IRubyObject gemsHelperClass;
            try (InputStream is = scriptingContainerInstance.getClassLoader().getResourceAsStream(GEMS_HELPER)) {
                EmbedEvalUnit result = scriptingContainerInstance.parse(is, GEMS_HELPER);
                // run returns the value of the script's last expression, which is used as the
                // helper class. Any failure while loading, parsing or running is wrapped in
                // IllegalStateException and leaves the container null, so a later call tries
                // again.
                gemsHelperClass = result.run();
            } catch (Exception e) {
                throw new IllegalStateException("Could not initialize gems helper", e);
            }
            gemsHelper = scriptingContainerInstance.callMethod(gemsHelperClass, "new", Object.class);

            // Initialize container instance to make it globally visible
            scriptingContainer = scriptingContainerInstance;
            log.info("Initialized {} successfully", this.getClass().getSimpleName());
        }
    }

    private LocalContextScope resolveLocalContextScope() {
        String externalLocalContextMode = System.getProperty(ConstantValues.jrubyRuntimeLocalContextMode.getPropertyName());
        // A non-blank system property overrides the configured default. It is uppercased, so
        // "singleton" resolves to SINGLETON. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if (StringUtils.isNotBlank(externalLocalContextMode)) {
            log.info("External localContextScope provided: {}", externalLocalContextMode);
            return LocalContextScope.valueOf(externalLocalContextMode.toUpperCase());
        }
        // The configured default is used as-is, without uppercasing.
        return LocalContextScope.valueOf(ConstantValues.jrubyRuntimeLocalContextMode.getString());
    }

    public Ruby getRuntime() {
        return getScriptingContainer().getProvider().getRuntime();
    }

    @SuppressWarnings("unchecked")
    private <T> T call(String method, Object... params) {
        // The cast to T is unchecked, so a Ruby return of a different type surfaces as a
        // ClassCastException where the caller assigns the result.
        return (T) getScriptingContainer().callMethod(gemsHelper, method, params);
    }
}
