// Stand-in for the app's content web service (contents.url): the catalog as a SQLite file, each issue's
// descriptor, search data, thumbnails, pages, articles, tools and extras as zips, single pages, covers, the
// download ticket, and the advertising descriptor and banners, in the formats the app's parsers read.
// The test catalog needs the app's test password. A paid issue's parts are refused (403) unless the request
// carries an authorization that the purchases side granted: its auth_id query parameter, or the ticket header
// got with one.
package host.server;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static host.server.Exchange.utf8;

class ContentService implements Exchange.Handler {

    private static final String ZIP = "application/zip";

    private final ContentFolder content;
    private final PurchasesService purchases;
    /** Tickets handed out, each for one issue code. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    ContentService(ContentFolder content, PurchasesService purchases) {
        this.content = content;
        this.purchases = purchases;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        String path = exchange.path.substring("/contents".length());
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        if (p.length == 2 && p[0].equals("catalog")) {
            catalog(exchange, p[1]);
        } else if (p.length >= 2 && p[0].equals("issue")) {
            issue(exchange, p);
        } else if (p.length == 2 && p[0].equals("authorizationTicket")) {
            ticket(exchange, p[1]);
        } else if (p.length == 3 && p[0].equals("advertising") && p[2].equals("descriptor")) {
            advertisingDescriptor(exchange, p[1]);
        } else if (p.length == 4 && p[0].equals("advertising")) {
            banner(exchange, p[1], p[2], p[3]);
        } else {
            exchange.send(404, null, null);
        }
    }

    private void catalog(Exchange exchange, String appId) throws Exception {
        File script = content.catalogScript(appId);
        if (!script.isFile()) {
            exchange.send(404, null, null);
            return;
        }
        // The test catalog (type=test) is served only with the app's test password, and only it holds the
        // issues marked test.
        boolean test = "test".equals(exchange.query.get("type"));
        String password = test ? content.testPassword(appId) : null;
        if (test && (password == null || !password.equals(exchange.query.get("test_password")))) {
            exchange.send(403, null, null);
            return;
        }
        exchange.send(200, "application/x-sqlite3", content.sqlite(script, test));
    }

    private void issue(Exchange exchange, String[] p) throws Exception {
        ContentFolder.Issue issue = content.findIssue(p[1]);
        if (issue == null) {
            exchange.send(404, null, null);
            return;
        }
        String part = p.length > 2 ? p[2] : "";
        // The descriptor and the covers are open to all: the app shows them before any purchase.
        if (p.length == 2) {
            sqliteZip(exchange, new File(issue.dir, "issue.sql"), "issue.sqlite");
            return;
        }
        if (p.length == 4 && part.equals("cover")) {
            file(exchange, new File(issue.dir, "cover.png"), "image/png");
            return;
        }
        // A single page marked preview in the descriptor is open to all too.
        boolean previewPage = p.length == 6 && part.equals("page") && isPosition(p[3])
                && content.isPreviewPage(issue, Integer.parseInt(p[3]));
        if (!previewPage && !authorized(exchange, issue)) {
            exchange.send(403, null, null);
            return;
        }
        if (p.length == 3 && part.equals("searchdata")) {
            sqliteZip(exchange, new File(issue.dir, "terms.sql"), "terms.sqlite");
        } else if (p.length == 4 && part.equals("raster") && p[3].equals("30")) {
            rasters(exchange, issue);
        } else if (p.length == 4 && part.equals("pages") && p[3].equals("pdf")) {
            pages(exchange, issue);
        } else if (p.length == 3 && part.equals("pdfSize")) {
            // The app takes the Content-Length of this route as the size of the issue's pages: it is the pages zip.
            pages(exchange, issue);
        } else if (p.length == 6 && part.equals("page") && isPosition(p[3])) {
            page(exchange, issue, p[3], p[4], p[5]);
        } else if (p.length == 3 && part.equals("articles")) {
            articles(exchange, issue);
        } else if (p.length == 3 && part.equals("tools")) {
            treeZip(exchange, new File(issue.dir, "tools"), "tools/");
        } else if (p.length == 3 && part.equals("extras")) {
            treeZip(exchange, new File(issue.dir, "extras"), "extras/");
        } else {
            exchange.send(404, null, null);
        }
    }

    private static boolean isPosition(String s) {
        return s.matches("\\d{1,4}");
    }

    /**
     * A free issue is open to all. A paid one needs an authorization granted for its sku (auth_id), or a
     * ticket that was handed out for this issue.
     */
    private boolean authorized(Exchange exchange, ContentFolder.Issue issue) {
        if (issue.free) {
            return true;
        }
        String authId = exchange.query.get("auth_id");
        if (authId != null && purchases.grants(authId, issue.sku)) {
            return true;
        }
        String ticket = exchange.header("ticket");
        return ticket != null && issue.code.equals(tickets.get(ticket));
    }

