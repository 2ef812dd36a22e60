// Stand-in for https://mail.sanctions-vendor.example/rest/sanctions-list: the lists the sanction search covers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SanctionSources implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/rest/sanctions-list")) {
            Json.send(exchange, 404, Json.status("error", "Not found"));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (String[] source : Sanctions.SOURCES) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", source[0]);
            item.put("description", source[1]);
            list.add(item);
        }
        Json.send(exchange, 200, list);
    }
}
