// Stand-in for the maker's binary-store library: each provider's answer (by provider id) to an exists request.
package org.jalrenor.storage.binstore.ifc.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class BinaryProvidersResponseMap {

    private final Map<String, BinaryElementState> states = new LinkedHashMap<>();

    public BinaryProvidersResponseMap add(String providerId, BinaryElementState state) {
        states.put(providerId, state);
        return this;
    }

    /**
     * Adds the provider's answer to the request's own map (this one) and answers it.
     */
    public BinaryProvidersResponseMap addResponse(String providerId, BinaryElementState state,
            BinaryElementRequest request) {
        return request.response().add(providerId, state);
    }

    public BinaryProvidersResponseMap addAll(BinaryProvidersResponseMap other) {
        states.putAll(other.states);
        return this;
    }

    public Map<String, BinaryElementState> getStates() {
        return states;
    }

    /**
     * True when a provider holds the binary, asked from the top of the chain down: a provider that marks it for
     * deletion before any that holds it makes it absent.
     */
    public boolean exists() {
        for (BinaryElementState state : states.values()) {
            if (state == BinaryElementState.DELETING) {
                return false;
            }
            if (state == BinaryElementState.PRESENT) {
                return true;
            }
        }
        return false;
    }
}
