/*
 * Stand-in for the saxrssreader library (no registry serves it): one feed item; any field the
 * item lacks is null.
 */
package nl.matshofman.saxrssreader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssItem {

    /** RFC 822 dates, with and without the day name. */
    private static final String[] DATE_FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm Z" };

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private String title;
    private String link;
    private String description;
    private Date pubDate;
    private String enclosure;
    private String image;

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /** An unreadable date leaves it null. */
    void setPubDate(String value) {
        for (String format : DATE_FORMATS) {
            try {
                pubDate = new SimpleDateFormat(format, Locale.US).parse(value);
                return;
            } catch (ParseException e) {
                // try the next form
            }
        }
    }

    /** The url of the item's enclosure. */
    public String getEnclosure() {
        return enclosure;
    }

    void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    /** The url of the item's media:content or media:thumbnail, else of the first img in its description. */
    public String getImage() {
        if (image == null && description != null) {
            Matcher m = IMG_SRC.matcher(description);
            if (m.find()) {
                return m.group(1);
            }
        }
        return image;
    }

    /** The first media url found is kept. */
    void setImage(String image) {
        if (this.image == null) {
            this.image = image;
        }
    }
}
