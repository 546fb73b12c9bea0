import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Sprites and fonts: pixel frames draw in their colour, text wraps to its width, the picture font
 * loads.
 */
public class SpritesTest {

    // A pixel frame draws in its palette's colour: one of more than 3000 pixels, one of a sprite
    // without colour sets (flag 0x4), and one of a sprite with no cache, as loadFromResource
    // leaves a sprite
    @Test
    public void pixelFramesDrawInTheirColour() throws Throwable {
        // images need the emulator's device
        Game.start();
        Sprite big = sprite(0x1000004, 60, 60);
        big.selectCache(3);
        Sprite noSets = sprite(0x1000000, 8, 8);
        noSets.selectCache(3);
        Sprite.initCache(3, -1);
        assertGreen(big, 60, 60);
        assertGreen(noSets, 8, 8);
        assertGreen(sprite(0x1000004, 8, 8), 8, 8);
    }

    static void assertGreen(Sprite sprite, int w, int h) {
        Image image = Image.createImage(w, h);
        sprite.drawPartPixels(image.getGraphics(), 0, 0, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, w - 1, h - 1, 1, 1);
        assertEquals(0xFF00FF00, pixel[0]);
    }

    // A sprite of one w x h pixel frame as readFrom parses it: a palette of one colour (ARGB4444
    // 0xF0F0) and runs of up to 256 pixels
    static Sprite sprite(int flags, int w, int h) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, 0, 2);
        le(b, flags, 4);
        le(b, 1, 2);
        b.write(0);
        if ((flags & 0x4) != 0) {
            b.write(0);
        }
        le(b, w, 2);
        le(b, h, 2);
        // no parts, part lists, modules or animations
        le(b, 0, 8);
        le(b, 17476, 2);
        b.write(1);
        b.write(1);
        le(b, 0xF0F0, 2);
        le(b, 25840, 2);
        le(b, (w * h + 255) / 256, 2);
        for (int n = w * h; n > 0; n -= 256) {
            b.write(Math.min(n, 256) - 1);
        }
        Sprite sprite = new Sprite();
        sprite.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        return sprite;
    }

    static void le(ByteArrayOutputStream b, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write(value >> 8 * i);
        }
    }

    // A text of many words wraps into lines that each stay within the width
    @Test
    public void textWrapsWithinItsWidth() throws Exception {
        GameCanvas.fonts[0] = new Sprite(31);
        DataInputStream fonts = new DataInputStream(getClass().getResourceAsStream("/fonts"));
        fonts.readInt();
        GameCanvas.fonts[0].readFrom(fonts);
        String text = "PLEASE DEFEAT THE MONSTER IN THE WOODS, THEN COME BACK AND TALK TO ME AGAIN.";
        String[] lines = Sprite.wrapText(text, 0, 140).split("\n");
        assertTrue(lines.length > 1);
        // a line after the first starts with the space that the break was put before
        for (String line : lines) {
            String words = line.trim();
            assertTrue(words, GameCanvas.measureText(words, 0, words.length(), 0) < 140);
        }
    }

    // The picture font loads whole from a stream that, as a jar's does, inflates a little at a
    // time and tells less than is left
    @Test
    public void pictureFontLoadsFromAnInflatingStream() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(packed);
        InputStream in = getClass().getResourceAsStream("/FL12");
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        out.close();
        BitmapFont font = new BitmapFont();
        font.load(new InflaterInputStream(new ByteArrayInputStream(packed.toByteArray())));
        assertTrue(font.loaded);
        assertEquals(15, font.chars.length);
    }
}
