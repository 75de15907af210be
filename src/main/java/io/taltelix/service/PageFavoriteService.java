/*
 * Adds, removes and lists a user's favorite pages, keeping two sides in step: the user's set of
 * favorite Page entities and the page's own collection of favoriting user ids held as strings. Add
 * and remove load the page, check view permission through PageAccessService and then load the
 * user, so a missing page is reported before a permission failure. Every failure surfaces as a
 * PageFavoriteException carrying an HTTP status and an error code.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.User;
import io.taltelix.repository.PageRepository;
import io.taltelix.repository.UserRepository;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageFavoriteService {

  private final PageRepository pageRepository;
  private final UserRepository userRepository;
  private final PageAccessService pageAccessService;
  private final PageArchiveService pageArchiveService;

  /**
   * Removing a page that is not in the set is a BAD_REQUEST rather than a no-op. Both sides change
   * in one transaction and the page's updatedAt moves forward. Unlike add, archived pages pass, so
   * a user can still drop them.
   */
  @Transactional
  public void remove(UUID pageId, Long actorId) {
    var page = getPage(pageId, "ERR404");
    assertCanView(pageId, actorId);
    var user = getUser(actorId, "ERR66");

    Set<Page> favorites = user.getFavorites();
    if (!favorites.contains(page)) {
      throw new PageFavoriteException(HttpStatus.BAD_REQUEST, "Page not in favorites", "ERR67");
    }

    favorites.remove(page);
    userRepository.save(user);

    // The page side stores the user id as its string form, so the same conversion must be used
    // here and in add for the two sides to match.
    page.getFavorite().remove(user.getId().toString());
    page.setUpdatedAt(new Date());
    pageRepository.save(page);
  }

  @Transactional
  public void add(UUID pageId, Long actorId) {
    var page = getPage(pageId, "ERR69");
    assertCanView(pageId, actorId);
    // Archiving is checked only after the view check, so a viewer who cannot see the page gets
    // FORBIDDEN rather than an archive error.
    if (pageArchiveService.isArchivedEffective(page)) {
      throw new ArchivedPageOperationException();
    }
    var user = getUser(actorId, "ERR70");

    Set<Page> favorites = user.getFavorites();
    if (favorites.contains(page)) {
      throw new PageFavoriteException(HttpStatus.BAD_REQUEST, "Page already in favorites", "ERR71");
    }

    favorites.add(page);
    userRepository.save(user);

    page.getFavorite().add(user.getId().toString());
    page.setUpdatedAt(new Date());
    pageRepository.save(page);
  }

  /**
   * Deleted and effectively archived pages are filtered out, so every returned item has isDeleted
   * false, and addedAt is filled from the page's creation date.
   */
  @Transactional(readOnly = true)
  public List<FavoritePageItem> list(Long actorId) {
    var user = getUser(actorId, "ERR73");
    return user.getFavorites().stream()
        .filter(page -> !page.isDeleted())
        .filter(page -> !pageArchiveService.isArchivedEffective(page))
        .map(
            page ->
                new FavoritePageItem(
                    page.getId(),
                    page.getTitle(),
                    page.getIcon(),
                    page.getWorkspace().getId(),
                    page.isPublic(),
                    page.getCreatedAt(),
                    page.isDeleted()))
        .toList();
  }

  /**
   * Each caller passes its own not-found code, so clients can tell which operation failed even
   * though the message is the same.
   */
  private Page getPage(UUID pageId, String notFoundCode) {
    return pageRepository
        .findById(pageId)
        .orElseThrow(() -> new PageFavoriteException(HttpStatus.NOT_FOUND, "Page not found", notFoundCode));
  }

  private User getUser(Long userId, String notFoundCode) {
    return userRepository
        .findById(userId)
        .orElseThrow(() -> new PageFavoriteException(HttpStatus.NOT_FOUND, "User not found", notFoundCode));
  }

  private void assertCanView(UUID pageId, Long actorId) {
    if (!pageAccessService.canView(pageId, actorId)) {
      throw new PageFavoriteException(HttpStatus.FORBIDDEN, "You do not have permission to view this page", "ERR403");
    }
  }

  public record FavoritePageItem(
      UUID id,
      String title,
      String icon,
      UUID workspaceId,
      boolean isPublic,
      Date addedAt,
      boolean isDeleted) {}

  /**
   * Passes status, message and code unchanged to ApiOperationException.
   */
  public static final class PageFavoriteException extends ApiOperationException {
    public PageFavoriteException(HttpStatus status, String message, String code) {
      super(status, message, code);
    }
  }
}
