/*
 * Builds a version record from a page's current database state and decides whether a new version
 * is needed. Each public snapshot entry point loads the page through findByIdForUpdate, flushes
 * and refreshes it, then passes it to snapshotLocked. snapshotLocked copies the page fields and
 * content and computes a SHA-256 checksum over a key-sorted JSON subset of them. A SAVE whose
 * checksum equals the latest non-deleted version returns that version. Otherwise the next version
 * number is stored on the page and the new version is saved.
 */
package io.taltelix.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageVersion;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.PageCommandRepository;
import io.taltelix.repository.PageVersionRepository;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 页面版本快照服务。
 *
 * 负责根据页面当前内容生成历史版本，并处理相同快照复用与版本号递增。
 *
 */
@Service
@RequiredArgsConstructor
public class PageVersionSnapshotService {

    private final PageCommandRepository pageCommandRepository;
    private final PageVersionRepository pageVersionRepository;
    /**
     * Used to deep-copy page content and to serialize content and snapshot maps for byte counts
     * and the checksum.
     */
    private final ObjectMapper objectMapper;
    private final EntityManager entityManager;

    // 默认在当前事务里生成一条普通保存快照。
    @Transactional
    public PageVersion snapshot(UUID pageId, Long userId, String comment) {
        Page page = lockAndRefreshPage(pageId);
        return snapshotLocked(page, userId, PageVersionAction.SAVE, comment, null, null);
    }

    // 允许显式指定动作类型和来源版本，用于恢复/复制等场景。
    @Transactional
    public PageVersion snapshot(UUID pageId, Long userId, PageVersionAction actionType, String comment, PageVersion sourceVersion, String label) {
        Page page = lockAndRefreshPage(pageId);
        return snapshotLocked(page, userId, actionType, comment, sourceVersion, label);
    }

    // 按页面对象的 ID 重新加锁并刷新后生成快照。
    @Transactional
    public PageVersion snapshot(Page page, Long userId, PageVersionAction actionType, String comment, PageVersion sourceVersion, String label) {
        if (page.getId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Page id is required for snapshot");
        }
        // Only the argument's id is used; the reloaded instance is what gets snapshotted.
        Page lockedPage = lockAndRefreshPage(page.getId());
        return snapshotLocked(lockedPage, userId, actionType, comment, sourceVersion, label);
    }

    private PageVersion snapshotLocked(Page page, Long userId, PageVersionAction actionType, String comment, PageVersion sourceVersion, String label) {
        PageVersion v = new PageVersion();
        v.setPage(page);
        // A null action counts as SAVE, so it can also reuse the latest version below.
        v.setActionType(actionType != null ? actionType : PageVersionAction.SAVE);
        v.setCreatedAt(new Date());
        v.setCreatedBy(userId);
        // Leading and trailing whitespace is stripped before cutting to 255 characters; null stays
        // null.
        v.setComment(trimTo(comment, 255));
        v.setLabel(trimTo(label, 255));
        v.setSourceVersion(sourceVersion);
        v.setTitle(page.getTitle());
        v.setIcon(page.getIcon());
        v.setCoverPictureUrl(page.getCoverPictureUrl());
        v.setVerticalPosition(page.getVerticalPosition());
        // 深拷贝一次 content，避免与页面对象共享引用。
        Map<String, Object> src = page.getContent() != null ? page.getContent() : Map.of();
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = objectMapper.convertValue(src, Map.class);
        v.setContent(copy);
        // JSON byte length of the copied content, or 0 if serialization fails.
        v.setContentBytes(calcBytes(copy));
        v.setPath(page.getPath());
        v.setFont(page.getFont());
        v.setSmallText(page.isSmallText());
        v.setFullWidth(page.isFullWidth());
        v.setLock(page.isLock());
        v.setPublic(page.isPublic());
        v.setHasChildren(page.isHasChildren());
        v.setCrypted(page.isIscrypted());
        // If serialization fails this is an empty array, so every such failure yields the same
        // checksum.
        byte[] snapshotBytes = buildSnapshotBytes(v);
        v.setSnapshotBytes(snapshotBytes.length);
        v.setChecksum(calcChecksum(snapshotBytes));

        PageVersion latest = pageVersionRepository.findTopByPage_IdAndIsDeletedFalseOrderByVersionNoDesc(page.getId()).orElse(null);
        // 普通保存如果与最新版本内容一致，直接复用旧版本，避免重复快照。
        if (v.getActionType() == PageVersionAction.SAVE
                && latest != null
                && latest.getChecksum() != null
                && latest.getChecksum().equals(v.getChecksum())) {
            return latest;
        }

        // The maximum includes deleted versions, so a deleted number is never handed out again.
        int maxExistingVersionNo = pageVersionRepository.findTopByPage_IdOrderByVersionNoDesc(page.getId())
                .map(PageVersion::getVersionNo)
                .orElse(0);
        // With versionSeq 5 and a highest existing number of 7, next is 8. With versionSeq 9 and a
        // highest of 7, next is 10.
        int next = Math.max(page.getVersionSeq(), maxExistingVersionNo) + 1;
        page.setVersionSeq(next);
        pageCommandRepository.save(page);
        v.setVersionNo(next);
        return pageVersionRepository.save(v);
    }

