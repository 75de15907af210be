/*
 * Serves the unauthenticated `/v1/public` HTTP endpoints for public forms, pages, workspaces and
 * subtree search, turning service results into JSON bodies and service exceptions into status
 * codes with `ApiErrorResponse` error codes. Form handlers resolve the form from its public token
 * and a user id from the optional `accessToken` cookie. Start and submit also read or mint a
 * `_DeviceUid` cookie and pass all three to the submission service. Start, submit and search
 * consult the IP-keyed rate limiter before any lookup. Every handler ends in a catch-all that
 * reports to Sentry and answers 500.
 */
package io.taltelix.controller;

import io.taltelix.model.entity.Form;
import io.taltelix.payload.PublicFormResponse;
import io.taltelix.payload.StartFormRequest;
import io.taltelix.payload.SubmitFormRequest;
import io.taltelix.service.FormAttemptPolicyService;
import io.taltelix.service.FormPublicSubmissionService;
import io.taltelix.service.PublicFormQueryService;
import io.taltelix.service.PublicPageReadService;
import io.taltelix.service.PublicPageSearchService;
import io.taltelix.service.PublicRequestIdentityService;
import io.taltelix.service.PublicWorkspaceQueryService;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.service.RateLimiter;
import io.sentry.Sentry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok builds a constructor over the final fields below, so each service is injected through it
 * and none can be replaced after construction.
 */
@RestController
@RequestMapping("/v1/public")
@Slf4j
@RequiredArgsConstructor
public class PublicPageController {

    /**
     * Shared by start, submit and search; each uses the string from `getClientIp` as the limiter
     * key, so clients behind one address share a budget.
     */
    private final RateLimiter rateLimiter;
    private final FormPublicSubmissionService formPublicSubmissionService;
    private final FormAttemptPolicyService formAttemptPolicyService;
    private final PublicPageSearchService publicPageSearchService;
    private final PublicFormQueryService publicFormQueryService;
    /**
     * Turns the raw `accessToken` cookie value, which is null when the cookie is absent, into a
     * user id.
     */
    private final PublicRequestIdentityService publicRequestIdentityService;
    private final PublicPageReadService publicPageReadService;
    private final PublicWorkspaceQueryService publicWorkspaceQueryService;

    /**
     * Has no rate-limit check, unlike start and submit. It loads the whole `Form` because it
     * reports the form's settings and the attempt status, not just the id.
     */
    @GetMapping("/form/{publicToken}")
    public ResponseEntity<?> getFormUiConfig(
            @PathVariable String publicToken,
            HttpServletRequest request) {

        try {
            log.info("getFormUiConfig start: publicToken={}", publicToken);
            // A `NoSuchElementException` raised here is answered with 404 and ERR201 by the first
            // catch below, and is not sent to Sentry.
            Form form = publicFormQueryService.resolveByPublicToken(publicToken);
            log.info(
                    "form resolved: id={}, public={}, authRequired={}, singleSubmissionOnly={}, timeLimitEnabled={}, timeLimitSeconds={}",
                    form.getId(), form.isPublic(), form.isAuthRequired(), form.isSingleSubmissionOnly(),
                    form.isTimeLimitEnabled(), form.getTimeLimitSeconds());
            UUID formId = form.getId();

            // A form that resolves but is not public gets 403 with ERR101, the same message
            // `getPublicPage` sends with 404.
            if (!form.isPublic()) {
                log.warn("form resolved but not public: token={}, formId={}", publicToken, formId);
                return ResponseEntity.status(403)
                        .body(new ApiErrorResponse(false, "Page not found or not public", "ERR101"));
            }

            // `getCookieValue` yields null without the cookie; what `resolveUserId` makes of that
            // decides whether the attempt policy sees an anonymous caller.
            Long userId = resolveUserIdFromCookies(request);
            log.info("resolved userId={}", userId);
            FormAttemptPolicyService.AttemptStatus attemptStatus = formAttemptPolicyService.resolve(form, formId, userId);

            log.info("attemptStatus={}", attemptStatus);

            // Every status other than ALLOWED counts as already submitted. The raw status name is
            // also sent so the client can tell those cases apart.
            boolean alreadySubmitted = attemptStatus != FormAttemptPolicyService.AttemptStatus.ALLOWED;

            String lang = form.getPublicLang();
            // `hasText` rejects null, empty and whitespace-only values, so all three fall back to
            // "ru".
            if (!StringUtils.hasText(lang)) lang = "ru";

            log.info("building PublicFormResponse: lang={}, uiConfigNull={}", lang, (form.getUiConfig() == null));

            return ResponseEntity.ok(
                    new PublicFormResponse(
                            form.getUiConfig(),
                            form.isTimeLimitEnabled(),
                            form.getTimeLimitSeconds(),
                            form.isAuthRequired(),
                            form.isSingleSubmissionOnly(),
                            alreadySubmitted,
                            attemptStatus.name(),
                            lang
                    )
            );

        } catch (NoSuchElementException e) {
            // Passing the exception as the extra trailing argument makes SLF4J log its stack
            // trace, since the message has only one placeholder.
            log.warn("public form not found: token={}", publicToken, e);
            return ResponseEntity.status(404)
                    .body(new ApiErrorResponse(false, "Form not found", "ERR201"));
        } catch (Exception e) {
            log.error("getFormUiConfig failed: token={}", publicToken, e);
            // Only unexpected failures reach Sentry. A missing form is treated as an ordinary 404.
            Sentry.captureException(e);
            return ResponseEntity.status(500)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR202"));
        }
    }

