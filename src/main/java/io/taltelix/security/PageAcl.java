/*
 * Resolves a user's access level on a page and answers permission checks from it. effectiveAccess
 * tries workspace ownership first, then a role set on the page itself, then roles on ancestor
 * pages from the nearest upward, and finally workspace participation. canView, canEdit, canManage
 * and canCreateChild compare that level against a need using the ordering FULL above EDIT above
 * VIEW. inheritedOnly skips the page's own role, checks ownership only after the ancestors, and
 * falls back to VIEW for public pages. Each call reads the repositories again and keeps no state
 * between calls.
 */
package io.taltelix.security;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.service.WorkspaceRoleService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class PageAcl {
	
	private final PageRepository pageRepo;
    private final UserRepository userRepo;
	private final UserPageRoleRepository uprRepo;
	private final WorkspaceRoleService workspaceRoleService;

	public boolean canView(UUID pageId, Long uid)   { return has(pageId, uid, PageAccess.VIEW);}
	public boolean canEdit(UUID pageId, Long uid)   { return has(pageId, uid, PageAccess.EDIT);}
	public boolean canManage(UUID pageId, Long uid) { return has(pageId, uid, PageAccess.FULL);}

	/** Calcule l’accès effectif (propriétaire, direct, hérité, puis workspace) */
    public PageAccess effectiveAccess(UUID pageId, Long uid) {
        // A missing page yields null, and every check built on this method then denies.
        Page page = pageRepo.findById(pageId).orElse(null);
        if (page == null) return null;

        Workspace ws = page.getWorkspace();
        User user = userRepo.findById(uid).orElse(null);
        // Ownership is checked before any page role, so an explicit NONE role on the page does not
        // limit a workspace owner.
        if (user != null && ws != null && workspaceRoleService.isOwner(user, ws)) {
            return PageAccess.FULL;
        }

        // 1) Accès direct sur la page
        Optional<UserPageRole> direct = uprRepo.findByUser_IdAndPage_Id(uid, pageId);
        // A direct role wins even when it is NONE, which then blocks both inherited roles and
        // participant access.
        if (direct.isPresent()) return direct.get().getRole();

        // 2) Sinon, remonte via l’héritage
        Page cur = page.getParentPage();
        // The nearest ancestor with a role wins. For example, with page C under B under A, a VIEW
        // role on B and EDIT on A gives VIEW for C.
        while (cur != null) {
            Optional<UserPageRole> role = uprRepo.findByUser_IdAndPage_Id(uid, cur.getId());
            if (role.isPresent()) return role.get().getRole();
            cur = cur.getParentPage();
        }

        // 3) Accès global via appartenance au workspace
        if (user != null && ws != null && workspaceRoleService.isParticipant(user, ws)) {
            // Participants get EDIT only when no role was found on the page or any of its
            // ancestors.
            return PageAccess.EDIT;
        }

        // 4) Sinon rien
        return null;
    }

	private boolean has(UUID pageId, Long uid, PageAccess need) {
        return allows(effectiveAccess(pageId, uid), need);
    }

	/**
	 * Null and NONE deny. FULL grants any need, EDIT grants EDIT and VIEW, and VIEW grants only
	 * VIEW, so having EDIT while needing FULL returns false.
	 */
	private boolean allows(PageAccess have, PageAccess need) {
	        if (have == null || have == PageAccess.NONE) {
	            return false;
	        }
	        switch (have) {
	            case FULL:
	                return true;
	            case EDIT:
	                return need == PageAccess.EDIT || need == PageAccess.VIEW;
	            case VIEW:
	                return need == PageAccess.VIEW;
	            default:
	                return false;
	        }
	    }

    public PageAccess inheritedOnly(UUID pageId, Long uid) {
        Page page = pageRepo.findById(pageId).orElse(null);
        if (page == null) {
            return null;
        }

        // Starts at the parent, so a role set on the page itself is ignored. An ancestor role,
        // even NONE, is returned before ownership is considered.
        Page cur = page.getParentPage();
        while (cur != null) {
            Optional<UserPageRole> role = uprRepo.findByUser_IdAndPage_Id(uid, cur.getId());
            if (role.isPresent()) {
                return role.get().getRole();
            }
            cur = cur.getParentPage();
        }

        User user = userRepo.findById(uid).orElse(null);
        Workspace workspace = page.getWorkspace();
        if (user != null && workspace != null) {
            if (workspaceRoleService.isOwner(user, workspace)) {
                return PageAccess.FULL;
            }
            if (workspaceRoleService.isParticipant(user, workspace)) {
                return PageAccess.EDIT;
            }
        }

        // si la page est publique et pas d'héritage explicite => VIEW
        if (page.isPublic()) {
            // Public pages give VIEW only when no ancestor role and no workspace membership
            // applied.
            return PageAccess.VIEW;
        }

        return null; // rien via héritage
    }

	public boolean hasInheritedAllow(UUID pageId, Long uid) {
        PageAccess inherited = inheritedOnly(pageId, uid);
        // NONE counts as no allowance, the same as null.
        return inherited != null && inherited != PageAccess.NONE;
    }
	
    public boolean canCreateChild(UUID parentPageId, Long uid) {
        PageAccess eff = effectiveAccess(parentPageId, uid);
        // Creating a child page requires EDIT or FULL on the parent page.
        return eff == PageAccess.EDIT || eff == PageAccess.FULL;
    }
	
    public PageAcl(final PageRepository pageRepo, final UserRepository userRepo, final UserPageRoleRepository uprRepo,
            final WorkspaceRoleService workspaceRoleService) {
		super();
		this.pageRepo = pageRepo;
		this.userRepo = userRepo;
		this.uprRepo = uprRepo;
		this.workspaceRoleService = workspaceRoleService;
	}
}
