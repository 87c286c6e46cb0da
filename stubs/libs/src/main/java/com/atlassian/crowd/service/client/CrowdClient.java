// Stand-in for the Crowd client library (not on Maven Central): what an application asks of its Crowd server.
package com.atlassian.crowd.service.client;

import java.util.List;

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

/**
 * Declares only the calls below; the library's CrowdClient declares many more, among them calls
 * that add, change and remove users, groups and memberships.
 */
public interface CrowdClient {

    /**
     * Whether the server answers the application with its name and password.
     */
    void testConnection() throws InvalidAuthenticationException, OperationFailedException,
            ApplicationPermissionException;

    User authenticateUser(String username, String password) throws UserNotFoundException, InactiveAccountException,
            ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException,
            OperationFailedException;

    /**
     * A new SSO token for the user, after the password is checked.
     */
    String authenticateSSOUser(UserAuthenticationContext context) throws ApplicationAccessDeniedException,
            ExpiredCredentialException, InactiveAccountException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException;

    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationAccessDeniedException, InactiveAccountException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException;

    User findUserFromSSOToken(String token) throws InvalidTokenException, OperationFailedException,
            ApplicationPermissionException, InvalidAuthenticationException;

    void validateSSOAuthentication(String token, List<ValidationFactor> validationFactors)
            throws InvalidTokenException, InvalidAuthenticationException, ApplicationPermissionException,
            OperationFailedException;

    void invalidateSSOToken(String token) throws OperationFailedException, ApplicationPermissionException,
            InvalidAuthenticationException;

    User getUser(String name) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
            InvalidAuthenticationException;

    /**
     * Accepts only the restriction that matches everything; the library's CrowdClient takes any
     * SearchRestriction here.
     */
    List<Group> searchGroups(NullRestrictionImpl restriction, int startIndex, int maxResults)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    /**
     * The groups the user is in, directly or through the groups it is in.
     */
    List<Group> getGroupsForNestedUser(String userName, int startIndex, int maxResults) throws UserNotFoundException,
            OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    CookieConfiguration getCookieConfiguration() throws OperationFailedException, InvalidAuthenticationException,
            ApplicationPermissionException;
}
