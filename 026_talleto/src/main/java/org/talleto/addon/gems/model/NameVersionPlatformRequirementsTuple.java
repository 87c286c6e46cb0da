package org.talleto.addon.gems.model;

/**
 * A tuple of gem name, version, platform and requirements
 */
public class NameVersionPlatformRequirementsTuple extends NameVersionPlatformTuple {

    /**
     * Held as given; this class neither parses nor validates it.
     */
    public final String requirements;

    public NameVersionPlatformRequirementsTuple(String name, String version, String platform, String requirements) {
        super(name, version, platform);
        this.requirements = requirements;
    }
}
