// Stand-in for the server core: a framework assembly of a NuGet package as the UI shows it.
package org.talleto.nuget;

import java.io.Serializable;

public class NuSpecFrameworkAssembly implements Serializable {

    private final String assemblyName;
    private final String targetFramework;

    public NuSpecFrameworkAssembly(String assemblyName, String targetFramework) {
        this.assemblyName = assemblyName;
        this.targetFramework = targetFramework;
    }

    public String getAssemblyName() {
        return assemblyName;
    }

    public String getTargetFramework() {
        return targetFramework;
    }
}
