/*
 * Exposes the form HTTP API under /v1/forms and hands each request to one of several injected form
 * services, so the controller itself holds no state beyond those final references. Most handlers
 * follow one fixed order: read the caller's id from the principal, ask the rate limiter whether
 * that id is throttled and answer 429 with ERR888 if so, record the user's activity, then delegate
 * and wrap the result. The list, preference and reorder handlers catch exceptions themselves,
 * mapping BadRequestException and IllegalArgumentException to 400 and anything else to a Sentry
 * report plus 500. The other handlers let exceptions leave the method and carry an
 * @UnexpectedApiError message and code instead.
 */
package io.taltelix.controller;

import io.taltelix.exception.BadRequestException;
import io.taltelix.exception.UnexpectedApiError;
import io.taltelix.model.entity.Form;
import io.taltelix.model.enums.FormSortMode;
import io.taltelix.model.enums.OverviewFormsSortMode;
import io.taltelix.payload.CreateFormRequestDto;
import io.taltelix.payload.forms.UpdateFormRequest;
import io.taltelix.payload.forms.list.PrivateFormsListResponseDto;
import io.taltelix.payload.forms.list.ReorderPrivateFormsRequest;
import io.taltelix.payload.forms.list.UpdatePrivateFormsSortRequest;
import io.taltelix.payload.forms.overview.OverviewFormsListResponseDto;
import io.taltelix.payload.forms.overview.UpdateOverviewFormsSortRequest;
import io.taltelix.security.CurrentUser;
import io.taltelix.security.UserPrincipal;
import io.taltelix.service.FormAnswersQueryService;
import io.taltelix.service.FormCreateService;
import io.taltelix.service.FormEditingService;
import io.taltelix.service.FormLifecycleService;
import io.taltelix.service.FormListService;
import io.taltelix.service.FormOrderService;
import io.taltelix.service.FormOverviewService;
import io.taltelix.service.FormPublicationApplicationService;
import io.taltelix.service.FormReadService;
import io.taltelix.service.FormResultsQueryService;
import io.taltelix.service.FormSubmissionCommandService;
import io.taltelix.service.FormTrashQueryService;
import io.taltelix.service.UserActivityTracker;
import io.taltelix.payload.ApiErrorResponse;
import io.taltelix.service.RateLimiter;
import io.sentry.Sentry;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/v1/forms")
@RequiredArgsConstructor
public class FormController {

    /**
     * Every rate-limited handler here passes the same key, the caller's id as a string, so they
     * all count against whatever limit RateLimiter keeps for that one key.
     */
    private final RateLimiter rateLimiter;
    private final FormCreateService formCreateService;
    private final FormListService formListService;
    private final FormOrderService formOrderService;
    private final FormOverviewService formOverviewService;
    private final FormReadService formReadService;
    private final FormEditingService formEditingService;
    private final FormResultsQueryService formResultsQueryService;
    private final FormSubmissionCommandService formSubmissionCommandService;
    private final FormLifecycleService formLifecycleService;
    private final FormTrashQueryService formTrashQueryService;
    private final FormPublicationApplicationService formPublicationApplicationService;
    private final FormAnswersQueryService formAnswersQueryService;

    @CrossOrigin
    @GetMapping("/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while retrieving the form.", code = "ERR102")
    public ResponseEntity<?> getFormById(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        // Relies on the principal being present; every handler below reads the id the same way
        // before doing anything else.
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        // Whatever getForm returns becomes the body as is; any exception it throws is not caught
        // here and leaves the method.
        return ResponseEntity.ok(formReadService.getForm(formId, actorId));
    }

