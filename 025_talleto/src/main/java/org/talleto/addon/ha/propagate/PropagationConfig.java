/*
 * Holds an immutable set of settings for one propagation call: target URI, servers to send to,
 * event name, optional HTTP entity and method, expected response type, credentials, retry count
 * and pause, and two timeouts. Instances come from the nested Builder. Its build() checks the
 * required values and raises both timeouts to configured minimums before calling the full
 * constructor. The copy constructor and clone() return a new holder that points at the same server
 * list, entity and other objects as the source, so a copy is shallow.
 */
package org.talleto.addon.ha.propagate;

import java.util.List;

import org.apache.http.HttpEntity;
import org.talleto.common.ConstantValues;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.springframework.http.HttpMethod;

public class PropagationConfig {
    /**
     * Target of the call; build() throws IllegalArgumentException when it is null.
     */
    private final String uri;
    //list of servers to do the propagation to.
    private final List<ArtifactoryServer> servers;
    //type of event to be propagated.
    private final String event;
    //http entity (if it is needed).
    private final HttpEntity entity;
    //http method to use in the connection.
    private final HttpMethod httpMethod;
    //return type expected from http call
    private final Class returnedClass;
    //auth credential.
    private final String auth;
    //how many times to retry the propagation.
    private final int maxReTries;
    //time to wait after a retry.
    private final long sleepBetweenTry;
    //http request timeout.
    private final int requestTimeout;
    //timeout for overall call
    private final int callTimeout;
    /**
     * Whether the request context should be overridden during propagation.
     */
    private final boolean overrideRequestContext;
    /**
     *  Is the current event a replication event.
     */
    private final boolean replicationEvent;

    /**
     * Stores every argument as given, so callers that skip the Builder get neither the null checks
     * nor the timeout floor.
     */
    public PropagationConfig(String uri,
                             List<ArtifactoryServer> servers,
                             String event,
                             HttpEntity entity,
                             HttpMethod httpMethod,
                             Class returnedClass,
                             String auth,
                             int maxReTries,
                             long sleepBetweenTry,
                             int requestTimeout,
                             int callTimeout,
                             boolean overrideRequestContext,
                             boolean replicationEvent) {
        this.uri = uri;
        this.servers = servers;
        this.event = event;
        this.entity = entity;
        this.httpMethod = httpMethod;
        this.returnedClass = returnedClass;
        this.auth = auth;
        this.maxReTries = maxReTries;
        this.sleepBetweenTry = sleepBetweenTry;
        this.requestTimeout = requestTimeout;
        this.callTimeout = callTimeout;
        this.overrideRequestContext = overrideRequestContext;
        this.replicationEvent = replicationEvent;
    }

    /**
     * Field-by-field copy: the server list, entity and other references are shared, not
     * duplicated, so changes to a mutable list show through both instances.
     */
    public PropagationConfig(PropagationConfig propagationConfig) {
        this.uri = propagationConfig.uri;
        this.servers = propagationConfig.servers;
        this.event = propagationConfig.event;
        this.entity = propagationConfig.entity;
        this.httpMethod = propagationConfig.httpMethod;
        this.returnedClass = propagationConfig.returnedClass;
        this.auth = propagationConfig.auth;
        this.maxReTries = propagationConfig.maxReTries;
        this.sleepBetweenTry = propagationConfig.sleepBetweenTry;
        this.requestTimeout = propagationConfig.getRequestTimeout();
        this.callTimeout = propagationConfig.getCallTimeout();
        this.overrideRequestContext = propagationConfig.isOverrideRequestContext();
        this.replicationEvent = propagationConfig.isReplicationEvent();

    }

    public String getUri() {
        return uri;
    }

    public List<ArtifactoryServer> getServers() {
        return servers;
    }

