// Part of the stand-in for the app's web service (used by tests and for running the app locally):
// writes its PNG images (vehicle icons, WMS map tiles) without java.awt.
package server;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    interface Pixels {
        int argb(int x, int y);
    }

    /** A 32 x 32 filled circle on a transparent background: blue for a car, orange for a personal unit. */
    static byte[] icon(int druh) {
        int colour = druh == 1 ? 0xFFEF6C00 : druh == 0 ? 0xFF1565C0 : 0xFF757575;
        return encode(32, 32, (x, y) -> Math.hypot(x - 15.5, y - 15.5) <= 14 ? colour : 0);
    }

    /** A light background with a faint grid every 32 pixels. */
    static byte[] map(int width, int height) {
        return encode(width, height, (x, y) -> x % 32 == 0 || y % 32 == 0 ? 0xFFDEDAD2 : 0xFFF4F1EA);
    }

    static byte[] encode(int width, int height, Pixels pixels) {
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (OutputStream z = new DeflaterOutputStream(idat)) {
                byte[] row = new byte[1 + 4 * width];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = pixels.argb(x, y);
                        row[1 + 4 * x] = (byte) (c >> 16);
                        row[2 + 4 * x] = (byte) (c >> 8);
                        row[3 + 4 * x] = (byte) c;
                        row[4 + 4 * x] = (byte) (c >>> 24);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 6, 0, 0, 0});
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
