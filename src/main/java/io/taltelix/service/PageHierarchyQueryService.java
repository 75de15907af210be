/*
 * Returns the ids of a page's subtree in the order the repository query yields them, parsing each
 * string with UUID.fromString, which throws IllegalArgumentException on a malformed value.
 */
package io.taltelix.service;

import io.taltelix.repository.PageHierarchyQueryRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageHierarchyQueryService {
  private final PageHierarchyQueryRepository pageHierarchyQueryRepository;

  @Transactional(readOnly = true)
  public List<UUID> findOrderedSubtreeIds(UUID rootId) {
    return pageHierarchyQueryRepository.findSubtreeIdStringsOrdered(rootId).stream()
        .map(UUID::fromString)
        .toList();
  }
}
