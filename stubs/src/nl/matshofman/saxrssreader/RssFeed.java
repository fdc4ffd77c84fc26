/*
 * Stand-in for the saxrssreader library (no registry serves it): the items of a parsed feed.
 */
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {

    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
