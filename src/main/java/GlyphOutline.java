/**
 * Outlines a glyph by copying it into a larger buffer and filling transparent
 * neighbouring pixels with {@link #outlineColor}: mode 4 uses all four sides,
 * modes 0 to 3 a single diagonal neighbour. The original glyph pixels are
 * left untouched.
 * <p>
 * The buffer is two pixels wider and taller than the glyph, leaving a
 * one-pixel margin on every side for the outline.
 */
public final class GlyphOutline {

    public static int[] buffer;
    public static int bufferSize;
    public static int outlineColor = -16777216; // opaque black

    /**
     * The extra 2 gives a one-pixel margin on each side: glyphSize 8 needs a 10x10 buffer.
     */
    private static void allocate(int glyphSize) {
        bufferSize = glyphSize + 2;
        buffer = new int[bufferSize * bufferSize];
    }

    public static void drawOutline(int[] pixels, int glyphSize, int mode) {
        // The size is fixed by the first call, so every call must pass the same glyphSize.
        if (buffer == null) {
            allocate(glyphSize);
        }

        // The buffer is shared between calls and must be cleared of the previous glyph.
        for (int idx = 0; idx < buffer.length; idx++) {
            buffer[idx] = 0;
        }

        int src = 0;
        // Starts at row 1, column 1, inside the margin.
        int dst = bufferSize + 1;

        for (int y = 0; y < glyphSize; y++) {
            for (int x = 0; x < glyphSize; x++) {
                if (pixels[src + x] != 0) {
                    int glyphPos = dst + x;
                    // Glyph pixels are copied unconditionally, so they overwrite any outline
                    // painted earlier by a neighbour.
                    buffer[glyphPos] = pixels[src + x];
                    

                    if (mode == 4) { 
                        paintOutlinePixel(glyphPos - 1);
                        paintOutlinePixel(glyphPos + 1);
                        paintOutlinePixel(glyphPos - bufferSize);
                        paintOutlinePixel(glyphPos + bufferSize);
                        continue;
                    }
                
                    // Modes 0 to 3 paint down-right, down-left, up-left and up-right. The margin
                    // keeps each index inside the buffer.
                    if (mode == 0) {
                        paintOutlinePixel(glyphPos + bufferSize + 1);
                    } else if (mode == 1) {
                       paintOutlinePixel(glyphPos + bufferSize - 1);
                    } else if (mode == 2) {
                       paintOutlinePixel(glyphPos - bufferSize - 1);
                    } else if (mode == 3)
                        paintOutlinePixel(glyphPos - bufferSize + 1);

                }
            }

            src += glyphSize;
            dst += bufferSize;
        }

    }

    private static void paintOutlinePixel(int i) {
        // Only transparent pixels are painted, so glyph pixels already copied keep their colour.
        if ((buffer[i] & -16777216) == 0) {
            buffer[i] = outlineColor;
        }
    }
}
