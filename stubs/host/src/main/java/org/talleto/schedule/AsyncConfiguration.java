// Stand-in for the server core: runs the service methods marked @Async on its task executor, through a proxy (of the
// bean's class, so the bean is still found by its class).
package org.talleto.schedule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.talleto.api.repo.Async;

@Configuration
public class AsyncConfiguration {

    @Bean
    public static AsyncAnnotationBeanPostProcessor asyncAnnotationBeanPostProcessor() {
        AsyncAnnotationBeanPostProcessor processor = new AsyncAnnotationBeanPostProcessor() {
            /**
             * A method marked blockUntilFinished runs on the caller's thread, which so waits for it.
             */
            @Override
            public void setBeanFactory(org.springframework.beans.factory.BeanFactory beanFactory) {
                super.setBeanFactory(beanFactory);
                org.springframework.aop.PointcutAdvisor async = (org.springframework.aop.PointcutAdvisor) this.advisor;
                org.aopalliance.intercept.MethodInterceptor runAsync =
                        (org.aopalliance.intercept.MethodInterceptor) async.getAdvice();
                this.advisor = new org.springframework.aop.support.DefaultPointcutAdvisor(async.getPointcut(),
                        (org.aopalliance.intercept.MethodInterceptor) invocation -> {
                            Async annotation = org.springframework.core.annotation.AnnotatedElementUtils
                                    .findMergedAnnotation(invocation.getMethod(), Async.class);
                            return annotation != null && annotation.blockUntilFinished() ? invocation.proceed()
                                    : runAsync.invoke(invocation);
                        });
            }
        };
        processor.setAsyncAnnotationType(Async.class);
        processor.setProxyTargetClass(true);
        processor.setExecutor(new CachedThreadPoolTaskExecutor());
        return processor;
    }
}
