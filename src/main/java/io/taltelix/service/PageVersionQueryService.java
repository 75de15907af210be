/*
 * Returns one page of a page's versions, each with its creator's name and profile picture. The
 * versions come from PageVersionService.list. The creator ids on that page are collected, fetched
 * in a single findAllById call and joined back by id in memory, so the number of user lookups does
 * not grow with the number of versions.
 */
package io.taltelix.service;

import io.taltelix.model.entity.PageVersion;
import io.taltelix.model.entity.User;
import io.taltelix.payload.pageversion.PageVersionListItemDto;
import io.taltelix.payload.pageversion.PageVersionListResponseDto;
import io.taltelix.repository.UserRepository;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Assembles read-only page version responses. */
@Service
public class PageVersionQueryService {
    private final PageVersionService pageVersionService;
    private final UserRepository userRepository;

    @Transactional(readOnly = true)
    public PageVersionListResponseDto list(UUID pageId, int offset, int limit) {
        Page<PageVersion> page = pageVersionService.list(pageId, offset, limit);
        // Null and repeated creator ids are removed before the lookup, and the returned users are
        // mapped by id.
        Map<Long, User> usersById = userRepository.findAllById(
                        page.getContent().stream()
                                .map(PageVersion::getCreatedBy)
                                .filter(Objects::nonNull)
                                .distinct()
                                .toList()
                ).stream()
                .collect(Collectors.toMap(User::getId, Function.identity()));

        List<PageVersionListItemDto> items = page.getContent().stream()
                .map(version -> {
                    // A version with no creator, or whose creator id has no matching user, gets a
                    // null name and picture instead of an error.
                    User user = version.getCreatedBy() == null ? null : usersById.get(version.getCreatedBy());
                    return new PageVersionListItemDto(
                            version.getId(),
                            version.getVersionNo(),
                            version.getCreatedAt(),
                            version.getCreatedBy(),
                            user == null ? null : user.getName(),
                            user == null ? null : user.getProfilePictureUrl(),
                            version.getContentBytes(),
                            version.getSnapshotBytes(),
                            version.getComment(),
                            version.getLabel(),
                            version.getActionType() == null ? null : version.getActionType().name(),
                            version.getSourceVersion() == null ? null : version.getSourceVersion().getId()
                    );
                }).toList();

        // The limit sent back is clamped to 1..200, so 0 becomes 1 and 500 becomes 200. The offset
        // is sent back as given, and the total comes from the page the version service returned.
        return new PageVersionListResponseDto(
                items,
                page.getTotalElements(),
                offset,
                Math.min(200, Math.max(1, limit))
        );
    }

    public PageVersionQueryService(final PageVersionService pageVersionService, final UserRepository userRepository) {
        this.pageVersionService = pageVersionService;
        this.userRepository = userRepository;
    }
}
