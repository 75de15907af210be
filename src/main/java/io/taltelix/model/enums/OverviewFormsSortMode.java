/*
 * Turns sort input for a forms overview into one of eight field-and-direction modes. fromValue
 * matches a constant name, while fromLegacy maps a separate field and direction pair. Both return
 * an empty Optional rather than throw on input they don't recognize, so the caller chooses a
 * fallback such as DEFAULT.
 */
package io.taltelix.model.enums;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum OverviewFormsSortMode {
  NAME_ASC,
  NAME_DESC,
  CREATED_AT_DESC,
  CREATED_AT_ASC,
  UPDATED_AT_DESC,
  UPDATED_AT_ASC,
  RESPONSES_COUNT_DESC,
  RESPONSES_COUNT_ASC;

  public static final OverviewFormsSortMode DEFAULT = RESPONSES_COUNT_DESC;

  public static Optional<OverviewFormsSortMode> fromValue(final String value) {
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    // Trimmed and upper-cased with the root locale, so " name_desc " matches NAME_DESC.
    final String normalized = value.trim().toUpperCase(Locale.ROOT);
    return Arrays.stream(values())
      .filter(mode -> mode.name().equals(normalized))
      .findFirst();
  }

  public static Optional<OverviewFormsSortMode> fromLegacy(final String sortBy, final String order) {
    if (sortBy == null || sortBy.isBlank()) {
      return Optional.empty();
    }
    final String normalizedField = sortBy.trim().toLowerCase(Locale.ROOT);
    // A missing or blank direction counts as ascending, and any word other than asc or desc
    // rejects the whole pair.
    final String normalizedDirection = order == null || order.isBlank()
      ? "asc"
      : order.trim().toLowerCase(Locale.ROOT);
    if (!"asc".equals(normalizedDirection) && !"desc".equals(normalizedDirection)) {
      return Optional.empty();
    }
    // Fields compare in lowercase, so "createdAt" becomes createdat. For example, ("createdAt",
    // null) gives CREATED_AT_ASC, because null means asc.
    return switch (normalizedField) {
      case "name" -> "desc".equals(normalizedDirection) ? Optional.of(NAME_DESC) : Optional.of(NAME_ASC);
      case "createdat" -> "asc".equals(normalizedDirection) ? Optional.of(CREATED_AT_ASC) : Optional.of(CREATED_AT_DESC);
      case "updatedat" -> "asc".equals(normalizedDirection) ? Optional.of(UPDATED_AT_ASC) : Optional.of(UPDATED_AT_DESC);
      case "responsescount", "responses_count", "submitcount", "submit_count" -> "asc".equals(normalizedDirection)
        ? Optional.of(RESPONSES_COUNT_ASC)
        : Optional.of(RESPONSES_COUNT_DESC);
      default -> Optional.empty();
    };
  }
}
