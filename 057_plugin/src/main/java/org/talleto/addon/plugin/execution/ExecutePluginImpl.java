/*
 * Holds Groovy closures registered as named executions and runs them on request. A Groovy call to
 * an undefined method on this object reaches methodMissing, which stores the closure under the
 * method name and records its optional configuration map as plugin info. execute checks that the
 * name exists, that the caller is permitted and that the HTTP method matches, answering 404, 403
 * or 405 otherwise. It then binds a clone of the stored closure to a DefaultMethodsDelegate around
 * the returned ResponseCtx, so the registered closure is never rebound. Synchronous runs happen on
 * the caller thread, asynchronous runs on a pooled executor.
 */
package org.talleto.addon.plugin.execution;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.plugin.AbstractInfoEnabledPlugin;
import org.talleto.addon.plugin.DefaultMethodsDelegate;
import org.talleto.addon.plugin.ResponseCtx;
import org.talleto.io.StringResourceStreamHandle;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ExecutePluginImpl extends AbstractInfoEnabledPlugin
        implements ExecutePlugin {
    private static final Logger _log = LoggerFactory.getLogger(ExecutePluginImpl.class);

    /**
     * Execution name to closure; a later registration under the same name replaces the earlier
     * one.
     */
    private Map<String, Closure> _executionsByName = Maps.newHashMap();

    /**
     * Groovy dispatches calls to undefined methods here, so the called method name becomes the
     * execution name. One argument must be the closure, two must be a map followed by the closure;
     * any other count throws, and arguments of the wrong type fail on the casts.
     */
    public void methodMissing(String name, Object args) {
        Object[] argsArray = InvokerHelper.asArray(args);
        // The execution has only a closure
        if (argsArray.length == 1) {
            Closure cl = (Closure) argsArray[0];
            // No configuration map, so null is recorded as the plugin info.
            registerClosure(name, cl, null);
        } else if (argsArray.length == 2) {
            // The execution has params and a closure
            Map closureParams = (Map) argsArray[0];
            Closure cl = (Closure) argsArray[1];
            registerClosure(name, cl, closureParams);
        } else {
            throw new IllegalArgumentException(
                    "An execution must be supplied with a configuration map and an execution closure.");
        }
    }

    /**
     * In sync mode the returned context holds whatever status and message the closure set through
     * its delegate; in async mode it is returned before the closure runs.
     */
    public ResponseCtx execute(final String executionName, final Map params, @Nullable ResourceStreamHandle body,
            boolean async, final String method) {
        ResourceStreamHandle requestBody = body;
        final Closure closure = _executionsByName.get(executionName);
        ResponseCtx responseCtx = new ResponseCtx();
        // The existence check comes first, so an unknown name yields 404 even for a caller who
        // could not execute anything.
        if (closure == null) {
            responseCtx.setStatus(HttpServletResponse.SC_NOT_FOUND);
            responseCtx.setMessage("The execution name '" + executionName + "' could not be found.");
            return responseCtx;
        }
        if (!isPermittedToExecuted(executionName)) {
            responseCtx.setStatus(HttpServletResponse.SC_FORBIDDEN);
            responseCtx.setMessage("You are not permitted to execute '" + executionName + "'.");
            return responseCtx;
        }
        if (!isMethodMatch(executionName, method)) {
            responseCtx.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            responseCtx.setMessage("You are not permitted to execute '" + executionName + "'.");
            return responseCtx;
        }
        // Build execution closure
        final Closure clone = (Closure) closure.clone();
        // DELEGATE_FIRST makes unqualified calls inside the closure resolve against the
        // DefaultMethodsDelegate before the closure's owner, which is how the closure reaches the
        // response context.
        clone.setResolveStrategy(Closure.DELEGATE_FIRST);
        DefaultMethodsDelegate delegate = new DefaultMethodsDelegate(responseCtx);
        clone.setDelegate(delegate);
        // A missing body becomes an empty handle, so a closure that asks for the body never
        // receives null.
        if (requestBody == null) {
            try {
                requestBody = new StringResourceStreamHandle("");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Execute
        if (!async) {
            // Try to inject the input stream according to the closure's parameters
            if (Iterables.contains(Arrays.asList(clone.getParameterTypes()), ResourceStreamHandle.class)) {
                // A closure declaring a ResourceStreamHandle parameter gets the body: with two or
                // more parameters it is called as (params, body), with one as (body) only. For
                // example { Map p, ResourceStreamHandle b -> } gets both.
                if (clone.getMaximumNumberOfParameters() > 1) {
                    clone.call(params, requestBody);
                } else {
                    clone.call(requestBody);
                }
            } else {
                // Closures without a handle parameter receive only the parameter map.
                clone.call(params);
            }
        } else {
            // For async runs the body is read fully into a UTF-8 string on the caller thread; a
            // read failure falls back to an empty string and logs the exception only at debug
            // level.
            String str;
            try {
                str = IOUtils.toString(requestBody.getInputStream(), "UTF-8");
            } catch (IOException ex) {
                str = "";
                if (_log.isDebugEnabled()) {
                    _log.debug("Request body could not be read", ex);
                } else {
                    _log.warn("Request body could not be read");
                }
            }
            StringResourceStreamHandle handle;
            try {
                // The buffered text gets a fresh handle that the background task owns, independent
                // of the request's handle.
                handle = new StringResourceStreamHandle(str);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            // Release the request body handle here on the caller thread
            requestBody.close();
            // The caller thread closes the original body before this, so the background task never
            // touches the request stream.
            executeAsync(executionName, params, handle, clone, responseCtx);
        }
        return responseCtx;
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Registration comes first, so an invalid name throws before any plugin info is recorded for
     * it.
     */
    private void registerClosure(String name, Closure cl, Map executionInfo) {
        register(name, cl);
        registerPluginInfo(name, executionInfo);
    }

    /**
     * Executes an execution in async.
     *
     * @param executionName The execution name that is to be executed in another thread
     * @param params        The execution parameters
     * @param body          The request body
     * @param clone         The execution closure
     * @param responseCtx   The response context
     */
    private void executeAsync(final String executionName, final Map params, final ResourceStreamHandle body,
            final Closure clone, final ResponseCtx responseCtx) {
        // Takes the CachedThreadPoolTaskExecutor bean from the application context and submits a
        // task that uses the same argument selection as the synchronous path.
        InternalArtifactoryContext context = InternalContextHelper.get();
        CachedThreadPoolTaskExecutor executor = context.beanForType(CachedThreadPoolTaskExecutor.class);
        executor.submit(new Callable<Object>() {
            public Object call() {
                try {
                    Object res;
                    if (Iterables.contains(Arrays.asList(clone.getParameterTypes()), ResourceStreamHandle.class)) {
                        if (clone.getMaximumNumberOfParameters() > 1) {
                            res = clone.call(params, body);
                        } else {
                            res = clone.call(body);
                        }
                    } else {
                        res = clone.call(params);
                    }
                    // A status of -1 with a null message means the closure left the context
                    // untouched; any change is logged as ignored because the caller already has
                    // its response.
                    int status = responseCtx.getStatus();
                    String message = responseCtx.getMessage();
                    if (status != -1 || message != null) {
                        _log.warn("Ignoring changed response message or status code for the async plugin execution '{}'.",
                                executionName);
                    }
                    return res;
                } catch (Throwable throwable) {
                    // Every Throwable is logged and swallowed, and the task's result is then null.
                    _log.error("Could not execute async execution: '" + executionName + "'.", throwable);
                }
                return null;
            }
        });
    }

    /**
     * Registers a closure by providing a name to it.
     *
     * @param executionName The execution name
     * @param cl            The closure
     */
    private void register(String executionName, Closure cl) {
        // If name is invalid, throw exception
        if (!StringUtils.hasLength(executionName)) {
            // Both null and empty names fail hasLength and are rejected.
            throw new IllegalArgumentException("Execution has no valid name: '" + executionName + "'.");
        }
        Closure existingClosure = _executionsByName.get(executionName);
        // Print warning in case where there is already a closure assigned to the execution name.
        if (existingClosure != null) {
            // A duplicate name only logs a warning; the put below replaces the old closure.
            _log.warn("Overriding existing execution with name. '" + executionName + "'.");
        }
        // Put the closure under the key of the executionName - that will override existing closures!
        _executionsByName.put(executionName, cl);
        _log.info("Groovy execution '{}' has been successfully registered.", executionName);
    }
}
