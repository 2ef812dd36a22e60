// Stand-in for https://tile.openstreetmap.org/z/x/y.png (Gluon Maps): every tile is a blank 256x256 PNG.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Tiles implements HttpHandler {
    final byte[] tile;

    public Tiles() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2, 0xEF, 0xE9));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        tile = bytes.toByteArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/\\d+/\\d+/\\d+\\.png")) {
            Json.send(exchange, 404, "text/plain", "Not found".getBytes());
            return;
        }
        // The z, x and y values are ignored, so one pre-encoded image answers every tile, whereas
        // the real server returns that tile's own map area.
        Json.send(exchange, 200, "image/png", tile);
    }
}
