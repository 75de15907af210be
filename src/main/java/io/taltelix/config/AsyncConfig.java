/*
 * Provides the named thread pool that asynchronous import work runs on. It is started here, before
 * it is returned as a bean.
 */
package io.taltelix.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** Background executor for page import jobs (ImportJobRunner.runAsync is @Async("importExecutor")). */
@Configuration
@EnableAsync
public class AsyncConfig {

    @Bean(name = "importExecutor")
    public Executor importExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Two threads run tasks, and up to 100 more tasks wait in the queue. Only when the queue
        // is full does the pool grow to 4 threads; past that, a submission is rejected.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("import-");
        executor.initialize();
        return executor;
    }
}
