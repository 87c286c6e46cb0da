/*
 * Release bundle cache settings with setters, so values can be changed after creation, for example
 * by XrayConfig.Builder. Defaults are a 3 second cache expiry and a maximum size of 300. Equality
 * and toString cover both fields.
 */
package org.jalrenor.xray.client.models.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class MutableXrayReleaseBundleConfig implements XrayReleaseBundleConfig {

    @Getter
    private int cacheExpirationTimeSecs = 3;
    @Getter
    private long cacheMaxSize = 300;

    @Override
    public int getCacheExpirationTimeSecs() {
        return cacheExpirationTimeSecs;
    }

    @Override
    public long getCacheMaxSize() {
        return cacheMaxSize;
    }

    public void setCacheExpirationTimeSecs(final int cacheExpirationTimeSecs) {
        this.cacheExpirationTimeSecs = cacheExpirationTimeSecs;
    }

    public void setCacheMaxSize(final long cacheMaxSize){
        this.cacheMaxSize = cacheMaxSize;
    }
}
