import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Compact bitmap font renderer for J2ME LCDUI.
 * <p>
 * Each glyph is stored as {@code glyphSize} row bitmaps, 16-bit when the glyph is at most 16px
 * wide and 32-bit otherwise. A character's rows start at {@code index * glyphSize} in the row
 * array, where {@code index} is its position in {@link #chars}.
 * <p>
 * Two drawing paths exist:
 * <ul>
 *   <li><b>Direct row fill:</b> each row is drawn as runs of {@code fillRect} in the current
 *       colour.</li>
 *   <li><b>Buffered RGB:</b> used when {@link #useBuffer} is set; the glyph is rasterized into
 *       the ARGB {@link #glyphBuffer}, optionally shaded by {@link PixelEffects#applyShading}
 *       and outlined by {@link GlyphOutline}, then drawn via {@code drawRGB}.</li>
 * </ul>
 */
public final class BitmapFont {

    public int glyphSize;
    public char[] chars;
    public short[] rows16;
    public int[] rows32;
    public boolean loaded;
    public boolean is16Bit;
    public int[] glyphBuffer;
    public int rowBits;

    public boolean useBuffer = false;

    /**
     * available() may throw or return 0, so a 30000-byte buffer is used instead. Reads go on until
     * the stream ends, as one read may return fewer bytes and available() may understate the size.
     */
    public final void load(InputStream stream) throws IOException {
        int estimatedSize;
        try {
            estimatedSize = stream.available();
        } catch (Exception ex) {
            estimatedSize = 30000;
        }

        if (estimatedSize <= 0) {
            estimatedSize = 30000;
        }

        byte[] data = new byte[estimatedSize];
        ByteArrayOutputStream collected = new ByteArrayOutputStream(estimatedSize);
        for (int count; (count = stream.read(data)) > 0;) {
            collected.write(data, 0, count);
        }
        parse(collected.toByteArray());
    }

    /**
     * Parses a packed bitmap-font block. Layout:
     * <pre>
     *   int   glyphSize   // pixels per side (rows read == glyphSize)
     *   int   charCount
     *   char  chars[charCount]  // character for each index
     *   rows  data         // charCount * glyphSize rows, 16-bit if glyphSize <= 16 else 32-bit
     * </pre>
     * The font is marked loaded only if the full row data was available.
     */
    private final void parse(byte[] data) {
        ByteReader reader = new ByteReader(data);
        this.glyphSize = reader.readInt();

        int charCount = reader.readInt();
        this.chars = new char[charCount];

        for (int i = 0; i < charCount; i++) {
            this.chars[i] = reader.readChar();
        }

        this.is16Bit = this.glyphSize <= 16;
        this.rowBits = this.is16Bit ? 16 : 32;

        byte[] rowData = new byte[charCount * this.glyphSize * (this.is16Bit ? 2 : 4)];
        // readInto returns only the bytes still available, so a short block leaves loaded false.
        this.loaded = reader.readInto(rowData) == rowData.length;
        reader.release();

        if (this.is16Bit) {
            this.rows16 = ByteArrayConverter.toShortArray(rowData);
        } else {
            this.rows32 = ByteArrayConverter.toIntArray(rowData);
        }

        // glyphBuffer is allocated only here, so useBuffer must be set before load for buffered
        // drawing to work.
        if (useBuffer) {
            this.glyphBuffer = new int[this.glyphSize * this.glyphSize];
        }
    }

    /**
     * Maps a character to its row-data offset (character index * glyphSize), or -1 if the
     * character isn't in the font.
     */
    private int rowOffsetOf(char c) {
        int charIndex = -1;

        for (int i = 0; i < this.chars.length; i++) {
            if (this.chars[i] == c) {
                charIndex = i;
                break;
            }
        }

        // Index 0 already gives offset 0; -1 (not found) is passed through unchanged.
        if (charIndex > 0) {
            charIndex *= this.glyphSize;
        }

        return charIndex;
    }

    /**
     * Draws one row bitmap as a sequence of horizontal runs (contiguous set bits collapsed into a
     * single {@code fillRect}).
     */
    private void drawRowBits(Graphics g, int rowData, int dx, int dy) {
        int runLength = 0;
        int runStart = 0;

        // Bit n maps to x = dx + n, so bit 0 is the leftmost pixel. Sign extension of rows16 does
        // no harm, because only bits below rowBits are tested. Example: 0b0110 draws one run at dx
        // + 1, width 2.
        for (int bit = 0; bit < this.rowBits; bit++) {
            if ((rowData & 1 << bit) != 0) {
                if (runLength++ == 0) {
                    runStart = bit;
                }

                // A run that reaches the last bit has no clear bit after it, so it is flushed
                // here.
                if (bit >= this.rowBits - 1) {
                    g.fillRect(dx + runStart, dy, runLength, 1);
                }
            } else if (runLength > 0) {
                g.fillRect(dx + runStart, dy, runLength, 1);
                runLength = 0;
            }
        }
    }

    /**
     * Direct row fill: draws {@code glyphSize} rows starting at row-data index
     * {@code firstRow}, top to bottom.
     */
    private void drawGlyphRows(Graphics g, int firstRow, int dx, int dy) {
        for (int row = firstRow; row < firstRow + this.glyphSize; row++) {
            this.drawRowBits(g, this.is16Bit ? this.rows16[row] : this.rows32[row], dx, dy++);
        }
    }

    /**
     * Buffered RGB: rasterizes the glyph into {@link #glyphBuffer} as ARGB (the current colour,
     * fully opaque, for set bits; transparent otherwise), applies the requested shading and
     * outline, then blits it via {@code drawRGB}.
     */
    private void drawGlyphBuffered(Graphics g, int firstRow, int dx, int dy, int effect, int edgeMode) {
        // Alpha is forced opaque so set pixels survive the transparency test in applyShading and
        // the alpha drawRGB call.
        int color = g.getColor() | -16777216;
        int offset = 0;

        for (int row = firstRow; row < firstRow + this.glyphSize; row++) {
            int rowData = this.is16Bit ? this.rows16[row] : this.rows32[row];

            for (int col = 0; col < this.glyphSize; col++) {
                this.glyphBuffer[offset + col] = (rowData & 1 << col) != 0 ? color : 0;
            }

            offset += this.glyphSize;
        }

        int[] pixels = this.glyphBuffer;
        int size = this.glyphSize;

        // Shading runs before outlining, so outline pixels keep outlineColor and are not shaded.
        if (effect > -1) {
            PixelEffects.applyShading(this.glyphBuffer, this.glyphSize, this.glyphSize, color, effect);
        }

        if (edgeMode > -1) {
            GlyphOutline.drawOutline(pixels, this.glyphSize, edgeMode);
            size = GlyphOutline.bufferSize;
            pixels = GlyphOutline.buffer;
        }

        // processAlpha is true, so zero pixels let the background show. The scan length equals the
        // width because the buffer is square.
        g.drawRGB(pixels, 0, size, dx, dy, size, size, true);
    }

    /**
     * Draws a glyph if the font is loaded and contains the character. Any exception raised
     * while drawing is ignored.
     */
    private void drawCharStyled(Graphics g, char c, int dx, int dy, int effect, int edgeMode) {
        if (this.loaded) {
            int offset = this.rowOffsetOf(c);
            // A negative offset means the character is not in the font.
            if(offset < 0) return;
            try {
                if (useBuffer) {
                    this.drawGlyphBuffered(g, offset, dx, dy, effect, edgeMode);
                } else {
                    this.drawGlyphRows(g, offset, dx, dy);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Public entry point for drawing a single glyph, with shading mode 3 and no outline.
     */
    public final void drawChar(Graphics g, char c, int dx, int dy) {
        // Mode 3 brightens toward mid-height, then darkens. It has an effect only when useBuffer
        // is set.
        this.drawCharStyled(g, c, dx, dy, 3, -1);
    }
}
