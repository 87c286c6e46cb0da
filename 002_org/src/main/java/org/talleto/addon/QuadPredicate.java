package org.talleto.addon;

/**
 * Represents a predicate (boolean-valued function) of four arguments.  This is the four-arity
 * specialization of {@link java.util.function.Predicate}.
 *
 * <p>This is a functional interface whose functional method is
 * {@linkplain #test(Object, Object, Object, Object)}.
 *
 */
@FunctionalInterface
interface QuadPredicate<One, Two, Three, Four> {

    /**
     * Evaluates this predicate on the given arguments.
     *
     * @param one the first input argument
     * @param two the second input argument
     * @param three the third input argument
     * @param four the fourth input argument
     *
     * @return {@code true} if the input arguments match the predicate, otherwise
     * {@code false}
     */
    boolean test(One one, Two two, Three three, Four four);
}
