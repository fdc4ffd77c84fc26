// Stand-in for the app's analytics tracker (tracker.url2): accepts what VPTracker2 posts (application and
// device registration, event packs) and keeps it in memory, where a test can read it.
package host.server;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static host.server.Exchange.utf8;

public class TrackerService implements Exchange.Handler {

    /** One request the tracker received. */
    public static class Post {
        /** The path below the tracker's url, e.g. /registerDevice/ or /send/device/1/app/1/. */
        public final String path;
        /** The query parameters. */
        public final Map<String, String> query;
        /** The body as sent (form-encoded for event packs). */
        public final String body;

        Post(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** A parameter of the query or of the form-encoded body (event packs carry "data"). */
        public String param(String name) {
            String value = query.get(name);
            return value != null ? value : Exchange.parameters(body).get(name);
        }

        @Override
        public String toString() {
            return "POST " + path + " " + query + " " + body;
        }
    }

    private final List<Post> posts = new ArrayList<>();

    synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (!"POST".equals(exchange.method)) {
            exchange.send(404, null, null);
            return;
        }
        String path = exchange.path.substring("/tracker".length());
        String body = new String(exchange.body, StandardCharsets.UTF_8);
        int number;
        synchronized (this) {
            posts.add(new Post(path, exchange.query, body));
            number = posts.size();
        }
        // Registration answers the numeric id the tracker then puts in the event packs' path.
        if (path.startsWith("/registerApplication") || path.startsWith("/registerDevice")) {
            exchange.send(200, "text/plain", utf8(String.valueOf(number)));
        } else {
            exchange.send(200, "text/plain", utf8("OK"));
        }
    }
}
