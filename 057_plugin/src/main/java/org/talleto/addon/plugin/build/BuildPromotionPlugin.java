/*
 * Promotion blocks of plugin scripts; promote answers a build promotion by name with a status and
 * message.
 */
package org.talleto.addon.plugin.build;

import java.util.Map;

import org.talleto.addon.plugin.InfoEnabledPlugin;
import org.talleto.addon.plugin.ResponseCtx;

public interface BuildPromotionPlugin extends InfoEnabledPlugin {
    String TYPE = "promotions";

    ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params);
}
