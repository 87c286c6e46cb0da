// Stand-in for the maker's security library: a pair of values.
package org.jalrenor.security.util;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Pair<F, S> {
    private F first;
    private S second;
}
