// Stand-in for the publisher's web site as the app reaches it: the RSS feed (rss.url, /rss/feed.xml) and
// the web pages it opens (/web/*.html: support, marketing, FAQ, privacy, terms; promo.mp4, the video a banner
// plays), served from the content folder.
package host.server;


import java.io.File;
import java.nio.file.Files;


class WebPages implements Exchange.Handler {

    private final File dir;
    private final String context;

    /** Serves the files of the content folder's subfolder of the same name as the context. */
    WebPages(ContentFolder content, String context) {
        this.dir = content.file(context);
        this.context = context;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String name = exchange.path.substring(context.length() + 1);
        File file = new File(dir, name);
        if (!"GET".equals(exchange.method) && !"HEAD".equals(exchange.method)
                || !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
            exchange.send(404, null, null);
            return;
        }
        exchange.send(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml; charset=utf-8";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
