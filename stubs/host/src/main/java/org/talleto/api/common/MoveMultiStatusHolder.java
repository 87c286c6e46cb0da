// Stand-in for the server core: the outcome of a move or copy of items.
package org.talleto.api.common;

import java.util.ArrayList;
import java.util.List;

public class MoveMultiStatusHolder extends BasicStatusHolder {

    private final List<String> warnings = new ArrayList<>();

    public void warn(String message) {
        warnings.add(message);
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }
}
