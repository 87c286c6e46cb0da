// Stand-in for the maker's common library: an Optional whose present and absent actions are chained.
package org.jalrenor.common;

import java.util.Optional;
import java.util.function.Consumer;

public class BiOptional<T> {

    private final Optional<T> optional;

    private BiOptional(Optional<T> optional) {
        this.optional = optional;
    }

    public static <T> BiOptional<T> of(Optional<T> optional) {
        return new BiOptional<>(optional);
    }

    public BiOptional<T> ifPresent(Consumer<? super T> action) {
        optional.ifPresent(action);
        return this;
    }

    public BiOptional<T> ifNotPresent(Runnable action) {
        if (!optional.isPresent()) {
            action.run();
        }
        return this;
    }

    public boolean isPresent() {
        return optional.isPresent();
    }
}
