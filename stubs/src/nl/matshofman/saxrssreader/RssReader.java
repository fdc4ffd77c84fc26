/*
 * Stand-in for the saxrssreader library (no registry serves it): fetches an RSS 2.0 feed with an
 * HTTP GET carrying the given headers and parses its items with SAX.
 */
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

    /**
     * Headers and encoding may be null; without an encoding the parser takes the one the XML
     * declares.
     */
    public static RssFeed read(URL url, String encoding, Map<String, String> headers)
            throws SAXException, IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        InputStream in = connection.getInputStream();
        try {
            InputSource source = new InputSource(in);
            if (encoding != null && encoding.length() > 0) {
                source.setEncoding(encoding);
            }
            RssHandler handler = new RssHandler();
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
            return handler.feed;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    /** Collects the channel's items; elements outside an item are skipped. */
    private static class RssHandler extends DefaultHandler {
        final RssFeed feed = new RssFeed();
        private RssItem item;
        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            text.setLength(0);
            if ("item".equals(qName)) {
                item = new RssItem();
            } else if (item != null) {
                if ("enclosure".equals(qName)) {
                    item.setEnclosure(attributes.getValue("url"));
                } else if ("media:content".equals(qName) || "media:thumbnail".equals(qName)) {
                    item.setImage(attributes.getValue("url"));
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            String value = text.toString().trim();
            if ("item".equals(qName)) {
                feed.addRssItem(item);
                item = null;
            } else if ("title".equals(qName)) {
                item.setTitle(value);
            } else if ("link".equals(qName)) {
                item.setLink(value);
            } else if ("description".equals(qName)) {
                item.setDescription(value);
            } else if ("pubDate".equals(qName)) {
                item.setPubDate(value);
            }
            text.setLength(0);
        }
    }
}
