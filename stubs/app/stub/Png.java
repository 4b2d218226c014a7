// Stand-in for Instagram's image CDN: plain generated PNG placeholders (one colour per name,
// with a lighter band) for the photo URLs the stand-in hands out.
package app.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {
    }

    /** A width x height RGB PNG whose colour comes from name. */
    static byte[] placeholder(String name, int width, int height) {
        // Unlike the CDN, which returns the photo itself, the picture depends only on the name.
        // The name's hash sets red, green and blue each between 64 and 191, and the band is 80
        // brighter, capped at 255.
        int h = name.hashCode();
        int r = 64 + (h & 0x7f);
        int g = 64 + ((h >> 8) & 0x7f);
        int b = 64 + ((h >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_SPEED))) {
                byte[] row = new byte[1 + width * 3];
                byte[] band = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = (byte) r;
                    row[2 + x * 3] = (byte) g;
                    row[3 + x * 3] = (byte) b;
                    band[1 + x * 3] = (byte) Math.min(255, r + 80);
                    band[2 + x * 3] = (byte) Math.min(255, g + 80);
                    band[3 + x * 3] = (byte) Math.min(255, b + 80);
                }
                for (int y = 0; y < height; y++) {
                    boolean inBand = y >= height * 2 / 5 && y < height * 3 / 5;
                    z.write(inBand ? band : row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(width);
            hd.writeInt(height);
            hd.writeByte(8);  // bit depth
            hd.writeByte(2);  // RGB
            hd.writeByte(0);
            hd.writeByte(0);
            hd.writeByte(0);
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
