// Stand-in for the server core: the outcome of an operation as its callers read it.
package org.talleto.common;

public interface StatusHolder {

    boolean isError();
}