    public String getEvent() {
        return event;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public Class getReturnedClass() {
        return returnedClass;
    }

    public String getAuth() {
        return auth;
    }

    public int getMaxReTries() {
        return maxReTries;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getCallTimeout() {
        return callTimeout;
    }

    public boolean isOverrideRequestContext() {
        return overrideRequestContext;
    }

    public boolean isReplicationEvent() { return replicationEvent;}

    /**
     * Builds the copy through the copy constructor rather than Object.clone, so it needs no
     * Cloneable and never throws CloneNotSupportedException.
     */
    @Override
    public PropagationConfig clone(){
        return new PropagationConfig(this);
    }

    public long getSleepBetweenTry() {
        return sleepBetweenTry;
    }

    /**
     * Collects settings through chained setters that each return this builder. Nothing is checked
     * until build(), and build() reads, and for the timeouts overwrites, the builder's own fields.
     */
    public static class Builder<T> {
        private String uri;
        private List<ArtifactoryServer> servers;
        private String event;
        private HttpEntity entity;
        private HttpMethod httpMethod;
        private Class<T> clazz;
        private String auth;
        /**
         * Defaults used when maxReTries or sleepBetweenTry is never called: five retries and a
         * pause of 300, passed to the config unchanged.
         */
        private int maxReTries = 5;
        private int sleepBetweenTry = 300;
        /**
         * Boxed so that build() can tell an unset timeout (null) from a set one; either way the
         * final value is at least the configured minimum.
         */
        private Integer requestTimeout;
        private Integer callTimeout;
        private boolean overrideContext;
        private boolean replicationEvent;


        public Builder<T> uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder<T> servers(List<ArtifactoryServer> servers) {
            this.servers = servers;
            return this;
        }

        public Builder<T> event(String event) {
            this.event = event;
            return this;
        }

        public Builder<T> entity(HttpEntity entity) {
            this.entity = entity;
            return this;
        }

        public Builder<T> httpMethod(HttpMethod httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        public Builder returnedClass(Class<T> clazz) {
            this.clazz = clazz;
            return this;
        }


        public Builder<T> auth(String auth) {
            this.auth = auth;
            return this;
        }

        public Builder<T> maxReTries(int maxReTries) {
            this.maxReTries = maxReTries;
            return this;
        }

        public Builder<T> sleepBetweenTry(int sleepBetweenTry) {
            this.sleepBetweenTry = sleepBetweenTry;
            return this;
        }

        public Builder<T> requestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder<T> callTimeout(int callTimeout) {
            this.callTimeout = callTimeout;
            return this;
        }

        public Builder<T> overrideContext(boolean overrideContext) {
            this.overrideContext = overrideContext;
            return this;
        }

        public Builder<T> setReplicationEvent(boolean replicationEvent) {
            this.replicationEvent = replicationEvent;
            return this;
        }

        /**
         * Checks run in the order uri, event, httpMethod, then the GET return type, so the first
         * missing value is the one reported; servers, entity and auth may stay null.
         */
        public PropagationConfig build() {
            if (uri == null) {
                throw new IllegalArgumentException("Propagation Config uri must not be null");
            }
            if (event == null) {
                throw new IllegalArgumentException("Propagation Config event must not be null");
            }
            if (httpMethod == null) {
                throw new IllegalArgumentException("Propagation Config method must not be null");
            }
            // A GET call must name the type its response maps to; other methods may leave the
            // returned class null.
            if (httpMethod.equals(HttpMethod.GET) && clazz == null) {
                throw new IllegalArgumentException("Propagation Config method 'GET' must have a returned class type");
            }
            // The configured socket timeout acts as a floor, not just a default. With a floor of
            // 60, a value of 30 becomes 60, an unset value becomes 60, and 90 stays 90.
            if (this.requestTimeout == null || this.requestTimeout < ConstantValues.haPropagationHttpSocketTimeout.getInt()) {
                this.requestTimeout = ConstantValues.haPropagationHttpSocketTimeout.getInt();
            }
            // Same floor rule for the overall call timeout, using its own configured minimum.
            if (this.callTimeout == null || this.callTimeout < ConstantValues.haPropagationCallTimeoutSecs.getInt()) {
                this.callTimeout = ConstantValues.haPropagationCallTimeoutSecs.getInt();
            }

            // sleepBetweenTry widens from int to long here, and the generic class is passed on as
            // the returned class.
            return new PropagationConfig(uri, servers, event, entity, httpMethod, clazz, auth, maxReTries,
                    sleepBetweenTry, requestTimeout, callTimeout, overrideContext, replicationEvent);
        }
    }
}
