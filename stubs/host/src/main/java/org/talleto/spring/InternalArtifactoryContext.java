// Stand-in for the server core: the application context, as the core's own code sees it.
package org.talleto.spring;

import org.talleto.api.context.ArtifactoryContext;

public interface InternalArtifactoryContext extends ArtifactoryContext {

    /**
     * The bean of that type; an exception when there is none.
     */
    <T> T getBean(Class<T> type);

    default org.talleto.security.InternalSecurityService getSecurityService() {
        return beanForType(org.talleto.security.InternalSecurityService.class);
    }

    default org.talleto.schedule.TaskService getTaskService() {
        return beanForType(org.talleto.schedule.TaskService.class);
    }

    /**
     * Whether the server is up (started and not stopping).
     */
    boolean isReady();
}
