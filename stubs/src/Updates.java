// Stand-in for https://updates.example: the latest version (updates/lastversion.json), its zip (updates/latest/) and the crash-log upload (out/app-logs.txt).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Updates implements HttpHandler {
    final Path files, logs;

    public Updates(Path files, Path logs) {
        this.files = files;
        this.logs = logs;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath()) {
            case "/rest/lastversion" -> {
                exchange.getRequestBody().readAllBytes();
                Json.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(files.resolve("lastversion.json")));
            }
            case "/update/version/latest" -> Json.send(exchange, 200, "application/zip", zip(files.resolve("latest")));
            case "/rest/log" -> {
                Map<String, Object> request = Json.read(exchange);
                String entry = LocalDateTime.now().withNano(0) + "\ttype " + Json.str(request, "type") + "\t" + Json.str(request, "log") + System.lineSeparator();
                synchronized (this) {
                    Files.writeString(logs, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                Json.send(exchange, 200, Json.status("success", null));
            }
            default -> Json.send(exchange, 404, Json.status("error", "Not found"));
        }
    }

    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> list = walk.filter(Files::isRegularFile).sorted().toList();
            for (Path file : list) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
