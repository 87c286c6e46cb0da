/*
 * Splits one dependency entry at its first space into a name and the rest as the version
 * constraint, and rejoins them on output.
 */
package org.jalrenor.repomd.cran.model;

public class CranPackageDependencyMetadata {
    public String name;
    public String version;

    public CranPackageDependencyMetadata(String dep){
        String[] depWithVer = dep.split(" ", 2);
        this.name = depWithVer[0];
        this.version = depWithVer.length > 1 ? depWithVer[1] : "";
    }

    @Override
    public String toString(){
        if(!"".equals(version)) return name + " " + version;
        return name;
    }
}
