/*
 * Turns a stored, active page template into real pages and returns a summary of what it made.
 * instantiate first checks the caller and request, loads the template, and resolves the parent
 * page and the target workspace, with permission checks. It then builds the root page from the
 * localized payload plus any request overrides. When asked, it recursively builds child pages from
 * the nested "children" arrays, with no overrides. Every created id goes into one CreatedPages
 * tracker, which caps the total. Everything runs in one transaction, so a thrown
 * ResponseStatusException (a RuntimeException) rolls back all the pages and snapshots already
 * saved.
 */
package io.taltelix.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PageTemplate;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.Workspace;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.payload.templates.TemplateInstantiateRequestDto;
import io.taltelix.payload.templates.TemplateInstantiateResponseDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.PageTemplateRepository;
import io.taltelix.repository.UserRepository;
import io.taltelix.repository.WorkspaceRepository;
import io.taltelix.security.UserPrincipal;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class PageTemplateInstantiateService {

    /**
     * Root's direct children are created at depth 0, and a children array is rejected only when
     * its depth is above 10. So up to eleven nested levels below the root are accepted; a non-null
     * children value at depth 11 fails the request.
     */
    private static final int MAX_CHILD_TREE_DEPTH = 10;
    /**
     * The root page counts toward this limit, so a template yields at most 50 pages in total, root
     * included.
     */
    private static final int MAX_PAGES_PER_INSTANTIATE = 50;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Produces millisecond-precision UTC timestamps with a literal Z suffix. The fixed zone is
     * needed because an Instant cannot be formatted by a pattern without one.
     */
    private static final DateTimeFormatter UTC_DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Collapses each run of whitespace and/or slashes into one hyphen. For example, "My
     * Notes/Draft" becomes "My-Notes-Draft" before the random suffix is added.
     */
    private static final Pattern TITLE_TO_REFERENCE_PATTERN = Pattern.compile("[\\s/]+");
    private static final String CHILDREN_FIELD = "children";

    private final PageTemplateRepository pageTemplateRepository;
    private final PageRepository pageRepository;
    private final WorkspaceRepository workspaceRepository;
    private final UserRepository userRepository;
    private final WorkspaceRoleService workspaceRoleService;
    private final PageAccessService pageAccessService;
    private final ContentSanitizationService contentSanitizationService;
    private final PageWriteService pageWriteService;
    private final ObjectMapper objectMapper;

    /**
     * The parent must be resolved before the workspace, because a parent dictates the workspace
     * and drives the permission check. The returned ids are in creation order: the root first,
     * then children depth-first.
     */
    @Transactional
    public TemplateInstantiateResponseDto instantiate(
            UUID templateId,
            TemplateInstantiateRequestDto request,
            UserPrincipal currentUser
    ) {
        if (request == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request body is required");
        }
        if (currentUser == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Authentication required");
        }
        Long userId = currentUser.getId();

        PageTemplate template = pageTemplateRepository.findByIdAndIsActiveTrue(templateId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Template not found"));
        Page parentPage = resolveParentPage(request.getParentId());
        Workspace workspace = resolveTargetWorkspace(request.getWorkspaceId(), parentPage, userId);

        // The payload is chosen by the requested language. The keys read from it are title, icon,
        // coverPicture, pageSettings, content and children.
        Map<String, Object> payload = template.getPagePayload(request.getLang());
        if (payload == null || payload.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Template payload is empty");
        }

        // A missing instantiateChildren flag is treated as false, so only the root is created.
        boolean instantiateChildren = Boolean.TRUE.equals(request.getInstantiateChildren());
        // Request overrides apply only to the root page; child pages use their template values
        // unchanged.
        ResolvedPagePayload rootPayload = resolvePayload(payload, request.getOverrides());
        Page savedRoot = createPage(rootPayload, workspace, parentPage, userId, template.getSlug());
        CreatedPages createdPages = new CreatedPages();
        createdPages.add(savedRoot.getId());

        if (instantiateChildren) {
            // Children come from the untouched template payload, not from the resolved root, so
            // root overrides never reach them.
            createChildren(payload.get(CHILDREN_FIELD), savedRoot, workspace, userId, template.getSlug(), 0, createdPages);
        }

        return new TemplateInstantiateResponseDto(
                savedRoot.getId(),
                template.getId(),
                template.getSlug(),
                formatDate(savedRoot.getCreatedAt()),
                createdPages.count(),
                createdPages.ids());
    }

    private Page createPage(
            ResolvedPagePayload payload,
            Workspace workspace,
            Page parentPage,
            Long userId,
            String templateSlug
    ) {
        // The title is trimmed only to build the reference; the stored title keeps its original
        // spacing. For example, " A/B " gives the reference prefix "A-B".
        String kebabTitle = TITLE_TO_REFERENCE_PATTERN.matcher(payload.title().trim()).replaceAll("-");
        // The 32-hex-character random suffix keeps references distinct even when titles repeat,
        // for example across sibling pages with the same template title.
        String reference = kebabTitle + "-" + generateUniqueId();

        Page newPage = new Page();
        newPage.setTitle(payload.title());
        newPage.setIcon(payload.icon());
        newPage.setCoverPictureUrl(payload.coverUrl());
        // The position is only set when one was resolved, so a missing value leaves the entity's
        // own default in place.
        if (payload.coverVerticalPosition() != null) {
            newPage.setVerticalPosition(payload.coverVerticalPosition());
        }
        newPage.setContent(payload.content());
        newPage.setFavorite(new ArrayList<>());
        newPage.setFont(payload.font());
        newPage.setSmallText(payload.smallText());
        newPage.setFullWidth(payload.fullWidth());
        newPage.setLock(payload.lock());
        newPage.setPath(null);
        newPage.setWorkspace(workspace);
        Date now = new Date();
        newPage.setCreatedAt(now);
        newPage.setUpdatedAt(now);
        newPage.setReference(reference);
        newPage.setOrder(0);
        newPage.setIscrypted(false);

        // A page created under a public parent is made public too. Under a private parent, or at
        // top level, the page keeps the entity default.
        if (parentPage != null) {
            newPage.setParentPage(parentPage);
            if (parentPage.isPublic()) {
                newPage.setPublic(true);
            }
        } else {
            newPage.setParentPage(null);
        }

        Page savedPage = pageRepository.save(newPage);
        // The snapshot is taken after saving, so it records the persisted page; its message names
        // the template slug as the source.
        pageWriteService.snapshotPage(savedPage, userId, PageVersionAction.SAVE, "Created from template " + templateSlug, null, null);
        // The parent is re-saved only the first time it gains a child, which avoids an extra write
        // for every later sibling.
        if (parentPage != null && !parentPage.isHasChildren()) {
            parentPage.setHasChildren(true);
            pageRepository.save(parentPage);
        }
        return savedPage;
    }

    private Page resolveParentPage(String parentRaw) {
        if (!StringUtils.hasText(parentRaw)) {
            return null;
        }
        // A malformed id makes UUID.fromString throw IllegalArgumentException instead of a
        // ResponseStatusException.
        UUID parentId = UUID.fromString(parentRaw);
        Page parentPage = pageRepository.findById(parentId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Parent page not found"));
        // A parent is treated as deleted if either the deletion timestamp or the deleted flag is
        // set.
        if (parentPage.getDeletedAt() != null || parentPage.isDeleted()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Cannot create under deleted parent");
        }
        return parentPage;
    }

    private Workspace resolveTargetWorkspace(String wsIdRaw, Page parentPage, Long userId) {
        if (parentPage != null) {
            Workspace workspace = parentPage.getWorkspace();
            if (workspace == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Workspace is missing");
            }
            // A supplied workspaceId is optional when a parent is given, but it must equal the
            // parent workspace id's string form exactly.
            if (StringUtils.hasText(wsIdRaw) && !workspace.getId().toString().equals(wsIdRaw)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Parent and workspace mismatch");
            }
            verifyCanCreateChild(parentPage, userId);
            return workspace;
        }

        // A top-level page needs an explicit workspace, and the caller must be its owner or a
        // participant.
        if (!StringUtils.hasText(wsIdRaw)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "workspaceId is required when parentId is null");
        }
        Workspace workspace = workspaceRepository.findById(UUID.fromString(wsIdRaw))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Workspace not found"));
        verifyWorkspaceCreatePermission(workspace, userId);
        return workspace;
    }

    private void createChildren(
            Object rawChildren,
            Page parent,
            Workspace workspace,
            Long userId,
            String templateSlug,
            int depth,
            CreatedPages createdPages
    ) {
        // A missing children key ends this branch quietly, but a value that is present and not an
        // array is rejected by listOfMaps.
        if (rawChildren == null) {
            return;
        }
        if (depth > MAX_CHILD_TREE_DEPTH) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Template children depth exceeds limit");
        }
        List<Map<String, Object>> children = listOfMaps(rawChildren, CHILDREN_FIELD);
        // Each child is saved and its whole subtree built before the next sibling, so createdPages
        // fills in pre-order.
        for (Map<String, Object> childPayload : children) {
            ResolvedPagePayload resolved = resolvePayload(childPayload, null);
            Page child = createPage(resolved, workspace, parent, userId, templateSlug);
            createdPages.add(child.getId());
            createChildren(childPayload.get(CHILDREN_FIELD), child, workspace, userId, templateSlug, depth + 1, createdPages);
        }
    }

    private ResolvedPagePayload resolvePayload(
            Map<String, Object> payload,
            TemplateInstantiateRequestDto.Overrides overrides
    ) {
        // A null, empty or whitespace-only title falls back to "Untitled".
        String title = toStringOrNull(payload.get("title"));
        if (!StringUtils.hasText(title)) {
            title = "Untitled";
        }
        String icon = toStringOrNull(payload.get("icon"));
        // A missing cover or settings object becomes an empty map, so the lookups below yield null
        // or the boolean defaults.
        Map<String, Object> cover = map(payload.get("coverPicture"));
        String coverUrl = toStringOrNull(cover.get("url"));
        Integer coverVerticalPosition = toIntegerOrNull(cover.get("verticalPosition"));

        Map<String, Object> settings = map(payload.get("pageSettings"));
        String font = toStringOrNull(settings.get("font"));
        boolean smallText = toBoolean(settings.get("smallText"), false);
        boolean fullWidth = toBoolean(settings.get("fullWidth"), false);
        boolean lock = toBoolean(settings.get("lock"), false);

        // Every page, children included, must have non-empty content, or the whole instantiation
        // fails.
        Map<String, Object> content = map(payload.get("content"));
        if (content.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Template content is empty");
        }

        // Overrides are layered after the template values; any override field left null keeps the
        // template's value.
        PayloadOverrides resolvedOverrides = resolveOverrides(overrides);
        if (resolvedOverrides.title() != null) {
            title = resolvedOverrides.title();
        }
        if (resolvedOverrides.icon() != null) {
            icon = resolvedOverrides.icon();
        }
        if (resolvedOverrides.coverUrl() != null) {
            coverUrl = resolvedOverrides.coverUrl();
        }
        if (resolvedOverrides.coverVerticalPosition() != null) {
            coverVerticalPosition = resolvedOverrides.coverVerticalPosition();
        }
        if (resolvedOverrides.font() != null) {
            font = resolvedOverrides.font();
        }
        if (resolvedOverrides.smallText() != null) {
            smallText = resolvedOverrides.smallText();
        }
        if (resolvedOverrides.fullWidth() != null) {
            fullWidth = resolvedOverrides.fullWidth();
        }
        if (resolvedOverrides.lock() != null) {
            lock = resolvedOverrides.lock();
        }

        // Content is sanitized after all other fields are settled; overrides never touch content.
        content = contentSanitizationService.sanitizeContent(content);

        return new ResolvedPagePayload(
                title,
                icon,
                coverUrl,
                coverVerticalPosition,
                font,
                smallText,
                fullWidth,
                lock,
                content);
    }

    /**
     * Sixteen random bytes become 32 lowercase hex characters.
     */
    private String generateUniqueId() {
        byte[] randomBytes = new byte[16];
        SECURE_RANDOM.nextBytes(randomBytes);
        return HexFormat.of().formatHex(randomBytes);
    }

    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return UTC_DATE_TIME_FORMATTER.format(date.toInstant());
    }

    private String toStringOrNull(Object v) {
        // Non-string values are stringified, so a numeric title 42 becomes "42".
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Numbers are truncated and text is parsed: 3.9 gives 3, "12" gives 12, and "abc" gives null.
     */
    private Integer toIntegerOrNull(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer i) {
            return i;
        }
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only Boolean values and text equal to "true" in any case give true; "yes" and the number 1
     * both give false.
     */
    private boolean toBoolean(Object v, boolean defaultValue) {
        if (v == null) {
            return defaultValue;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(String.valueOf(v));
    }

    private Map<String, Object> map(Object raw) {
        if (raw == null) {
            return new LinkedHashMap<>();
        }
        // Jackson copies the value into a new map, and it throws IllegalArgumentException if the
        // value cannot be read as an object.
        return objectMapper.convertValue(raw, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * An empty array gives an empty list, so no children are created; each element must be a JSON
     * object.
     */
    private List<Map<String, Object>> listOfMaps(Object raw, String fieldName) {
        if (!(raw instanceof List<?> list)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fieldName + " must be an array");
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, fieldName + " items must be objects");
            }
            result.add(map(map));
        }
        return result;
    }

    /**
     * The access rule itself lives in PageAccessService; a refusal here becomes 403 Forbidden.
     */
    private void verifyCanCreateChild(Page parentPage, Long userId) {
        if (!pageAccessService.canCreateChild(parentPage.getId(), userId)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "EDIT (or FULL) access to parent is required to create children");
        }
    }

    private void verifyWorkspaceCreatePermission(Workspace workspace, Long userId) {
        // An unknown user id is refused in the same way as a user who lacks a role.
        User user = userRepository.findById(userId).orElse(null);
        boolean hasAccess = user != null
                && (workspaceRoleService.isOwner(user, workspace) || workspaceRoleService.isParticipant(user, workspace));
        if (!hasAccess) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "You do not have permission to modify this page");
        }
    }

    /**
     * A blank title override is dropped, but the other string overrides are taken as given, so an
     * empty icon string still replaces the template icon.
     */
    private PayloadOverrides resolveOverrides(TemplateInstantiateRequestDto.Overrides overrides) {
        if (overrides == null) {
            return PayloadOverrides.empty();
        }
        String title = StringUtils.hasText(overrides.getTitle()) ? overrides.getTitle() : null;
        String icon = overrides.getIcon();
        String coverUrl = null;
        Integer coverVerticalPosition = null;
        if (overrides.getCoverPicture() != null) {
            coverUrl = overrides.getCoverPicture().getUrl();
            coverVerticalPosition = overrides.getCoverPicture().getVerticalPosition();
        }
        String font = null;
        Boolean smallText = null;
        Boolean fullWidth = null;
        Boolean lock = null;
        if (overrides.getPageSettings() != null) {
            font = overrides.getPageSettings().getFont();
            smallText = overrides.getPageSettings().getSmallText();
            fullWidth = overrides.getPageSettings().getFullWidth();
            lock = overrides.getPageSettings().getLock();
        }
        return new PayloadOverrides(title, icon, coverUrl, coverVerticalPosition, font, smallText, fullWidth, lock);
    }

    /**
     * Values fully merged from the template and overrides, and ready to copy onto a new Page.
     */
    private record ResolvedPagePayload(
            String title,
            String icon,
            String coverUrl,
            Integer coverVerticalPosition,
            String font,
            boolean smallText,
            boolean fullWidth,
            boolean lock,
            Map<String, Object> content
    ) {
    }

    /**
     * Optional root-page overrides; a null component means the template value is kept.
     */
    private record PayloadOverrides(
            String title,
            String icon,
            String coverUrl,
            Integer coverVerticalPosition,
            String font,
            Boolean smallText,
            Boolean fullWidth,
            Boolean lock
    ) {
        /**
         * Used when the request has no overrides object, so every template value survives.
         */
        private static PayloadOverrides empty() {
            return new PayloadOverrides(null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Shared by reference through the whole recursion, so the page limit covers the root and all
     * descendants together.
     */
    private static class CreatedPages {
        private final List<UUID> ids = new ArrayList<>();

        void add(UUID id) {
            ids.add(id);
            // The size is checked after adding, so the 50th page passes and the 51st throws. The
            // pages already saved are then rolled back with the transaction.
            if (ids.size() > MAX_PAGES_PER_INSTANTIATE) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Template instantiate pages limit exceeded");
            }
        }

        int count() {
            return ids.size();
        }

        List<UUID> ids() {
            // An unmodifiable copy, so later adds cannot change a list that has already been
            // handed out.
            return List.copyOf(ids);
        }
    }
}
