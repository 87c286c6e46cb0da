// Stand-in for the server core: how it runs the @Async service methods: on the task executor, or in the caller's
// thread when the caller waits (blockUntilFinished; a work queue's result comes as the finished task, by the work
// item's key); work items of a work queue with the same unique key one after the other; as the system user when asked
// (authenticateAsSystem); after the storage operation of the caller's thread when asked (delayUntilAfterCommit).
package org.talleto.schedule;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.PointcutAdvisor;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.talleto.api.repo.Async;
import org.talleto.api.repo.WorkItem;
import org.talleto.security.AuthenticationHolder;

public class WorkQueueAsyncBeanPostProcessor extends AsyncAnnotationBeanPostProcessor
        implements org.springframework.beans.factory.DisposableBean {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(WorkQueueAsyncBeanPostProcessor.class);

    private java.util.concurrent.Executor workExecutor;

    @Override
    public void setExecutor(java.util.concurrent.Executor executor) {
        super.setExecutor(executor);
        workExecutor = executor;
    }

    /**
     * When the context closes, the work that runs finishes before the storage goes.
     */
    @Override
    public void destroy() {
        if (workExecutor instanceof CachedThreadPoolTaskExecutor) {
            ((CachedThreadPoolTaskExecutor) workExecutor).destroy();
        }
    }

    /**
     * The calls to start when the storage operation of this thread is done (delayUntilAfterCommit).
     */
    private static final ThreadLocal<List<Runnable>> AFTER_COMMIT = new ThreadLocal<>();

    private final Map<String, Object> workQueueLocks = new ConcurrentHashMap<>();

    /**
     * Runs a storage operation as the core runs it in a transaction: the @Async(delayUntilAfterCommit) calls made
     * during it start once it is done.
     */
    public static <T, E extends Exception> T inTransaction(StorageOperation<T, E> operation) throws E {
        if (AFTER_COMMIT.get() != null) {
            return operation.run();
        }
        List<Runnable> afterCommit = new ArrayList<>();
        AFTER_COMMIT.set(afterCommit);
        try {
            return operation.run();
        } finally {
            AFTER_COMMIT.remove();
            afterCommit.forEach(Runnable::run);
        }
    }

    /**
     * Runs the action once the storage operation of this thread is done; false (and nothing run) when the thread runs
     * none.
     */
    public static boolean afterCommit(Runnable action) {
        if (AFTER_COMMIT.get() == null) {
            return false;
        }
        AFTER_COMMIT.get().add(action);
        return true;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        super.setBeanFactory(beanFactory);
        PointcutAdvisor asyncAdvisor = (PointcutAdvisor) this.advisor;
        MethodInterceptor asyncInterceptor = (MethodInterceptor) asyncAdvisor.getAdvice();
        this.advisor = new DefaultPointcutAdvisor(asyncAdvisor.getPointcut(), (MethodInterceptor) invocation -> {
            Async async = findAsync(invocation);
            if (async == null) {
                return asyncInterceptor.invoke(invocation);
            }
            MethodInvocation work = new Work(invocation, async);
            if (async.delayUntilAfterCommit() && !async.blockUntilFinished() && AFTER_COMMIT.get() != null) {
                AFTER_COMMIT.get().add(() -> {
                    try {
                        asyncInterceptor.invoke(work);
                    } catch (Throwable e) {
                        log.error("Could not start {} after the storage operation: {}", work.getMethod(), e.toString());
                    }
                });
                return null;
            }
            if (!async.blockUntilFinished()) {
                return asyncInterceptor.invoke(work);
            }
            Object result = work.proceed();
            Object[] arguments = invocation.getArguments();
            if (async.workQueue() && invocation.getMethod().getReturnType() != void.class && arguments.length > 0
                    && arguments[0] instanceof WorkItem) {
                // a waiting caller of a work queue gets the finished task: the results by their work items' keys
                java.util.concurrent.FutureTask<Map<String, Object>> done = new java.util.concurrent.FutureTask<>(
                        () -> java.util.Collections.singletonMap(((WorkItem) arguments[0]).getUniqueKey(), result));
                done.run();
                return done;
            }
            return result;
        });
    }

    /**
     * A storage operation (a deploy, a delete).
     */
    public interface StorageOperation<T, E extends Exception> {
        T run() throws E;
    }

    private static Async findAsync(MethodInvocation invocation) {
        org.talleto.async.Async queued = findAnnotation(invocation, org.talleto.async.Async.class);
        return queued != null ? asAsync(queued) : findAnnotation(invocation, Async.class);
    }

    private static <A extends java.lang.annotation.Annotation> A findAnnotation(MethodInvocation invocation, Class<A> type) {
        A async = AnnotationUtils.findAnnotation(invocation.getMethod(), type);
        if (async == null && invocation.getThis() != null) {
            async = AnnotationUtils.findAnnotation(AopUtils.getMostSpecificMethod(invocation.getMethod(),
                    AopUtils.getTargetClass(invocation.getThis())), type);
        }
        return async;
    }

    /**
     * The @Async with a named work queue (org.talleto.async.Async) as the core runs it: a named queue is a work queue,
     * its blockUntilFinished makes the caller wait.
     */
    private static Async asAsync(org.talleto.async.Async queued) {
        return new Async() {
            @Override
            public boolean authenticateAsSystem() {
                return queued.authenticateAsSystem();
            }

            @Override
            public boolean workQueue() {
                return !queued.workQueue().name().isEmpty();
            }

            @Override
            public boolean delayUntilAfterCommit() {
                return queued.delayUntilAfterCommit();
            }

            @Override
            public boolean blockUntilFinished() {
                return queued.workQueue().blockUntilFinished();
            }

            @Override
            public boolean transactional() {
                return false;
            }

            @Override
            public Class<? extends java.lang.annotation.Annotation> annotationType() {
                return Async.class;
            }
        };
    }

    /**
     * The method call, run under the work queue's lock of its work item and as the system user when asked.
     */
    private class Work implements MethodInvocation {
        private final MethodInvocation invocation;
        private final Async async;

        /**
         * The caller's user, whom the work runs as (unless as the system), as the core hands an async call the
         * caller's authentication.
         */
        private final String caller = AuthenticationHolder.getUsername();

        Work(MethodInvocation invocation, Async async) {
            this.invocation = invocation;
            this.async = async;
        }

        @Override
        public Object proceed() throws Throwable {
            Object[] arguments = invocation.getArguments();
            if (async.workQueue() && arguments.length > 0 && arguments[0] instanceof WorkItem) {
                Object lock = workQueueLocks.computeIfAbsent(
                        arguments[0].getClass().getName() + ":" + ((WorkItem) arguments[0]).getUniqueKey(),
                        key -> new Object());
                synchronized (lock) {
                    return proceedAs();
                }
            }
            return proceedAs();
        }

        private Object proceedAs() throws Throwable {
            String previous = AuthenticationHolder.getUsername();
            AuthenticationHolder.setUsername(async.authenticateAsSystem() ? AuthenticationHolder.SYSTEM : caller);
            try {
                return invocation.proceed();
            } finally {
                if (AuthenticationHolder.ANONYMOUS.equals(previous)) {
                    AuthenticationHolder.clear();
                } else {
                    AuthenticationHolder.setUsername(previous);
                }
            }
        }

        @Override
        public Method getMethod() {
            return invocation.getMethod();
        }

        @Override
        public Object[] getArguments() {
            return invocation.getArguments();
        }

        @Override
        public Object getThis() {
            return invocation.getThis();
        }

        @Override
        public AccessibleObject getStaticPart() {
            return invocation.getStaticPart();
        }
    }
}
