/*
 * A functional interface that tests four arguments, usable as a lambda target.
 */
package org.talleto.addon;

@FunctionalInterface
interface QuadPredicate<One, Two, Three, Four> {

    boolean test(One one, Two two, Three three, Four four);
}
