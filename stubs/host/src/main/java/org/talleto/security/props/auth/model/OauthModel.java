// Stand-in for the server core: what a token provider answers (a token, or an error).
package org.talleto.security.props.auth.model;

public interface OauthModel {
}
