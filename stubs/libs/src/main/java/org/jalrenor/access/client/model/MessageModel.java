// Stand-in for the maker's access library: one message of an access server's error answer.
package org.jalrenor.access.client.model;

public class MessageModel {

    private String message;

    public MessageModel() {
    }

    public MessageModel(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
