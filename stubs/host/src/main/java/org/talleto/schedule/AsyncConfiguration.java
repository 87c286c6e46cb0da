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
        AsyncAnnotationBeanPostProcessor processor = new WorkQueueAsyncBeanPostProcessor();
        processor.setAsyncAnnotationType(Async.class);
        processor.setProxyTargetClass(true);
        processor.setExecutor(new CachedThreadPoolTaskExecutor());
        return processor;
    }
}
