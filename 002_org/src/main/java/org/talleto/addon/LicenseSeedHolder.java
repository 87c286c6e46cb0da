/*
 * Exposes one long seed that is parsed once, at class initialization, from a packed string.
 */
package org.talleto.addon;

import org.jalrenor.license.provider.PackedString;

final class LicenseSeedHolder {

    static final long seed;

    static {
        seed = Long.parseLong(new PackedString(new long[]{-8445452567142883504L,
                -2010015087644209704L, 6825393190374110787L}).toString());
    }

}
