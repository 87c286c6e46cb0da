// Stand-in for the maker's binary-store library: a provider that can go inactive on failures and try to come back.
package org.jalrenor.storage.binstore.providers;

public interface StateAwareBinaryProvider {

    /**
     * Checks the provider's state again (at most once a check period) and answers whether it is active.
     */
    boolean tryToActivate();

    default boolean isActive() {
        return isReadActive();
    }

    default boolean isReadActive() {
        return isActive();
    }

    default boolean isWriteActive() {
        return isActive();
    }
}
