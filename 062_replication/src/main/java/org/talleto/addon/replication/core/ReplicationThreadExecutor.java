package org.talleto.addon.replication.core;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;

/**
 * The threads that run a replication's consumers: as many as are submitted (their number is bounded by the caller),
 * each running its task with the application context, home and login of the thread that submitted it.
 */
public class ReplicationThreadExecutor extends ThreadPoolExecutor {

    public ReplicationThreadExecutor(ThreadFactory threadFactory) {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), threadFactory);
    }

    @Override
    public void execute(Runnable command) {
        ArtifactoryContext context = ContextHelper.get();
        ArtifactoryHome home = ArtifactoryHome.isBound() ? ArtifactoryHome.get() : null;
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        super.execute(() -> {
            ArtifactoryContextThreadBinder.bind(context);
            if (home != null) {
                ArtifactoryHome.bindThread(home);
            }
            SecurityContextHolder.getContext().setAuthentication(authentication);
            try {
                command.run();
            } finally {
                SecurityContextHolder.clearContext();
                ArtifactoryHome.unbind();
                ArtifactoryContextThreadBinder.unbind();
            }
        });
    }
}
