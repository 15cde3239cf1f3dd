/*
 * Part of the service stand-in: draws the images it serves (poster pages, thumbnails, ad art,
 * seeded photos) at start, as plain coloured pictures, and computes their SHA-256.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class Images {
    private Images() {}

    /** A picture of the given size: a solid background in {@code color} with a light band whose place follows {@code mark}. */
    public static byte[] draw(String format, int width, int height, String color, int mark) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int band = Math.max(4, height / 12);
        g.fillRect(width / 10, (band * (2 + mark * 2)) % Math.max(1, height - band), width * 8 / 10, band);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, format, out)) throw new IOException("No writer for " + format);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return out.toByteArray();
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
