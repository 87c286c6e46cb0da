// Stand-in for the server core: the UI model of a gem's details.
package org.talleto.addon.gems;

import lombok.Data;

@Data
public class ArtifactGemsInfo {
    private String name;
    private String version;
    private String platform;
    private String summary;
    private String authors;
    private String homepage;
    private String license;
    private String info;
    private GemsDependsInfo dependencies;
}
