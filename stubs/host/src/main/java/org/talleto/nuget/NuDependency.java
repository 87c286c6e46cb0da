// Stand-in for the server core: a NuGet dependency as the UI shows it (id, version, target framework).
package org.talleto.nuget;

import java.io.Serializable;

public class NuDependency implements Serializable {

    private final String id;
    private final String version;
    private final String targetFramework;

    public NuDependency(String id, String version, String targetFramework) {
        this.id = id;
        this.version = version;
        this.targetFramework = targetFramework;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getTargetFramework() {
        return targetFramework;
    }
}
