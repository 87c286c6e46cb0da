// Stand-in for the server core: a build staging strategy a user plugin gives (default module version, VCS settings).
package org.talleto.build.staging;

public class BuildStagingStrategy {

    private java.util.Map<String, Object> defaultModuleVersion;
    private java.util.Map<String, Object> vcsConfig;
    private java.util.Map<String, Object> promotionConfig;

    public java.util.Map<String, Object> getDefaultModuleVersion() {
        return defaultModuleVersion;
    }

    public void setDefaultModuleVersion(java.util.Map<String, Object> defaultModuleVersion) {
        this.defaultModuleVersion = defaultModuleVersion;
    }

    public java.util.Map<String, Object> getVcsConfig() {
        return vcsConfig;
    }

    public void setVcsConfig(java.util.Map<String, Object> vcsConfig) {
        this.vcsConfig = vcsConfig;
    }

    public java.util.Map<String, Object> getPromotionConfig() {
        return promotionConfig;
    }

    public void setPromotionConfig(java.util.Map<String, Object> promotionConfig) {
        this.promotionConfig = promotionConfig;
    }
}
