// Stand-in for the server core: runs the service methods marked @Async on its task executor, through a proxy (of
// the bean's class, so the bean is still found by its class); one marked blockUntilFinished runs on the caller's thread.
package org.talleto.schedule;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.scheduling.annotation.AnnotationAsyncExecutionInterceptor;
import org.springframework.scheduling.annotation.AsyncAnnotationAdvisor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.talleto.api.repo.Async;

@Configuration
public class AsyncConfiguration {

    @Bean
    public static AsyncAnnotationBeanPostProcessor asyncAnnotationBeanPostProcessor() {
        CachedThreadPoolTaskExecutor executor = new CachedThreadPoolTaskExecutor();
        AsyncAnnotationBeanPostProcessor processor = new AsyncAnnotationBeanPostProcessor() {
            @Override
            public void setBeanFactory(BeanFactory beanFactory) {
                super.setBeanFactory(beanFactory);
                AsyncAnnotationAdvisor blockingAware = new BlockingAwareAsyncAdvisor(() -> executor);
                blockingAware.setAsyncAnnotationType(Async.class);
                blockingAware.setBeanFactory(beanFactory);
                this.advisor = blockingAware;
            }
        };
        processor.setAsyncAnnotationType(Async.class);
        processor.setProxyTargetClass(true);
        processor.setExecutor(executor);
        return processor;
    }

    private static class BlockingAwareAsyncAdvisor extends AsyncAnnotationAdvisor {

        BlockingAwareAsyncAdvisor(Supplier<Executor> executor) {
            super(executor, null);
        }

        @Override
        protected Advice buildAdvice(Supplier<Executor> executor, Supplier<AsyncUncaughtExceptionHandler> handler) {
            AnnotationAsyncExecutionInterceptor async = new AnnotationAsyncExecutionInterceptor(null);
            async.configure(executor, handler);
            return (MethodInterceptor) invocation -> {
                Method method = invocation.getMethod();
                Async annotation = AnnotatedElementUtils.findMergedAnnotation(method, Async.class);
                if (annotation == null && invocation.getThis() != null) {
                    for (Class<?> type : org.springframework.util.ClassUtils.getAllInterfacesForClass(
                            invocation.getThis().getClass())) {
                        Method declared = org.springframework.util.ReflectionUtils.findMethod(type, method.getName(),
                                method.getParameterTypes());
                        if (declared != null && declared.isAnnotationPresent(Async.class)) {
                            annotation = declared.getAnnotation(Async.class);
                        }
                    }
                }
                return annotation != null && annotation.blockUntilFinished() ? invocation.proceed()
                        : async.invoke(invocation);
            };
        }
    }
}
