/*
 * Maps an upload to an ImportType, trying the filename extension first and falling back to
 * substring matches on the lowercased content type; null means unsupported.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.util.Locale;

import org.springframework.web.multipart.MultipartFile;

public class ImportFileTypeResolver {

  private ImportFileTypeResolver() {}

  public static boolean isZip(String filename) {
    return ext(filename).equals("zip");
  }

  /** Returns null if not supported. */
  public static ImportType resolveOrNull(MultipartFile file) {
    if (file == null) return null;

    // The extension wins, so "a.pdf" sent as text/html resolves to PDF.
    ImportType byExt = toImportTypeOrNull(file.getOriginalFilename());
    if (byExt != null) return byExt;

    String ct = file.getContentType();
    if (ct == null) return null;
    ct = ct.toLowerCase(Locale.ROOT);

    // Checks run in order, so a content type containing both "html" and "pdf" yields HTML.
    if (ct.contains("html")) return ImportType.HTML;
    if (ct.contains("pdf")) return ImportType.PDF;

    // WHY: DOCX often comes as application/vnd.openxmlformats-officedocument.wordprocessingml.document
    if (ct.contains("wordprocessingml")) return ImportType.DOCX;

    return null;
  }

  public static ImportType toImportTypeOrNull(String filename) {
    String e = ext(filename);
    return switch (e) {
      case "html", "htm" -> ImportType.HTML;
      case "pdf" -> ImportType.PDF;
      case "docx" -> ImportType.DOCX;
      default -> null;
    };
  }

  private static String ext(String filename) {
    if (filename == null) return "";
    String f = filename.toLowerCase(Locale.ROOT).trim();
    int dot = f.lastIndexOf('.');
    // Only text after the last dot counts: " Report.Tar.ZIP " gives "zip", while no dot or a
    // trailing dot gives "", which no case matches.
    return dot >= 0 ? f.substring(dot + 1) : "";
  }
}
