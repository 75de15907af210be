package io.taltelix.service.migration;

/**
 * Receives an import's page total and per-page progress; flush does nothing unless an
 * implementation buffers updates.
 */
public interface ImportProgressReporter {

  void setTotal(int totalPages);

  void pageProcessed(int pagesCreated, int assetsStored);

  default void flush() {}
}
