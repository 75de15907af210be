/*
 * Serves a public page, found by id or short URL, together with a navigation tree of its publicly
 * visible subtree, and gates PIN-protected pages. getPublicPage resolves the page and checks that
 * it, or a qualifying ancestor, is public. It then picks a site root from the page's lineage, and
 * buildResult builds the tree from that root. For crypted pages it compares the supplied PIN with
 * the stored PagePin and counts failures, refusing the page once five are stored. Counter writes
 * run in their own transactions, so they persist when the read ends in an exception. Deleted and
 * effectively archived pages are excluded at every step.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PagePin;
import io.taltelix.repository.PagePinRepository;
import io.taltelix.repository.PublicPageQueryRepository;
import io.taltelix.util.PageHierarchyTraversal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
public class PublicPageReadService {

    private final PublicPageQueryRepository publicPageQueryRepository;
    private final PagePinRepository pagePinRepository;
    private final PageArchiveService pageArchiveService;
    private final PlatformTransactionManager transactionManager;

    /**
     * Possible outcomes: no visible page throws not-found; an open page returns the full result; a
     * crypted page without a stored PIN row fails; no PIN returns the tree with empty content; the
     * correct PIN returns the full result; a wrong PIN counts a failure and throws.
     */
    @Transactional(readOnly = true)
    public PublicPageResult getPublicPage(final String pageIdOrShortUrl, final String pin) {
        // A lookup miss and a page that is neither public nor covered by a public ancestor with
        // children both surface as the same not-found exception.
        final Page page = resolvePage(pageIdOrShortUrl)
                .filter(this::isPublicOrIncludedByAncestor)
                .orElseThrow(PublicPageNotFoundException::new);

        // The site root's id becomes rootParentId, and its publicLang picks the response language.
        final Page treeRoot = resolveSiteRoot(page);
        final UUID rootParentId = treeRoot.getId();

        if (!page.isIscrypted()) {
            return buildResult(page, treeRoot, rootParentId);
        }

        final PagePin pagePin = pagePinRepository.findByPageId(page.getId())
                .orElseThrow(PublicPagePinRequiredException::new);

        // A missing PIN is not counted as a failure; the caller gets the tree and metadata, but
        // the page content is replaced with an empty map.
        if (pin == null) {
            page.setContent(new HashMap<>());
            return buildResult(page, treeRoot, rootParentId);
        }

        // This runs before the comparison, so once five failures are stored even the correct PIN
        // is refused.
        if (pagePin.getFailedAttempts() >= 5) {
            throw new PublicPageLockedException();
        }

        // MessageDigest.isEqual compares the whole byte arrays rather than stopping at the first
        // differing byte, so response time does not depend on how much of the PIN matched.
        if (MessageDigest.isEqual(
                pagePin.getPin().getBytes(StandardCharsets.UTF_8),
                pin.getBytes(StandardCharsets.UTF_8))) {
            // A correct PIN resets the counter, skipping the write when it is already zero.
            if (pagePin.getFailedAttempts() > 0) {
                clearFailedAttempts(page.getId());
            }
            return buildResult(page, treeRoot, rootParentId);
        }

        // Example: with a stored count of 4 and a wrong PIN, this returns 5, and the locked
        // exception below is thrown instead of the incorrect-PIN one.
        final int attempts = registerFailedAttempt(page.getId());

        if (attempts >= 5) {
            throw new PublicPageLockedException();
        }

        page.setContent(new HashMap<>());
        getPageHierarchy(treeRoot);

        throw new IncorrectPublicPagePinException();
    }

    /**
     * Runs in a new transaction so the increment commits even though getPublicPage then throws,
     * which rolls back the surrounding transaction. Returns the new count, or 0 when the PIN row
     * is gone or the template yields null.
     */
    private int registerFailedAttempt(final UUID pageId) {
        final TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        final Integer attempts = template.execute(status -> pagePinRepository.findByPageId(pageId)
                .map(stored -> {
                    final int next = stored.getFailedAttempts() + 1;
                    stored.setFailedAttempts(next);
                    pagePinRepository.save(stored);
                    return next;
                })
                .orElse(0));
        return attempts != null ? attempts : 0;
    }

    /**
     * Also runs in its own transaction, so the reset is committed independently of the read-only
     * outer transaction.
     */
    private void clearFailedAttempts(final UUID pageId) {
        final TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        template.executeWithoutResult(status -> pagePinRepository.findByPageId(pageId).ifPresent(stored -> {
            stored.setFailedAttempts(0);
            pagePinRepository.save(stored);
        }));
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID, which routes
     * the input to the short URL lookup; for example, "about-us" goes to findByShortUrl.
     */
    private Optional<Page> resolvePage(final String pageIdOrShortUrl) {
        try {
            return publicPageQueryRepository.findById(UUID.fromString(pageIdOrShortUrl));
        } catch (IllegalArgumentException e) {
            return publicPageQueryRepository.findByShortUrl(pageIdOrShortUrl);
        }
    }

    private PublicPageResult buildResult(final Page page, final Page treeRoot, final UUID rootParentId) {
        final PublicPageTree tree = getPageHierarchy(treeRoot);
        // Falls back to "ru" when the root has no language set or only whitespace.
        final String lang = (treeRoot.getPublicLang() != null && !treeRoot.getPublicLang().isBlank())
                ? treeRoot.getPublicLang()
                : "ru";
        return new PublicPageResult(page, tree, rootParentId, lang);
    }

    /**
     * Walks the lineage and keeps the last public page with children seen before reaching a
     * deleted or archived page; if none qualifies, the page is its own root.
     */
    private Page resolveSiteRoot(final Page page) {
        Page root = null;

        for (final Page current : PageHierarchyTraversal.lineageFrom(page)) {
            if (current.getDeletedAt() != null || current.isDeleted()) {
                break;
            }
            if (pageArchiveService.isArchivedEffective(current)) {
                break;
            }
            if (current.isPublic() && current.isHasChildren()) {
                root = current;
            }
        }

        return root != null ? root : page;
    }

    /**
     * A page is visible if it is public itself, or if walking the lineage from its parent reaches
     * a public ancestor with children before any deleted or archived ancestor.
     */
    private boolean isPublicOrIncludedByAncestor(final Page page) {
        if (page.getDeletedAt() != null || page.isDeleted()) {
            return false;
        }
        if (pageArchiveService.isArchivedEffective(page)) {
            return false;
        }
        if (page.isPublic()) {
            return true;
        }

        for (final Page parent : PageHierarchyTraversal.lineageFrom(page.getParentPage())) {
            if (parent.getDeletedAt() != null || parent.isDeleted()) {
                return false;
            }
            if (pageArchiveService.isArchivedEffective(parent)) {
                return false;
            }
            if (parent.isPublic() && parent.isHasChildren()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Seeding the visited set with the root id keeps a child that points back at the root, or any
     * repeated id, from being expanded again, which bounds the recursion.
     */
    private PublicPageTree getPageHierarchy(final Page page) {
        final var visitedIds = new HashSet<UUID>();
        if (page.getId() != null) {
            visitedIds.add(page.getId());
        }
        return getPageHierarchy(page, visitedIds);
    }

    private PublicPageTree getPageHierarchy(final Page page, final Set<UUID> visitedIds) {
        final List<PublicPageTree> children = new ArrayList<>();

        // The repository is queried only when the hasChildren flag is set; otherwise the page
        // becomes a leaf.
        if (page.isHasChildren()) {
            // Children must be public, not deleted and not effectively archived, and they are
            // listed in ascending order value.
            final List<Page> visibleChildren = publicPageQueryRepository.findByParentPage_Id(page.getId()).stream()
                    .filter(Page::isPublic)
                    .filter(child -> child.getDeletedAt() == null && !child.isDeleted())
                    .filter(child -> !pageArchiveService.isArchivedEffective(child))
                    .sorted(Comparator.comparingInt(Page::getOrder))
                    .collect(Collectors.toList());

            for (Page child : visibleChildren) {
                // Set.add returns false for an id already in the tree, so each page appears at
                // most once; children without an id are skipped.
                if (child.getId() == null || !visitedIds.add(child.getId())) {
                    continue;
                }
                children.add(getPageHierarchy(child, visitedIds));
            }
        }

        return new PublicPageTree(
                page.getTitle(),
                page.getId().toString(),
                page.getIcon(),
                page.getOrder(),
                page.getCreatedAt(),
                page.getUpdatedAt(),
                children
        );
    }

    public final static class PublicPageNotFoundException extends RuntimeException {}
    public final static class PublicPagePinRequiredException extends RuntimeException {}
    public final static class PublicPageLockedException extends RuntimeException {}
    public final static class IncorrectPublicPagePinException extends RuntimeException {}

    public record PublicPageTree(
            String title,
            String id,
            String icon,
            int order,
            Date createdAt,
            Date updatedAt,
            List<PublicPageTree> children
    ) {}

    /**
     * rootParentId is the id of the site root chosen by resolveSiteRoot, which may be the
     * requested page itself.
     */
    public record PublicPageResult(
            Page document,
            PublicPageTree tree,
            UUID rootParentId,
            String lang
    ) {}
}
