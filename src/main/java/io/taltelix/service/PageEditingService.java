/*
 * Applies user edits to a stored page: short URL, PIN, cover, content, title, icon, a bulk update
 * and display settings. Each public method first loads the page by id, then checks edit permission
 * through PageAccessService and rejects archived pages. The six update methods pass a mutation
 * lambda, a label and PageVersionAction.SAVE to PageWriteService.mutateAndSnapshot. setShortUrl
 * and setPin instead save through the repositories directly, and they also reject deleted pages.
 * Failures are PageEditException values carrying an HTTP status, a message and an error code, with
 * a separate not-found code for each method.
 */
package io.taltelix.service;

import io.taltelix.exception.ApiOperationException;
import io.taltelix.exception.ArchivedPageOperationException;
import io.taltelix.model.entity.Page;
import io.taltelix.model.entity.PagePin;
import io.taltelix.model.entity.PageVersion;
import io.taltelix.model.enums.PageVersionAction;
import io.taltelix.payload.PageRequestDTO;
import io.taltelix.payload.page.PageCoverUpdateRequest;
import io.taltelix.payload.page.PageIconUpdateRequest;
import io.taltelix.payload.page.PageSettingsUpdateRequest;
import io.taltelix.payload.page.PageTitleUpdateRequest;
import io.taltelix.repository.PagePinRepository;
import io.taltelix.repository.PageRepository;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageEditingService {

  private final PageRepository pageRepository;
  private final PagePinRepository pagePinRepository;
  private final PageAccessService pageAccessService;
  private final PageArchiveService pageArchiveService;
  private final PageWriteService pageWriteService;
  private final ContentSanitizationService contentSanitizationService;

  @Transactional
  public void setShortUrl(UUID pageId, String shortUrl, Long actorId) {
    // Blank input is rejected before the page lookup, so an empty short URL fails with ERR100 even
    // when the page does not exist. A non-blank value is stored untrimmed.
    if (shortUrl == null || shortUrl.trim().isEmpty()) {
      throw failure(HttpStatus.BAD_REQUEST, "Short URL cannot be empty", "ERR100");
    }

    var page = getPage(pageId, "ERR102");
    assertCanEdit(pageId, actorId);
    // A match on this same page is ignored, so saving a page's current short URL again succeeds. A
    // match on any other page fails with ERR101.
    pageRepository
        .findByShortUrl(shortUrl)
        .filter(existing -> !existing.getId().equals(pageId))
        .ifPresent(existing -> {
          throw failure(HttpStatus.BAD_REQUEST, "Short URL already exists", "ERR101");
        });
    // These state checks run after the uniqueness check, so a taken short URL on a deleted page
    // reports ERR101 rather than ERR_STATE.
    assertNotDeleted(page);
    assertNotArchived(page);
    page.setShortUrl(shortUrl);
    pageRepository.save(page);
  }

  @Transactional
  public void setPin(UUID pageId, String pin, Long actorId) {
    var page = getPage(pageId, "ERR101");
    assertCanEdit(pageId, actorId);
    assertNotDeleted(page);
    assertNotArchived(page);
    // The encrypted flag and the PIN row are saved in one transaction, so a runtime failure while
    // saving the PIN also rolls back the flag.
    page.setIscrypted(true);
    pageRepository.save(page);
    // Reuses the row found for this page instead of adding another one. Resetting failedAttempts
    // to 0 clears any count left from earlier wrong entries.
    var pagePin = pagePinRepository.findByPageId(pageId).orElseGet(PagePin::new);
    pagePin.setPageId(pageId);
    pagePin.setPin(pin);
    pagePin.setFailedAttempts(0);
    pagePinRepository.save(pagePin);
  }

  @Transactional
  public void updateCover(UUID pageId, PageCoverUpdateRequest coverData, Long actorId) {
    var page = getPage(pageId, "ERR45");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);

    // Only fields flagged as present are touched. A present but blank URL clears the cover to
    // null, while an absent URL leaves it unchanged.
    pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE, "Update page cover", null, null,
        p -> {
          if (coverData.isUrlPresent()) {
            var url = coverData.getUrl();
            p.setCoverPictureUrl(url == null || url.trim().isEmpty() ? null : url);
          }
          if (coverData.isVerticalPositionPresent()) {
            applyVerticalPosition(p, coverData.getVerticalPosition());
          }
        });
  }

  @Transactional
  public void updateContent(UUID pageId, Map<String, Object> content, Long actorId) {
    var page = getPage(pageId, "ERR49");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);
    // Sanitizing before the lambda means the stored content is the sanitized map, not the
    // request's map.
    var safeContent = contentSanitizationService.sanitizeContent(content);
    pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE, "Update page content", null, null,
        p -> p.setContent(safeContent));
  }

  @Transactional
  public void updateTitle(UUID pageId, PageTitleUpdateRequest titleRequest, Long actorId) {
    var page = getPage(pageId, "ERR51");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);
    var newTitle = titleRequest.getTitle();
    // Only null or "" is rejected here, so a title of "  " is accepted.
    if (newTitle == null || newTitle.isEmpty()) {
      throw failure(HttpStatus.BAD_REQUEST, "Title cannot be empty", "ERR52");
    }
    pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE, "Rename page", null, null,
        p -> p.setTitle(newTitle));
  }

  @Transactional
  public void updateIcon(UUID pageId, PageIconUpdateRequest iconRequest, Long actorId) {
    var page = getPage(pageId, "ERR54");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);
    var newIcon = iconRequest.getIcon();
    // Only null is rejected, so an empty string icon is stored.
    if (newIcon == null) {
      throw failure(HttpStatus.BAD_REQUEST, "Icon cannot be empty", "ERR55");
    }
    pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE, "Update page icon", null, null,
        p -> p.setIcon(newIcon));
  }

  @Transactional
  public Map<String, Object> updatePage(UUID pageId, PageRequestDTO request, Long actorId) {
    var page = getPage(pageId, "ERR75");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);

    // A null title skips this check and leaves the title unchanged. A 256-character title fails
    // with ERR1001.
    if (request.getTitle() != null && request.getTitle().length() > 255) {
      throw failure(HttpStatus.BAD_REQUEST, "Title exceeds maximum length of 255 characters", "ERR1001");
    }

    PageVersion snapshot = pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE,
        "Update page", null, null, p -> applyPageUpdate(p, request));

    // Returns the content held by the version that mutateAndSnapshot returns.
    return snapshot.getContent();
  }

  @Transactional
  public void updateSettings(UUID pageId, PageSettingsUpdateRequest requestBody, Long actorId) {
    var page = getPage(pageId, "ERR77");
    assertCanEdit(pageId, actorId);
    assertNotArchived(page);

    // The presence flag tells a missing settings key apart from one sent as null. A null settings
    // object passes this check, and applySettings then changes nothing.
    if (!requestBody.isSettingsPresent()) {
      throw failure(HttpStatus.BAD_REQUEST, "Missing settings object in request", "ERR78");
    }

    var settings = requestBody.getSettings();
    pageWriteService.mutateAndSnapshot(pageId, actorId, PageVersionAction.SAVE, "Update page settings", null, null,
        p -> applySettings(p, settings));
  }

  /**
   * The caller supplies the not-found code, so each operation reports its own code for a missing
   * page.
   */
  private Page getPage(UUID pageId, String notFoundCode) {
    return pageRepository
        .findById(pageId)
        .orElseThrow(() -> failure(HttpStatus.NOT_FOUND, "Page not found", notFoundCode));
  }

  private void assertCanEdit(UUID pageId, Long actorId) {
    if (!pageAccessService.canEdit(pageId, actorId)) {
      throw failure(HttpStatus.FORBIDDEN, "You do not have permission to modify this page", "ERR403");
    }
  }

  private void assertNotDeleted(Page page) {
    // A page counts as deleted if either deletedAt is set or the deleted flag is true.
    if (page.getDeletedAt() == null && !page.isDeleted()) {
      return;
    }
    throw failure(HttpStatus.CONFLICT, "Page is deleted", "ERR_STATE");
  }

  private void assertNotArchived(Page page) {
    if (pageArchiveService.isArchivedEffective(page)) {
      throw new ArchivedPageOperationException();
    }
  }

  private void applyVerticalPosition(Page page, Object verticalPosition) {
    // Numbers are truncated by intValue, so 42.7 becomes 42. The string "35" becomes 35, while
    // "35.5" or "abc" are ignored. Any other type, including null, also leaves the position as it
    // was.
    if (verticalPosition instanceof Number) {
      page.setVerticalPosition(((Number) verticalPosition).intValue());
    } else if (verticalPosition instanceof String) {
      try {
        page.setVerticalPosition(Integer.parseInt((String) verticalPosition));
      } catch (NumberFormatException ignored) {
        // Non-numeric values keep the current vertical position.
      }
    }
  }

  private void applyPageUpdate(Page page, PageRequestDTO request) {
    if (request.getTitle() != null) {
      page.setTitle(request.getTitle());
    }
    // The icon uses a presence flag, so an explicit null clears it. A null title or content
    // instead means no change.
    if (request.isIconPresent()) {
      page.setIcon(request.getIcon());
    }
    // The URL and the vertical position are replaced together from the cover object, even if
    // either of them is null.
    if (request.getCoverPicture() != null) {
      page.setCoverPictureUrl(request.getCoverPicture().getUrl());
      page.setVerticalPosition(request.getCoverPicture().getVerticalPosition());
    }
    if (request.getContent() != null) {
      // Content is sanitized before it is stored; a null content leaves the stored content unchanged.
      page.setContent(contentSanitizationService.sanitizeContent(request.getContent()));
    }
    if (request.getFavorite() != null) {
      page.setFavorite(request.getFavorite());
    }
    // All four settings are overwritten at once, unlike applySettings, which sets only the fields
    // flagged as present.
    if (request.getPageSettings() != null) {
      page.setFont(request.getPageSettings().getFont());
      page.setSmallText(request.getPageSettings().isSmallText());
      page.setFullWidth(request.getPageSettings().isFullWidth());
      page.setLock(request.getPageSettings().isLock());
    }
    if (request.getPath() != null) {
      page.setPath(request.getPath());
    }
    if (request.getIscrypted() != null) {
      page.setIscrypted(request.getIscrypted());
    }
  }

  private void applySettings(Page page, PageSettingsUpdateRequest.Settings settings) {
    if (settings == null) {
      return;
    }
    if (settings.isFontPresent()) {
      page.setFont((String) settings.getFont());
    }
    if (settings.isSmallTextPresent()) {
      // parseBoolean on toString gives true only for a case-insensitive "true". For example,
      // Boolean.TRUE and "TRUE" give true, while "yes" or 1 give false.
      page.setSmallText(Boolean.parseBoolean(settings.getSmallText().toString()));
    }
    if (settings.isFullWidthPresent()) {
      page.setFullWidth(Boolean.parseBoolean(settings.getFullWidth().toString()));
    }
    if (settings.isLockPresent()) {
      page.setLock(Boolean.parseBoolean(settings.getLock().toString()));
    }
  }

  /**
   * This returns rather than throws, so callers write throw failure(...) and orElseThrow can use
   * it as a supplier.
   */
  private PageEditException failure(HttpStatus status, String message, String code) {
    return new PageEditException(status, message, code);
  }

  /**
   * The status and code are kept by ApiOperationException, so these errors carry an HTTP status
   * and error code like other API failures.
   */
  public static class PageEditException extends ApiOperationException {
    public PageEditException(HttpStatus status, String message, String code) {
      super(status, message, code);
    }
  }
}
