/*
 * Shared message texts for Xray status and error reporting. UNREACHABLE, UNAUTHORIZED_ERROR,
 * INVALID_RESPONSE_FORMAT and ERROR_PARSING_MESSAGE end in a colon and space, so a caller appends
 * a detail such as a cause message. VERSION_UNAVAILABLE and VERSION_UNKNOWN are short placeholder
 * texts for a version string.
 */
package org.jalrenor.xray.client.models;

public class Messages {
    public static final String SUCCESS = "Success";
    public static final String UNREACHABLE = "Xray server is unreachable : ";
    public static final String HEARTBEAT_STOPPED = "Xray heartbeat has been stopped";
    public static final String INVALID_LICENSE = "Xray license is invalid";
    public static final String PERMISSIONS_ERROR = "Xray permissions error";
    public static final String UNAUTHORIZED_ERROR = "Failed to login to Xray : ";
    public static final String SUPPORTED_TYPES_UNAVAILABLE = "Xray has no supported types available";
    public static final String EMPTY_RESPONSE = "Got invalid response from Xray";
    public static final String INVALID_RESPONSE_FORMAT = "Failed to parse Xray response: ";
    public static final String ERROR_PARSING_MESSAGE = "Failed to parse Xray Error message: ";
    public static final String VERSION_UNAVAILABLE = "Unavailable";
    public static final String VERSION_UNKNOWN = "Unknown";
}
