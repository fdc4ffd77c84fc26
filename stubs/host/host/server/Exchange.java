// Part of the stand-in for the app's web services: one HTTP/1.1 request and its answer, read from and
// written to the connection by hand so that response header names go out exactly as written. The app reads
// response headers into a case-sensitive map ("ticket", "v"), which com.sun.net.httpserver would send as
// "Ticket" and "V".
package host.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

class Exchange {

    /** A service of the stand-in: answers the requests under its path. */
    interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    final String method;
    /** The path, without the query. */
    final String path;
    final String rawQuery;
    final Map<String, String> query;
    private final Map<String, String> headers = new LinkedHashMap<>();
    final byte[] body;
    private final Socket socket;
    private boolean sent;

    private Exchange(Socket socket, String method, String target, InputStream in) throws IOException {
        this.socket = socket;
        this.method = method;
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.rawQuery = q < 0 ? null : target.substring(q + 1);
        this.query = parameters(rawQuery);
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        String length = headers.get("content-length");
        // The app's HTTP client asks before sending a POST body (Expect: 100-continue) and waits a while
        // for the go-ahead, as a web server gives it.
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        }
        this.body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    /** Reads one request from the connection; null when the client sent none. */
    static Exchange read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String requestLine = readLine(in);
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        return new Exchange(socket, parts[0], parts[1], in);
    }

    /** A request header, whatever the case of its name. */
    String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /** Answers with the body; a HEAD request gets the same status and Content-Length, without the body. */
    void send(int code, String contentType, byte[] body) throws IOException {
        send(code, contentType, body, null);
    }

    void send(int code, String contentType, byte[] body, Map<String, String> extraHeaders) throws IOException {
        if (sent) {
            return;
        }
        sent = true;
        if (body == null) {
            body = new byte[0];
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        // Head and body leave together, as a server's small answers do: the app reads some bodies only
        // from what arrived with the head (VPReceiptManager.getActiveSubscriptions).
        OutputStream out = new java.io.BufferedOutputStream(socket.getOutputStream(), 16384);
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) {
            writeBody(out, body);
        }
        out.flush();
    }

    /** Bytes per second of the answers' bodies, as a slow connection gives them; 0 sends at once. */
    static volatile int bytesPerSecond = 0;

    private static void writeBody(OutputStream out, byte[] body) throws IOException {
        int rate = bytesPerSecond;
        if (rate <= 0) {
            out.write(body);
            return;
        }
        int chunk = Math.max(1, rate / 10);
        for (int off = 0; off < body.length; off += chunk) {
            out.write(body, off, Math.min(chunk, body.length - off));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Parameters as the app writes them: name=value joined by '&'. */
    static Map<String, String> parameters(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
