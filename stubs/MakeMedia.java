// Stand-in for the app's backend service: makes its placeholder media (solid-colour images with a label, a tiny APK).
// Run from the repository root: java stubs/MakeMedia.java stubs/data/media
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class MakeMedia {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args.length > 0 ? args[0] : "stubs/data/media");
        dir.mkdirs();
        image(dir, "adv_splash.png", 180, 320, 0x3F7FBF, "AD 1");
        image(dir, "adv_splash.gif", 180, 320, 0xBF7F3F, "AD 2");
        image(dir, "banner_1.png", 320, 100, 0x4CAF50, "Banner 1");
        image(dir, "banner_2.png", 320, 100, 0x9C27B0, "Banner 2");
        int[] books = {0xE53935, 0x1E88E5, 0xFDD835, 0x43A047};
        for (int i = 0; i < books.length; i++) image(dir, "book_" + (i + 1) + ".png", 120, 160, books[i], "Book " + (i + 1));
        int[] units = {0xFF7043, 0x26A69A, 0x7E57C2, 0x8D6E63};
        for (int i = 0; i < units.length; i++) image(dir, "unit_" + (i + 1) + ".png", 120, 90, units[i], "Unit " + (i + 1));
        // 应用市场的截图（Home）
        image(dir, "song_1.png", 160, 100, 0x5C6BC0, "Songs 1");
        image(dir, "song_2.png", 160, 100, 0x26C6DA, "Songs 2");
        image(dir, "reader_1.png", 160, 100, 0xEC407A, "Reader 1");
        image(dir, "reader_2.png", 160, 100, 0xFFA726, "Reader 2");
        for (String apk : new String[] {"app-100000.apk", "app-100001.apk", "app-100002.apk", "reader-1.apk"}) {
            // Each .apk written here is a zip holding a single README.txt entry, unlike a real
            // Android package, which also carries a manifest and compiled code.
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, apk)))) {
                z.putNextEntry(new ZipEntry("README.txt"));
                z.write(("placeholder package " + apk + "\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
    }

    private static void image(File dir, String name, int w, int h, int rgb, String label) throws Exception {
        BufferedImage img = new BufferedImage(w, h, name.endsWith(".gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 - Math.min(w, h) / 4, h / 2 - Math.min(w, h) / 4 - 12, Math.min(w, h) / 2, Math.min(w, h) / 2);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        int tw = g.getFontMetrics().stringWidth(label);
        g.setColor(Color.BLACK);
        g.drawString(label, (w - tw) / 2, h - 12);
        g.dispose();
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), new File(dir, name));
    }
}
