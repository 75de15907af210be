/*
 * Moves a page and all its descendants to the trash, or deletes them for good, and strips the
 * sharing data tied to that subtree. Both public operations walk the page tree by repeatedly
 * looking up children by parent id, and each runs in one transaction. Sharing removal first
 * gathers every id in the subtree, then bulk-deletes roles and shortcuts and drops the pages from
 * users' favorites.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;
import io.taltelix.repository.UserPageShortcutRepository;
import io.taltelix.repository.UserRepository;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageTrashService {

    private final PageRepository pageRepository;
    private final UserRepository userRepository;
    private final UserPageRoleRepository userPageRoleRepository;
    private final UserPageShortcutRepository userPageShortcutRepository;

    @Transactional
    public void deletePermanently(Page page) {
        UUID pageId = page.getId();
        // Must run before the children are deleted: the subtree ids are found through parent
        // lookups, which would find nothing once the children were gone.
        removeSharingForSubtree(pageId);
        deleteChildPages(pageId);
        pageRepository.delete(page);
    }

    @Transactional
    public void softDeleteAsOwner(Page page) {
        // One timestamp is shared by the whole subtree, so every trashed page carries the same
        // time.
        Date mark = new Date();
        movePageToTrash(page, mark);
        removeSharingForSubtree(page.getId());
    }

    private void deleteChildPages(UUID parentId) {
        List<Page> childPages = pageRepository.findByParentPage_Id(parentId);
        for (Page child : childPages) {
            // Recursing first removes the deepest pages before their parents.
            deleteChildPages(child.getId());
            pageRepository.delete(child);
        }
    }

    private void movePageToTrash(Page page, Date mark) {
        // A page already in the trash keeps its earlier time.
        if (page.getDeletedAt() == null) {
            page.setDeletedAt(mark);
        }
        page.setDeleted(true);
        page.setPublic(false);
        pageRepository.save(page);

        List<Page> childPages = pageRepository.findByParentPage_Id(page.getId());
        for (Page child : childPages) {
            movePageToTrash(child, mark);
        }
    }

    private void collectSubtreeIds(UUID rootId, Set<UUID> acc) {
        // Stop on already visited pages
        if (!acc.add(rootId)) {
            return;
        }
        List<Page> children = pageRepository.findByParentPage_Id(rootId);
        for (Page child : children) {
            collectSubtreeIds(child.getId(), acc);
        }
    }

    private void removeSharingForSubtree(UUID rootId) {
        Set<UUID> ids = new HashSet<>();
        collectSubtreeIds(rootId, ids);

        userPageRoleRepository.deleteAllByPage_IdIn(ids);
        userPageShortcutRepository.deleteAllByPage_IdIn(ids);

        for (UUID pid : ids) {
            List<User> users = userRepository.findUsersWithFavoritePage(pid);
            for (User user : users) {
                // A user who favorited several pages in the subtree is saved once per page.
                user.getFavorites().removeIf(p -> p.getId().equals(pid));
                userRepository.save(user);
            }
        }
    }
}
