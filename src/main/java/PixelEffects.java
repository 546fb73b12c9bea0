public final class PixelEffects {

    /**
     * Moves one 8-bit channel by 8, but only if the result stays within 0..255; otherwise it is
     * unchanged. Growing 250 stays 250; shrinking 5 stays 5.
     */
    private static int shiftChannel(int rgb, int shift, boolean grow) {
        int channel = rgb >> shift & 255;
        if (grow) {
            if (channel + 8 <= 255) {
                channel += 8;
            }
        } else if (channel >= 8) {
            channel -= 8;
        }

        return channel << shift;
    }

    private static int adjustBrightness(int rgb, boolean grow) {
        // Alpha (top byte) is kept as is; only red, green and blue are stepped.
        return rgb & -16777216 | shiftChannel(rgb, 16, grow) | shiftChannel(rgb, 8, grow) | shiftChannel(rgb, 0, grow);
    }

    /**
     * Recolours every non-transparent pixel with a shade that brightens or darkens by 8 per
     * channel on each row; modes 2 and 3 reverse direction at half height.
     */
    public static void applyShading(int[] pixels, int w, int h, int fillRgb, int mode) {
        int rowOff = 0;
        int shade = fillRgb;
        // Modes 0 and 2 darken first; any other mode brightens first.
        boolean grow = mode != 0 && mode != 2;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels with zero alpha become fully transparent (0), not shaded.
                pixels[rowOff + x] = (pixels[rowOff + x] & -16777216) == 0 ? 0 : shade;
            }

            shade = adjustBrightness(shade, grow);
            // With h = 16 the direction flips after row 7, so rows 8 to 15 step the other way.
            if ((mode == 2 || mode == 3) && y == (h >> 1) - 1) {
                grow = !grow;
            }

            rowOff += w;
        }

    }
}
