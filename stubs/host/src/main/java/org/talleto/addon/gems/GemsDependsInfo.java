// Stand-in for the server core: the UI model of a gem's development and runtime dependencies.
package org.talleto.addon.gems;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GemsDependsInfo {
    private List<GemsDependInfo> development;
    private List<GemsDependInfo> runtime;
}
