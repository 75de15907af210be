/*
 * Stand-in, not iText: a minimal replacement of com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever
 * (iText is AGPL and is not used here). HtmlConverter (stubs/itext) asks it for every resource the HTML names;
 * null means "not available". Part of the stubs/itext source root (see README, "Stand-ins").
 */
package com.itextpdf.styledxmlparser.resolver.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IResourceRetriever {

    InputStream getInputStreamByUrl(URL url) throws IOException;

    byte[] getByteArrayByUrl(URL url) throws IOException;
}
