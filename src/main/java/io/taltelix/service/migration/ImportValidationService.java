/*
 * Checks that uploaded DOCX or PDF bytes can actually be opened by Apache POI or PDFBox before an
 * import proceeds. validateOrThrow picks the check by import type, and each check turns any parse
 * failure into an ImportValidationException carrying a fixed user message, an error code and the
 * cause. Other import types pass unchecked, and the filename argument is not used.
 */
package io.taltelix.service.migration;

import io.taltelix.model.enums.ImportType;

import java.io.ByteArrayInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.stereotype.Service;

@Service
public class ImportValidationService {

    private static final String DOCX_INVALID_MESSAGE =
            "Invalid DOCX file. Please upload a valid .docx document.";
    private static final String DOCX_INVALID_CODE = "ERR_IMPORT_DOCX_INVALID";

    private static final String PDF_INVALID_MESSAGE =
            "Invalid PDF file. Please upload a valid .pdf document.";
    private static final String PDF_INVALID_CODE = "ERR_IMPORT_PDF_INVALID";

    public void validateOrThrow(ImportType type, byte[] bytes, String originalFilename) {
        // A null type or null bytes returns without any check, so neither case ever raises here.
        if (type == null || bytes == null) return;

        if (type == ImportType.DOCX) {
            validateDocx(bytes);
            return;
        }

        if (type == ImportType.PDF) {
            validatePdf(bytes);
        }
    }

    private void validateDocx(byte[] bytes) {
        try {
            XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(bytes));
            doc.close();
        } catch (Exception ex) {
            // Catching Exception means any failure while opening the stream, including runtime
            // errors inside POI, maps to the DOCX code.
            throw new ImportValidationException(DOCX_INVALID_MESSAGE, DOCX_INVALID_CODE, ex);
        }
    }

    private void validatePdf(byte[] bytes) {
        try (PDDocument ignored = PDDocument.load(bytes)) {
            // ok
        } catch (Exception ex) {
            throw new ImportValidationException(PDF_INVALID_MESSAGE, PDF_INVALID_CODE, ex);
        }
    }
}
