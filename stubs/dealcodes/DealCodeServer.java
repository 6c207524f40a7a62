// A small working replacement of the deal-code server, which can't be had here. On 127.0.0.1 and a
// free port it answers GET <url()>?item_id=ID with {"codes":[...]}, that item's deal codes from the
// table its caller gives it; an unknown item gets an empty list, a request without an item 400.
package dealcodes;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class DealCodeServer implements AutoCloseable {
    private final HttpServer server;

    public DealCodeServer(Map<String, List<String>> codesByItem) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getdealcodes", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String item = query != null && query.startsWith("item_id=") ? query.substring("item_id=".length()) : "";
            if (item.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            StringBuilder json = new StringBuilder("{\"codes\":[");
            for (String code : codesByItem.getOrDefault(item, List.of())) {
                json.append(json.charAt(json.length() - 1) == '[' ? "\"" : ",\"").append(code).append('"');
            }
            byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/getdealcodes";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
