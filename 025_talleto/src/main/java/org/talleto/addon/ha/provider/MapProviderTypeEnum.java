package org.talleto.addon.ha.provider;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;

public enum  MapProviderTypeEnum {
    distributed("distributed"),
    jvm("jvm"),
    db("db");

    private String nativeName;

    MapProviderTypeEnum(String nativeName) {
        this.nativeName = nativeName;
    }

    /**
     * Resolves the map provider type from the configured constant value.
     * @return jvm when HA is not configured, db when no type is set, otherwise the matching type
     */
    public static MapProviderTypeEnum getDistributionType() {
        //If Somehow we end up trying to get type and system not ready, then fallback to LOCAL (jvm);
        try { if (!ArtifactoryHome.get().isHaConfigured()) {
                return jvm;
            }
        }catch (Exception e) {
            return jvm;
        }
        String nativeName = ConstantValues.mapProviderType.getString();
        // With HA configured but no type set, the default is db.
        if (StringUtils.isEmpty(nativeName)) {
            return db;
        }
        for (MapProviderTypeEnum mapProviderTypeEnum : values()) {
            // Matching ignores case and surrounding spaces, so " Distributed " gives distributed.
            // Unknown names throw instead of falling back.
            if (mapProviderTypeEnum.nativeName.equalsIgnoreCase(nativeName.trim())) {
                return mapProviderTypeEnum;
            }
        }
        throw new IllegalStateException("Unsupported map provider type: " + nativeName);
    }

    public static boolean isHazelcastMapProvider() {
        MapProviderTypeEnum distributionType = getDistributionType();
        return distributed == distributionType;
    }

}
