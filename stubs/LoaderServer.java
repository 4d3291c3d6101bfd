/*
 * Stand-in for the licence loader's server, which can't be had. A small HTTP server on
 * localhost, on the JDK's com.sun.net.httpserver. It never grants a licence.
 *
 * Run: java stubs/LoaderServer.java 8765
 *
 * Its replies are pages in AppLoader's line format: one item a line, fields split by '|':
 *   link|url|label[|payload]     form|method|url     field|name|label[|password]
 *   submit|label                 user|name|id|token  grant
 * Any other line is plain text.
 *
 *   POST /check    the licence check: always refused
 *   GET  /help     help text and a link to the community page
 *   GET  /community  community text and a link to the help page
 *   GET  /login    the sign-in form: a name and a password, posted to /signin
 *   POST /signin   refuses an empty name with a message; else carries the user
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LoaderServer {

    private static final AtomicInteger users = new AtomicInteger();

    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LoaderServer::handle);
        server.start();
        System.out.println("Loader server on http://localhost:" + port + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        Map<String, String> form = fields(ex);
        String page;
        if (path.equals("/check")) {
            page = "The licence for this copy could not be confirmed (key " + form.get("key") + ").\n"
                    + "The game can't start.\n"
                    + "link|" + base + "help|Help";
        } else if (path.equals("/help")) {
            page = "Pocket Bowling help\n"
                    + "Start checks your licence and starts the game. Sign in to be greeted by name.\n"
                    + "link|" + base + "community|Community";
        } else if (path.equals("/community")) {
            page = "Pocket Bowling community\n"
                    + "Share your best games with other bowlers.\n"
                    + "link|" + base + "help|Help";
        } else if (path.equals("/login")) {
            page = "Sign in\n" + signInForm(base);
        } else if (path.equals("/signin")) {
            String name = form.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                page = "A name is needed to sign in.\n" + signInForm(base);
            } else {
                page = "user|" + name + "|" + users.incrementAndGet() + "|" + Long.toHexString(random.nextLong()) + "\n"
                        + "Signed in as " + name + ".";
            }
        } else {
            reply(ex, 404, "Not found");
            return;
        }
        reply(ex, 200, page);
    }

    private static String signInForm(String base) {
        return "form|post|" + base + "signin\n"
                + "field|name|Name\n"
                + "field|password|Password|password\n"
                + "submit|Sign in";
    }

    /**
     * The request's form fields, from the query string and a urlencoded body.
     */
    private static Map<String, String> fields(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        String all = (query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8);
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
