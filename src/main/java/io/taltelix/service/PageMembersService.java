/*
 * Computes who effectively has access to a page. It walks from the page up through its parents,
 * loads every role row for that chain in one query, keeps for each user the role nearest the page,
 * then places the workspace owner first and returns the list sorted by role strength and name.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.model.entity.UserPageRole;
import io.taltelix.model.enums.PageAccess;
import io.taltelix.payload.page.PageAccessMemberDto;
import io.taltelix.payload.page.PageMemberDto;
import io.taltelix.payload.page.PageOwnerMemberDto;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserPageRoleRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageMembersService {

  private final PageRepository pageRepository;
  private final UserPageRoleRepository userPageRoleRepository;
  private final PageOwnerService pageOwnerService;

  @Transactional(readOnly = true)
  public List<PageMemberDto> listEffectiveMembers(UUID pageId) {
    Page page =
        pageRepository
            .findById(pageId)
            .orElseThrow(() -> new NoSuchElementException("Page not found"));

    // The list runs from the page itself up to the root, and resolveEffectiveMembers depends on
    // that nearest-first order.
    List<UUID> chain = collectSelfAndAncestorIds(pageId);

    List<UserPageRole> allRoles = userPageRoleRepository.findAllByPage_IdIn(chain);
    Map<UUID, List<UserPageRole>> byPage = groupRolesByPage(allRoles);

    Map<Long, EffectiveMember> perUser = resolveEffectiveMembers(chain, byPage);

    LinkedHashMap<Long, PageMemberDto> result = new LinkedHashMap<>();
    // The owner goes in before the role holders, and addEffectiveMembers uses putIfAbsent, so a
    // page role never replaces the owner entry.
    addOwner(page, result);
    addEffectiveMembers(pageId, perUser, result);

    return sortMembers(result);
  }

  private Map<UUID, List<UserPageRole>> groupRolesByPage(List<UserPageRole> allRoles) {
    Map<UUID, List<UserPageRole>> byPage = new HashMap<>();
    for (UserPageRole ur : allRoles) {
      byPage.computeIfAbsent(ur.getPage().getId(), ignored -> new ArrayList<>()).add(ur);
    }
    return byPage;
  }

  /**
   * Since the chain is nearest-first, putIfAbsent keeps the closest role: a user with EDIT on the
   * page and FULL on its grandparent ends up with EDIT. The source is the row's inheritance source
   * when set, otherwise the page the row sits on.
   */
  private Map<Long, EffectiveMember> resolveEffectiveMembers(
      List<UUID> chain, Map<UUID, List<UserPageRole>> byPage) {
    Map<Long, EffectiveMember> perUser = new HashMap<>();
    for (UUID pid : chain) {
      for (UserPageRole ur : byPage.getOrDefault(pid, Collections.emptyList())) {
        UUID source =
            ur.getInheritanceSourcePage() != null
                ? ur.getInheritanceSourcePage().getId()
                : pid;
        perUser.putIfAbsent(
            ur.getUser().getId(),
            new EffectiveMember(ur.getUser(), ur.getRole(), source));
      }
    }
    return perUser;
  }

  private void addOwner(Page page, Map<Long, PageMemberDto> result) {
    pageOwnerService
        .resolveOwner(page.getWorkspace())
        .ifPresent(owner -> result.put(owner.getId(), ownerMember(owner)));
  }

  private void addEffectiveMembers(
      UUID pageId, Map<Long, EffectiveMember> perUser, Map<Long, PageMemberDto> result) {
    for (Map.Entry<Long, EffectiveMember> e : perUser.entrySet()) {
      EffectiveMember em = e.getValue();
      // A nearer NONE still shadows any ancestor grant in perUser and is dropped here, so that
      // user is not listed.
      if (em.access() == PageAccess.NONE) {
        continue;
      }
      result.putIfAbsent(e.getKey(), accessMember(pageId, em));
    }
  }

  private PageOwnerMemberDto ownerMember(User owner) {
    return new PageOwnerMemberDto(
        owner.getId(),
        owner.getEmail(),
        owner.getName(),
        owner.getProfilePictureUrl(),
        "OWNER");
  }

  private PageAccessMemberDto accessMember(UUID pageId, EffectiveMember em) {
    User u = em.user();
    PageAccess access = em.access();
    // Inherited means the role's source is another page. Direct roles fill the seventh argument;
    // inherited roles fill the eighth and the source page id.
    boolean inherited = !pageId.equals(em.sourcePageId());
    return new PageAccessMemberDto(
        u.getId(),
        u.getEmail(),
        u.getName(),
        u.getProfilePictureUrl(),
        access.name(),
        access.name(),
        inherited ? null : access.name(),
        inherited ? access.name() : null,
        inherited ? em.sourcePageId() : null,
        inherited);
  }

  /**
   * Sorts by role strength descending, then name ignoring case: OWNER (4) before FULL (3), EDIT
   * (2) and VIEW (1), while any other role counts 0 and goes last.
   */
  private List<PageMemberDto> sortMembers(Map<Long, PageMemberDto> result) {
    List<PageMemberDto> out = new ArrayList<>(result.values());
    out.sort(
        Comparator.comparing((PageMemberDto m) -> rolePower(m.getRole()))
            .reversed()
            .thenComparing(PageMemberDto::getName, String.CASE_INSENSITIVE_ORDER));
    return out;
  }

  /**
   * Stops when findParentId returns null, which marks the root.
   */
  private List<UUID> collectSelfAndAncestorIds(UUID pageId) {
    List<UUID> ids = new ArrayList<>();
    UUID cur = pageId;
    while (cur != null) {
      ids.add(cur);
      cur = pageRepository.findParentId(cur);
    }
    return ids;
  }

  private static int rolePower(String role) {
    return switch (role) {
      case "OWNER" -> 4;
      case "FULL" -> 3;
      case "EDIT" -> 2;
      case "VIEW" -> 1;
      default -> 0;
    };
  }

  private record EffectiveMember(User user, PageAccess access, UUID sourcePageId) {}
}
