/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.html2pdf.HtmlConverter (iText is AGPL and is not used
 * here). convertToPdf hands the real work to openhtmltopdf (com.openhtmltopdf:openhtmltopdf-pdfbox, LGPL, on PDFBox):
 * the HTML is parsed with jsoup, the fonts of the FontProvider's FontSet are registered under the family names read
 * from the font files (also as last-resort fallbacks, the default family first, so e.g. emoji find a glyph), the
 * default family applies where the document names none, and every resource URL (images, style sheets) is read
 * through the IResourceRetriever only; what it does not give is left out. Part of the stubs/itext source root
 * (see README, "Stand-ins").
 */
package com.itextpdf.html2pdf;

import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSet;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;
import com.openhtmltopdf.extend.FSStream;
import com.openhtmltopdf.extend.FSStreamFactory;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FSFontUseCase;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;

public final class HtmlConverter {

    private HtmlConverter() {
    }

    public static void convertToPdf(String html, OutputStream pdfStream, ConverterProperties properties) {
        final ConverterProperties props = properties == null ? new ConverterProperties() : properties;
        final String baseUri = props.getBaseUri() == null ? "" : props.getBaseUri();

        final Document doc = Jsoup.parse(html, baseUri);
        final PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();

        // With no FontProvider no fonts are registered, so only openhtmltopdf's built-in fonts
        // apply; iText then uses a default font provider of its own.
        final FontProvider fontProvider = props.getFontProvider();
        if (fontProvider != null) {
            final String defaultFamily = fontProvider.getDefaultFontFamily();
            if (defaultFamily != null && !defaultFamily.isBlank()) {
                // User-agent-like default: the document's own font-family rules come later and win.
                doc.head().prependElement("style")
                        .appendText("html { font-family: \"" + defaultFamily.replace("\"", "") + "\"; }");
            }
            registerFonts(builder, fontProvider.getFontSet(), defaultFamily);
        }

        // With no retriever these URLs are loaded by openhtmltopdf itself, unlike iText, which
        // then uses its default resource retriever.
        final IResourceRetriever retriever = props.getResourceRetriever();
        if (retriever != null) {
            builder.useProtocolsStreamImplementation(new RetrieverStreamFactory(retriever),
                    "http", "https", "file", "jar", "ftp");
        }

        builder.withW3cDocument(new W3CDom().fromJsoup(doc), baseUri);
        builder.toStream(pdfStream);
        try {
            builder.run();
        } catch (IOException e) {
            throw new UncheckedIOException("HTML to PDF conversion failed", e);
        }
    }

    private static void registerFonts(PdfRendererBuilder builder, FontSet fontSet, String defaultFamily) {
        if (fontSet == null) return;
        final List<FontSet.FontEntry> ordered = new ArrayList<>();
        for (FontSet.FontEntry font : fontSet.getFonts()) {
            if (font.family().equalsIgnoreCase(defaultFamily)) ordered.add(font);
        }
        for (FontSet.FontEntry font : fontSet.getFonts()) {
            if (!font.family().equalsIgnoreCase(defaultFamily)) ordered.add(font);
        }
        // Registered once per use: openhtmltopdf 1.0.10 does not match a font by family name when one
        // registration carries both DOCUMENT and FALLBACK_FINAL.
        for (FontSet.FontEntry font : ordered) {
            useFont(builder, font, FSFontUseCase.DOCUMENT);
        }
        for (FontSet.FontEntry font : ordered) {
            useFont(builder, font, FSFontUseCase.FALLBACK_FINAL);
        }
    }

    private static void useFont(PdfRendererBuilder builder, FontSet.FontEntry font, FSFontUseCase useCase) {
        final byte[] data = font.data();
        builder.useFont(() -> new ByteArrayInputStream(data), font.family(), font.weight(),
                font.italic() ? FontStyle.ITALIC : FontStyle.NORMAL, true, EnumSet.of(useCase));
    }

    /** Reads every resource URL through the IResourceRetriever; null (not available) when it gives nothing. */
    private static final class RetrieverStreamFactory implements FSStreamFactory {

        private final IResourceRetriever retriever;

        private RetrieverStreamFactory(IResourceRetriever retriever) {
            this.retriever = retriever;
        }

        @Override
        public FSStream getUrl(String url) {
            return new FSStream() {
                @Override
                public InputStream getStream() {
                    try {
                        return retriever.getInputStreamByUrl(new URL(url));
                    } catch (IOException | RuntimeException e) {
                        return null;
                    }
                }

                @Override
                public Reader getReader() {
                    final InputStream stream = getStream();
                    return stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8);
                }
            };
        }
    }
}
