/*
 * Shared constants and helpers for cookbook handling. They cover the property keys that store
 * cookbook metadata, a filename test for cookbook archives, one shared version comparator, and
 * builders for JAX-RS error responses. Each error response body is a small JSON object holding
 * error_messages and error_code.
 */
package org.jalrenor.repomd.chef.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefUtils {
    private static final Logger log = LoggerFactory.getLogger(ChefUtils.class);

    /**
     * isPossiblyChefCookbook matches these as plain, case-sensitive filename suffixes.
     */
    public static final Set<String> CHEF_COOKBOOK_EXTENSIONS = Sets.newHashSet("tar.gz", "tgz");

    public static final String PROP_NAME = "chef.name";
    public static final String PROP_VERSION = "chef.version";
    public static final String PROP_MAINTAINER = "chef.maintainer";
    public static final String PROP_DESCRIPTION = "chef.description";
    public static final String PROP_CATEGORY = "chef.category";
    public static final String PROP_EXTERNAL_URL = "chef.external";
    public static final String PROP_ISSUES_URL = "chef.issues";
    public static final String PROP_DEPRECATED = "chef.deprecated";
    public static final String PROP_DEPENDENCIES = "chef.dependencies";
    public static final String PROP_PLATFORMS = "chef.platforms";
    public static final String PROP_LICENSE = "artifactory.licenses";

    /** Used to separate multiple values of chef props. */
    public static final String MULTI_VALUE_PROP_SEPARATOR = ":::";

    /**
     * Only name and version are mandatory, and isMandatoryProp checks membership in this set.
     */
    public static final Set<String> MANDATORY_PROPS = ImmutableSet.of(PROP_NAME, PROP_VERSION);

    public static final Set<String> ALL_PROPS = ImmutableSet.of(
            PROP_NAME, PROP_VERSION, PROP_MAINTAINER, PROP_DESCRIPTION, PROP_CATEGORY,
            PROP_EXTERNAL_URL, PROP_DEPRECATED, PROP_DEPENDENCIES, PROP_PLATFORMS, PROP_LICENSE);

    public static final ChefVersionComparator CHEF_VERSION_COMPARATOR = new ChefVersionComparator();

    public static boolean isMandatoryProp(String propKey) {
        return MANDATORY_PROPS.contains(propKey);
    }

    /**
     * A null name gives false. Otherwise this is a suffix test, so "nginx-1.2.0.tar.gz" and
     * "nginx.tgz" match, while "nginx.TGZ" and "nginx.zip" do not.
     */
    public static boolean isPossiblyChefCookbook(String fileName) {
        return fileName != null && CHEF_COOKBOOK_EXTENSIONS.stream().anyMatch(fileName::endsWith);
    }

    //
    // Error responses
    //

    public static Response buildNotFoundResponse(final String message) {
        // Maps to HTTP 404 with error code NOT_FOUND.
        return buildErrorResponse(Response.Status.NOT_FOUND.getStatusCode(), "NOT_FOUND", message);
    }

    public static Response buildErrorResponse(final Exception e) {
        return buildErrorResponse("INTERNAL_ERROR", e);
    }

    /**
     * The exception message goes both to the error log and into the body. The status is 400
     * whatever code is passed, and the stack trace is logged only at debug level.
     */
    public static Response buildErrorResponse(final String code, final Exception e) {
        log.error("An error occurred while handling a Cookbook request: {}", e.getMessage());
        log.debug("", e);

        // Always Bad Request here
        return Response.
        status(Response.Status.BAD_REQUEST).
        type(MediaType.APPLICATION_JSON_TYPE).
        entity(formatErrorMessage(code, e.getMessage())).
        build();
    }

    /**
     * Here the caller chooses both the status and the code, unlike the exception-based overloads.
     */
    public static Response buildErrorResponse(final int status, final String messageCode, final String message) {
        return Response.
        status(status).
        type(MediaType.APPLICATION_JSON_TYPE).
        entity(formatErrorMessage(messageCode, message)).
        build();
    }

    /**
     * The message fills the first placeholder and the code the second. A null message is written
     * as the text null.
     */
    private static String formatErrorMessage(final String code, final String message) {
        return String.format(" {\n" +
                "   \"error_messages\":\n" +
                "   [\"%s\"],\n" +
                "   \"error_code\": \"%s\"\n" +
                "}", message, code);
    }

}
