// Stand-in server: placeholder images for every image path, the drawer's dynamic menu
// (data/menu.json), the horoscope (data/horoscope.json), and the web pages the app loads in
// WebViews.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class StaticService implements StubServer.Service {

    private final byte[] placeholder;
    private final String menu;
    private final String horoscope;

    StaticService() throws Exception {
        placeholder = png(64, 36, 0x99, 0xAA, 0xBB);
        menu = Data.text("menu.json");
        horoscope = Data.text("horoscope.json");
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) {
        String path = request.path.toLowerCase();
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")) {
            // Every image path, on any host, gets the same solid 64×36 PNG. It is labelled
            // image/jpeg unless the path ends in .png, so the bytes need not match the type a real
            // image host sends.
            return new StubServer.Response(200, path.endsWith(".png") ? "image/png" : "image/jpeg", placeholder);
        }
        if (request.host.equals("img.broadcaster.example") && path.endsWith("/app_menu.json")) {
            return StubServer.Response.text(200, "application/json; charset=utf-8", menu);
        }
        if (request.host.equals("api.elsaza.si") && request.path.equals("/horoskop/all")) {
            return StubServer.Response.text(200, "application/json; charset=utf-8", horoscope);
        }
        if (request.host.startsWith("www.") || request.path.startsWith("/zivo") || request.path.equals("/arhiv")) {
            // These pages come back as an empty HTML body, with no content.
            return StubServer.Response.text(200, "text/html; charset=utf-8", "<html><body></body></html>");
        }
        return null;
    }

    /** A solid RGB image (decoders take PNG data whatever the file name says). */
    static byte[] png(int width, int height, int r, int g, int b) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                z.write(0);
                for (int x = 0; x < width; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", raw.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        out.writeInt(body.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
