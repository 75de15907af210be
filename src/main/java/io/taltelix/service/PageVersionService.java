/*
 * Manages a page's history snapshots: it lists and fetches versions that are not deleted,
 * soft-deletes them, restores a live page from one, copies one into a new page, and builds an
 * unsaved page view of one. Every version lookup goes through get, which ties the version to its
 * page and throws 404 when the version is missing or deleted. Restore and copy hand the creation
 * of the new version to PageWriteService, inside the caller's transaction. Delete may first roll
 * the live page back when the deleted version is the newest one and the page still matches it.
 * Content from a snapshot is deep-copied through the ObjectMapper and sanitized before it is
 * written to a live page.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageVersion;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.PageCommandRepository;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.PageVersionRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 页面版本服务。
 *
 * 负责读取、删除、恢复和复制历史版本。
 *
 */
@Service
@RequiredArgsConstructor
public class PageVersionService {

    /**
     * Jackson type token that makes convertValue return a Map<String, Object>; copyContent reuses
     * it.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final PageRepository pageRepository;
    private final PageCommandRepository pageCommandRepository;
    private final PageVersionRepository pageVersionRepository;
    private final PageWriteService pageWriteService;
    private final ContentSanitizationService contentSanitizationService;
    private final ObjectMapper objectMapper;
    private final PageArchiveService pageArchiveService;

    /**
     * 分页列出页面历史版本。
     */
    public org.springframework.data.domain.Page<PageVersion> list(UUID pageId, int offset, int limit) {
        // The limit is clamped to 1..200 and the offset floored at 0. The page number is offset /
        // size, so an offset that is not on a page boundary rounds down: offset 130 with limit 50
        // gives page 2, which is rows 100–149.
        int size = Math.min(200, Math.max(1, limit));
        int safeOffset = Math.max(0, offset);
        int pageNumber = safeOffset / size;
        // Newest versions come first, and id breaks ties between equal versionNo values so the
        // order across pages stays fixed.
        Sort sort = Sort.by(Sort.Order.desc("versionNo"), Sort.Order.desc("id"));
        Pageable pageable = PageRequest.of(pageNumber, size, sort);
        return pageVersionRepository.findByPage_IdAndIsDeletedFalse(pageId, pageable);
    }

