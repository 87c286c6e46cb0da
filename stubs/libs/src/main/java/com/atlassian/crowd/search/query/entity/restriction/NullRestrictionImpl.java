// Stand-in for the Crowd client library (not on Maven Central): a search that restricts nothing (all entities).
package com.atlassian.crowd.search.query.entity.restriction;

public final class NullRestrictionImpl {

    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
