// Stands in for Google sign-in (accounts.google.com, oauth2.googleapis.com) and Drive v3 (www.googleapis.com): list, resumable upload and download of files kept on disk.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class GoogleStub implements HttpHandler {
    static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    static final Pattern QUERY_ONLY = Pattern.compile("bytes \\*/(\\d+|\\*)");

    final Path files, uploads, tokensFile;
    final SecureRandom random = new SecureRandom();
    // authorization code -> redirect_uri it was issued for
    final Map<String, String> codes = new ConcurrentHashMap<>();
    // issued token -> "access" or "refresh"; kept on disk so a restart does not sign the program out
    final Map<String, Object> tokens;
    // resumable upload id -> name, mimeType, length
    final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public GoogleStub(Path store) throws IOException {
        files = store.resolve("files");
        uploads = store.resolve("uploads");
        tokensFile = store.resolve("tokens.json");
        Files.createDirectories(files);
        Files.createDirectories(uploads);
        tokens = Files.exists(tokensFile) ? (Map<String, Object>) Json.parse(Files.readString(tokensFile)) : new LinkedHashMap<>();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        try {
            switch (host) {
                case "accounts.google.com" -> authorize(exchange, path, query);
                case "oauth2.googleapis.com" -> token(exchange, path);
                case "www.googleapis.com" -> drive(exchange, path, query);
                default -> error(exchange, 404, "NOT_FOUND", "Unknown host " + host);
            }
        } finally {
            exchange.close();
        }
    }

    // the consent page: answers at once with the code, so a browser or curl -L hands it to the program's receiver
    void authorize(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!path.equals("/o/oauth2/auth") && !path.equals("/o/oauth2/v2/auth")) {
            Json.send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            Json.send(exchange, 400, "text/plain; charset=utf-8", "Error 400: invalid_request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = "4/0stub" + randomId(32);
        codes.put(code, redirect);
        StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?')
                .append("code=").append(encode(code)).append("&scope=").append(encode(query.getOrDefault("scope", SCOPE)));
        if (query.containsKey("state"))
            location.append("&state=").append(encode(query.get("state")));
        exchange.getResponseHeaders().set("Location", location.toString());
        String page = "<html><body><a href=\"" + location.toString().replace("&", "&amp;").replace("\"", "&quot;") + "\">Continue</a></body></html>";
        Json.send(exchange, 302, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void token(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/token") || !exchange.getRequestMethod().equals("POST")) {
            error(exchange, 404, "NOT_FOUND", "Not found");
            return;
        }
        Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
        // Any non-empty client_id and client_secret pass here, unlike Google, which rejects a
        // client it has not registered.
        if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
            oauthError(exchange, 401, "invalid_client", "The OAuth client was not found.");
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (form.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                String redirect = codes.remove(form.getOrDefault("code", ""));
                if (redirect == null || !redirect.equals(form.get("redirect_uri"))) {
                    oauthError(exchange, 400, "invalid_grant", "Malformed auth code.");
                    return;
                }
                // Access tokens issued here never expire, because drive checks only the stored
                // kind. Google stops accepting them once the expires_in time has passed.
                reply.put("access_token", issue("ya29.stub", "access"));
                reply.put("expires_in", 3599);
                reply.put("refresh_token", issue("1//0stub", "refresh"));
            }
            case "refresh_token" -> {
                if (!"refresh".equals(tokens.get(form.getOrDefault("refresh_token", "")))) {
                    oauthError(exchange, 400, "invalid_grant", "Token has been expired or revoked.");
                    return;
                }
                reply.put("access_token", issue("ya29.stub", "access"));
                reply.put("expires_in", 3599);
            }
            default -> {
                oauthError(exchange, 400, "unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type"));
                return;
            }
        }
        // The reply always names drive.file, whatever scope was asked for at authorize, whereas
        // Google reports the scopes actually granted.
        reply.put("scope", SCOPE);
        reply.put("token_type", "Bearer");
        Json.send(exchange, 200, reply);
    }

    void drive(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String method = exchange.getRequestMethod();
        // the session address of a resumable upload carries its own authority
        if (path.equals("/upload/drive/v3/files") && query.containsKey("upload_id") && method.equals("PUT")) {
            uploadChunk(exchange, query.get("upload_id"));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !"access".equals(tokens.get(authorization.substring(7)))) {
            error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            return;
        }
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query);
        } else if ((path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) && method.equals("GET")) {
            // the client asks for a file's content (alt=media) under /download/
            String id = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> file = metadata(id);
            if (file == null) {
                error(exchange, 404, "NOT_FOUND", "File not found: " + id + ".");
            } else if ("media".equals(query.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", file.get("mimeType").toString());
                // The whole file is sent with status 200 even when a Range header asks for only
                // part of it, unlike Drive, which serves byte ranges.
                exchange.sendResponseHeaders(200, Files.size(files.resolve(id)));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(files.resolve(id), out);
                }
            } else {
                // All stored metadata plus size is sent and the fields parameter is ignored. By
                // default Drive returns only kind, id, name and mimeType.
                Json.send(exchange, 200, file);
            }
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            if (!"resumable".equals(query.get("uploadType"))) {
                error(exchange, 400, "INVALID_ARGUMENT", "Only uploadType=resumable is served here.");
                return;
            }
            Object parsed = Json.parse(new String(body(exchange), StandardCharsets.UTF_8));
            @SuppressWarnings("unchecked")
            Map<String, Object> meta = parsed instanceof Map ? (Map<String, Object>) parsed : new LinkedHashMap<>();
            Map<String, Object> session = new LinkedHashMap<>();
            // Only name and mimeType are kept from the upload metadata. Parents, description and
            // the other fields Drive would store are dropped.
            session.put("name", meta.getOrDefault("name", "Untitled"));
            String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            session.put("mimeType", meta.getOrDefault("mimeType", type == null ? "application/octet-stream" : type));
            String id = randomId(40);
            sessions.put(id, session);
            Files.write(uploads.resolve(id), new byte[0]);
            exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            Json.send(exchange, 200, "text/plain", new byte[0]);
        } else {
            error(exchange, 404, "NOT_FOUND", "Not found");
        }
    }

    void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<Map<String, Object>> all = new ArrayList<>();
        try (Stream<Path> stream = Files.list(files)) {
            for (Path meta : stream.filter(p -> p.toString().endsWith(".json")).toList()) {
                all.add(metadata(meta.getFileName().toString().replace(".json", "")));
            }
        }
        // Every stored file is returned newest first, and q, orderBy and fields are ignored
        // although Drive applies them. pageToken here is a plain offset into this sorted list.
        all.sort(Comparator.comparing((Map<String, Object> f) -> Instant.parse(f.get("createdTime").toString())).reversed());
        int size = Math.min(Integer.parseInt(query.getOrDefault("pageSize", "100")), 1000);
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("kind", "drive#fileList");
        if (from + size < all.size())
            reply.put("nextPageToken", String.valueOf(from + size));
        reply.put("incompleteSearch", false);
        reply.put("files", all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
        Json.send(exchange, 200, reply);
    }

    void uploadChunk(HttpExchange exchange, String id) throws IOException {
        Map<String, Object> session = sessions.get(id);
        if (session == null) {
            error(exchange, 404, "NOT_FOUND", "No upload session " + id);
            return;
        }
        Path part = uploads.resolve(id);
        long have = Files.size(part);
        String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
        byte[] bytes = body(exchange);
        String total;
        Matcher chunk = RANGE.matcher(range), status = QUERY_ONLY.matcher(range);
        if (chunk.matches()) {
            // a chunk that does not start where the stored part ends is ignored; the 308 below tells the client where to go on
            if (Long.parseLong(chunk.group(1)) == have) {
                Files.write(part, bytes, StandardOpenOption.APPEND);
                have += bytes.length;
            }
            total = chunk.group(3);
        } else if (status.matches()) {
            total = status.group(1);
        } else {
            error(exchange, 400, "INVALID_ARGUMENT", "Bad Content-Range: " + range);
            return;
        }
        if (total.equals("*") || Long.parseLong(total) != have) {
            if (have > 0)
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(id);
        String fileId = "1" + randomId(32);
        Files.move(part, files.resolve(fileId), StandardCopyOption.REPLACE_EXISTING);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("kind", "drive#file");
        meta.put("id", fileId);
        meta.put("name", session.get("name"));
        meta.put("mimeType", session.get("mimeType"));
        meta.put("createdTime", Instant.now().toString());
        Files.writeString(files.resolve(fileId + ".json"), Json.write(meta));
        Json.send(exchange, 200, metadata(fileId));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> metadata(String id) throws IOException {
        if (!id.matches("[A-Za-z0-9_-]+") || !Files.exists(files.resolve(id + ".json")))
            return null;
        Map<String, Object> meta = (Map<String, Object>) Json.parse(Files.readString(files.resolve(id + ".json")));
        // Drive sends int64 values as JSON strings
        meta.put("size", String.valueOf(Files.size(files.resolve(id))));
        return meta;
    }

    String issue(String prefix, String kind) throws IOException {
        String token = prefix + randomId(40);
        tokens.put(token, kind);
        Files.writeString(tokensFile, Json.write(tokens));
        return token;
    }

    String randomId(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length);
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // the API client gzips JSON request bodies
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static void oauthError(HttpExchange exchange, int code, String error, String description) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", error);
        reply.put("error_description", description);
        Json.send(exchange, code, reply);
    }

    static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("code", code);
        inner.put("message", message);
        inner.put("status", status);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", inner);
        Json.send(exchange, code, reply);
    }
}
