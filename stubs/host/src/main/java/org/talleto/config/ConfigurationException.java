// Stand-in for the server core: a configuration that may not be saved, with the reason.
package org.talleto.config;

public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message) {
        super(message);
    }
}
