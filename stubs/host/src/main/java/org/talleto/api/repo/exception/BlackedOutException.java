// Stand-in for the server core: a repository that is blacked out (serves nothing).
package org.talleto.api.repo.exception;

public class BlackedOutException extends Exception {

    public BlackedOutException(String message) {
        super(message);
    }
}
