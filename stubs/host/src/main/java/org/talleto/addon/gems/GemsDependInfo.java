// Stand-in for the server core: the UI model of one gem dependency (name and version requirements).
package org.talleto.addon.gems;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GemsDependInfo {
    private String name;
    private String requirements;
}
