/*
 * A checked IOException subtype for a failed login to Xray, with an optional underlying cause.
 */
package org.jalrenor.xray.client.exception;

import java.io.IOException;

/**
 * Indicates that login has failed.
 */
public class XrayLoginException extends IOException {

    public XrayLoginException(String message){
        super(message);
    }

    public XrayLoginException(String message, Exception e){
        super(message, e);
    }
}
