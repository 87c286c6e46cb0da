// Stand-in for the server core's web UI: a feedback message shown as HTML (not escaped).
package org.talleto.common.wicket.component.panel.feedback;

public class UnescapedFeedbackMessage implements java.io.Serializable {

    private final String message;

    public UnescapedFeedbackMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
