// Stand-in for the server core: a build run (and its module, in a scope) that used an artifact as a dependency.
package org.talleto.addon.build.artifacts;

public class UsedBy extends ProducedBy {

    private final String scope;

    public UsedBy(String name, String number, String started, String moduleId, String ciUrl, String scope) {
        super(name, number, started, moduleId, ciUrl);
        this.scope = scope;
    }

    /**
     * The scope of the dependency in that module ("" when it has none).
     */
    public String getScope() {
        return scope;
    }
}
