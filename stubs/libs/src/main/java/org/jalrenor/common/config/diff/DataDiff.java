// Stand-in for the maker's configuration-diff library: one changed part of a configuration (no member is called).
package org.jalrenor.common.config.diff;

public class DataDiff<T> {
}
