/*
 * Holds one snapshot of Xray server health: whether it answered, which version it reported, why it
 * is offline, and whether the version passed the validity check. Instances are made through the
 * nested builder, which computes version validity once in build() from the alive flag and the
 * version string. Only the alive flag and the offline reason can be changed after that.
 */
package org.jalrenor.xray.client.heartbeat;

import com.github.zafarkhaja.semver.Version;

import org.jalrenor.xray.client.utils.XrayVersionCheckHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayHeartbeatStatus {
    private static final Logger log = LoggerFactory.getLogger(XrayHeartbeatStatus.class);
    
    // used for versioning checking
    public static final Version XRAY_MINIMAL_VERSION = Version.valueOf("1.12.0");
    private boolean isAlive;
    /**
     * Set only by the builder constructor, so setIsAlive later does not recompute it and it keeps
     * the value computed at build time.
     */
    private boolean isVersionValid;
    private String offlineReason;
    private String xrayVersion;

    XrayHeartbeatStatus(XrayStatusBuilder builder){
        this.isAlive = builder.isAlive;
        this.isVersionValid = builder.isVersionValid;
        this.offlineReason = builder.offlineReason;
        this.xrayVersion = builder.xrayVersion;
    }

    /**
     * Leaves isAlive and isVersionValid false and offlineReason null, with only the version text
     * set.
     */
    XrayHeartbeatStatus(){
        this.xrayVersion = "Unavailable";
    }

    public boolean isAlive(){
        return isAlive;
    }

    public void setIsAlive(boolean isAlive){
        this.isAlive = isAlive;
    }

    public boolean isVersionValid(){
        return isVersionValid;
    }

    public String getXrayVersion(){
        return xrayVersion;
    }

    public String getOfflineReason(){
        return offlineReason;
    }

    public void setOfflineReason(String offlineReason){
        this.offlineReason = offlineReason;
    }

    public static class XrayStatusBuilder {
        /**
         * Unless set, a built status is not alive, so its version is also never valid.
         */
        private boolean isAlive = false;
        private boolean isVersionValid;
        private String offlineReason;
        private String xrayVersion;

        public XrayStatusBuilder isAlive(boolean isAlive){
            this.isAlive = isAlive;
            return this;
        }

        public XrayStatusBuilder xrayVersion(String xrayVersion){
            this.xrayVersion = xrayVersion;
            return this;
        }

        public XrayStatusBuilder offlineReason(String offlineReason){
            this.offlineReason = offlineReason;
            return this;
        }

        /**
         * Checks the version only when alive, so a status built with isAlive(false) is invalid
         * whatever the version string holds.
         */
        private boolean isVersionValid(){
            return isAlive && XrayVersionCheckHelper.isXrayVersionValid(xrayVersion);
        }

        public XrayHeartbeatStatus build(){
            // Must run before the constructor call below, which copies this field into the status.
            isVersionValid = isVersionValid();

            // A null or empty version gets the generic debug line, while any other string is
            // logged with its validity.
            if(xrayVersion == null || xrayVersion.isEmpty()){
                log.debug("Xray server version is unavailable or incompatible");
            } else {
                log.debug("Xray server version is {}. Valid: {}", xrayVersion, isVersionValid);
            }
            return new XrayHeartbeatStatus(this);
        }
    }
}
