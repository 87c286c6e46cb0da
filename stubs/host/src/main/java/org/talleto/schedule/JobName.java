// Stand-in for the server core: the names of its background jobs (those the parts name).
package org.talleto.schedule;

public final class JobName {
    public static final String CONAN_V2_MIGRATION = "ConanV2Migration";

    private JobName() {
    }
}
