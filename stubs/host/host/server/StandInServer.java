// Stand-in for the app's web services: the content service (catalog, issues, covers, tickets, advertising),
// the purchases service, the sign-in service, the tracker, the RSS feed and the web pages, all on
// http://127.0.0.1:8765 as viewerplus_configuration.json names them. It runs inside the JVM of the start
// command and of the tests, and serves what it builds from the content folder stubs/content.
package host.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8765;

    private static StandInServer running;
    private static final String HANDOFF = "host.server.StandInServer.stop";

    private final ServerSocket socket;
    private final ExecutorService executor;
    /** The services by the first segment of the path. */
    private final Map<String, Exchange.Handler> services = new LinkedHashMap<>();
    final ContentFolder content;
    final PurchasesService purchases;
    final TrackerService tracker;

    private StandInServer(File contentDir) throws IOException {
        content = new ContentFolder(contentDir);
        purchases = new PurchasesService(content);
        tracker = new TrackerService();
        services.put("contents", new ContentService(content, purchases));
        services.put("purchases", purchases);
        services.put("users", new UsersService());
        services.put("tracker", tracker);
        services.put("rss", new WebPages(content, "rss"));
        services.put("web", new WebPages(content, "web"));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        socket = new ServerSocket(PORT, 50, InetAddress.getByName(HOST));
        executor.execute(this::accept);
    }

    /** Starts the server on 127.0.0.1:8765 with the content folder stubs/content, or returns the one running. */
    public static synchronized StandInServer start() {
        if (running == null) {
            // a copy of this class in another Robolectric sandbox of the same JVM may hold the port: stop it
            Object other = System.getProperties().get(HANDOFF);
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            try {
                running = new StandInServer(new File("stubs/content"));
                final StandInServer started = running;
                System.getProperties().put(HANDOFF, (Runnable) started::stop);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** Stops the server; what it granted and received goes with it. */
    public void stop() {
        synchronized (StandInServer.class) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Grants the purchase of the given sku, as the purchases side does once a store has been paid, and
     * returns the authorization id. getAuthorizations answers it from then on, and the content service
     * serves the paid issue with that sku to requests that carry it (auth_id) or a ticket got with it.
     */
    public static String grantAuthorization(String sku) {
        return start().purchases.grant(sku);
    }

    /** Sends the answers' bodies at the given bytes per second, as a slow connection would; 0 sends them at once. */
    public static void throttle(int bytesPerSecond) {
        Exchange.bytesPerSecond = bytesPerSecond;
    }

    /** What the tracker received, oldest first. */
    public static List<TrackerService.Post> trackerPosts() {
        return start().tracker.posts();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                executor.execute(() -> serve(connection));
            } catch (SocketException e) {
                // closed by stop()
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** One request per connection: the answer says Connection: close. */
    private void serve(Socket connection) {
        try (Socket c = connection) {
            c.setSoTimeout(20000);
            Exchange exchange = Exchange.read(c);
            if (exchange == null) {
                return;
            }
            String first = exchange.path.replaceAll("^/+", "").split("/")[0];
            Exchange.Handler service = services.get(first);
            try {
                if (service == null) {
                    exchange.send(404, null, null);
                } else {
                    service.handle(exchange);
                    // a service that gave no answer has nothing at that path
                    exchange.send(404, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.send(500, null, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
