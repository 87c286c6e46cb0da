// Stand-in for the server core: the outcome of an operation, as read.
package org.talleto.common;

public interface StatusHolder {

    int getStatusCode();

    String getStatusMsg();

    boolean hasErrors();
}
