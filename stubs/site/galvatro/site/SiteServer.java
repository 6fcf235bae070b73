// Stand-in for the club's site, which can't be had here: a small server on this machine (the JDK's HttpServer)
// at the address that the app's Domain and GeneralDomain name, doing the work of the handlers that the app calls.
// It keeps what it received for its caller.
package galvatro.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteServer implements AutoCloseable {
    /** The push token registered for each device, by its headers "trg/tri". */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Deliveries confirmed by pushed.ashx, as "t,i". */
    public final List<String> delivered = new CopyOnWriteArrayList<>();
    /** Errors reported to mobileapperror.ashx. */
    public final List<String> errors = new CopyOnWriteArrayList<>();
    /** Every request received: path and query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public SiteServer(String address) throws IOException {
        URI uri = URI.create(address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }

        int status = 200;
        String answer = "";
        String path = uri.getPath();
        if (path.equals("/handlers/mobileapptoken.ashx") && query.containsKey("t")) {
            String device = exchange.getRequestHeaders().getFirst("trg") + "/" + exchange.getRequestHeaders().getFirst("tri");
            tokens.put(device, query.get("t"));
            answer = query.get("t");
        } else if (path.equals("/handlers/pushed.ashx") && query.containsKey("t") && query.containsKey("i"))
            delivered.add(query.get("t") + "," + query.get("i"));
        else if (path.equals("/handlers/mobileapperror.ashx") && query.containsKey("e"))
            errors.add(query.get("e"));
        else {
            status = path.startsWith("/handlers/") ? 400 : 404;
            answer = "Not a request of the site";
        }

        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() { server.stop(0); }
}
