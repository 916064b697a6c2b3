/*
 * Parses a small link document with CentralRedirectorXMLHandler through a namespace-aware SAX
 * reader and checks the data set it returns. Only the links group whose name matches the
 * application given to the handler is used, and each known link name fills its own URL. Link text
 * delivered in several character callbacks must be joined into one value.
 */
package com.fennolor.ossrv.webredirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CentralRedirectorXMLHandlerTest {

    /**
     * OtherApp also has a Resources link, so a group mismatch would show up in getResourcesUrl.
     * The Unknown link matches no URL field.
     */
    private static final String XML =
            "<central>"
          + "<links name=\"OtherApp\"><link name=\"Resources\">http://127.0.0.1/other</link></links>"
          + "<links name=\"X7\">"
          + "<link name=\"Videos\">http://127.0.0.1/videos</link>"
          + "<link name=\"FAQ\">http://127.0.0.1/faq</link>"
          + "<link name=\"Resources\">http://127.0.0.1/resources</link>"
          + "<link name=\"Unknown\">http://127.0.0.1/unknown</link>"
          + "</links>"
          + "</central>";

    private CentralRedirectorXMLDataSet parse(String appName) throws Exception {
        return parse(appName, XML);
    }

    /**
     * The handler collects the data during parse, so getParsedData is read only after parse
     * returns.
     */
    private CentralRedirectorXMLDataSet parse(String appName, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        CentralRedirectorXMLHandler handler = new CentralRedirectorXMLHandler(appName);
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getParsedData();
    }

    @Test
    public void yieldsTheLinksOfTheNamedApplicationOnly() throws Exception {
        CentralRedirectorXMLDataSet data = parse("X7");
        assertEquals("http://127.0.0.1/videos", data.getVideoUrl());
        assertEquals("http://127.0.0.1/faq", data.getFAQUrl());
        assertEquals("http://127.0.0.1/resources", data.getResourcesUrl());
        // X7 has no link for this field, so it stays null.
        assertNull(data.getMicLocationUrl());
    }

    @Test
    public void keepsTheWholeLinkWhenItsTextComesInSeveralChunks() throws Exception {
        // The SAX parser may report the text before the entity, the entity and the text after it
        // as separate character callbacks.
        CentralRedirectorXMLDataSet data = parse("X7", "<central><links name=\"X7\">"
                + "<link name=\"FAQ\">http://127.0.0.1/faq?a=1&amp;b=2</link>"
                + "</links></central>");
        // The entity is decoded, and all three parts must be joined.
        assertEquals("http://127.0.0.1/faq?a=1&b=2", data.getFAQUrl());
    }
}
