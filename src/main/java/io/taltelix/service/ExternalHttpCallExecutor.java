/*
 * Runs a caller-supplied REST call up to a configured number of times, sleeping a fixed delay
 * between tries. Both settings are read once from ExternalHttpProperties in the constructor. Only
 * RestClientException enters the retry path; any other exception from the supplier escapes on the
 * first failure.
 */
package io.taltelix.service;

import io.taltelix.config.ExternalHttpProperties;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * Выполняет внешние REST-вызовы с повторами при временных ошибках
 * (5xx, 429, 408 и ошибки без HTTP-статуса).
 */
@Component
public class ExternalHttpCallExecutor {

    private static final Logger log = LoggerFactory.getLogger(ExternalHttpCallExecutor.class);

    private final int maxAttempts;
    private final long backoffMs;

    public ExternalHttpCallExecutor(ExternalHttpProperties properties) {
        this.maxAttempts = properties.getMaxAttempts();
        this.backoffMs = properties.getBackoffMs();
    }

    public <T> T execute(String operation, Supplier<T> call) {
        RestClientException last = null;
        // A maxAttempts of zero or less still gives one call. For example, a value of 3 gives up
        // to three calls and two sleeps.
        int attempts = Math.max(1, maxAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                return call.get();
            } catch (RestClientException ex) {
                last = ex;
                boolean retryable = isRetryable(ex);
                // The original exception is rethrown unchanged. A non-retryable status fails at
                // once, and the final attempt throws without sleeping afterwards.
                if (!retryable || attempt == attempts) {
                    throw ex;
                }
                log.warn("External call '{}' failed on attempt {}/{}: {}",
                        operation, attempt, attempts, ex.getMessage());
                sleepBackoff();
            }
        }
        throw last != null ? last : new RestClientException("External call failed: " + operation);
    }

    private boolean isRetryable(RestClientException ex) {
        if (ex instanceof HttpStatusCodeException statusEx) {
            HttpStatus code = statusEx.getStatusCode();
            // Other 4xx codes, such as 400, 401 or 404, are not retried.
            return code.is5xxServerError() || code == HttpStatus.TOO_MANY_REQUESTS || code == HttpStatus.REQUEST_TIMEOUT;
        }
        return true;
    }

    private void sleepBackoff() {
        // A zero or negative delay makes the retries immediate.
        if (backoffMs <= 0) {
            return;
        }
        try {
            Thread.sleep(backoffMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, but the loop still goes on to the next attempt, so
            // an interrupt does not cancel the remaining retries.
            Thread.currentThread().interrupt();
        }
    }
}
