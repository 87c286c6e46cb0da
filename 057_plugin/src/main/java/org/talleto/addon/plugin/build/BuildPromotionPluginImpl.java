package org.talleto.addon.plugin.build;

import groovy.lang.Closure;

import java.util.Map;

import org.talleto.addon.plugin.ResponseCtx;

/**
 * A promotion closure is called with the build name, number and parameters and sets the answer's status and message.
 */
public class BuildPromotionPluginImpl extends NamedClosures implements BuildPromotionPlugin {

    @Override
    public ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params) {
        ResponseCtx responseCtx = new ResponseCtx();
        Closure closure = prepared(promotionName, responseCtx);
        if (closure == null) {
            responseCtx.setStatus(404);
            responseCtx.setMessage("The promotion name '" + promotionName + "' could not be found.");
            return responseCtx;
        }
        closure.call(buildName, buildNumber, params);
        return responseCtx;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
