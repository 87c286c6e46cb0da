// Stand-in for the server core: one dependency of a Conda package as the package view shows it.
package org.talleto.addon.conda;

public class CondaUiDependency {

    private final String dependency;

    public CondaUiDependency(String dependency) {
        this.dependency = dependency;
    }

    public String getDependency() {
        return dependency;
    }
}
