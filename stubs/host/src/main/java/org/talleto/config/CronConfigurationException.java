// Stand-in for the server core: a configuration save refused for a bad cron expression or schedule.
package org.talleto.config;

public class CronConfigurationException extends RuntimeException {

    public CronConfigurationException(String message) {
        super(message);
    }
}
