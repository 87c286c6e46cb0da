// Stand-in for the server core: what a remote repository interceptor says of an expired cached resource.
package org.talleto.repo.remote.interceptor;

public enum ExpiryAction {
    EXPIRE, DONT_EXPIRE_STOP, DONT_EXPIRE_CONTINUE_NEXT
}
