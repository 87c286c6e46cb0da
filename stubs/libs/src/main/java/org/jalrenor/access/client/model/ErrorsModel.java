// Stand-in for the maker's access library: an access server's error answer (its list of messages).
package org.jalrenor.access.client.model;

import java.util.ArrayList;
import java.util.List;

public class ErrorsModel {

    private List<MessageModel> errors = new ArrayList<>();

    public List<MessageModel> getErrors() {
        return errors;
    }

    public void setErrors(List<MessageModel> errors) {
        this.errors = errors;
    }
}
