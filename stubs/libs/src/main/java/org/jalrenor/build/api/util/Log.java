// Stand-in for the maker's build-info library: the logger its extractors write to.
package org.jalrenor.build.api.util;

public interface Log {

    void debug(String message);

    void error(String message);

    void error(String message, Throwable e);
}