    /** The download ticket: handed out in the "ticket" header to a request that may download the issue. */
    private void ticket(Exchange exchange, String code) throws Exception {
        ContentFolder.Issue issue = content.findIssue(code);
        if (issue == null) {
            exchange.send(404, null, null);
            return;
        }
        if (!authorized(exchange, issue)) {
            exchange.send(403, null, null);
            return;
        }
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, issue.code);
        exchange.send(200, "text/plain", utf8(ticket), Collections.singletonMap("ticket", ticket));
    }

    private void sqliteZip(Exchange exchange, File script, String name) throws Exception {
        if (!script.isFile()) {
            exchange.send(404, null, null);
            return;
        }
        List<Object[]> entries = new ArrayList<>();
        entries.add(new Object[]{name, content.sqlite(script)});
        exchange.send(200, ZIP, ContentFolder.zip(entries));
    }

    /** The 30 dpi thumbnails, as NNN.jpg: the zip is unpacked into the issue's "30" raster folder. */
    private void rasters(Exchange exchange, ContentFolder.Issue issue) throws IOException {
        List<Object[]> entries = new ArrayList<>();
        File[] pngs = new File(issue.dir, "raster").listFiles((d, name) -> name.endsWith(".png"));
        if (pngs != null) {
            Arrays.sort(pngs);
            for (File png : pngs) {
                entries.add(new Object[]{png.getName().replace(".png", ".jpg"), ContentFolder.jpeg(png)});
            }
        }
        zipOr404(exchange, entries);
    }

    /** The single-page PDFs, as pdf/NNN.pdf: the zip is unpacked into the issue folder. */
    private void pages(Exchange exchange, ContentFolder.Issue issue) throws IOException {
        zipOr404(exchange, ContentFolder.tree(new File(issue.dir, "pages"), "pdf/"));
    }

    /** One page: its PDF (format pdf), or its thumbnail as a JPEG (format jpg, resolution 30). */
    private void page(Exchange exchange, ContentFolder.Issue issue, String position, String format,
            String resolution) throws IOException {
        String name = String.format("%03d", Integer.parseInt(position));
        if (format.equals("pdf")) {
            file(exchange, new File(new File(issue.dir, "pages"), name + ".pdf"), "application/pdf");
        } else if (format.equals("jpg") && resolution.equals("30")) {
            File png = new File(new File(issue.dir, "raster"), name + ".png");
            if (png.isFile()) {
                exchange.send(200, "image/jpeg", ContentFolder.jpeg(png));
            } else {
                exchange.send(404, null, null);
            }
        } else {
            exchange.send(404, null, null);
        }
    }

    /** The articles' bodies, as articles/NNN (the article id, no extension): unpacked into the issue folder. */
    private void articles(Exchange exchange, ContentFolder.Issue issue) throws IOException {
        List<Object[]> entries = new ArrayList<>();
        for (Object[] e : ContentFolder.tree(new File(issue.dir, "articles"), "articles/")) {
            entries.add(new Object[]{((String) e[0]).replaceAll("\\.html$", ""), e[1]});
        }
        zipOr404(exchange, entries);
    }

    private void treeZip(Exchange exchange, File dir, String prefix) throws IOException {
        zipOr404(exchange, ContentFolder.tree(dir, prefix));
    }

    private void zipOr404(Exchange exchange, List<Object[]> entries) throws IOException {
        if (entries.isEmpty()) {
            exchange.send(404, null, null);
        } else {
            exchange.send(200, ZIP, ContentFolder.zip(entries));
        }
    }

    /** The banner sets of the app, with its version in the "v" header (the file's time, in millis). */
    private void advertisingDescriptor(Exchange exchange, String appId) throws IOException {
        File descriptor = content.file("advertising", appId, "descriptor.json");
        if (!descriptor.isFile()) {
            exchange.send(404, null, null);
            return;
        }
        exchange.send(200, "application/json", Files.readAllBytes(descriptor.toPath()),
                Collections.singletonMap("v", String.valueOf(descriptor.lastModified())));
    }

    /** A banner of a set: advertising/{appId}/{set}/{file}.png, whatever the device format and orientation. */
    private void banner(Exchange exchange, String appId, String set, String fileName) throws IOException {
        file(exchange, content.file("advertising", appId, set, fileName + ".png"), "image/png");
    }

    private static void file(Exchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            exchange.send(404, null, null);
            return;
        }
        exchange.send(200, contentType, Files.readAllBytes(file.toPath()));
    }
}
