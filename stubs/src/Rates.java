// Stand-in for https://rates-service.example/rest/updateRate: stores the rates the converter publishes (out/rates.json).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

public class Rates implements HttpHandler {
    final Path file;
    final Map<String, Object> rates = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public Rates(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            rates.putAll((Map<String, Object>) Json.parse(Files.readString(file)));
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/rest/updateRate")) {
            Json.send(exchange, 404, Json.status("error", "Not found"));
            return;
        }
        Map<String, Object> request = Json.read(exchange);
        if (!(request.get("leftone") instanceof Long left) || !(request.get("rightone") instanceof Long right)
                || left <= 0 || right <= 0 || !(request.get("rate") instanceof Number rate) || rate.doubleValue() <= 0) {
            Json.send(exchange, 400, Json.status("error", "leftone, rightone and rate are required."));
            return;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("leftone", left);
        entry.put("rightone", right);
        entry.put("rate", rate.doubleValue());
        entry.put("updated_at", LocalDateTime.now().withNano(0).toString());
        rates.put(left + "-" + right, entry);
        Files.writeString(file, Json.write(rates));
        Json.send(exchange, 200, Json.status("success", null));
    }
}
