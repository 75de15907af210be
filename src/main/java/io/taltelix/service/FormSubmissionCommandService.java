/*
 * Deletes one submission of a form and lowers that form's submission count in the same
 * transaction. The form must exist and not be soft-deleted, and the actor must have manage rights,
 * before the submission is looked up. Each failure throws FormSubmissionCommandException with a
 * status and API code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.FormData;
import io.taltelix.repository.FormDataRepository;
import io.taltelix.repository.FormRepository;
import io.taltelix.security.FormAcl;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormSubmissionCommandService {

	private final FormRepository formRepository;
	private final FormDataRepository formDataRepository;
	private final FormAcl formAcl;

	public FormSubmissionCommandService(
			FormRepository formRepository,
			FormDataRepository formDataRepository,
			FormAcl formAcl
	) {
		this.formRepository = formRepository;
		this.formDataRepository = formDataRepository;
		this.formAcl = formAcl;
	}

	@Transactional
	public void deleteSubmission(UUID formId, UUID submissionId, Long actorId) {
		Form form = formRepository.findById(formId)
				.orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404"));
		if (form.getDeletedAt() != null || form.isDeleted()) {
			throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR404");
		}
		if (!formAcl.canManage(formId, actorId)) {
			throw failure(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
		}

		// Looking up by both ids gives a submission that belongs to another form the same 404 as
		// an unknown id.
		FormData submission = formDataRepository.findByIdAndFormId(submissionId, formId)
				.orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Submission not found", "ERR404"));

		formDataRepository.delete(submission);
		// Runs after the delete inside the transaction, so if this call throws a runtime exception
		// the deletion is rolled back too.
		formRepository.decrementSubmitCount(formId);
	}

	private FormSubmissionCommandException failure(HttpStatus status, String message, String code) {
		return new FormSubmissionCommandException(status, message, code);
	}

	public static final class FormSubmissionCommandException extends ApiOperationException {
		public FormSubmissionCommandException(HttpStatus status, String message, String apiCode) {
			super(status, message, apiCode);
		}
	}
}
