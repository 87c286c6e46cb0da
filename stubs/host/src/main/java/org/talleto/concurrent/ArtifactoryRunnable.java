// Stand-in for the server core: runs a task on another thread as the submitting thread's user, in its context.
package org.talleto.concurrent;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.storage.spring.ArtifactoryStorageContext;

public class ArtifactoryRunnable implements Runnable {

    private final Runnable delegate;
    private final ArtifactoryStorageContext context;
    private final Authentication authentication;

    public ArtifactoryRunnable(Runnable delegate, ArtifactoryStorageContext context, Authentication authentication) {
        this.delegate = delegate;
        this.context = context;
        this.authentication = authentication;
    }

    @Override
    public void run() {
        if (context != null && ContextHelper.get() == null) {
            ContextHelper.setArtifactoryContext(context);
        }
        SecurityContextHolder.getContext().setAuthentication(authentication);
        try {
            delegate.run();
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
