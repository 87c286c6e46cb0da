// Stand-in for the server core: the licence message shown in the web UI's footer, and to whom.
package org.talleto.addon;

public class FooterMessage {

    public enum FooterMessageVisibility {
        all, admin, user
    }

    private final String message;
    private final String type;
    private final FooterMessageVisibility visibility;

    private FooterMessage(String message, String type, FooterMessageVisibility visibility) {
        this.message = message;
        this.type = type;
        this.visibility = visibility;
    }

    public static FooterMessage createWarning(String message, FooterMessageVisibility visibility) {
        return new FooterMessage(message, "warning", visibility);
    }

    public static FooterMessage createinfo(String message, FooterMessageVisibility visibility) {
        return new FooterMessage(message, "info", visibility);
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public FooterMessageVisibility getVisibility() {
        return visibility;
    }
}
