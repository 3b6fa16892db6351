// Part of the stand-ins for the Dropbox and OneDrive services (not served here): scales an image
// file down to fit a box and encodes it as JPEG, as both services' thumbnail calls do.
package localcloud;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Thumbnails {
    private Thumbnails() {}

    /** The image scaled to fit width x height (never enlarged), as JPEG; null when not an image. */
    public static byte[] jpeg(File image, int width, int height) throws IOException {
        BufferedImage source = ImageIO.read(image);
        if (source == null) {
            return null;
        }
        double scale = Math.min(1.0, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }
}
