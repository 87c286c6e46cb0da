// Stand-in for the server core: plain beans it offers the add-ons (its JSON mapper, a pool for background work).
package org.talleto.spring;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jalrenor.common.JsonUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CoreBeansConfiguration {

    @Bean
    public JsonUtils jacksonMapper() {
        return JsonUtils.getInstance();
    }

    /**
     * A pool of one thread a processor, shut down with the context.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService executorService() {
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }
}
