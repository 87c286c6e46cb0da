// Stand-in for the server core: the plain model of a repository as the Xray add-on lists it.
package org.talleto.addon.xray;

public class XrayRepoModel implements XrayRepo {

    private String name;
    private String pkgType;
    private String type;

    public XrayRepoModel() {
    }

    public XrayRepoModel(String name, String pkgType, String type) {
        this.name = name;
        this.pkgType = pkgType;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPkgType() {
        return pkgType;
    }

    public void setPkgType(String pkgType) {
        this.pkgType = pkgType;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + " (" + pkgType + ", " + type + ")";
    }
}
