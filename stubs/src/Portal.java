// Stand-in for https://portal.example/rest/...: the business web profile, its logo, banner, social links and activation (out/portal/).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class Portal implements HttpHandler {
    final Path dir;

    public Portal(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = Json.read(exchange);
        request.remove("token");
        switch (exchange.getRequestURI().getPath()) {
            case "/rest/profile" -> {
                if (Json.str(request, "username").isBlank()) {
                    Json.send(exchange, 400, Json.status("error", "The username is required."));
                    return;
                }
                Map<String, Object> profile = load("profile.json");
                profile.putAll(request);
                save("profile.json", profile);
            }
            case "/rest/activation" -> {
                Map<String, Object> profile = load("profile.json");
                profile.put("active", request.get("active"));
                save("profile.json", profile);
            }
            case "/rest/uploadLogo", "/rest/uploadBanner" -> {
                String image = Json.str(request, "image");
                if (image.isEmpty()) {
                    Json.send(exchange, 400, Json.status("error", "The image is missing."));
                    return;
                }
                String name = exchange.getRequestURI().getPath().endsWith("Logo") ? "logo.png" : "banner.jpg";
                Files.write(dir.resolve(name), Base64.getDecoder().decode(image));
            }
            case "/rest/removeImage" -> Files.deleteIfExists(dir.resolve(Json.str(request, "type").equals("logo") ? "logo.png" : "banner.jpg"));
            case "/rest/SocialMedia" -> {
                Map<String, Object> socials = load("socials.json");
                String platform = Json.str(request, "platform");
                // the program sends the url "0" when a link is deleted
                if (Json.str(request, "url").equals("0")) socials.remove(platform);
                else socials.put(platform, Json.str(request, "url"));
                save("socials.json", socials);
            }
            default -> {
                Json.send(exchange, 404, Json.status("error", "Not found"));
                return;
            }
        }
        Json.send(exchange, 200, Json.status("success", null));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> load(String name) throws IOException {
        Path file = dir.resolve(name);
        return Files.exists(file) ? (Map<String, Object>) Json.parse(Files.readString(file)) : new LinkedHashMap<>();
    }

    void save(String name, Map<String, Object> map) throws IOException {
        Files.writeString(dir.resolve(name), Json.write(map));
    }
}