    /**
     * 读取单个历史版本。
     */
    public PageVersion get(UUID pageId, UUID versionId) {
        // The query matches on both the version id and the page id and skips soft-deleted rows, so
        // a version of another page, or a deleted one, gives 404.
        return pageVersionRepository.findByIdAndPage_IdAndIsDeletedFalse(versionId, pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Version not found"));
    }

    /**
     * 删除历史版本。
     *
     * 如果删除的是当前有效快照，需要先把页面切回上一可用版本。
     */
    @Transactional
    public void delete(UUID pageId, UUID versionId) {
        PageVersion v = get(pageId, versionId);
        // This must run before the deleted flag is set, because the rollback check looks up the
        // newest non-deleted version and must still find this one.
        maybeRollbackLivePageToPreviousVersion(pageId, v);
        // Soft delete: the row stays but is hidden from every IsDeletedFalse query in this
        // service.
        v.setDeleted(true);
        v.setDeletedAt(new Date());
        pageVersionRepository.save(v);
    }

    /**
     * 将页面恢复到某个历史版本，并生成一条新的恢复快照。
     */
    @Transactional
    public PageVersion restore(UUID pageId, UUID versionId, Long userId) {
        PageVersion source = get(pageId, versionId);
        Page currentPage = requirePage(pageId);
        // The archive check runs after both 404 checks, so a missing version or page is reported
        // before an archived page.
        if (pageArchiveService.isArchivedEffective(currentPage)) {
            throw new ArchivedPageOperationException("Cannot restore version for archived page");
        }
        // Applies the snapshot through the mutator lambda and records a RESTORE version that
        // points at the source version, with a comment such as "Restore to v7" and no label.
        return pageWriteService.mutateAndSnapshot(
                pageId,
                userId,
                PageVersionAction.RESTORE,
                "Restore to v" + source.getVersionNo(),
                source,
                null,
                page -> applyVersionSnapshot(page, source)
        );
    }

    /**
     * 将历史版本复制为新页面。
     */
    @Transactional
    public Page copyVersion(UUID pageId, UUID versionId, Long userId) {
        PageVersion source = get(pageId, versionId);
        Page sourcePage = requirePage(pageId);
        Date now = new Date();

        Page copy = new Page();
        copy.setTitle(buildCopyTitle(source.getTitle()));
        copy.setIcon(source.getIcon());
        copy.setCoverPictureUrl(source.getCoverPictureUrl());
        copy.setVerticalPosition(source.getVerticalPosition());
        // The content is deep-copied and then sanitized, so the new page never shares a map with
        // the version entity.
        Map<String, Object> contentCopy = copyContent(source.getContent());
        copy.setContent(contentSanitizationService.sanitizeContent(contentCopy));
        copy.setPath(source.getPath());
        copy.setFont(source.getFont());
        copy.setSmallText(source.isSmallText());
        copy.setFullWidth(source.isFullWidth());
        copy.setLock(source.isLock());
        copy.setPublic(source.isPublic());
        // The copy starts as a leaf page whatever the version recorded.
        copy.setHasChildren(false);
        copy.setIscrypted(source.isCrypted());
        copy.setWorkspace(sourcePage.getWorkspace());
        // The copy becomes a sibling of the source page, under the same parent and in the same
        // workspace.
        copy.setParentPage(sourcePage.getParentPage());
        copy.setCreatedAt(now);
        copy.setUpdatedAt(now);
        // The reference is built from the copy's title, which already ends in " (copy)".
        copy.setReference(buildReference(copy.getTitle()));
        // The copy is placed one after the source page's order; other siblings are not shifted
        // here.
        copy.setOrder(sourcePage.getOrder() + 1);
        copy.setShortUrl(null);
        copy.setFavorite(new ArrayList<>());
        copy.setDeleted(false);
        copy.setDeletedAt(null);
        copy.setVersionSeq(0);

        Page saved = pageCommandRepository.save(copy);
        // A parent that was a leaf is flagged as having children; the parent is saved only when
        // the flag changes.
        if (saved.getParentPage() != null && !saved.getParentPage().isHasChildren()) {
            Page parent = saved.getParentPage();
            parent.setHasChildren(true);
            pageCommandRepository.save(parent);
        }
        // The new page's first version is recorded as COPY and points at the source version, with
        // a comment such as "Copy from page <id> v3".
        pageWriteService.snapshotPage(
                saved,
                userId,
                PageVersionAction.COPY,
                "Copy from page " + pageId + " v" + source.getVersionNo(),
                source,
                null
        );
        return saved;
    }

    /**
     * 基于历史版本构造一个页面投影对象。
     */
    public Page buildPageProjection(UUID pageId, UUID versionId) {
        // The projection is never saved. Its content map is the version's own object, not a copy,
        // and it is not sanitized. Workspace, parent, order and timestamps are left unset.
        PageVersion v = get(pageId, versionId);
        Page projection = new Page();
        projection.setId(pageId);
        projection.setTitle(v.getTitle());
        projection.setIcon(v.getIcon());
        projection.setCoverPictureUrl(v.getCoverPictureUrl());
        projection.setVerticalPosition(v.getVerticalPosition());
        projection.setContent(v.getContent());
        projection.setPath(v.getPath());
        projection.setFont(v.getFont());
        projection.setSmallText(v.isSmallText());
        projection.setFullWidth(v.isFullWidth());
        projection.setLock(v.isLock());
        projection.setPublic(v.isPublic());
        projection.setHasChildren(v.isHasChildren());
        projection.setIscrypted(v.isCrypted());
        return projection;
    }

    // 读取当前页面，不存在时返回 404。
    private Page requirePage(UUID pageId) {
        return pageRepository.findById(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
    }

    // 复制版本时给标题补一个稳定后缀，避免和原页面完全重名。
    private String buildCopyTitle(String title) {
        // For example, "  Notes " becomes "Notes (copy)", and a null or blank title becomes
        // "Untitled (copy)".
        String base = (title == null || title.isBlank()) ? "Untitled" : title.trim();
        return base + " (copy)";
    }

    /**
     * 如果删除的是最新有效版本，且页面仍处于该版本的状态，就把当前页面内容回退到上一版。
     */
    private void maybeRollbackLivePageToPreviousVersion(UUID pageId, PageVersion versionToDelete) {
        PageVersion latest = pageVersionRepository.findTopByPage_IdAndIsDeletedFalseOrderByVersionNoDesc(pageId).orElse(null);
        // Only deleting the newest non-deleted version can move the live page; deleting an older
        // one changes nothing here.
        if (latest == null || !latest.getId().equals(versionToDelete.getId())) {
            return;
        }

        PageVersion previous = pageVersionRepository.findTopByPage_IdAndIsDeletedFalseAndIdNotOrderByVersionNoDesc(
                pageId,
                versionToDelete.getId()
        ).orElse(null);
        // With no other version to fall back to, the page is left as it is.
        if (previous == null) {
            return;
        }

        // The page is loaded through findByIdForUpdate before it is compared and overwritten.
        Page page = pageCommandRepository.findByIdForUpdate(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        // If the page was edited after this version was taken, those edits are kept rather than
        // overwritten.
        if (!matchesLiveState(page, versionToDelete)) {
            return;
        }

        applyVersionSnapshot(page, previous);
        page.setUpdatedAt(new Date());
        pageCommandRepository.save(page);
    }

    // 把版本快照字段写回实时页面对象。
    private void applyVersionSnapshot(Page page, PageVersion source) {
        // hasChildren, workspace, parent, order and updatedAt are not touched here; callers set
        // updatedAt themselves.
        page.setTitle(source.getTitle());
        page.setIcon(source.getIcon());
        page.setCoverPictureUrl(source.getCoverPictureUrl());
        page.setVerticalPosition(source.getVerticalPosition());
        page.setContent(contentSanitizationService.sanitizeContent(copyContent(source.getContent())));
        page.setPath(source.getPath());
        page.setFont(source.getFont());
        page.setSmallText(source.isSmallText());
        page.setFullWidth(source.isFullWidth());
        page.setLock(source.isLock());
        page.setPublic(source.isPublic());
        page.setIscrypted(source.isCrypted());
    }

    // 判断当前页面是否仍然处于待删除版本的状态，避免回退错误页面。
    private boolean matchesLiveState(Page page, PageVersion version) {
        // Content is compared after both sides pass through copyContent, so a null content and an
        // empty map count as equal.
        return Objects.equals(page.getTitle(), version.getTitle())
                && Objects.equals(page.getIcon(), version.getIcon())
                && Objects.equals(page.getCoverPictureUrl(), version.getCoverPictureUrl())
                && Objects.equals(page.getVerticalPosition(), version.getVerticalPosition())
                && Objects.equals(copyContent(page.getContent()), copyContent(version.getContent()))
                && Objects.equals(page.getPath(), version.getPath())
                && Objects.equals(page.getFont(), version.getFont())
                && page.isSmallText() == version.isSmallText()
                && page.isFullWidth() == version.isFullWidth()
                && page.isLock() == version.isLock()
                && page.isPublic() == version.isPublic()
                && page.isIscrypted() == version.isCrypted();
    }

    // 通过对象映射深拷贝内容，避免直接共享版本快照引用。
    private Map<String, Object> copyContent(Map<String, Object> content) {
        // Null content becomes an empty map, so the result is never null.
        return objectMapper.convertValue(content != null ? content : Map.of(), MAP_TYPE);
    }

    // 复制页面时生成新的 reference，避免与原页面冲突。
    private String buildReference(String title) {
        // Each run of whitespace or slashes becomes one hyphen: "My notes (copy)" becomes
        // "My-notes-(copy)" before the suffix.
        String safe = (title == null || title.isBlank() ? "untitled" : title.trim()).replaceAll("[\\s/]+", "-");
        // The suffix is the first 12 hex digits of a random UUID with its hyphens removed.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return safe + "-" + suffix;
    }
}
