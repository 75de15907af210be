/*
 * Sets a user's role on a page and then brings the dependent data into line with it. It reads the
 * existing role row or creates a new one; a new row records the ancestor page its inherited access
 * came from, if any. The row is saved, the user's role rows that inherited from this page are
 * deleted, and the user's shortcut is created or removed to match the new role. The whole of
 * setRole runs in one transaction. Only the first insert of a row runs in a separate nested one,
 * so that a unique-key clash with a concurrent request can be recovered from.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.entity.UserPageShortcut;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/// Writes user-page roles together with access inheritance and shortcut synchronization.
@Service
public class PagePermissionService {

    private final UserPageRoleRepository userPageRoleRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;
    private final PageAccessService pageAccessService;
    private final PlatformTransactionManager transactionManager;

    @Transactional
    public RoleChange setRole(Page page, User user, PageAccess newRole) {
        final Optional<UserPageRole> existing = userPageRoleRepository.findByUser_IdAndPage_Id(
                user.getId(),
                page.getId()
        );
        // A null oldRole means no row existed before; RoleChange.created() depends on this.
        PageAccess oldRole = existing.map(UserPageRole::getRole).orElse(null);

        UserPageRole role = existing.orElseGet(() -> newRole(page, user));
        // Only a freshly created row gets an inheritance source; an existing row keeps whatever
        // source it already had.
        if (existing.isEmpty()) {
            final PageAccessService.InheritedAccess inherited = pageAccessService.inheritedAccess(page, user.getId());
            if (inherited != null) {
                role.setInheritanceSourcePage(inherited.sourcePage());
            }
        }
        role.setRole(newRole);

        try {
            if (existing.isPresent()) {
                userPageRoleRepository.saveAndFlush(role);
            } else {
                // A new row is inserted in a transaction of its own, so losing the race leaves this one usable.
                final UserPageRole inserted = role;
                // REQUIRES_NEW suspends the outer transaction, so a constraint violation rolls
                // back only this inner insert and leaves the outer transaction able to continue
                // with the fallback below.
                final TransactionTemplate template = new TransactionTemplate(transactionManager);
                template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                template.executeWithoutResult(status -> userPageRoleRepository.saveAndFlush(inserted));
            }
        } catch (DataIntegrityViolationException race) {
            // A concurrent request can insert the same natural key after our initial miss.
            role = userPageRoleRepository.findByUser_IdAndPage_Id(user.getId(), page.getId()).orElseThrow(() -> race);
            // Takes the concurrent writer's role as the old value, so the result reports an update
            // (created() false) instead of a creation.
            oldRole = role.getRole();
            role.setRole(newRole);
            userPageRoleRepository.saveAndFlush(role);
        }

        // Called on this instance, so Spring's proxy is bypassed and the deletion runs inside
        // setRole's transaction rather than a separate one.
        restoreDependentInheritance(page.getId(), user.getId());
        synchronizeShortcut(page, user, newRole);
        return new RoleChange(oldRole, newRole);
    }

    /// Re-enable inheritance only for descendants whose inherited grant came from {@code sourcePageId}.
    @Transactional
    public void restoreDependentInheritance(UUID sourcePageId, Long userId) {
        userPageRoleRepository.deleteAllByUserAndInheritanceSource(userId, sourcePageId);
    }

    private UserPageRole newRole(Page page, User user) {
        final UserPageRole role = new UserPageRole();
        role.setPage(page);
        role.setUser(user);
        return role;
    }

    /// Revoking clears the user's shortcuts to the page, while retaining access creates a workspace-root
    /// shortcut if the user has no shortcut to the page in that workspace yet.
    private void synchronizeShortcut(Page page, User user, PageAccess role) {
        // Revocation deletes the user's shortcuts to the page in every workspace, not only the
        // page's own workspace.
        if (role == PageAccess.NONE) {
            userPageShortcutRepository.deleteByUser_IdAndPage_Id(user.getId(), page.getId());
            return;
        }
        // A page without a workspace gets no shortcut, since the lookup and the new shortcut both
        // need one.
        if (page.getWorkspace() == null) {
            return;
        }

        final UUID workspaceId = page.getWorkspace().getId();
        // If a shortcut to the page already exists in this workspace, it is left unchanged and
        // nothing is saved; otherwise one is created.
        userPageShortcutRepository.findByUser_IdAndPage_IdAndWorkspace_Id(user.getId(), page.getId(), workspaceId)
                .orElseGet(() -> {
                    final UserPageShortcut shortcut = new UserPageShortcut();
                    shortcut.setUser(user);
                    shortcut.setPage(page);
                    shortcut.setWorkspace(page.getWorkspace());
                    // A null parent page and order 0 place the new shortcut at the workspace root,
                    // first in order.
                    shortcut.setParentPage(null);
                    shortcut.setOrder(0);
                    return userPageShortcutRepository.save(shortcut);
                });
    }

    public PagePermissionService(
            final UserPageRoleRepository userPageRoleRepository,
            final UserPageShortcutRepository userPageShortcutRepository,
            final PageAccessService pageAccessService,
            final PlatformTransactionManager transactionManager
    ) {
        this.userPageRoleRepository = userPageRoleRepository;
        this.userPageShortcutRepository = userPageShortcutRepository;
        this.pageAccessService = pageAccessService;
        this.transactionManager = transactionManager;
    }

    /**
     * For example, a first grant of a role yields (null, role) with created() true, and a change
     * from one role to another yields both values with created() false.
     */
    public record RoleChange(PageAccess oldRole, PageAccess newRole) {
        public boolean created() {
            return oldRole == null;
        }
    }
}