    /**
     * Steps run in this order: rate limit, form id, user id, device uid, then the service call. A
     * limited client gets 429 before any lookup or cookie work.
     */
    @PostMapping("/form/{publicToken}/start")
    public ResponseEntity<?> startPublicForm(
            @PathVariable String publicToken,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            String identifier = rateLimiter.getClientIp(request);

            if (rateLimiter.isRateLimited(identifier)) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit reached", "ERR888"));
            }

            // Only the id is needed here; the submission service applies the form's own rules.
            UUID formId = publicFormQueryService.resolveIdByPublicToken(publicToken);

            Long userId = resolveUserIdFromCookies(request);
            // The cookie is added to the servlet response before `start` runs, so a new device uid
            // is set even if `start` then throws.
            String deviceUid = ensureDeviceUid(request, response);

            StartFormRequest dto = formPublicSubmissionService.start(formId, userId, deviceUid);

            return ResponseEntity.ok(dto);

        } catch (FormPublicSubmissionService.UnauthorizedException e) {
            return ResponseEntity.status(401)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_AUTH_REQUIRED"));
        } catch (FormPublicSubmissionService.ConflictException e) {
            return ResponseEntity.status(409)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_SINGLE_SUBMISSION"));
        } catch (FormPublicSubmissionService.ForbiddenException e) {
            return ResponseEntity.status(403)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR403"));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404)
                    .body(new ApiErrorResponse(false, "Form not found", "ERR404"));
        } catch (IllegalArgumentException e) {
            // Any `IllegalArgumentException` from the calls above gets ERR_NO_TIMER with its own
            // message, not only timer-related ones.
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_NO_TIMER"));
        } catch (Exception e) {
            // The client sees a fixed message while the real exception goes only to Sentry.
            Sentry.captureException(e);
            return ResponseEntity.status(500)
                    .body(new ApiErrorResponse(false, "Error starting form session", "ERR500"));
        }
    }

    /**
     * Reads only the cookie, not an Authorization header, so callers without the `accessToken`
     * cookie are resolved from null.
     */
    private Long resolveUserIdFromCookies(HttpServletRequest request) {
        String accessToken = getCookieValue(request, "accessToken");
        return publicRequestIdentityService.resolveUserId(accessToken);
    }

    /**
     * Returns the existing `_DeviceUid` value or mints a random UUID. A present cookie is never
     * re-sent, so its expiry is not extended by later visits.
     */
    private String ensureDeviceUid(HttpServletRequest request, HttpServletResponse response) {
        // Пытаемся найти существующий
        String deviceUid = getCookieValue(request, "_DeviceUid");

        // Если нет - создаем новый
        if (!StringUtils.hasText(deviceUid)) {
            // A random type-4 UUID string, e.g. 36 characters with hyphens, becomes the device id
            // for this and later requests.
            deviceUid = UUID.randomUUID().toString();
            // Ставим сразу в ответ
            Cookie cookie = new Cookie("_DeviceUid", deviceUid);
            cookie.setPath("/");
            // 60 × 60 × 24 × 365 = 31,536,000 seconds, one non-leap year.
            cookie.setMaxAge(60 * 60 * 24 * 365); // 365 дней
            // HttpOnly is off, so page scripts can read the uid. Secure is on, so browsers send it
            // back only over HTTPS; over plain HTTP every request would mint a fresh uid.
            cookie.setHttpOnly(false);
            cookie.setSecure(true);
            response.addCookie(cookie);
        }
        return deviceUid;
    }

    /**
     * Returns the first cookie whose name matches exactly, so with duplicate names the first one
     * in the header wins. Returns null for a null request or a request with no cookies.
     */
    private String getCookieValue(HttpServletRequest request, String name) {
        if (request == null || request.getCookies() == null) return null;
        for (Cookie c : request.getCookies()) {
            if (name.equals(c.getName())) return c.getValue();
        }
        return null;
    }

    /**
     * Follows the same sequence as `startPublicForm`: rate limit, form id, user id, device uid,
     * service. The mapping differs only in the extra `IllegalStateException` case and in the code
     * used for bad arguments.
     */
    @PostMapping("/form/{publicToken}/submit")
    public ResponseEntity<?> submitPublicForm(
            @PathVariable String publicToken,
            @RequestBody SubmitFormRequest submitFormRequest,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            String identifier = rateLimiter.getClientIp(request);
            if (rateLimiter.isRateLimited(identifier)) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit reached", "ERR888"));
            }

            UUID formId = publicFormQueryService.resolveIdByPublicToken(publicToken);
            Long userId = resolveUserIdFromCookies(request);
            String deviceUid = ensureDeviceUid(request, response);

            // `var` keeps whatever type `submit` returns, and that object is serialized as the 200
            // body unchanged.
            var apiResponse = formPublicSubmissionService.submit(formId, submitFormRequest, userId, deviceUid);

            return ResponseEntity.ok(apiResponse);

        } catch (FormPublicSubmissionService.UnauthorizedException e) {
            return ResponseEntity.status(401)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_AUTH_REQUIRED"));
        } catch (FormPublicSubmissionService.ForbiddenException e) {
            return ResponseEntity.status(403)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR403"));
        } catch (FormPublicSubmissionService.ConflictException e) {
            return ResponseEntity.status(409)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_SINGLE_SUBMISSION"));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(404)
                    .body(new ApiErrorResponse(false, "Form not found", "ERR404"));
        } catch (IllegalArgumentException e) {
            // Here an `IllegalArgumentException` is labelled ERR_TIME_LIMIT, where start labels
            // the same exception type ERR_NO_TIMER.
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_TIME_LIMIT"));
        } catch (IllegalStateException e) {
            // Both 409 answers from this handler share a status. Clients must use the code,
            // ERR_SINGLE_SUBMISSION versus ERR_SESSION_EXPIRED, to tell them apart.
            return ResponseEntity.status(409) // 409 Conflict
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_SESSION_EXPIRED"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(500)
                    .body(new ApiErrorResponse(false, "Error submitting form", "ERR500"));
        }
    }

    /**
     * The path segment may be a page id or a short URL; the read service decides which. The
     * optional `pin` is forwarded as given, null when absent.
     */
    @GetMapping("/pages/{pageIdOrShortUrl}")
    public ResponseEntity<?> getPublicPage(
            @PathVariable String pageIdOrShortUrl,
            @RequestParam(required = false) String pin) {
        try {
            PublicPageReadService.PublicPageResult result = publicPageReadService.getPublicPage(pageIdOrShortUrl, pin);
            
            // A `HashMap` accepts null values, so a null tree, root parent id or language is
            // written out instead of throwing as `Map.of` would.
            Map<String, Object> response = new HashMap<>();
            // The document is wrapped in `PageController.PageResponse`, the same nested type from
            // the sibling controller, so the page shape matches that controller's.
            response.put("document", new PageController.PageResponse(result.document()));
            response.put("tree", result.tree());
            response.put("rootParentId", result.rootParentId());
            response.put("lang", result.lang());
            
            return ResponseEntity.ok(response);
        } catch (PublicPageReadService.PublicPageNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Page not found or not public", "ERR101"));
        } catch (PublicPageReadService.PublicPagePinRequiredException e) {
            // A missing PIN and a wrong PIN are both 400 and differ only by code, ERR103 versus
            // ERR10000. A page locked after repeated wrong PINs answers 423 instead.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "PIN is required for this page", "ERR103"));
        } catch (PublicPageReadService.PublicPageLockedException e) {
            return ResponseEntity.status(HttpStatus.LOCKED)
                    .body(new ApiErrorResponse(false, "Page is locked due to multiple incorrect PIN attempts", "ERR10001"));
        } catch (PublicPageReadService.IncorrectPublicPagePinException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ApiErrorResponse(false, "Incorrect PIN", "ERR10000"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR102"));
        }
    }

    /**
     * `workspaceId` is converted to a UUID by Spring before the method runs. A malformed id fails
     * there and never reaches the catch blocks below.
     */
    @GetMapping("/workspaces/{workspaceId}")
    public ResponseEntity<?> getPublicWorkspace(@PathVariable UUID workspaceId) {
        try {
            PublicWorkspaceQueryService.PublicWorkspaceResult result = publicWorkspaceQueryService.getPublicWorkspace(workspaceId);
            // Copies each page record field by field in the constructor's argument order. A field
            // added to `PageResponse` must be added here too.
            List<WorkspaceResponse.PageResponse> pageResponses = result.pages().stream()
                    .map(page -> new WorkspaceResponse.PageResponse(
                            page.id(),
                            page.reference(),
                            page.path(),
                            page.icon(),
                            page.title(),
                            page.createdAt(),
                            page.favorite(),
                            page.updatedAt(),
                            page.order(),
                            page.parentId(),
                            page.isPublic(),
                            page.includeChildren()
                    ))
                    .collect(Collectors.toList());

            // Only each member's id and role are exposed.
            List<WorkspaceResponse.MemberResponse> memberResponses = result.members().stream()
                    .map(member -> new WorkspaceResponse.MemberResponse(
                            member.id(),
                            member.role()
                    ))
                    .collect(Collectors.toList());

            // Arguments are positional, so reordering the `WorkspaceResponse` constructor would
            // silently swap values of the same type.
            WorkspaceResponse response = new WorkspaceResponse(
                    result.workspaceId(),
                    result.workspaceName(),
                    result.workspaceIcon(),
                    memberResponses,
                    pageResponses,
                    result.createdAt(),
                    result.favorites(),
                    result.avatarUrl(),
                    result.plan(),
                    result.isPublic()
            );

            return ResponseEntity.ok(response);
        } catch (PublicWorkspaceQueryService.PublicWorkspaceNotFoundException e) {
            // ERR103 is also the code `getPublicPage` uses for a missing PIN, so it is not unique
            // across endpoints.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Workspace not found or not public", "ERR103"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR104"));
        }
    }

    /**
     * `query` is required, so a request without it is rejected by Spring before the method runs.
     * `limit` and `offset` default to 20 and 0 and are passed to the service unchanged.
     */
    @GetMapping("/pages/{rootId}/search")
    public ResponseEntity<?> searchPublicSubtree(
            @PathVariable UUID rootId,
            @RequestParam(value = "query") String query,
            @RequestParam(value = "limit", defaultValue = "20") int limit,
            @RequestParam(value = "offset", defaultValue = "0") int offset,
            HttpServletRequest request
    ) {
        try {
            String identifier = rateLimiter.getClientIp(request);

            if (rateLimiter.isRateLimited(identifier)) {
                return ResponseEntity.status(429)
                        .body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            PublicPageSearchService.PublicPageSearchResult result =
                    publicPageSearchService.search(rootId, query, limit, offset);

            // Each page becomes a plain map with `id` and `parentId` turned into strings. A
            // root-level page keeps a null `parentId`, which the `HashMap` allows.
            List<Map<String, Object>> pages = result.pages().stream()
                    .map(p -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("id", p.id().toString());
                        map.put("title", p.title());
                        map.put("icon", p.icon());
                        map.put("createdAt", p.createdAt());
                        map.put("updatedAt", p.updatedAt());
                        map.put("order", p.order());
                        map.put("parentId", p.parentId() != null ? p.parentId().toString() : null);
                        return map;
                    })
                    .collect(Collectors.toList());

            Map<String, Object> response = new HashMap<>();
            response.put("pages", pages);
            // `Map.of` throws on null values, so a null total, limit or offset from the result
            // ends in the 500 branch. The values come from the result, not from the request
            // parameters.
            response.put("pagination", Map.of(
                    "total", result.total(),
                    "limit", result.limit(),
                    "offset", result.offset()
            ));

            return ResponseEntity.ok(response);
        } catch (PublicPageSearchService.PublicPageNotFoundException e) {
            // A missing root answers 404 with the generic "Not found" and ERR404, not the
            // page-specific ERR101 used elsewhere.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not found", "ERR404"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while processing the request.", "ERR102"));
        }
    }
}
