/*
 * Turns exceptions thrown by web handlers into JSON ApiErrorResponse bodies, each with an HTTP
 * status, a string error code and success set to false. Spring picks the handler whose declared
 * exception type most closely matches the thrown one, so the catch-all for Exception only sees
 * what no narrower handler claims. Most handlers use safeMessage to fall back to a fixed text when
 * the exception's message is missing. Only AppException and the catch-all report to Sentry, and
 * the catch-all can take its message and code from an UnexpectedApiError annotation on the failing
 * handler method.
 */
package io.taltelix.exception;

import io.taltelix.payload.ApiErrorResponse;
import io.sentry.Sentry;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerMapping;

@RestControllerAdvice
public class ApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ApiExceptionHandler.class);

    @ExceptionHandler(ResourceNotFoundException.class)
    public ResponseEntity<ApiErrorResponse> handleNotFound(ResourceNotFoundException ex) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, safeMessage(ex.getMessage(), "Resource not found"), "ERR_NOT_FOUND"));
    }

    /**
     * Four unrelated types share one 400 response with code ERR_BAD_REQUEST, and the client sees
     * the exception's own message when it is not blank.
     */
    @ExceptionHandler({
            BadRequestException.class,
            IllegalArgumentException.class,
            HttpMessageNotReadableException.class,
            MissingServletRequestParameterException.class
    })
    public ResponseEntity<ApiErrorResponse> handleBadRequest(Exception ex) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, safeMessage(ex.getMessage(), "Invalid request"), "ERR_BAD_REQUEST"));
    }

    @ExceptionHandler(ArchivedPageOperationException.class)
    public ResponseEntity<ApiErrorResponse> handleArchivedPageConflict(ArchivedPageOperationException ex) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ApiErrorResponse(false, safeMessage(ex.getMessage(), "Page is archived"), "ERR_STATE"));
    }

    @ExceptionHandler(ApiOperationException.class)
    public ResponseEntity<ApiErrorResponse> handleApiOperation(ApiOperationException ex) {
        // Status, message and code all come from the exception itself, and the message is passed
        // on as is, with no fallback text.
        return ResponseEntity.status(ex.getStatus())
                .body(new ApiErrorResponse(false, ex.getMessage(), ex.getCode()));
    }

    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<ApiErrorResponse> handleTypeMismatch(MethodArgumentTypeMismatchException ex) {
        // Names the parameter but not the rejected value, e.g. a bad value for page gives "Invalid
        // value for page".
        String parameter = ex.getName() != null ? ex.getName() : "parameter";
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, "Invalid value for " + parameter, "ERR_BAD_REQUEST"));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiErrorResponse> handleValidation(MethodArgumentNotValidException ex) {
        // Only the first field error is reported; with no field errors (object-level errors only)
        // or a null default message the text is "Validation failed".
        String message = ex.getBindingResult().getFieldErrors().stream()
                .findFirst()
                .map(e -> e.getDefaultMessage() != null ? e.getDefaultMessage() : "Validation failed")
                .orElse("Validation failed");

        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_VALIDATION"));
    }

    @ExceptionHandler(TokenExpiredException.class)
    public ResponseEntity<ApiErrorResponse> handleTokenExpired(TokenExpiredException ex) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(new ApiErrorResponse(false, safeMessage(ex.getMessage(), "Token expired"), "ERR_TOKEN_EXPIRED"));
    }

    @ExceptionHandler(AppException.class)
    public ResponseEntity<ApiErrorResponse> handleAppException(AppException ex) {
        // Reported to Sentry because an AppException is answered as a server fault (500).
        Sentry.captureException(ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, safeMessage(ex.getMessage(), "Internal error"), "ERR_APP"));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<ApiErrorResponse> handleResponseStatus(ResponseStatusException ex) {
        // The response keeps the exception's own status; only 404 and 403 get their own codes, so
        // e.g. a 409 without a reason becomes ERR_HTTP_STATUS with "Request failed".
        HttpStatus status = ex.getStatus();
        String code;
        String fallback;
        if (status == HttpStatus.NOT_FOUND) {
            code = "ERR_NOT_FOUND";
            fallback = "Resource not found";
        } else if (status == HttpStatus.FORBIDDEN) {
            code = "ERR_403";
            fallback = "Forbidden";
        } else {
            code = "ERR_HTTP_STATUS";
            fallback = "Request failed";
        }
        return ResponseEntity.status(status)
                .body(new ApiErrorResponse(false, safeMessage(ex.getReason(), fallback), code));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiErrorResponse> handleUnexpected(Exception ex, HttpServletRequest request) throws Exception {
        // 401/403 come from the security chain
        if (ex instanceof AccessDeniedException) {
            // Rethrowing lets AccessDeniedException leave this handler instead of being turned
            // into a 500 response here.
            throw ex;
        }
        log.error("Unhandled exception", ex);
        Sentry.captureException(ex);
        // A handler method may declare its own 500 message and code through UnexpectedApiError;
        // without one the generic ERR_UNEXPECTED body is sent.
        UnexpectedApiError contract = resolveUnexpectedContract(request);
        if (contract != null) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, contract.message(), contract.code()));
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(new ApiErrorResponse(false, "Unexpected server error", "ERR_UNEXPECTED"));
    }

    private UnexpectedApiError resolveUnexpectedContract(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        // Set by the handler mapping once a handler is chosen; when it is absent or not a
        // HandlerMethod, no annotation is looked up and null is returned.
        Object handler = request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
        if (handler instanceof HandlerMethod handlerMethod) {
            return handlerMethod.getMethodAnnotation(UnexpectedApiError.class);
        }
        return null;
    }

    private String safeMessage(String message, String fallback) {
        // Whitespace-only text counts as missing: "  " yields the fallback, while "x" is kept.
        return (message == null || message.isBlank()) ? fallback : message;
    }
}
