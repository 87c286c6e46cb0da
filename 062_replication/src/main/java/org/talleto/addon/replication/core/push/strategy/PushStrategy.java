/*
 * Push strategies: a forced TREE or EVENT steers the selector, while AUTO or null leaves the
 * choice to its checks.
 */
package org.talleto.addon.replication.core.push.strategy;

import org.apache.commons.lang.StringUtils;

public enum PushStrategy {
    AUTO,
    TREE,
    EVENT;
    /**
     * Blank input gives null and an unknown name gives AUTO; matching ignores case, so "event"
     * yields EVENT.
     */
    public static PushStrategy fromString(String value) {
        try {
            if(StringUtils.isBlank(value)) {
                return null;
            } else {
                return PushStrategy.valueOf(value.toUpperCase());
            }
        } catch (IllegalArgumentException ex) {
            return AUTO;
        }
    }
}
