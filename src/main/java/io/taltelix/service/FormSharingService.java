/*
 * Manages who can reach a form: searching users to share with, listing members, granting, changing
 * and revoking per-user roles, and listing or leaving forms shared with the caller. Each
 * role-changing path first loads a form that is not soft-deleted through findActiveForm, checks
 * the actor through FormAcl and refuses to touch the workspace owner. It then writes a
 * UserFormRole row and keeps a matching UserFormShortcut in step. listSharedForms reads only
 * shortcuts, so a role without a shortcut does not appear there. Errors surface as
 * FormSharingException carrying an HTTP status and an API code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.model.entity.Form;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserFormRole;
import io.taltelix.model.entity.UserFormShortcut;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.FormAccess;
import io.taltelix.payload.GrantRoleRequest;
import io.taltelix.payload.ShareSearchUserDto;
import io.taltelix.payload.SharedFormDto;
import io.taltelix.payload.UpdateRoleRequest;
import io.taltelix.repository.FormRepository;
import io.taltelix.repository.UserFormRoleRepository;
import io.taltelix.repository.UserFormShortcutRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.FormAcl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FormSharingService {

	/**
	 * Upper bound for any page size; normalizePageSize clamps requested limits into 1..50.
	 */
	private static final int MAX_PAGE_SIZE = 50;

	private final FormRepository formRepository;
	private final UserFormRoleRepository userFormRoleRepository;
	private final UserFormShortcutRepository userFormShortcutRepository;
	private final UserRepository userRepository;
	private final WorkspaceRepository workspaceRepository;
	private final FormMembersService formMembersService;
	private final FormOwnerService formOwnerService;
	private final FormAcl formAcl;

	public FormSharingService(
			FormRepository formRepository,
			UserFormRoleRepository userFormRoleRepository,
			UserFormShortcutRepository userFormShortcutRepository,
			UserRepository userRepository,
			WorkspaceRepository workspaceRepository,
			FormMembersService formMembersService,
			FormOwnerService formOwnerService,
			FormAcl formAcl
	) {
		this.formRepository = formRepository;
		this.userFormRoleRepository = userFormRoleRepository;
		this.userFormShortcutRepository = userFormShortcutRepository;
		this.userRepository = userRepository;
		this.workspaceRepository = workspaceRepository;
		this.formMembersService = formMembersService;
		this.formOwnerService = formOwnerService;
		this.formAcl = formAcl;
	}

	/**
	 * Requires manage rights even though it only reads. A blank or null query returns an empty
	 * list without touching the user table. offset is used as a page number, not a row offset:
	 * offset 2 with limit 10 asks for rows 20 to 29. The actor is dropped after paging, so a page
	 * can hold fewer users than size.
	 */
	@Transactional(readOnly = true)
	public List<ShareSearchUserDto> searchUsers(UUID formId, String query, int offset, int limit, Long actorId) {
		Form form = findActiveForm(formId);
		assertCanManage(form, actorId, "ERR403");

		String term = query == null ? "" : query.trim();
		if (term.isEmpty()) {
			return Collections.emptyList();
		}

		int page = Math.max(0, offset);
		int size = normalizePageSize(limit);
		PageRequest nameRequest = PageRequest.of(page, size, Sort.by("name").ascending());
		PageRequest emailRequest = PageRequest.of(page, size, Sort.by("email").ascending());

		// Map of user id to direct role name, built once so each hit is labelled without a query
		// per user; users with no direct row get "NONE".
		Map<Long, String> directRoleByUserId = userFormRoleRepository.findAllByForm_Id(formId).stream()
				.collect(Collectors.toMap(fr -> fr.getUser().getId(), fr -> fr.getRole().name()));

		return findUsers(term, nameRequest, emailRequest).stream()
				.filter(user -> !user.getId().equals(actorId))
				.map(user -> new ShareSearchUserDto(
						user.getId(),
						user.getName(),
						user.getEmail(),
						user.getProfilePictureUrl(),
						directRoleByUserId.getOrDefault(user.getId(), "NONE")
				))
				.toList();
	}

	/**
	 * Viewing rights suffice here, unlike the other operations; the member list itself comes from
	 * FormMembersService.
	 */
	@Transactional(readOnly = true)
	public List<Map<String, Object>> listMembers(UUID formId, Long actorId) {
		Form form = findActiveForm(formId);
		if (!formAcl.canView(form.getId(), actorId)) {
			throw failure(HttpStatus.FORBIDDEN, "Access denied", "ERR403");
		}
		return formMembersService.listEffectiveMembers(formId);
	}

	/**
	 * Upserts the target's direct role: an existing row for the same user and form is reused, so
	 * repeating a grant overwrites the role instead of adding a row. The owner check runs before
	 * the user lookup, so naming the owner fails with ERR_OWNER.
	 */
	@Transactional
	public String grantRole(UUID formId, GrantRoleRequest request, Long actorId) {
		Form form = findActiveForm(formId);
		assertCanManage(form, actorId, "ERR403");

		if (request == null || request.getUserId() == null || request.getRole() == null) {
			throw failure(HttpStatus.BAD_REQUEST, "Missing userId/role", "ERR_BODY");
		}

		FormAccess role = parseRole(request.getRole());
		Workspace workspace = findWorkspace(form);
		assertNotOwner(workspace, request.getUserId(), "Owner cannot be granted a role");

		User targetUser = userRepository.findById(request.getUserId())
				.orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "User not found", "ERR_USER"));

		UserFormRole userFormRole = userFormRoleRepository.findByUser_IdAndForm_Id(request.getUserId(), formId)
				.orElseGet(UserFormRole::new);
		userFormRole.setUser(targetUser);
		userFormRole.setForm(form);
		userFormRole.setRole(role);

		// saveAndFlush forces the write now so an integrity violation surfaces inside this try;
		// the shortcut save is inside too, so either failure becomes a 400 with ERR_DB.
		try {
			userFormRoleRepository.saveAndFlush(userFormRole);
			ensureShortcut(targetUser, form, workspace);
		} catch (DataIntegrityViolationException ex) {
			throw failure(HttpStatus.BAD_REQUEST, "Data integrity violation", "ERR_DB");
		}

		return "Granted " + role;
	}

	/**
	 * Sets a role whether or not a direct row exists, creating one when missing. A missing target
	 * user is reported as a 500 with ERR_PATCH. Setting NONE keeps the row with role NONE but
	 * deletes the shortcut; any other role makes sure a shortcut exists.
	 */
	@Transactional
	public String updateRole(UUID formId, Long userId, UpdateRoleRequest request, Long actorId) {
		Form form = findActiveForm(formId);
		assertCanManage(form, actorId, "ERR403");

		if (request == null || request.getRole() == null) {
			throw failure(HttpStatus.BAD_REQUEST, "Missing role", "ERR_ROLE");
		}

		FormAccess newRole = parseRole(request.getRole());
		User targetUser = userRepository.findById(userId)
				.orElseThrow(() -> failure(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to update role", "ERR_PATCH"));
		Workspace workspace = findWorkspace(form);

		assertNotOwner(workspace, userId, "Cannot change role of owner");

		Optional<UserFormRole> existingRole = userFormRoleRepository.findByUser_IdAndForm_Id(userId, formId);
		UserFormRole userFormRole = existingRole.orElseGet(() -> {
			UserFormRole createdRole = new UserFormRole();
			createdRole.setUser(targetUser);
			createdRole.setForm(form);
			return createdRole;
		});

		FormAccess oldRole = existingRole.map(UserFormRole::getRole).orElse(null);
		userFormRole.setRole(newRole);

		// If the flush hits an integrity violation, such as a row for this user and form stored
		// after the lookup above, the stored row is re-read, its role becomes oldRole and it is
		// overwritten; a second failure here is not caught.
		try {
			userFormRoleRepository.saveAndFlush(userFormRole);
		} catch (DataIntegrityViolationException ex) {
			userFormRole = userFormRoleRepository.findByUser_IdAndForm_Id(userId, formId)
					.orElseThrow(() -> failure(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to update role", "ERR_PATCH"));
			oldRole = userFormRole.getRole();
			userFormRole.setRole(newRole);
			userFormRoleRepository.saveAndFlush(userFormRole);
		}

		if (newRole == FormAccess.NONE) {
			userFormShortcutRepository.deleteByUser_IdAndForm_Id(userId, formId);
		} else {
			ensureShortcut(targetUser, form, workspace);
		}

		// Example: with no prior row and role " none ", the reply is "Role set: NONE (created
		// direct rule)".
		return oldRole == null
				? "Role set: " + newRole + " (created direct rule)"
				: "Role changed " + oldRole + " -> " + newRole;
	}

	/**
	 * The transaction is not rolled back for NoDirectAccessException, so when the user has no
	 * direct row the shortcut deletion below still commits while the caller receives a 404 with
	 * ERR_NO_ACCESS. This path uses the code ERR_403 where the others use ERR403.
	 */
	@Transactional(noRollbackFor = NoDirectAccessException.class)
	public String revokeRole(UUID formId, Long userId, Long actorId) {
		Form form = findActiveForm(formId);
		assertCanManage(form, actorId, "ERR_403");

		userRepository.findById(userId)
				.orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "User not found", "ERR_NOT_FOUND"));

		Workspace workspace = findWorkspace(form);
		assertNotOwner(workspace, userId, "Cannot revoke owner");

		Optional<UserFormRole> existingRole = userFormRoleRepository.findByUser_IdAndForm_Id(userId, formId);
		if (existingRole.isPresent()) {
			userFormRoleRepository.deleteByUser_IdAndForm_Id(userId, formId);
			userFormShortcutRepository.deleteByUser_IdAndForm_Id(userId, formId);
			return "Revoked direct role";
		}

		userFormShortcutRepository.deleteByUser_IdAndForm_Id(userId, formId);
		throw new NoDirectAccessException();
	}

	/**
	 * Builds the whole visible list in memory before paging. Shortcuts are sorted by their order
	 * field, and forms that are deleted, unviewable, or whose effective access is null or NONE are
	 * skipped. As in searchUsers, offset is a page index: offset 1, limit 20 returns entries 20 to
	 * 39, or fewer at the end.
	 */
	@Transactional(readOnly = true)
	public List<SharedFormDto> listSharedForms(int offset, int limit, Long actorId) {
		int page = Math.max(0, offset);
		int size = normalizePageSize(limit);

		List<UserFormShortcut> shortcuts = userFormShortcutRepository.findByUser_Id(actorId);
		shortcuts.sort(Comparator.comparingInt(UserFormShortcut::getOrder));

		List<SharedFormDto> sharedForms = new ArrayList<>();
		for (UserFormShortcut shortcut : shortcuts) {
			Form linkedForm = shortcut.getForm();
			if (!isVisibleSharedForm(linkedForm, actorId)) {
				continue;
			}
			FormAccess effectiveRole = formAcl.effectiveAccess(linkedForm.getId(), actorId);
			if (effectiveRole == null || effectiveRole == FormAccess.NONE) {
				continue;
			}
			sharedForms.add(toSharedFormDto(linkedForm, effectiveRole));
		}

		int startIndex = page * size;
		// Past the end returns an empty list; subList returns a view backed by sharedForms, not a
		// copy.
		if (startIndex >= sharedForms.size()) {
			return Collections.emptyList();
		}
		int endIndex = Math.min(sharedForms.size(), startIndex + size);
		return sharedForms.subList(startIndex, endIndex);
	}

	/**
	 * Removes the caller's own direct role and shortcut without loading the form or checking
	 * access; if neither row exists nothing changes.
	 */
	@Transactional
	public void leaveSharedForm(UUID formId, Long actorId) {
		userFormRoleRepository.deleteByUser_IdAndForm_Id(actorId, formId);
		userFormShortcutRepository.deleteByUser_IdAndForm_Id(actorId, formId);
	}

	/**
	 * Unknown ids and soft-deleted forms, by either flag, get the same 404 ERR_FORM, so callers
	 * cannot tell the two apart.
	 */
	private Form findActiveForm(UUID formId) {
		Form form = formRepository.findById(formId)
				.orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Form not found", "ERR_FORM"));
		if (form.getDeletedAt() != null || form.isDeleted()) {
			throw failure(HttpStatus.NOT_FOUND, "Form not found", "ERR_FORM");
		}
		return form;
	}

	/**
	 * accessDeniedCode lets each caller choose the API code placed in the 403.
	 */
	private void assertCanManage(Form form, Long actorId, String accessDeniedCode) {
		if (!formAcl.canManage(form.getId(), actorId)) {
			throw failure(HttpStatus.FORBIDDEN, "Access denied", accessDeniedCode);
		}
	}

	/**
	 * Throws only when an owner resolves and its id equals userId; when no owner resolves, the
	 * check passes.
	 */
	private void assertNotOwner(Workspace workspace, Long userId, String message) {
		Optional<User> owner = formOwnerService.resolveOwner(workspace);
		if (owner.map(User::getId).filter(userId::equals).isPresent()) {
			throw failure(HttpStatus.BAD_REQUEST, message, "ERR_OWNER");
		}
	}

	/**
	 * Null when the form has no workspace id or no workspace row matches; callers pass this on to
	 * owner resolution and shortcut creation.
	 */
	private Workspace findWorkspace(Form form) {
		UUID workspaceId = form.getWorkspaceId();
		return workspaceId == null ? null : workspaceRepository.findById(workspaceId).orElse(null);
	}

	/**
	 * Creates a shortcut only for forms that have a workspace id, and only when none exists for
	 * this user, form and workspace; new shortcuts get order 0.
	 */
	private void ensureShortcut(User user, Form form, Workspace workspace) {
		UUID workspaceId = form.getWorkspaceId();
		if (workspaceId == null) {
			return;
		}
		userFormShortcutRepository.findByUser_IdAndForm_IdAndWorkspace_Id(user.getId(), form.getId(), workspaceId)
				.orElseGet(() -> {
					UserFormShortcut shortcut = new UserFormShortcut();
					shortcut.setUser(user);
					shortcut.setForm(form);
					shortcut.setWorkspace(workspace);
					shortcut.setOrder(0);
					return userFormShortcutRepository.save(shortcut);
				});
	}

	/**
	 * A term containing "@" is treated as an email: an exact case-insensitive match returns that
	 * single user, otherwise a partial email search sorted by email runs; other terms go to
	 * searchOrgUsers sorted by name.
	 */
	private List<User> findUsers(String term, PageRequest nameRequest, PageRequest emailRequest) {
		if (term.contains("@")) {
			Optional<User> directMatch = userRepository.findByEmailIgnoreCase(term);
			return directMatch
					.map(List::of)
					.orElseGet(() -> userRepository.findByEmailContainingIgnoreCase(term, emailRequest));
		}
		return userRepository.searchOrgUsers(term, nameRequest);
	}

	/**
	 * Same liveness test as findActiveForm plus view access; a shortcut whose form is null is
	 * skipped.
	 */
	private boolean isVisibleSharedForm(Form form, Long actorId) {
		return form != null
				&& form.getDeletedAt() == null
				&& !form.isDeleted()
				&& formAcl.canView(form.getId(), actorId);
	}

	private SharedFormDto toSharedFormDto(Form form, FormAccess effectiveRole) {
		return new SharedFormDto(
				form.getId(),
				form.getName(),
				form.getIcon(),
				form.getWorkspaceId(),
				form.isPublic(),
				form.getUpdatedAt(),
				form.getSubmitCount(),
				effectiveRole
		);
	}

	/**
	 * Example: a limit of 0 or less becomes 1, and a limit of 200 becomes 50.
	 */
	private int normalizePageSize(int limit) {
		return Math.min(MAX_PAGE_SIZE, Math.max(1, limit));
	}

	/**
	 * Trims and uppercases before matching an enum constant, so " none " parses to NONE; unknown
	 * names become a 400 with ERR_ROLE.
	 */
	private FormAccess parseRole(String value) {
		try {
			return FormAccess.valueOf(value.trim().toUpperCase());
		} catch (IllegalArgumentException ex) {
			throw failure(HttpStatus.BAD_REQUEST, "Invalid role", "ERR_ROLE");
		}
	}

	/**
	 * Builds but does not throw; callers throw it or hand it to orElseThrow.
	 */
	private FormSharingException failure(HttpStatus status, String message, String code) {
		return new FormSharingException(status, message, code);
	}

	public static class FormSharingException extends ApiOperationException {
		public FormSharingException(HttpStatus status, String message, String apiCode) {
			super(status, message, apiCode);
		}
	}

	/**
	 * Signals that a revoke found no direct role; revokeRole's noRollbackFor setting lets the work
	 * done before it commit.
	 */
	public static final class NoDirectAccessException extends FormSharingException {
		public NoDirectAccessException() {
			super(HttpStatus.NOT_FOUND, "No direct access to revoke", "ERR_NO_ACCESS");
		}
	}
}
