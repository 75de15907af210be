/*
 * Duplicates a page, and optionally its whole subtree, under a target parent page or at the top
 * level of a workspace, all in one transaction. duplicate checks the source page, fills in a
 * default target from the source's own position, then resolves and authorizes the target. It loads
 * the source pages parent-first, builds unsaved copies keyed by source id, links each copy to the
 * copy of its source parent, and saves them. It then recomputes hasChildren flags, records a COPY
 * snapshot for each copy, and returns the id of the root copy.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.payload.DuplicatePageRequest;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.UserPrincipal;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class PageDuplicateService {

    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final PageAccessService pageAccessService;
    private final ObjectMapper objectMapper;
    private final PageWriteService pageWriteService;
    private final PageArchiveService pageArchiveService;
    private final PageHierarchyQueryService pageHierarchyQueryService;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Type token so that convertValue yields a fresh Map<String, Object> rather than an untyped
     * result.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /**
     * A null parent means the copy goes to the top level of the workspace.
     */
    private record Target(Page parent, Workspace workspace) {}

    /**
     * Used only when the request gives no suffix, and appended only to the root copy's title.
     */
    private static final String DEFAULT_SUFFIX = " (copy)";

    /**
     * A ResponseStatusException from any step, including the later access checks, rolls back every
     * copy and flag update made so far.
     */
    @Transactional
    public UUID duplicate(final UUID sourceRootId,
                          final DuplicatePageRequest req,
                          final UserPrincipal currentUser) {
        final Long uid = currentUser.getId();

        // 0) Нормализуем req (чтобы дальше ничего не падало)
        final DuplicatePageRequest safeReq = (req != null) ? req : new DuplicatePageRequest();

        // 1) Источник и доступы (VIEW на источнике)
        final Page sourceRoot = loadSourceRootAndCheckAccess(sourceRootId, uid);

        // 1.1) Фолбэк: если цель не указана — считаем, что TARGET = SOURCE
        if (safeReq.getTargetParentId() == null && safeReq.getTargetWorkspaceId() == null) {
            // With no target given, the copy becomes a sibling of the source: a child page is
            // copied under the same parent, and a top-level page is copied to the top level of its
            // own workspace. When req was passed in, this writes into the caller's request object.
            final Page srcParent = sourceRoot.getParentPage();
            if (srcParent != null) {
                safeReq.setTargetParentId(srcParent.getId());
            } else {
                final Workspace ws = sourceRoot.getWorkspace();
                if (ws == null) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Source workspace missing");
                }
                safeReq.setTargetWorkspaceId(ws.getId());
            }
        }

        // 2) TARGET (по умолчанию — та же родит./рабочее пространство)
        final Target target = resolveTarget(safeReq, uid);

        // 3) Источники (в порядке поддерева, родитель→дети)
        List<Page> sources = loadSources(sourceRootId, sourceRoot, safeReq.isIncludeChildren());

        // 4) Клонирование «колонок»
        Map<UUID, Page> oldToNew = clonePages(
                sources,
                sourceRootId,
                target.workspace(),
                target.parent(),
                safeReq.getTitleSuffix()
        );

        // 5) Проставляем parent в копиях (root → target.parent; дети → их скопии)
        wireParents(sources, sourceRootId, target.parent(), oldToNew);

        // 6) Сохраняем
        List<Page> saved = saveAll(oldToNew);

        // 7) hasChildren
        fixHasChildren(saved);
        ensureParentHasChildren(target.parent());

        // 7.5) Снимки: v1 создания для каждой копии
        for (Page p : saved) {
            // Runs after both saves, so each copy already has its generated id and its final
            // hasChildren flag.
            pageWriteService.snapshotPage(
                    p,
                    uid,
                    PageVersionAction.COPY,
                    "Initial copy snapshot",
                    null,
                    null
            );
        }

        // 8) Возвращаем id копии root-узла
        return oldToNew.get(sourceRootId).getId();
    }

    // --- шаг 1: грузим корень и проверяем доступ на исходник ---
    private Page loadSourceRootAndCheckAccess(final UUID sourceRootId, final Long uid) {
        final Page root = pageRepository.findById(sourceRootId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Page not found"));
        // A page counts as deleted if either the timestamp or the flag is set.
        if (root.getDeletedAt() != null || root.isDeleted()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Page is deleted");
        }
        if (pageArchiveService.isArchivedEffective(root)) {
            throw new ArchivedPageOperationException("Cannot duplicate archived page");
        }
        // Existence, deletion and archive state are checked before view access, so those errors
        // come first.
        if (!pageAccessService.canView(sourceRootId, uid)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access denied");
        }
        return root;
    }

    // --- шаг 2: цель дублирования ---
    private Target resolveTarget(final DuplicatePageRequest req, final Long uid) {
        // If both a parent and a workspace id are set, the parent wins and the workspace id is
        // ignored.
        if (req.getTargetParentId() != null) {
            final Page parent = pageRepository.findById(req.getTargetParentId())
                    .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Target parent not found"));
            if (parent.getDeletedAt() != null || parent.isDeleted()) {
                throw new ResponseStatusException(HttpStatus.CONFLICT, "Target parent is deleted");
            }
            if (pageArchiveService.isArchivedEffective(parent)) {
                throw new ArchivedPageOperationException("Cannot duplicate into archived parent");
            }
            // на цели нужно право создавать дочерние страницы
            if (!pageAccessService.canCreateChild(parent.getId(), uid)) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No rights to create under target parent");
            }
            // The copy's workspace comes from the target parent, not from the request.
            final Workspace ws = parent.getWorkspace();
            if (ws == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Target parent workspace missing");
            }
            return new Target(parent, ws);
        }

        if (req.getTargetWorkspaceId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Target workspace required when target parent is null");
        }
        final Workspace ws = workspaceRepository.findById(req.getTargetWorkspaceId())
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Workspace not found"));

        // на верхний уровень: OWNER или PARTICIPANT
        final User me = userRepository.findById(uid).orElse(null);
        final boolean ok =
                me != null && (workspaceRoleService.isOwner(me, ws) || workspaceRoleService.isParticipant(me, ws));
        if (!ok) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No role in workspace");
        }
        // верхний уровень
        return new Target(null, ws);
    }

    // --- шаг 3: список источников в порядке поддерева ---
    private List<Page> loadSources(final UUID rootId, final Page root, final boolean includeChildren) {
        // Without children, only the root is copied, so its copy has no children.
        if (!includeChildren) return List.of(root);

        List<UUID> orderedIds = pageHierarchyQueryService.findOrderedSubtreeIds(rootId);
        Map<UUID, Integer> pos = new HashMap<>(orderedIds.size());
        for (int i = 0; i < orderedIds.size(); i++) pos.put(orderedIds.get(i), i);

        List<Page> sources = new ArrayList<>();
        // findAllById does not promise any order, so the loaded pages are sorted back into subtree
        // order. For example, ids [A, B, C] loaded as [C, A, B] sort back to [A, B, C]; any page
        // whose id is not in the list sorts last.
        pageRepository.findAllById(orderedIds).forEach(sources::add);
        sources.sort(Comparator.comparingInt(p -> pos.getOrDefault(p.getId(), Integer.MAX_VALUE)));
        return sources;
    }

    // --- шаг 4: клонирование полей ---
    private Map<UUID, Page> clonePages(final List<Page> sources,
                                       final UUID sourceRootId,
                                       final Workspace workspace,
                                       final Page targetParent,
                                       final String titleSuffix) {
        final Map<UUID, Page> oldToNew = new HashMap<>(sources.size());
        final Date now = new Date();
        // A non-null suffix is used exactly as given, including one that is only whitespace.
        final String suffix = (titleSuffix != null) ? titleSuffix : DEFAULT_SUFFIX;
        // The source's public flag is not copied: copies are public only when the target parent is
        // public, so top-level copies are never public.
        final boolean inheritedPublic = (targetParent != null && targetParent.isPublic());

        for (Page src : sources) {
            Page dst = new Page();
            // A blank title becomes "Untitled" before the suffix, so a root titled "  " is copied
            // as "Untitled (copy)".
            String title = (src.getTitle() != null && !src.getTitle().isBlank()) ? src.getTitle() : "Untitled";
            dst.setTitle(src.getId().equals(sourceRootId) ? title + suffix : title);

            // визуал/контент
            dst.setIcon(src.getIcon());
            dst.setCoverPictureUrl(src.getCoverPictureUrl());
            dst.setVerticalPosition(src.getVerticalPosition());
            // Deep copy, so the copy's content does not share nested maps or lists with the source
            // entity.
            dst.setContent(deepCopyJsonMap(src.getContent())); // Map<String,Object> → Map<String,Object>

            // настройки
            dst.setFont(src.getFont());
            dst.setSmallText(src.isSmallText());
            dst.setFullWidth(src.isFullWidth());
            dst.setLock(src.isLock());

            // дерево/метадата (parent проставляем позже)
            dst.setPath(src.getPath());
            dst.setWorkspace(workspace);
            dst.setCreatedAt(now);
            dst.setUpdatedAt(now);
            // Built from the final title, so the root's reference includes the suffix.
            dst.setReference(buildReference(dst.getTitle()));
            dst.setShortUrl(null);

            // sharing/state
            dst.setFavorite(new ArrayList<>());
            dst.setDeleted(false);
            dst.setDeletedAt(null);
            dst.setPublic(inheritedPublic); // наследуем public от родителя, если он public
            dst.setIscrypted(src.isIscrypted());

            // позиция/флаг
            dst.setOrder(src.getOrder());
            // Provisional value; fixHasChildren sets the real one after saving.
            dst.setHasChildren(false);

            oldToNew.put(src.getId(), dst);
        }
        return oldToNew;
    }

    // --- шаг 5: проставляем parent для копий ---
    private void wireParents(final List<Page> sources,
                             final UUID rootId,
                             final Page targetParent,
                             final Map<UUID, Page> oldToNew) {
        for (Page src : sources) {
            Page dst = oldToNew.get(src.getId());
            // Only the root is attached to the target. Every other copy is attached to the copy of
            // its source parent; if that parent is not among the copied pages, the copy gets no
            // parent.
            if (src.getId().equals(rootId)) {
                dst.setParentPage(targetParent); // наверху — под target.parent (или null)
            } else {
                Page srcParent = src.getParentPage();
                Page newParent = (srcParent == null) ? null : oldToNew.get(srcParent.getId());
                dst.setParentPage(newParent);
            }
        }
    }

    // --- шаг 6: сохранить все копии ---
    private List<Page> saveAll(final Map<UUID, Page> oldToNew) {
        List<Page> saved = new ArrayList<>();
        // The entities returned by saveAll, not the map values, are used for the flag pass and the
        // snapshots.
        pageRepository.saveAll(oldToNew.values()).forEach(saved::add);
        return saved;
    }

    // --- шаг 7: пересчитать hasChildren по скопированным parent_id ---
    private void fixHasChildren(final List<Page> saved) {
        // Every copy that is the parent of another copy is marked true. For example, root R with
        // children A and B gives R true and A and B false. The target parent is not in this list,
        // so ensureParentHasChildren handles it.
        Map<UUID, Boolean> hasChild = new HashMap<>();
        for (Page p : saved) {
            Page parent = p.getParentPage();
            if (parent != null) hasChild.put(parent.getId(), true);
        }
        for (Page p : saved) {
            p.setHasChildren(Boolean.TRUE.equals(hasChild.get(p.getId())));
        }
        // A second save is needed because the flags change only after the parent links have been
        // saved.
        pageRepository.saveAll(saved);
    }

    private void ensureParentHasChildren(final Page targetParent) {
        // The parent is saved only when its flag actually changes from false to true.
        if (targetParent != null && !targetParent.isHasChildren()) {
            targetParent.setHasChildren(true);
            pageRepository.save(targetParent);
        }
    }

    // ===== утилиты =====

    private Map<String, Object> deepCopyJsonMap(final Map<String, Object> src) {
        // Null or empty content becomes an immutable empty map, never null.
        if (src == null || src.isEmpty()) return Collections.emptyMap();
        return objectMapper.convertValue(src, MAP_TYPE);
    }

    private String buildReference(final String title) {
        // Runs of whitespace and slashes become a single dash: "Q3 / plan (copy)" becomes
        // "Q3-plan-(copy)". Then a dash and 32 hex characters from 16 random bytes are appended.
        String safe = (title == null ? "untitled" : title.trim()).replaceAll("[\\s/]+", "-");
        byte[] randomBytes = new byte[16];
        SECURE_RANDOM.nextBytes(randomBytes);
        return safe + "-" + HexFormat.of().formatHex(randomBytes);
    }
}
