/*
 * Stand-in for the team export server: a small HTTP server on the loopback address that answers
 * /export/team/<id>/wedstrijden.ics with the iCalendar text its caller holds for that team, 404 for
 * a team it has none for, and keeps the request headers it got. Built with the tests only.
 */
package exportserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportServer {
    private static final Pattern PATH = Pattern.compile("/export/team/([^/]+)/wedstrijden\\.ics");

    /** iCalendar text per team id. */
    public final Map<String, String> teams = new ConcurrentHashMap<>();
    /** The headers of each request, in the order they came. */
    public final List<Headers> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public ExportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/export/team/", this::handle);
        server.start();
    }

    /** The base address, as SyncAdapter.EXPORT_URL takes it. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestHeaders());
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        String body = matcher.matches() ? teams.get(matcher.group(1)) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
