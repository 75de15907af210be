/*
 * Prepares submission rows for display by walking each row's nested data, a tree of maps and
 * lists, and changing it in place. For each row it first rewrites relative file URLs so they carry
 * the public API prefix. It then collects file ids from the "url" entries, loads their
 * FileMetadata in a single repository call, and writes name, type and sizeBytes into every map
 * whose url names a known file. Normalization must run before collection. extractFileId finds the
 * files path anywhere in a URL, so prefixed URLs still give their ids.
 */
package io.taltelix.service;

import io.taltelix.model.entity.FileMetadata;
import io.taltelix.payload.forms.results.FormSubmissionRowDto;
import io.taltelix.repository.FileMetadataRepository;
import io.taltelix.util.PublicApiPrefixResolver;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class FormResultsFileMetadataEnricher {

  private final FileMetadataRepository fileMetadataRepository;

  /**
   * The context path and publicApiPrefix are combined by PublicApiPrefixResolver into the prefix
   * placed in front of relative file URLs.
   */
  @Value("${server.servlet.context-path:}")
  private String servletContextPath;

  @Value("${app.publicApiPrefix:}")
  private String publicApiPrefix;

  /**
   * The files path may be given without its leading or trailing slash; normalizedFilesApiPath
   * repairs it before use.
   */
  @Value("${app.filesApiPath:/v1/files/}")
  private String filesApiPath;

  void enrich(List<FormSubmissionRowDto> rows) {
    Set<String> fileIds = new LinkedHashSet<>();
    for (FormSubmissionRowDto row : rows) {
      normalizeInternalFileUrls(row.getData());
      collectInternalFileIds(row.getData(), fileIds);
    }
    // URLs have already been normalized at this point, so rows that name no files are still
    // rewritten.
    if (rows.isEmpty() || fileIds.isEmpty()) {
      return;
    }

    Map<String, FileMetadata> metadataById = new HashMap<>();
    for (FileMetadata metadata : fileMetadataRepository.findAllById(fileIds)) {
      // Ids with no stored metadata just produce no entry, and their maps are left without name,
      // type or size.
      if (metadata == null || metadata.getId() == null) {
        continue;
      }
      metadataById.put(metadata.getId(), metadata);
    }
    if (metadataById.isEmpty()) {
      return;
    }

    for (FormSubmissionRowDto row : rows) {
      enrichFileMetadata(row.getData(), metadataById);
    }
  }

  private void normalizeInternalFileUrls(Object node) {
    // A "url" key matches in any letter case, and its string value is replaced rather than
    // searched further; every other value is walked recursively.
    if (node instanceof Map<?, ?> map) {
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        if (key instanceof String keyName
            && "url".equalsIgnoreCase(keyName)
            && value instanceof String urlValue) {
          ((Map<Object, Object>) map).put(keyName, normalizeSingleFileUrl(urlValue));
          continue;
        }
        normalizeInternalFileUrls(value);
      }
      return;
    }
    if (node instanceof List<?> list) {
      list.forEach(this::normalizeInternalFileUrls);
    }
  }

  /**
   * Suppose the resolved prefix is "/api" and the files path is the default. Then "/v1/files/x"
   * becomes "/api/v1/files/x" and "v1/files/x" becomes "/api/v1/files/x". "/api/v1/files/x",
   * absolute http or https URLs and other paths come back only trimmed.
   */
  private String normalizeSingleFileUrl(String rawUrl) {
    if (rawUrl == null || rawUrl.isBlank()) {
      return rawUrl;
    }
    String url = rawUrl.trim();
    String lowercaseUrl = url.toLowerCase(Locale.ROOT);
    if (lowercaseUrl.startsWith("http://") || lowercaseUrl.startsWith("https://")) {
      return url;
    }

    String prefix = PublicApiPrefixResolver.resolve(servletContextPath, publicApiPrefix);
    // With an empty prefix nothing is rewritten, and a URL that already carries prefix and files
    // path is left alone so it is never prefixed twice.
    if (prefix.isEmpty() || url.startsWith(prefix + normalizedFilesApiPath())) {
      return url;
    }
    if (url.startsWith(normalizedFilesApiPath())) {
      return prefix + url;
    }
    if (url.startsWith(normalizedFilesApiPathWithoutLeadingSlash())) {
      return prefix + "/" + url;
    }

    return url;
  }

  private void collectInternalFileIds(Object node, Set<String> fileIds) {
    if (node instanceof Map<?, ?> map) {
      // Only the exact lowercase key "url" is read, and the walk continues into all values, so
      // files nested anywhere in the answer are found.
      Object rawUrl = map.get("url");
      if (rawUrl instanceof String url) {
        String fileId = extractFileId(url);
        if (fileId != null) {
          fileIds.add(fileId);
        }
      }
      map.values().forEach(value -> collectInternalFileIds(value, fileIds));
      return;
    }
    if (node instanceof List<?> list) {
      list.forEach(value -> collectInternalFileIds(value, fileIds));
    }
  }

  private void enrichFileMetadata(Object node, Map<String, FileMetadata> metadataById) {
    if (node instanceof Map<?, ?> map) {
      Object rawUrl = map.get("url");
      if (rawUrl instanceof String url) {
        String fileId = extractFileId(url);
        // Stored name, type and size overwrite any values already present in the map under those
        // keys.
        FileMetadata metadata = fileId == null ? null : metadataById.get(fileId);
        if (metadata != null) {
          Map<Object, Object> mutableMap = (Map<Object, Object>) map;
          mutableMap.put("name", metadata.getFileName());
          mutableMap.put("type", metadata.getContentType());
          mutableMap.put("sizeBytes", metadata.getSizeBytes());
        }
      }
      map.values().forEach(value -> enrichFileMetadata(value, metadataById));
      return;
    }
    if (node instanceof List<?> list) {
      list.forEach(value -> enrichFileMetadata(value, metadataById));
    }
  }

  /**
   * For example, "/api/v1/files/abc123?x=1" matches the files path at index 4, and the id runs
   * until '?', giving "abc123". "v1/files/abc/raw" matches the start without a slash and gives
   * "abc". "/v1/files/" has nothing after the path and gives null.
   */
  private String extractFileId(String rawUrl) {
    if (rawUrl == null || rawUrl.isBlank()) {
      return null;
    }

    String url = rawUrl.trim();
    int markerIndex = url.indexOf(normalizedFilesApiPath());
    // The files path may also appear at the start without its leading slash
    boolean withoutLeadingSlash = false;
    if (markerIndex < 0) {
      if (!url.startsWith(normalizedFilesApiPathWithoutLeadingSlash())) {
        return null;
      }
      markerIndex = 0;
      withoutLeadingSlash = true;
    }

    int idStart = withoutLeadingSlash
        ? normalizedFilesApiPathWithoutLeadingSlash().length()
        : markerIndex + normalizedFilesApiPath().length();
    if (idStart >= url.length()) {
      return null;
    }

    int idEnd = url.length();
    for (int i = idStart; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c == '/' || c == '?' || c == '#') {
        idEnd = i;
        break;
      }
    }

    String fileId = url.substring(idStart, idEnd).trim();
    // "upload" and "download" in the id position are endpoint names under the files path, not file
    // ids.
    if (fileId.isEmpty() || "upload".equals(fileId) || "download".equals(fileId)) {
      return null;
    }
    return fileId;
  }

  /**
   * A blank setting falls back to "/v1/files/", and the result always starts and ends with a
   * slash; for example, "v1/files" becomes "/v1/files/".
   */
  private String normalizedFilesApiPath() {
    String value = filesApiPath;
    if (value == null || value.isBlank()) {
      value = "/v1/files/";
    }
    value = value.trim();
    if (!value.startsWith("/")) {
      value = "/" + value;
    }
    return value.endsWith("/") ? value : value + "/";
  }

  private String normalizedFilesApiPathWithoutLeadingSlash() {
    return normalizedFilesApiPath().substring(1);
  }
}
