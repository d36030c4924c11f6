// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import java.util.Base64;
import java.util.Random;

/**
 * The chat captcha's picture: a code of digits drawn with a small bitmap font (no AWT, so it works
 * headless and inside Robolectric), with noise, as a PNG "data:" URL.
 */
final class Captcha {

    private Captcha() {
    }

    /** 5x7 glyphs of 0-9, one string per row, '#' = ink. */
    private static final String[][] DIGITS = {
            {" ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### "},
            {"  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### "},
            {" ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####"},
            {"#####", "   # ", "  #  ", "   # ", "    #", "#   #", " ### "},
            {"   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # "},
            {"#####", "#    ", "#### ", "    #", "    #", "#   #", " ### "},
            {"  ## ", " #   ", "#    ", "#### ", "#   #", "#   #", " ### "},
            {"#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   "},
            {" ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### "},
            {" ### ", "#   #", "#   #", " ####", "    #", "   # ", " ##  "},
    };

    private static final Random RANDOM = new Random();

    /** A random code of n digits. */
    static String code(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    /** "data:image/png;base64,..." of the code drawn on a light background. */
    static String dataUrl(String code) {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(code));
    }

    static byte[] png(String code) {
        int scale = 5;
        int pad = 8;
        int glyphW = 5 * scale;
        int gap = 3 * scale;
        int w = pad * 2 + code.length() * glyphW + (code.length() - 1) * gap;
        int h = pad * 2 + 7 * scale + 2 * scale;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) px[i] = 0xF2F2F2;
        // speckles
        for (int i = 0; i < w * h / 12; i++) px[RANDOM.nextInt(px.length)] = 0xC8C8C8 + RANDOM.nextInt(0x20);
        int x = pad;
        for (int c = 0; c < code.length(); c++) {
            String[] glyph = DIGITS[code.charAt(c) - '0'];
            int ink = (RANDOM.nextInt(0x60) << 16) | (RANDOM.nextInt(0x60) << 8) | RANDOM.nextInt(0x90);
            int y0 = pad + RANDOM.nextInt(2 * scale + 1);
            for (int gy = 0; gy < 7; gy++) {
                for (int gx = 0; gx < 5; gx++) {
                    if (glyph[gy].charAt(gx) != '#') continue;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int px0 = x + gx * scale + dx;
                            int py0 = y0 + gy * scale + dy;
                            if (px0 < w && py0 < h) px[py0 * w + px0] = ink;
                        }
                    }
                }
            }
            x += glyphW + gap;
        }
        // two noise lines across the code
        for (int l = 0; l < 2; l++) {
            int ya = pad + RANDOM.nextInt(h - 2 * pad);
            int yb = pad + RANDOM.nextInt(h - 2 * pad);
            for (int xx = 0; xx < w; xx++) {
                int yy = ya + (yb - ya) * xx / Math.max(1, w - 1);
                if (yy >= 0 && yy < h) px[yy * w + xx] = 0x707070;
            }
        }
        return Png.encode(w, h, px);
    }
}
