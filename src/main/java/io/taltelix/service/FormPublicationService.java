/*
 * Changes whether a form is public and keeps its public token, publish date and public language
 * consistent, saving the form after each change. setPublic and getOrCreatePublicToken both load
 * the form, refuse deleted forms with IllegalStateException and call ensurePublicToken.
 * ensurePublicToken creates a token only when none exists. Because making a form private keeps the
 * token, publishing it again reuses the same public link.
 */
package io.taltelix.service;

import io.taltelix.model.entity.Form;
import io.taltelix.repository.FormRepository;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@RequiredArgsConstructor
@Service
public class FormPublicationService {

  private final FormRepository formRepository;
  private final LanguageResolverService languageResolverService;

  // ------------ Public flags & token ----------------------------------------

  /** Flip is_public and generate token on first publish. */
  @Transactional
  public void setPublic(UUID formId, boolean isPublic, HttpServletRequest req) {
    // A missing form raises NoSuchElementException, which FormPublicationApplicationService does
    // not translate; it looks the form up first so this path is not reached from there.
    Form form = formRepository.findById(formId).orElseThrow(() -> new NoSuchElementException("Form not found"));
    // Captured before the flag is changed so that publishedAt is set only on a private-to-public
    // transition; republishing an already public form keeps its original date.
    boolean wasPublic = form.isPublic();
    if (form.getDeletedAt() != null || form.isDeleted()) {
      throw new IllegalStateException("Cannot change visibility for deleted form");
    }
    if (isPublic) {
      form.setPublic(true);
      if (!wasPublic) {
        form.setPublishedAt(new Date());
      }
      ensurePublicToken(form);
      // The language is resolved from the request only when none is stored, so a language chosen
      // earlier survives unpublishing and republishing.
      if (!StringUtils.hasText(form.getPublicLang())) {
        String lang = languageResolverService.resolveFromSettings(req);
        form.setPublicLang(lang);
      }
    } else {
      // Make private; the existing token is kept
      form.setPublic(false);
    }

    // Saved in both branches, including a call that sets an already private form private.
    formRepository.save(form);
  }

  /** Return existing token, or create one if public but token missing. */
  @Transactional
  public String getOrCreatePublicToken(UUID formId) {
    Form form = formRepository.findById(formId).orElseThrow(() -> new NoSuchElementException("Form not found"));
    if (form.getDeletedAt() != null || form.isDeleted()) {
      throw new IllegalStateException("Form is deleted");
    }
    if (!form.isPublic()) {
      throw new IllegalStateException("Form isn't public");
    }
    ensurePublicToken(form);
    // Saved even when the token already existed, so a form that was public without a token gets
    // one on this read path.
    formRepository.save(form);
    return form.getPublicToken();
  }

  private void ensurePublicToken(Form form) {
    if (StringUtils.hasText(form.getPublicToken())) return;

    String token;
    // Each candidate is a random UUID with its hyphens removed, giving 32 hex characters; another
    // candidate is drawn while the repository reports one as already used.
    do {
      token = UUID.randomUUID().toString().replace("-", "");
    } while (formRepository.existsByPublicToken(token));
    form.setPublicToken(token);
  }

}
