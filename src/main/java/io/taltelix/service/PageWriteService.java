/*
 * Changes a page and records its version snapshot in one transaction. mutateAndSnapshot loads the
 * page through findByIdForUpdate, lets the caller's mutator edit it, stamps updatedAt and saves
 * it, then hands it to PageVersionSnapshotService. The snapshotPage overloads skip the mutation
 * and pass straight to the snapshot service, taking either a loaded page or a page id.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageVersion;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.repository.PageCommandRepository;

import java.util.Date;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * 页面写入服务。
 *
 * 它统一封装“修改页面内容后同步生成版本快照”的事务边界。
 *
 */
@Service
@RequiredArgsConstructor
public class PageWriteService {

    private final PageCommandRepository pageCommandRepository;
    private final PageVersionSnapshotService pageVersionSnapshotService;

    /**
     * 修改页面并在同一事务中创建配套快照。
     */
    @Transactional
    public PageVersion mutateAndSnapshot(
            UUID pageId,
            Long userId,
            PageVersionAction actionType,
            String comment,
            PageVersion sourceVersion,
            String label,
            Consumer<Page> mutator
    ) {
        // A missing page gives 404 before the mutator runs.
        Page page = pageCommandRepository.findByIdForUpdate(pageId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        mutator.accept(page);
        // updatedAt is set after the mutator, so the mutator's own value for it is overwritten.
        page.setUpdatedAt(new Date());
        pageCommandRepository.save(page);
        // The snapshot is taken after the save, so it records the state the mutator produced.
        return pageVersionSnapshotService.snapshot(page, userId, actionType, comment, sourceVersion, label);
    }

    // 这些方法给调用方提供更细粒度的快照入口，便于复用事务边界。
    @Transactional
    public PageVersion snapshotPage(Page page, Long userId, String comment) {
        // A plain save: the action is SAVE, with no source version and no label.
        return pageVersionSnapshotService.snapshot(page, userId, PageVersionAction.SAVE, comment, null, null);
    }

    // 根据页面 ID 直接生成快照。
    @Transactional
    public PageVersion snapshotPage(UUID pageId, Long userId, PageVersionAction actionType, String comment, PageVersion sourceVersion, String label) {
        return pageVersionSnapshotService.snapshot(pageId, userId, actionType, comment, sourceVersion, label);
    }

    // 直接对已加载的页面对象生成快照，保留动作类型和来源版本信息。
    @Transactional
    public PageVersion snapshotPage(Page page, Long userId, PageVersionAction actionType, String comment, PageVersion sourceVersion, String label) {
        return pageVersionSnapshotService.snapshot(page, userId, actionType, comment, sourceVersion, label);
    }
}
