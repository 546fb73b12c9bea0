/**
 * Glyph index of a character in the font sprites: '!' .. '~' are glyphs 0 to 93, the characters
 * of EXTRA follow from 94, and a space or any other character is the blank glyph 128.
 */
public final class CharMap {

    private static final String EXTRA = "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca"
            + "\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc"
            + "\u2190\u2191\u2192\u2193\u2640\u2642";

    public int indexOf(int c) {
        if (c > ' ' && c <= '~') {
            return c - '!';
        }
        int extra = EXTRA.indexOf(c);
        return extra >= 0 ? 94 + extra : 128;
    }
}
