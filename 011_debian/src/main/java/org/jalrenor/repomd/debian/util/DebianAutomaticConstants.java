package org.jalrenor.repomd.debian.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Constants which apply only to Debian Automatic repositories
 */
public final class DebianAutomaticConstants {

    private DebianAutomaticConstants() {
        //private constructor
    }

    /**
     * Unmodifiable view, so adding to it throws UnsupportedOperationException; callers must copy
     * it before extending.
     */
    public static final Set<String> DEFAULT_FORCED_ARCHITECTURES = Collections.unmodifiableSet(Sets.newHashSet("i386", "amd64"));
    public static final String DISTS_DIR = "dists";
}
