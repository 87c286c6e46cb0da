// Stand-in for the maker's support library: whether a bundle collects one kind of content.
package org.jalrenor.support.common.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectConfiguration {
    private boolean enabled;
}