    /**
     * Unlike most handlers, creation is not rate limited and records no activity.
     */
    @PostMapping
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> createForm(@RequestBody CreateFormRequestDto request, @CurrentUser UserPrincipal currentUser) {
        try {
            // The service receives the whole principal rather than just its id.
            Form savedForm = formCreateService.create(request, currentUser);
            return ResponseEntity.status(HttpStatus.CREATED).body(savedForm);
        } catch (ResponseStatusException e) {
            // A ResponseStatusException keeps its own HTTP status and reason text, so the service
            // chooses the status code; both failure branches share the code ERR301.
            return ResponseEntity.status(e.getStatus()).body(new ApiErrorResponse(false, e.getReason(), "ERR301"));
        } catch (Exception e) {
            // Unexpected failures are reported to Sentry, and the client gets only a fixed message
            // rather than the exception text.
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "An error occurred while creating the form.", "ERR301"));
        }
    }

    /**
     * No rate limit applies here. Paging defaults to offset 0 and limit 10, and search, sort,
     * sortBy and order arrive as null when absent; for example GET /v1/forms?limit=5 calls the
     * service with 0, 5 and four nulls. Checking these values is left entirely to the service.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getForms(@CurrentUser UserPrincipal currentUser,
                                      @RequestParam(defaultValue = "0") int offset,
                                      @RequestParam(defaultValue = "10") int limit,
                                      @RequestParam(required = false) String search,
                                      @RequestParam(required = false) String sort,
                                      @RequestParam(required = false) String sortBy,
                                      @RequestParam(required = false) String order) {
        try {
            PrivateFormsListResponseDto response = formListService.listPrivateForms(currentUser.getId(), offset, limit, search, sort, sortBy, order);
            return ResponseEntity.ok(response);
        } catch (BadRequestException | IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR400"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "An error occurred while retrieving forms.", "ERR500"));
        }
    }

    /**
     * Mirrors getForms, with the same defaults and error mapping, but lists overview forms through
     * FormOverviewService.
     */
    @GetMapping("/overview")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> getOverviewForms(@CurrentUser UserPrincipal currentUser,
                                              @RequestParam(defaultValue = "0") int offset,
                                              @RequestParam(defaultValue = "10") int limit,
                                              @RequestParam(required = false) String search,
                                              @RequestParam(required = false) String sort,
                                              @RequestParam(required = false) String sortBy,
                                              @RequestParam(required = false) String order) {
        try {
            OverviewFormsListResponseDto response = formOverviewService.listOverviewForms(currentUser.getId(), offset, limit, search, sort, sortBy, order);
            return ResponseEntity.ok(response);
        } catch (BadRequestException | IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR400"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while retrieving overview forms.", "ERR500"));
        }
    }

    /**
     * The body is optional so that a missing body reaches the method as null and gets the explicit
     * 400 below rather than a framework error.
     */
    @PutMapping("/preferences/private-list-sort")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> updatePrivateFormsSortPreference(@RequestBody(required = false) UpdatePrivateFormsSortRequest request,
                                                              @CurrentUser UserPrincipal currentUser) {
        // The rate check sits inside the try, unlike the annotated handlers, so a failure in the
        // limiter itself also lands in the Sentry and 500 branch.
        try {
            Long actorId = currentUser.getId();
            if (rateLimiter.isRateLimited(actorId.toString()))
                return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            UserActivityTracker.updateLastActivity(actorId);

            // Null, empty and whitespace-only values such as "  " are all rejected before the
            // service is called.
            if (request == null || request.getSort() == null || request.getSort().isBlank()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Sort is required", "ERR400"));
            }

            // The service turns the raw string into a FormSortMode; an unknown value is expected
            // to come back as one of the two exceptions caught below.
            FormSortMode appliedSort = formListService.savePrivateFormsSort(actorId, request.getSort());
            // The reply echoes the enum constant's name of the mode actually stored, which need
            // not match the submitted text character for character.
            return ResponseEntity.ok(Map.of("sort", appliedSort.name()));
        } catch (BadRequestException | IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR400"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while saving forms sort preference.", "ERR500"));
        }
    }

    /**
     * Same flow as the private-list preference, but stores an OverviewFormsSortMode through
     * FormOverviewService.
     */
    @PutMapping("/preferences/overview-sort")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> updateOverviewFormsSortPreference(@RequestBody(required = false) UpdateOverviewFormsSortRequest request,
                                                               @CurrentUser UserPrincipal currentUser) {
        try {
            Long actorId = currentUser.getId();
            if (rateLimiter.isRateLimited(actorId.toString()))
                return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            UserActivityTracker.updateLastActivity(actorId);

            if (request == null || request.getSort() == null || request.getSort().isBlank()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "Sort is required", "ERR400"));
            }

            OverviewFormsSortMode appliedSort = formOverviewService.saveOverviewFormsSort(actorId, request.getSort());
            return ResponseEntity.ok(Map.of("sort", appliedSort.name()));
        } catch (BadRequestException | IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR400"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while saving overview forms sort preference.", "ERR500"));
        }
    }

    /**
     * Takes the caller's complete desired order of form ids and returns the sort mode in effect
     * after saving it.
     */
    @PatchMapping("/private-order")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    public ResponseEntity<?> reorderPrivateForms(@RequestBody(required = false) ReorderPrivateFormsRequest request,
                                                 @CurrentUser UserPrincipal currentUser) {
        try {
            Long actorId = currentUser.getId();
            if (rateLimiter.isRateLimited(actorId.toString()))
                return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            UserActivityTracker.updateLastActivity(actorId);

            // A missing body, a null list and an empty list are all refused, so the service always
            // gets at least one id.
            if (request == null || request.getOrderedFormIds() == null || request.getOrderedFormIds().isEmpty()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "orderedFormIds is required", "ERR400"));
            }

            // Checking that the ids exist and belong to the caller is left to the service; its
            // errors map to 400 or 500 below.
            FormSortMode appliedSort = formOrderService.reorderPrivateForms(actorId, request.getOrderedFormIds());
            return ResponseEntity.ok(Map.of("sort", appliedSort.name()));
        } catch (BadRequestException | IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, e.getMessage(), "ERR400"));
        } catch (Exception e) {
            Sentry.captureException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "An error occurred while saving forms order.", "ERR500"));
        }
    }

    /**
     * Same guard sequence as getFormById; the payload comes from the results query service's
     * raw-data call.
     */
    @GetMapping("/data/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR500")
    public ResponseEntity<?> getFormData(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        return ResponseEntity.ok(formResultsQueryService.getRawData(formId, actorId));
    }

    /**
     * includeDeleted defaults to false, so deleted submissions are left out unless the caller asks
     * for them with includeDeleted=true.
     */
    @GetMapping("/{formId}/results")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while retrieving results.", code = "ERR500")
    public ResponseEntity<?> getResults(@PathVariable UUID formId,
                                        @RequestParam(name = "includeDeleted", defaultValue = "false") boolean includeDeleted,
                                        @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        return ResponseEntity.ok(formResultsQueryService.getResults(formId, includeDeleted, actorId));
    }

    /**
     * Both the form id and the submission id come from the path, and the service receives both.
     */
    @DeleteMapping("/{formId}/results/{submitId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while deleting submission.", code = "ERR500")
    public ResponseEntity<?> deleteResult(@PathVariable UUID formId, @PathVariable UUID submitId,
                                          @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        formSubmissionCommandService.deleteSubmission(formId, submitId, actorId);
        // The success reply reuses ApiErrorResponse with its flag set to true; it is sent only if
        // deleteSubmission returned without throwing.
        return ResponseEntity.ok(new ApiErrorResponse(true, "Form submission deleted successfully", "SUCCESS_FORM_SUBMISSION_DELETE"));
    }

    /**
     * ispermanent is taken as a String rather than a boolean, so no value can fail binding.
     */
    @DeleteMapping("/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while deleting the form", code = "ERR500")
    public ResponseEntity<?> deleteForm(@PathVariable UUID formId,
                                        @RequestParam(defaultValue = "false") String ispermanent,
                                        @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);

        // Only a case-insensitive "true" requests permanent deletion: "TRUE" or "True" count,
        // while "1", "yes" or the default "false" all ask for the non-permanent path.
        FormLifecycleService.DeleteOutcome outcome = formLifecycleService.delete(formId, "true".equalsIgnoreCase(ispermanent), actorId);
        // The service reports which of its outcomes happened, and the helper at the end turns that
        // into the reply text and code.
        return ResponseEntity.ok(deleteOutcomeResponse(outcome));
    }

    /**
     * Returns the editor configuration through the read service behind the usual rate check and
     * activity update.
     */
    @GetMapping("/editor/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR102")
    public ResponseEntity<?> getEditorConfig(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        return ResponseEntity.ok(formReadService.getEditorConfig(formId, actorId));
    }

    /**
     * Same guard sequence as the editor endpoint, returning the UI configuration instead.
     */
    @GetMapping("/editor/{formId}/ui")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR102")
    public ResponseEntity<?> getUiConfig(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        return ResponseEntity.ok(formReadService.getUiConfig(formId, actorId));
    }

    /**
     * The body is bound as a raw String and handed on unparsed, so its format is checked only by
     * the editing service.
     */
    @PatchMapping("/editor/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR104")
    public ResponseEntity<?> updateEditorConfig(@PathVariable UUID formId,
                                                @RequestBody String editorConfigString,
                                                @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        formEditingService.updateEditorConfig(formId, editorConfigString, actorId);
        return ResponseEntity.ok(new ApiErrorResponse(true, "Editor configuration updated successfully", "SUCCESS"));
    }

    /**
     * isPublic is a required query parameter, so a request without it is refused by Spring before
     * this method runs.
     */
    @PatchMapping("/{formId}/public")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR500")
    public ResponseEntity<?> setFormPublic(@PathVariable UUID formId,
                                           @RequestParam boolean isPublic,
                                           @CurrentUser UserPrincipal currentUser,
                                           HttpServletRequest request) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        // The servlet request is handed to the service along with the flag and the actor id.
        formPublicationApplicationService.setPublic(formId, isPublic, actorId, request);
        return ResponseEntity.ok(new ApiErrorResponse(true, "Form visibility updated", "SUCCESS"));
    }

    @GetMapping("/{formId}/public-link")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR500")
    public ResponseEntity<?> getFormPublicLink(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        // PublicFormLink is a nested type of the publication service, read through its publicToken
        // and publicUrl accessors.
        FormPublicationApplicationService.PublicFormLink link = formPublicationApplicationService.getPublicLink(formId, actorId);
        // Map.of does not accept null values, so a link with a null token or URL makes this line
        // throw instead of returning a partial map.
        return ResponseEntity.ok(Map.of("publicToken", link.publicToken(), "publicUrl", link.publicUrl()));
    }

    /**
     * Applies a partial update from UpdateFormRequest; the reply carries only a status message,
     * not the updated form.
     */
    @PatchMapping("/{formId}")
    @PreAuthorize("hasAnyRole('USER','ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR106")
    public ResponseEntity<?> updateForm(@PathVariable UUID formId,
                                        @RequestBody UpdateFormRequest updateFormRequest,
                                        @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate-limit exceeded", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        formEditingService.updateForm(formId, updateFormRequest, actorId);
        return ResponseEntity.ok(new ApiErrorResponse(true, "Form updated successfully", "SUCCESS"));
    }

    /**
     * The trash is listed per workspace, so workspaceId is required; query defaults to an empty
     * string rather than null, and paging defaults to offset 0 and limit 10.
     */
    @GetMapping("/trash")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "An error occurred while processing the request.", code = "ERR51")
    public ResponseEntity<?> getTrashForms(@RequestParam UUID workspaceId,
                                           @RequestParam(defaultValue = "0") int offset,
                                           @RequestParam(defaultValue = "10") int limit,
                                           @RequestParam(defaultValue = "") String query,
                                           @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit reached", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        return ResponseEntity.ok(formTrashQueryService.getTrash(workspaceId, offset, limit, query, actorId));
    }

    /**
     * Restoring goes through the same lifecycle service that moves forms to the trash.
     */
    @PatchMapping("/{formId}/restore")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    @UnexpectedApiError(message = "An error occurred while restore the form.", code = "ERR_FORM_RESTORE")
    public ResponseEntity<?> restoreForm(@PathVariable UUID formId, @CurrentUser UserPrincipal currentUser) {
        Long actorId = currentUser.getId();
        if (rateLimiter.isRateLimited(actorId.toString()))
            return ResponseEntity.status(429).body(new ApiErrorResponse(false, "Rate limit reached", "ERR888"));
        UserActivityTracker.updateLastActivity(actorId);
        formLifecycleService.restore(formId, actorId);
        return ResponseEntity.ok(new ApiErrorResponse(true, "Form restored successfully", "SUCCESS_FORM_RESTORE"));
    }

    @CrossOrigin
    @GetMapping("/{formId}/answers/overview")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getAnswersOverview(@PathVariable UUID formId,
                                                @RequestParam(name = "includeDeleted", defaultValue = "false") boolean includeDeleted,
                                                @CurrentUser UserPrincipal currentUser) {
        // includeDeleted is passed straight through, defaulting to false as on the results
        // endpoint.
        return ResponseEntity.ok(formAnswersQueryService.getOverview(formId, includeDeleted, currentUser.getId()));
    }

    /**
     * stepId is bound as a plain String rather than a UUID, so any path text reaches the service;
     * as with the answers overview, there is no rate check or activity update.
     */
    @CrossOrigin
    @GetMapping("/{formId}/answers/steps/{stepId}")
    @PreAuthorize("hasAnyRole('USER', 'ADMIN')")
    public ResponseEntity<?> getStepsOverview(@PathVariable UUID formId, @PathVariable String stepId,
                                              @RequestParam(name = "includeDeleted", defaultValue = "false") boolean includeDeleted,
                                              @CurrentUser UserPrincipal currentUser) {
        return ResponseEntity.ok(formAnswersQueryService.getStepDetails(formId, stepId, includeDeleted, currentUser.getId()));
    }

    /**
     * Maps each delete outcome to a success reply; every branch sets the success flag to true,
     * including the already-in-trash case.
     */
    private ApiErrorResponse deleteOutcomeResponse(FormLifecycleService.DeleteOutcome outcome) {
        // The switch expression has no default, so the compiler requires one case per
        // DeleteOutcome constant, and adding a constant to that enum stops this from compiling
        // until a case is added here.
        return switch (outcome) {
            case PERMANENTLY_DELETED -> new ApiErrorResponse(true, "Form permanently deleted", "SUCCESS_FORM_DELETE");
            case ALREADY_IN_TRASH -> new ApiErrorResponse(true, "Already in trash", "SUCCESS_FORM_TRASH");
            case MOVED_TO_TRASH -> new ApiErrorResponse(true, "Form moved to trash", "SUCCESS_FORM_MOVED_TO_TRASH");
        };
    }

}
