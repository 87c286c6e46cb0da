// Stand-in for the maker's common library: running a task on an executor, again after a failed attempt.
package org.jalrenor.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Builder;
import lombok.Getter;

public class ExecutionUtils {

    public interface Retryable<T> {
        T tryExecute() throws RetryException;
    }

    @Getter
    @Builder
    public static class RetryOptions {
        @Builder.Default
        private int numberOfRetries = 5;
        @Builder.Default
        private long timeout = 100;
        @Builder.Default
        private int backoffMaxDelay = 2000;
    }

    /**
     * Runs the task on the executor until it succeeds or has failed the number of retries, waiting between
     * attempts (doubled each time, at most the maximum delay); the future fails with the last failure.
     */
    public static <T> Future<T> retry(Retryable<T> task, RetryOptions options, ExecutorService executor) {
        CompletableFuture<T> result = new CompletableFuture<>();
        executor.submit(() -> {
            long delay = options.getTimeout();
            for (int attempt = 1; ; attempt++) {
                try {
                    result.complete(task.tryExecute());
                    return;
                } catch (RetryException | RuntimeException e) {
                    if (attempt >= options.getNumberOfRetries()) {
                        result.completeExceptionally(e);
                        return;
                    }
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    result.completeExceptionally(e);
                    return;
                }
                delay = Math.min(delay * 2, options.getBackoffMaxDelay());
            }
        });
        return result;
    }
}