    private Page lockAndRefreshPage(UUID pageId) {
        Page page = pageCommandRepository.findByIdForUpdate(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        // Flush first so pending changes in the persistence context are written; refresh then
        // reloads the page's fields from the database.
        entityManager.flush();
        entityManager.refresh(page);
        return page;
    }

    // 计算 content 序列化后的字节数，失败时返回 0。
    private int calcBytes(Object content) {
        try {
            return objectMapper.writeValueAsBytes(content).length;
        } catch (Exception e) {
            return 0;
        }
    }

    // 只选择真正代表页面内容状态的字段参与校验，排除 snapshotBytes/comment/label 等元数据。
    private byte[] buildSnapshotBytes(PageVersion v) {
        try {
            // ORDER_MAP_ENTRIES_BY_KEYS below sorts keys, including inside nested content maps.
            // The checksum therefore does not depend on insertion order.
            Map<String, Object> snapshot = new LinkedHashMap<>();
            snapshot.put("title", v.getTitle());
            snapshot.put("icon", v.getIcon());
            snapshot.put("coverPictureUrl", v.getCoverPictureUrl());
            snapshot.put("verticalPosition", v.getVerticalPosition());
            snapshot.put("content", v.getContent());
            snapshot.put("path", v.getPath());
            snapshot.put("font", v.getFont());
            snapshot.put("smallText", v.isSmallText());
            snapshot.put("fullWidth", v.isFullWidth());
            snapshot.put("lock", v.isLock());
            snapshot.put("isPublic", v.isPublic());
            snapshot.put("hasChildren", v.isHasChildren());
            snapshot.put("isCrypted", v.isCrypted());
            // Derived from content, so it only changes when content changes.
            snapshot.put("contentBytes", v.getContentBytes());
            return objectMapper.writer()
                    .with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsBytes(snapshot);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // 计算快照校验值，用来识别相邻保存之间是否真的发生了内容变化。
    private String calcChecksum(byte[] payload) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(payload);
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Without SHA-256, the raw payload's hex is used, capped at 64 characters. A 10-byte
            // payload gives 20 characters.
            byte[] fallback = payload != null ? payload : new byte[0];
            return HexFormat.of().formatHex(fallback).substring(0, Math.min(64, fallback.length * 2));
        }
    }

    private String trimTo(String value, int max) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.length() <= max) {
            return trimmed;
        }
        // The cut counts UTF-16 chars, so it can split a surrogate pair.
        return trimmed.substring(0, max);
    }
}
