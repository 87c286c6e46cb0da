package org.talleto.addon.blackduck.generic.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.api.module.ModuleInfo;

/**
 * The coordinates of a component as Code Center knows it: the namespace of its package type ("maven", "nuget") and
 * its external id there (Maven "group:artifact:version", NuGet "name/version"), which a property may override.
 */
public class ComponentCoordinates implements Serializable {

    public enum PackageType {
        MAVEN("maven"), NUGET("nuget");

        private final String namespace;

        PackageType(String namespace) {
            this.namespace = namespace;
        }

        public String getNamespace() {
            return namespace;
        }
    }

    private PackageType packageType;
    private String groupId;
    private String name;
    private String version;
    private String externalId;
    private String coordinates;

    public ComponentCoordinates(ModuleInfo moduleInfo, PackageType packageType) {
        this(moduleInfo.getOrganization(), moduleInfo.getModule(), moduleInfo.getBaseRevision(), packageType);
    }

    public ComponentCoordinates(MavenArtifactInfo info) {
        this(info.getGroupId(), info.getArtifactId(), info.getVersion(), PackageType.MAVEN);
    }

    public ComponentCoordinates(String name, String version, PackageType packageType) {
        this(null, name, version, packageType);
    }

    /**
     * Coordinates known only by their text (e.g. a request of the application that no build dependency matches).
     */
    public ComponentCoordinates(String coordinates) {
        this.coordinates = coordinates;
        this.externalId = coordinates;
    }

    private ComponentCoordinates(String groupId, String name, String version, PackageType packageType) {
        this.packageType = packageType;
        this.groupId = groupId;
        this.name = name;
        this.version = version;
        if (packageType == PackageType.MAVEN) {
            coordinates = groupId + ":" + name + ":" + version;
        } else {
            coordinates = name + "/" + version;
        }
        externalId = coordinates;
    }

    /**
     * A name and a version (and a group for Maven).
     */
    public boolean isValid() {
        return packageType != null && StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version) &&
                (packageType != PackageType.MAVEN || StringUtils.isNotBlank(groupId));
    }

    public String getNamespace() {
        return packageType != null ? packageType.getNamespace() : null;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * The coordinates with a space after each colon, so that a mail reader takes no "group:" for a link scheme.
     */
    public String getMailCompatibleCoordinates() {
        return coordinates != null ? coordinates.replace(":", ": ") : null;
    }

    @Override
    public String toString() {
        return coordinates;
    }
}
