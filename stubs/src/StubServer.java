// Stand-in for the program's online services: one HTTPS server on 127.0.0.1:443 that hands each request to the handler of its Host.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Started by stubs/start from the stubs folder: StubServer [fintracClientId fintracClientSecret]
public class StubServer {
    public static void main(String[] args) throws Exception {
        Path out = Path.of("out").toAbsolutePath();
        String clientId = args.length >= 2 ? args[0] : env("FINTRAC_CLIENT_ID", "elvitia");
        String clientSecret = args.length >= 2 ? args[1] : env("FINTRAC_CLIENT_SECRET", "elvitia-secret");

        Map<String, HttpHandler> hosts = new HashMap<>();
        hosts.put("api.example", new Sanctions());
        hosts.put("mail.sanctions-vendor.example", new SanctionSources());
        hosts.put("chat-service.example", new Chat());
        hosts.put("rates-service.example", new Rates(out.resolve("rates.json")));
        hosts.put("portal.example", new Portal(out.resolve("portal")));
        hosts.put("updates.example", new Updates(Path.of("updates").toAbsolutePath(), out.resolve("app-logs.txt")));
        hosts.put("tile.openstreetmap.org", new Tiles());
        hosts.put("api.fintrac-canafe.gc.ca", new Fintrac(clientId, clientSecret));
        GoogleStub google = new GoogleStub(out.resolve("google"));
        for (String host : GOOGLE_HOSTS) {
            hosts.put(host, google);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(out.resolve("server.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> route(hosts, exchange));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in server on https://127.0.0.1:443 for " + hosts.keySet());
    }

    static final String[] GOOGLE_HOSTS = {"accounts.google.com", "oauth2.googleapis.com", "www.googleapis.com"};

    static void route(Map<String, HttpHandler> hosts, HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI());
        try (exchange) {
            HttpHandler handler = hosts.get(host);
            if (handler == null) {
                Json.send(exchange, 404, Json.status("error", "No stand-in for " + host));
                return;
            }
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Json.send(exchange, 400, Json.status("error", String.valueOf(e.getMessage())));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
