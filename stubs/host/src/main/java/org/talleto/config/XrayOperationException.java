// Stand-in for the server core: an Xray call made during a configuration save failed.
package org.talleto.config;

public class XrayOperationException extends Exception {

    public XrayOperationException(String message) {
        super(message);
    }
}
