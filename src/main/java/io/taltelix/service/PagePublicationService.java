/*
 * Changes a page's public visibility and carries the change down its subtree, keeping the public
 * flag of embedded files in step. setPublic checks existence, permission, deletion and archive
 * state first. applyPublic then updates one page, publishes or unpublishes the files it
 * references, saves it and records a version snapshot. setChildrenPublic walks the children
 * depth-first with one shared set of visited ids, so each page is handled at most once. File
 * references are UUIDs taken from file URLs found in any string of the page content or in the
 * cover picture URL.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.FileMetadata;
import io.taltelix.model.entity.Page;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.util.PageHierarchyTraversal;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@RequiredArgsConstructor
public class PagePublicationService {

    private static final Logger log = LoggerFactory.getLogger(PagePublicationService.class);

    private final PageRepository pageRepository;
    private final FileMetadataRepository fileMetadataRepository;
    private final LanguageResolverService languageResolverService;
    private final PageWriteService pageWriteService;
    private final PageArchiveService pageArchiveService;
    private final PageAccessService pageAccessService;

    /**
     * Matches "/v1/files/<uuid>", optionally prefixed by "/app" and optionally with "/download"
     * before the UUID, so "/app/v1/files/download/<uuid>" and "/v1/files/<uuid>" both match. Group
     * 1 is the UUID alone.
     */
    private static final Pattern FILE_ID_PATTERN = Pattern.compile(
            "(?:/app)?/v1/files(?:/download)?/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");

    /**
     * Checks run in a fixed order: a missing page gives NoSuchElementException, missing edit
     * rights give a 403, a deleted page or deleted ancestor gives IllegalStateException, and an
     * effectively archived page gives ArchivedPageOperationException.
     */
    @Transactional
    public void setPublic(UUID pageId, boolean isPublic, boolean includeChildren, HttpServletRequest request, Long userId) {
        var page = pageRepository.findById(pageId)
                .orElseThrow(() -> new NoSuchElementException("Page not found"));
        if (!pageAccessService.canEdit(pageId, userId)) {
            throw new PagePublicationException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page", "ERR403");
        }
        if (page.getDeletedAt() != null || page.isDeleted() || hasDeletedAncestor(page)) {
            throw new IllegalStateException("Cannot change visibility for deleted subtree");
        }
        if (pageArchiveService.isArchivedEffective(page)) {
            throw new ArchivedPageOperationException("Cannot change visibility for archived page");
        }

        // Making a page private ignores includeChildren: the whole reachable subtree is made
        // private too.
        if (!isPublic) {
            applyPublic(page, false, false, null, userId);
            setChildrenPublic(page, false, false, null, userId, visitedWith(page));
            return;
        }

        // The language is resolved from the request only when the page has none yet; an existing
        // value is kept and reused for all descendants.
        if (!StringUtils.hasText(page.getPublicLang())) {
            page.setPublicLang(languageResolverService.resolveFromSettings(request));
        }
        var lang = page.getPublicLang();
        applyPublic(page, true, includeChildren, lang, userId);
        if (includeChildren) {
            setChildrenPublic(page, true, true, lang, userId, visitedWith(page));
        } else {
            // Publishing without children actively makes descendants private rather than leaving
            // them as they were.
            setChildrenPublic(page, false, false, null, userId, visitedWith(page));
        }
    }

    /**
     * hasChildren ends up true only when a page is published with its children; any unpublish sets
     * it false. File flags are updated before the page is saved, and every page touched gets its
     * own snapshot.
     */
    private void applyPublic(Page page, boolean isPublic, boolean includeChildren, String lang, Long userId) {
        page.setPublic(isPublic);
        page.setHasChildren(isPublic && includeChildren);
        if (isPublic) {
            page.setPublicLang(lang);
            publishReferencedFiles(page);
        } else {
            unpublishReferencedFilesIfUnused(page);
        }
        pageRepository.save(page);
        pageWriteService.snapshotPage(page, userId, PageVersionAction.SAVE, "Update page visibility", null, null);
    }

    private boolean hasDeletedAncestor(Page page) {
        // The walk starts at the parent, so the page's own deletion state is checked separately by
        // the caller.
        for (Page cur : PageHierarchyTraversal.lineageFrom(page.getParentPage())) {
            if (cur.getDeletedAt() != null || cur.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A child that is deleted or archived is skipped together with its whole subtree, because
     * recursion happens only after applyPublic succeeds for that child.
     */
    private void setChildrenPublic(Page page, boolean isPublic, boolean includeChildren, String lang, Long userId, Set<UUID> visitedIds) {
        var children = pageRepository.findByParentPage_Id(page.getId());
        for (var child : children) {
            // Children without an id, or whose id was already visited, are skipped; this stops
            // endless recursion if the parent links form a loop.
            if (child.getId() == null || !visitedIds.add(child.getId())) {
                continue;
            }
            if (!canChangeChildVisibility(child)) {
                continue;
            }
            applyPublic(child, isPublic, includeChildren, lang, userId);
            setChildrenPublic(child, isPublic, includeChildren, lang, userId, visitedIds);
        }
    }

    /**
     * Seeding the set with the root's id keeps a child that points back to the root from
     * reprocessing it.
     */
    private Set<UUID> visitedWith(Page page) {
        Set<UUID> visitedIds = new HashSet<>();
        if (page.getId() != null) {
            visitedIds.add(page.getId());
        }
        return visitedIds;
    }

    private boolean canChangeChildVisibility(Page child) {
        return child.getDeletedAt() == null
                && !child.isDeleted()
                && !pageArchiveService.isArchivedEffective(child);
    }

    private void publishReferencedFiles(Page page) {
        var fileIds = extractReferencedFileIds(page);
        if (fileIds.isEmpty()) {
            return;
        }
        // Ids with no metadata row are simply absent from the result, so the logged count is the
        // number of files found, not the number changed.
        var files = fileMetadataRepository.findAllById(fileIds);
        var changed = false;
        for (var file : files) {
            if (!file.isPublic()) {
                file.setPublic(true);
                changed = true;
            }
        }
        if (changed) {
            // Every loaded file is saved, not only the changed ones, but only when at least one
            // file changed.
            fileMetadataRepository.saveAll(files);
            log.info("PAGES.PUBLIC published embedded files pageId={} count={}", page.getId(), files.size());
        }
    }

    private void unpublishReferencedFilesIfUnused(Page page) {
        var fileIds = extractReferencedFileIds(page);
        if (fileIds.isEmpty()) {
            return;
        }
        var stillPublicFileIds = collectReferencedFileIdsForPublicPages();
        var files = fileMetadataRepository.findAllById(fileIds);
        var changed = false;
        for (var file : files) {
            // Lower-casing matches the ids produced by addMatches, which are always lower case.
            var fileId = file.getId() != null ? file.getId().toLowerCase() : null;
            // A file stays public while any page in the public-page set still references it; only
            // files that are unreferenced there are hidden.
            if (file.isPublic() && fileId != null && !stillPublicFileIds.contains(fileId)) {
                file.setPublic(false);
                changed = true;
            }
        }
        if (changed) {
            fileMetadataRepository.saveAll(files);
            log.info("PAGES.PUBLIC unpublished orphan files pageId={} count={}", page.getId(), files.size());
        }
    }

    /**
     * Each call loads and scans every active public page, and effectively archived pages do not
     * keep a file public, so the cost grows with the number of public pages.
     */
    private Set<String> collectReferencedFileIdsForPublicPages() {
        var ids = new HashSet<String>();
        var publicPages = pageRepository.findAllPublicActivePages();
        for (var publicPage : publicPages) {
            if (pageArchiveService.isArchivedEffective(publicPage)) {
                continue;
            }
            ids.addAll(extractReferencedFileIds(publicPage));
        }
        return ids;
    }

    private Set<String> extractReferencedFileIds(Page page) {
        // The linked set removes duplicate ids and keeps them in first-seen order.
        var ids = new LinkedHashSet<String>();
        if (page == null) {
            return ids;
        }
        // Only strings nested inside the content are scanned; other value types add nothing.
        MapLikeContentExtractor.collectStrings(page.getContent(), text -> addMatches(ids, text));
        addMatches(ids, page.getCoverPictureUrl());
        return ids;
    }

    private void addMatches(Set<String> target, String text) {
        if (!StringUtils.hasText(text)) {
            return;
        }
        var matcher = FILE_ID_PATTERN.matcher(text);
        while (matcher.find()) {
            target.add(matcher.group(1).toLowerCase());
        }
    }

    private static final class MapLikeContentExtractor {

        /**
         * Map keys are not scanned, only values; any node that is not a string, map or collection
         * is ignored.
         */
        static void collectStrings(Object node, StringConsumer consumer) {
            if (node == null) {
                return;
            }
            if (node instanceof String text) {
                consumer.accept(text);
                return;
            }
            if (node instanceof Map<?, ?> map) {
                for (var value : map.values()) {
                    collectStrings(value, consumer);
                }
                return;
            }
            if (node instanceof Collection<?> collection) {
                for (var value : collection) {
                    collectStrings(value, consumer);
                }
            }
        }

        private interface StringConsumer {
            void accept(String text);
        }
    }

    /**
     * Carries an HTTP status and an error code to the caller; here it reports a 403 when edit
     * rights are missing.
     */
    public static class PagePublicationException extends ApiOperationException {
        public PagePublicationException(HttpStatus status, String message, String errorCode) {
            super(status, message, errorCode);
        }
    }

}
