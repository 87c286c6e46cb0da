// Stand-in for the server core's web UI: a feedback message whose markup (e.g. a link) is shown as it is.
package org.talleto.common.wicket.component.panel.feedback;

import java.io.Serializable;

public class UnescapedFeedbackMessage implements Serializable {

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
