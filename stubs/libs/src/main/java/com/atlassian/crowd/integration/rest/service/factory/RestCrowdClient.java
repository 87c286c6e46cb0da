// Stand-in for the Crowd client library (not on Maven Central): the Crowd client over the server's REST API, with the
// application's name and password (HTTP Basic) on every call.
package com.atlassian.crowd.integration.rest.service.factory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.CrowdClient;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class RestCrowdClient implements CrowdClient {

    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ClientProperties properties;
    /**
     * Timeouts are fixed here, 10 seconds to connect and 30 seconds per request in the builder in
     * call, whereas the library's RestCrowdClient takes them from client properties such as
     * http.timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    RestCrowdClient(ClientProperties properties) {
        this.properties = properties;
    }

    /**
     * A failure the server reports: its "reason" says which.
     */
    private static class Failure extends Exception {
        final int status;
        final String reason;

        Failure(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    private JsonNode call(String method, String path, Object body) throws Failure, OperationFailedException,
            ApplicationPermissionException {
        if (properties.getBaseURL() == null) {
            throw new OperationFailedException("No Crowd server URL is set");
        }
        String credentials = properties.getApplicationName() + ":" + properties.getApplicationPassword();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(properties.getBaseURL() + "/rest" + path))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .header("Accept", "application/json");
        try {
            request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(body)));
            if (body != null) {
                request.header("Content-Type", "application/json");
            }
            HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            JsonNode answer = response.body().length == 0 ? null : JSON.readTree(response.body());
            if (response.statusCode() == 401) {
                throw new ApplicationPermissionException("Application '" + properties.getApplicationName()
                        + "' failed to authenticate with the Crowd server");
            }
            if (response.statusCode() >= 300) {
                String reason = answer == null ? "" : answer.path("reason").asText();
                String message = answer == null ? "HTTP " + response.statusCode() : answer.path("message").asText();
                throw new Failure(response.statusCode(), reason, message);
            }
            return answer;
        } catch (IOException e) {
            throw new OperationFailedException("Could not reach the Crowd server: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("Interrupted");
        }
    }

    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static <T> T read(JsonNode node, Class<T> type) {
        return JSON.convertValue(node, type);
    }

    private static List<Group> groups(JsonNode node) {
        return Arrays.asList(read(node.path("groups"), Group[].class));
    }

    private static Map<String, Object> session(UserAuthenticationContext context, boolean validatePassword) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("username", context.getName());
        body.put("password", context.getCredential() == null ? null : context.getCredential().getCredential());
        body.put("validatePassword", validatePassword);
        body.put("validationFactors", context.getValidationFactors());
        return body;
    }

    private static OperationFailedException unexpected(Failure failure) {
        return new OperationFailedException(failure.reason + ": " + failure.getMessage());
    }

    @Override
    public void testConnection() throws OperationFailedException, ApplicationPermissionException {
        getCookieConfiguration();
    }

    @Override
    public User authenticateUser(String username, String password) throws UserNotFoundException,
            InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException {
        try {
            return read(call("POST", "/authentication?username=" + query(username),
                    java.util.Collections.singletonMap("value", password)), User.class);
        } catch (Failure failure) {
            switch (failure.reason) {
                case "USER_NOT_FOUND":
                    throw new UserNotFoundException(failure.getMessage());
                case "INACTIVE_ACCOUNT":
                    throw new InactiveAccountException(failure.getMessage());
                case "EXPIRED_CREDENTIAL":
                    throw new ExpiredCredentialException(failure.getMessage());
                case "INVALID_USER_AUTHENTICATION":
                    throw new InvalidAuthenticationException(failure.getMessage());
                default:
                    throw unexpected(failure);
            }
        }
    }

    private String newSession(UserAuthenticationContext context, boolean validatePassword)
            throws ApplicationAccessDeniedException, InactiveAccountException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException, Failure {
        try {
            return call("POST", "/session", session(context, validatePassword)).path("token").asText();
        } catch (Failure failure) {
            switch (failure.reason) {
                case "APPLICATION_ACCESS_DENIED":
                    throw new ApplicationAccessDeniedException(failure.getMessage());
                case "INACTIVE_ACCOUNT":
                    throw new InactiveAccountException(failure.getMessage());
                case "INVALID_USER_AUTHENTICATION":
                case "USER_NOT_FOUND":
                    throw new InvalidAuthenticationException(failure.getMessage());
                default:
                    throw failure;
            }
        }
    }

    @Override
    public String authenticateSSOUser(UserAuthenticationContext context) throws ApplicationAccessDeniedException,
            ExpiredCredentialException, InactiveAccountException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException {
        try {
            return newSession(context, true);
        } catch (Failure failure) {
            if ("EXPIRED_CREDENTIAL".equals(failure.reason)) {
                throw new ExpiredCredentialException(failure.getMessage());
            }
            throw unexpected(failure);
        }
    }

    @Override
    public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationAccessDeniedException, InactiveAccountException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException {
        try {
            return newSession(context, false);
        } catch (Failure failure) {
            throw unexpected(failure);
        }
    }

    @Override
    public User findUserFromSSOToken(String token) throws InvalidTokenException, OperationFailedException,
            ApplicationPermissionException {
        try {
            return read(call("GET", "/session/" + query(token), null).path("user"), User.class);
        } catch (Failure failure) {
            if ("INVALID_SSO_TOKEN".equals(failure.reason)) {
                throw new InvalidTokenException(failure.getMessage());
            }
            throw unexpected(failure);
        }
    }

    @Override
    public void validateSSOAuthentication(String token, List<ValidationFactor> validationFactors)
            throws InvalidTokenException, ApplicationPermissionException, OperationFailedException {
        try {
            call("POST", "/session/" + query(token), java.util.Collections.singletonMap("validationFactors",
                    validationFactors));
        } catch (Failure failure) {
            if ("INVALID_SSO_TOKEN".equals(failure.reason)) {
                throw new InvalidTokenException(failure.getMessage());
            }
            throw unexpected(failure);
        }
    }

    @Override
    public void invalidateSSOToken(String token) throws OperationFailedException, ApplicationPermissionException {
        try {
            call("DELETE", "/session/" + query(token), null);
        } catch (Failure failure) {
            throw unexpected(failure);
        }
    }

    @Override
    public User getUser(String name) throws UserNotFoundException, OperationFailedException,
            ApplicationPermissionException {
        try {
            return read(call("GET", "/user?username=" + query(name), null), User.class);
        } catch (Failure failure) {
            if ("USER_NOT_FOUND".equals(failure.reason)) {
                throw new UserNotFoundException(failure.getMessage());
            }
            throw unexpected(failure);
        }
    }

    @Override
    public List<Group> searchGroups(NullRestrictionImpl restriction, int startIndex, int maxResults)
            throws OperationFailedException, ApplicationPermissionException {
        try {
            // The restriction argument is ignored, and each call asks for one page of all groups
            // by start index and maximum count; the library's client passes the restriction to the
            // server's search.
            return groups(call("GET", "/groups?start-index=" + startIndex + "&max-results=" + maxResults, null));
        } catch (Failure failure) {
            throw unexpected(failure);
        }
    }

    @Override
    public List<Group> getGroupsForNestedUser(String userName, int startIndex, int maxResults)
            throws UserNotFoundException, OperationFailedException, ApplicationPermissionException {
        try {
            return groups(call("GET", "/user/group/nested?username=" + query(userName) + "&start-index="
                    + startIndex + "&max-results=" + maxResults, null));
        } catch (Failure failure) {
            if ("USER_NOT_FOUND".equals(failure.reason)) {
                throw new UserNotFoundException(failure.getMessage());
            }
            throw unexpected(failure);
        }
    }

    @Override
    public CookieConfiguration getCookieConfiguration() throws OperationFailedException,
            ApplicationPermissionException {
        try {
            return read(call("GET", "/config/cookie", null), CookieConfiguration.class);
        } catch (Failure failure) {
            throw unexpected(failure);
        }
    }
}
