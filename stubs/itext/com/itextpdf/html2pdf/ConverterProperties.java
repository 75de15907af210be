/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.html2pdf.ConverterProperties (iText is AGPL and is not
 * used here). Holds what HtmlConverter (stubs/itext) needs: base URI, resource retriever and font provider.
 * Part of the stubs/itext source root (see README, "Stand-ins").
 */
package com.itextpdf.html2pdf;

import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;

public class ConverterProperties {

    private String baseUri = "";
    private IResourceRetriever resourceRetriever;
    private FontProvider fontProvider;

    public ConverterProperties setBaseUri(String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    public ConverterProperties setResourceRetriever(IResourceRetriever resourceRetriever) {
        this.resourceRetriever = resourceRetriever;
        return this;
    }

    public ConverterProperties setFontProvider(FontProvider fontProvider) {
        this.fontProvider = fontProvider;
        return this;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public IResourceRetriever getResourceRetriever() {
        return resourceRetriever;
    }

    public FontProvider getFontProvider() {
        return fontProvider;
    }
}
