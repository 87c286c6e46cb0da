/*
 * Contract for plugins that run named executions, given request parameters, an optional body, a
 * sync or async flag and the HTTP method, and return a response context.
 */
package org.talleto.addon.plugin.execution;

import java.util.Map;

import javax.annotation.Nullable;

import org.talleto.addon.plugin.InfoEnabledPlugin;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.resource.ResourceStreamHandle;

/**
 * A plugin to manage execution plugins.
 *
 */
public interface ExecutePlugin extends InfoEnabledPlugin {
    public static final String TYPE = "executions";

    ResponseCtx execute(String executionName, Map params, @Nullable ResourceStreamHandle body, boolean async, String method);
}
