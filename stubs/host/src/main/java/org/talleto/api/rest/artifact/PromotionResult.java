// Stand-in for the server core: the outcome of a build promotion (messages per level).
package org.talleto.api.rest.artifact;

import java.util.ArrayList;
import java.util.List;

public class PromotionResult {

    public List<Message> messages = new ArrayList<>();

    public boolean errorsOrWarningHaveOccurred() {
        return !messages.isEmpty();
    }

    public static class Message {
        public String level;
        public String message;

        public Message() {
        }

        public Message(String level, String message) {
            this.level = level;
            this.message = message;
        }
    }
}
