/*
 * Parses a binary sprite description into parallel arrays and draws it to a MIDP Graphics; it also
 * wraps text by measured width. readFrom fills frame sizes, part lists, module records, palettes
 * and run-length pixel blocks. Drawing descends drawModule, drawFrame, drawPart and
 * drawPartPixels, which decodes a frame with decodePixels and passes the ARGB pixels to
 * drawRgbWithTransform for flips and quarter turns. Decoded frames live in static caches shared by
 * every sprite: each sprite reserves slots with selectCache, and initCache sizes a cache from
 * those reservations, so it must run after them and before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Returns a copy of input with '\n' inserted at each break chosen by findLineBreak, so each
	 * line's measured width stays under wrapWidth.
	 */
	public static final String wrapText(String input, int font, int wrapWidth)
	{
		int inputLen = input.length();
		int lineBreakOffset = 0;
		String result = new String(input);
		int insertedCount = 0;
		int offset = 0;
		
		while (offset < inputLen)
		{
			lineBreakOffset = findLineBreak(input, offset, wrapWidth);
			// A break equal to offset that is not on a newline means nothing could be placed (a
			// wrapWidth of 0 or less returns start at once), so jumping to inputLen ends the loop
			// and leaves the rest unchanged.
			if ((lineBreakOffset == offset) && (input.charAt(lineBreakOffset) != '\n'))
			{
				lineBreakOffset = inputLen;
			}
			
			if (lineBreakOffset < inputLen)
			{
				// result already holds insertedCount extra characters before this point, so input
				// offsets are shifted by that count: after one insertion, input offset 7 is result
				// offset 8.
				result = new StringBuffer().append(result.substring(0, lineBreakOffset + insertedCount))
						.append('\n').append(result.substring(lineBreakOffset + insertedCount)).toString();
			}
			insertedCount += 1;
			// Resuming one past the break means the character the newline was placed before is not
			// measured again.
			offset = lineBreakOffset + 1;
		}
		return result;
	}
	
	/**
	 * Scans from start, adding word widths from GameCanvas.measureText and a fixed width per
	 * space, and returns where wrapText should insert a newline. That is the last word boundary
	 * that still fit or, when the first word alone is too wide, a position inside it. inWord tells
	 * whether currPos is inside a word that began at wordStart.
	 */
	private static final int findLineBreak(String text, int start, int wrap)
	{
		int currPos = start;
		int strLen = text.length();
		
		boolean inWord = true;
		int lineWidth = 0;
		int lineBreakOffset = currPos;
		int wordStart = currPos;
		
		while (lineWidth < wrap)
		{
			if ((currPos != strLen) && (text.charAt(currPos) != '\n'))
			{
				if (inWord)
				{
					if (text.charAt(currPos) == ' ')
					{
						// The first space after a word closes it, and the word's measured span is
						// added to the running width.
						lastWordWidth = GameCanvas.measureText(text, wordStart, currPos, 0);
						lineWidth += lastWordWidth;
						
						if (lineWidth >= wrap)
						{
							// The first word on the line already overflows, so the break goes at
							// this space instead of returning start.
							if (lineBreakOffset == start)
							{
								lineBreakOffset = currPos;
							}
							return lineBreakOffset;
						}
						lineBreakOffset = currPos;
						inWord = false;
						// currPos is not advanced: the next pass sees the same space with inWord
						// false, which adds its width and steps past it.
						continue;
					}
					
					lastWordWidth = GameCanvas.measureText(text, wordStart, currPos, 0);
					
					// A word that overflows part way breaks at the previous boundary if one
					// exists; otherwise the break falls inside the word at currPos. The word's
					// width is added to the line only at its end.
					if (lineWidth + lastWordWidth >= wrap)
					{
						if (lineBreakOffset == start)
						{
							char c = text.charAt(currPos);
							// When the character at a forced break is one of these marks, the
							// break moves one place earlier, so the mark goes to the next line
							// with the character before it instead of starting that line alone.
							if ((c == '.') || (c == '?') || (c == '!') || (c == ',') || (c == '\u3002') || (c == '\uff0c') || (c == '\u2026') || (c == '\u2026') || (c == '\uff1b') || (c == '\uff01') || (c == '\uff1a') || (c == '\u201c') || (c == '\u201d'))
							{
								currPos--;
							}
							lineBreakOffset = currPos;
						}
						return lineBreakOffset;
					}
					currPos++;
					continue;
				}
				
				if (text.charAt(currPos) == ' ')
				{
					// Spaces between words are not measured; each one adds a fixed 3.
					lineWidth += 3;
					currPos++;
					continue;
				}
				
				wordStart = currPos;
				inWord = true;
				continue;
			}
			
			// End of text or a newline: the pending word is added, and the break goes here if the
			// line still fits or if no earlier boundary exists.
			if (inWord)
			{
				lastWordWidth = GameCanvas.measureText(text, wordStart, currPos, 0);
				lineWidth += lastWordWidth;
			}
			if ((lineWidth < wrap) || (lineBreakOffset == start))
			{
				lineBreakOffset = currPos;
			}
			return lineBreakOffset;
		}
		return lineBreakOffset;
	}
	
	public static int textLineHeight = 12;
	public static int textLineSpacing = 1;
	public static int wrappedLineStart = -1;
	public static int wrappedLineEnd = -1;
	/**
	 * Result of the latest measureText call in findLineBreak: the width of the text from wordStart
	 * to the current position.
	 */
	public static int lastWordWidth;
	/**
	 * Indexed by a frame's colour set: a non-negative entry becomes the palette, and a negative
	 * one makes drawPartPixels skip the frame.
	 */
	public static byte[] colorRemap;
	/**
	 * When set, per-part palette numbers from partPalette are looked up here before they become
	 * currentPalette.
	 */
	public static byte[] partPaletteRemap;
	
	/**
	 * -1 unless given to the constructor; load picks a cache by it, and readFrom, drawPartPixels
	 * and decodePixels test particular values.
	 */
	public int format = -1;
	/**
	 * Bits tested by readFrom: 0x2 per-frame dx/dy, 0x4 per-frame colour sets, 0x200 wide part
	 * tiles, 0x4000 per-part palettes, 0x8000 sequenceData and partAccum, 0x1000000 palettes and
	 * pixels, 0x20000000 embedded images.
	 */
	public int flags;
	public int frameCount;
	public byte[] frameDx;
	public byte[] frameDy;
	public byte[] frameColorSet;
	public short[] frameWidth;
	public short[] frameHeight;
	/**
	 * Per part list, the number of entries starting at partStart in the partTile, partDx, partDy,
	 * partFlags and partPalette arrays.
	 */
	public byte[] partCount;
	public short[] partStart;
	/**
	 * Four bytes per part list, read by getFrameBounds as a signed x and y offset, then an
	 * unsigned width and height.
	 */
	public byte[] frameBounds;
	public byte[] sequenceData;
	/**
	 * Running total over part lists with one extra final entry, so entries i and i+1 differ by
	 * list i's count.
	 */
	public short[] partAccum;
	public short[] partTile;
	public byte[] partDx;
	public byte[] partDy;
	public byte[] partFlags;
	public byte[] partPalette;
	public byte[] sequenceLength;
	public short[] sequenceStart;
	/**
	 * Five bytes per module: byte 0 is a part-list index with the top two bits of byte 4 as bits 8
	 * and 9, bytes 2 and 3 are signed offsets, and the low nibble of byte 4 is a transform.
	 */
	public byte[] moduleData;
	/**
	 * palettes[colourSet][paletteNumber] holds ARGB colours.
	 */
	public int[][][] palettes;
	/**
	 * The most palettes in any colour set, or the most variants of any embedded image; selectCache
	 * reserves this many copies of each frame.
	 */
	public int maxPalettes;
	/**
	 * Palette used by the next decode; drawPart may change it per part, and the value persists
	 * into later draws.
	 */
	public int currentPalette;
	public short compression;
	/**
	 * Per colour set, the mask that selects a palette index from a run-length byte and the shift
	 * that yields its repeat count.
	 */
	public int[] indexMask;
	public int[] indexShift;
	public byte[] pixelData;
	public int[] pixelOffset;
	public Image[][] images;
	public short[][] frameRemap;
	
	private int remapIndex;
	
	private int remapCount = 0;
	public boolean remapEnabled = false;
    public boolean streamLoaded;
    public int[] frameColor;
    public byte[] frameKind;
    public static int currentWidth;
    public static int currentHeight;
    public static int activePalette;
    /**
     * Four shared caches indexed by cache type: cachedPixels is indexed by slot, cacheKeys is a
     * ring of occupied slots of length cacheLength with cacheCursor as its next position, and
     * cacheSize counts the slots reserved by selectCache.
     */
    public static int[][][] cachedPixels = new int[4][][];
    public static short[][] cacheKeys = new short[4][];
    public static int[] cacheSize = new int[4];
    public static int[] cacheCursor = new int[4];
    public static int[] cacheLength = new int[4];
    /**
     * First cache slot reserved for this sprite; a frame's slot is cacheBase plus palette times
     * frameCount plus the frame index.
     */
    public int cacheBase;
    public int activeCache;
	
	public Sprite()
	{
        activeCache = -1;
	}
	
	public Sprite(int fmt)
	{
        activeCache = -1;
		format = fmt;
		streamLoaded = false;
	}
	
	/**
	 * Reads the resource through readFrom only; unlike load, it neither sets streamLoaded nor
	 * reserves cache slots.
	 */
	public final void loadFromResource(String name)
	{
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
		readFrom(dis);
		try { dis.close(); } catch (Exception e) {}
	}
	
	/**
	 * Formats 0 and 23 use cache 3; formats 24, 31 and 32 keep activeCache at -1; all others use
	 * cache 0. Exceptions are swallowed.
	 */
	public final void load(DataInputStream dis)
	{
		try
		{
			streamLoaded = true;
			readFrom(dis);
			
			if ((format == 0) || (format == 23))
			{
				selectCache(3);
			}
			else if ((format != 24) && (format != 31) && (format != 32))
			{
				selectCache(0);
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Only arrays that are still null are allocated, so arrays from an earlier read are kept; kind
	 * 0 marks a pixel frame.
	 */
	private void ensureFrameArrays(int count)
	{
		if (frameKind == null)
		{
			frameKind = new byte[count];
			for (int i = 0; i < count; i++)
			{
				frameKind[i] = 0;
			}
		}
		
		if (frameColor == null)
		{
			frameColor = new int[count];
		}
	}
	
	/**
	 * Discards all earlier tables and leaves none selected until setRemapIndex.
	 */
	public final void enableRemap(int length)
	{
		remapEnabled = true;
		remapCount = length;
		frameRemap = new short[remapCount][];
		remapIndex = -1;
	}
	
	/**
	 * On first use, builds table index as the identity over frameCount, so readFrom must have run
	 * first. It then applies the pairs: blocks {5,0,9,0} make frame 5 draw as frame 9. Later calls
	 * patch the same table.
	 */
	public final void setRemapTable(int index, byte[] blocks)
	{
		if (remapEnabled)
		{
			int blockOffset = 0;
			
			if (frameRemap[index] == null)
			{
				frameRemap[index] = new short[frameCount];
				for (int i = 0; i < frameCount; i++)
				{
					frameRemap[index][i] = (short)i;
				}
			}
			
			if (blocks != null)
			{
				// pairs of little-endian 16-bit values: source frame, replacement frame
				while (blockOffset < blocks.length)
				{
					int src = (blocks[(blockOffset++)] & 0xFF) + ((blocks[(blockOffset++)] & 0xFF) << 8);
					int dst = (blocks[(blockOffset++)] & 0xFF) + ((blocks[(blockOffset++)] & 0xFF) << 8);
					frameRemap[index][src] = (short)dst;
				}
			}
		}
	}
	
	public final void setRemapIndex(int index)
	{
		if (remapEnabled)
		{
			remapIndex = index;
		}
	}
	
	/**
	 * When bit 0x4 is set, the result is height wide and width tall: a 10 by 4 frame reaches
	 * transformPixels as width 4 and height 10 and is drawn 4 wide with scanlength 4. The new
	 * height is taken from scanlength, which relies on callers passing scanlength equal to width,
	 * as drawPartPixels does.
	 */
	private static void drawRgbWithTransform(Graphics g, int[] data, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, int transform)
	{
		if (transform != 0)
		{
			int originalWidth = 0;
			
			if ((transform & 0x4) != 0)
			{
				originalWidth = width;
				
				width = height;
				height = scanlength;
				scanlength = width;
			}
			
			data = transformPixels(data, width, height, transform);
			
			if ((transform & 0x4) != 0)
			{
				height = originalWidth;
			}
		}
		
		// drawn as an image, which keeps the translation and the clip: MicroEmulator's drawRGB
		// ignores both and throws for pixels outside the screen
		g.drawImage(Image.createRGBImage(data, width, height, processAlpha), x, y, 0);
	}
	
	/**
	 * Returns a new array flipped or turned according to the low three bits, or data itself for 0;
	 * width and height are the size of the result. Below, out(r,c) is the result pixel at row r,
	 * column c; for cases 4 to 7 the source in(r,c) is height wide and width tall.
	 */
	private static int[] transformPixels(int[] data, int width, int height, int transform)
	{
		switch (transform & 0x7)
		{
		case 0:
		default:
			break;
		// out(r,c) = in(width-1-c, r), filled backwards from the last index.
		case 4:
		{
			int[] result = new int[width * height];
			int i = width * height;
			for (int src = height; --src >= 0;)
			{
				int ptr = src;
				for (int dst = width; --dst >= 0;)
				{
					i--;
					result[i] = data[ptr];
					ptr += height;
				}
			}
			data = result;
			
			break;
		}
		// Horizontal mirror, out(r,c) = in(r, width-1-c): each source row is read forwards while
		// the result fills backwards, so src steps back two rows after each row.
		case 1:
		{
			int[] result = new int[width * height];
			
			int i = width * height;
			int src = width * (height - 1);
			for (int dst = height; --dst >= 0;)
			{
				for (int ptr = width; --ptr >= 0;)
				{
					i--;
					result[i] = data[(src++)];
				}
				src -= width << 1;
			}
			data = result;
			
			break;
		}
		// Vertical mirror: rows are copied in reverse order.
		case 2:
		{
			int[] result = new int[width * height];
			
			int i = (height - 1) * width;
			int src = 0;
			for (int row = height; --row >= 0;)
			{
				System.arraycopy(data, src, result, i, width);
				i -= width;
				src += width;
			}
			data = result;
			
			break;
		}
		// Reversing the whole array gives out(r,c) = in(height-1-r, width-1-c).
		case 3:
		{
			int[] result = new int[width * height];
			
			int i = 0;
			for (int src = width * height - 1; src >= 0; src--)
			{
				result[(i++)] = data[src];
			}
			data = result;
			
			break;
		}
		// out(r,c) = in(width-1-c, height-1-r).
		case 5:
		{
			int[] result = new int[width * height];
			
			int i = width * height;
			for (int src = height; --src >= 0;)
			{
				int ptr = height - 1 - src;
				for (int dst = width; --dst >= 0;)
				{
					i--;
					result[i] = data[ptr];
					ptr += height;
				}
			}
			data = result;
			
			break;
		}
		// Plain transpose: out(r,c) = in(c, r).
		case 6:
		{
			int[] result = new int[width * height];
			int i;
			int src = (i = width * height) - 1;
			for (int dst = height; --dst >= 0;)
			{
				int ptr = src--;
				for (int col = width; --col >= 0;)
				{
					i--;
					result[i] = data[ptr];
					ptr -= height;
				}
			}
			data = result;
			
			break;
		}
		// out(r,c) = in(c, height-1-r).
		case 7:
		{
			int[] result = new int[width * height];
			int i;
			int src = (i = width * height) - height;
			for (int dst = height; --dst >= 0;)
			{
				int ptr = src++;
				for (int col = width; --col >= 0;)
				{
					i--;
					result[i] = data[ptr];
					ptr -= height;
				}
			}
			data = result;
			
			break;
		}
		}
		
		return data;
	}
	
	/**
	 * Sections are read in a fixed order, each preceded by its count: frames, parts, optional
	 * sequenceData, part lists with frameBounds, modules, sequences, then either embedded
	 * images or palettes and pixel blocks. An exception is logged and ends parsing, and fields
	 * read so far keep their values.
	 */
	public final void readFrom(DataInputStream dis)
	{
		int i;
		int index;
		try
		{
			System.gc();
			
			GameCanvas.readShort(dis);
			flags = GameCanvas.readInt(dis);
			
			frameCount = GameCanvas.readUnsignedShort(dis);
			int maxColorSet = 0;
			
			if (frameCount > 0)
			{
				if ((flags & 0x4) != 0)
				{
					frameColorSet = new byte[frameCount];
				}
				if ((flags & 0x2) != 0)
				{
					frameDx = new byte[frameCount];
					frameDy = new byte[frameCount];
				}
				frameWidth = new short[frameCount];
				frameHeight = new short[frameCount];
				
				ensureFrameArrays(frameCount);
				
				for (i = 0; i < frameCount; i++)
				{
					// 255 gives an outline frame and 254 a filled frame, each followed by an ARGB
					// colour; any other value is consumed and the frame stays a pixel frame.
					byte kind = dis.readByte();
					if ((kind & 0xFF) == 255)
					{
						frameKind[i] = 1;
						frameColor[i] = GameCanvas.readInt(dis);
					}
					else if ((kind & 0xFF) == 254)
					{
						frameKind[i] = 2;
						frameColor[i] = GameCanvas.readInt(dis);
					}
					
					// Only pixel frames carry offsets and a colour set; every frame carries a
					// width and height.
					if (frameKind[i] == 0)
					{
						if ((flags & 0x2) != 0)
						{
							frameDx[i] = dis.readByte();
							frameDy[i] = dis.readByte();
						}
						if ((flags & 0x4) != 0)
						{
							frameColorSet[i] = dis.readByte();
							if (frameColorSet[i] > maxColorSet)
							{
								maxColorSet = frameColorSet[i];
							}
						}
					}
					
				frameWidth[i] = GameCanvas.readShort(dis);
				frameHeight[i] = GameCanvas.readShort(dis);
				}
			}
			
			// Turns the highest colour set into a count: sets 0 to 2 give 3, and with no sets
			// there is still one.
			maxColorSet++;
			
			// Holds each section's count in turn; the field is reached as this.partCount.
			int sectionCount = GameCanvas.readUnsignedShort(dis);
            if (sectionCount > 0) {
                partTile = new short[sectionCount];
                partDx = new byte[sectionCount];
                partDy = new byte[sectionCount];
                partFlags = new byte[sectionCount];
                if ((flags & 0x4000) != 0) {
                    partPalette = new byte[sectionCount];
                }
                for (i = 0; i < sectionCount; i++) {
                    if ((flags & 0x200) != 0) {
                        partTile[i] = (short)GameCanvas.readUnsignedShort(dis);
                    }
                    else {
                        partTile[i] = (short)dis.readUnsignedByte();
                    }
                    partDx[i] = dis.readByte();
                    partDy[i] = dis.readByte();
                    if ((flags & 0x4000) != 0) {
                        partPalette[i] = dis.readByte();
                    }
                    // The flags byte also extends the tile: a tile byte of 5 with flags 0xC0 gives
                    // 5 + (0xC0 << 2) = 773.
                    partFlags[i] = dis.readByte();
                    // the two top flag bits extend the tile index
                    partTile[i] += (partFlags[i] & 0xC0) << 2;
                }
                // For formats outside the set in this mask, and for format 200 or above, bit
                // 0x4000 is cleared and per-part palettes are dropped, so drawPart never switches
                // palette for them.
                if ((0x1A43360L & 1L << format) == 0x0L || format >= 200) {
                    flags &= 0xFFFFBFFF;
                    partPalette = null;
                }
            }
            
			if ((flags & 0x8000) != 0)
			{
				sectionCount = GameCanvas.readUnsignedShort(dis);
				sequenceData = new byte[sectionCount * 4];
				dis.read(sequenceData);
			}
			
			sectionCount = GameCanvas.readUnsignedShort(dis);
			if (sectionCount > 0)
			{
				this.partCount = new byte[sectionCount];
				partStart = new short[sectionCount];
				
				if ((flags & 0x8000) != 0)
				{
					partAccum = new short[sectionCount + 1];
				}
				
				int tilePartsCounter = 0;
				for (i = 0; i < sectionCount; i++)
				{
					// Each entry holds a part count, a skipped byte, a start index, and with flag
					// 0x8000 a byte added to the running total: values 2 and 3 give partAccum {0,
					// 2, 5}.
					this.partCount[i] = dis.readByte();
					dis.readByte();
					partStart[i] = GameCanvas.readShort(dis);
					
					if ((flags & 0x8000) != 0)
					{
						partAccum[i] = (short)tilePartsCounter;
						tilePartsCounter += dis.readByte();
					}
				}
				
				if ((flags & 0x8000) != 0)
				{
					partAccum[(partAccum.length - 1)] = (short)tilePartsCounter;
				}
				
				// i equals the list count here, which gives four bytes per list.
				frameBounds = new byte[i << 2];
				dis.read(frameBounds);
			}
			
			sectionCount = GameCanvas.readUnsignedShort(dis);
			
			moduleData = new byte[sectionCount * 5];
			if (sectionCount > 0)
			{
				dis.read(moduleData);
			}
			
			sectionCount = GameCanvas.readUnsignedShort(dis);
			sequenceLength = new byte[sectionCount];
			sequenceStart = new short[sectionCount];
			if (sectionCount > 0)
			{
				for (i = 0; i < sectionCount; i++)
				{
					// Each entry holds a record count, a skipped byte and the index of its first
					// record in moduleData.
					sequenceLength[i] = dis.readByte();
					
					dis.readByte();
					sequenceStart[i] = GameCanvas.readShort(dis);
				}
			}
			
			// With no frames, there are no images, palettes or pixels to read.
			if (frameCount <= 0)
			{
				System.gc();
				return;
			}
			
			// Each embedded image is a byte block followed by a variant count. The method returns
			// after the images, so palettes and pixel blocks are never read in this mode.
			if ((flags & 0x20000000) != 0)
			{
				sectionCount = dis.readUnsignedByte();
				
				if (images == null)
				{
					images = new Image[sectionCount][];
				}
				
				for (i = 0; i < sectionCount; i++)
				{
					int imageDataSize = GameCanvas.readShort(dis) & 0xFFFF;
					byte[] imageData = new byte[imageDataSize];
					dis.read(imageData);
					
					index = dis.readUnsignedByte();
					
					if (index == 0)
					{
						index = 1;
						images[i] = new Image[index];
						images[i][0] = Image.createImage(imageData, 0, imageData.length);
					}
					else
					{
						if (images[i] == null)
						{
							images[i] = new Image[index];
						}
						
						// A palette size of 0 stands for 256.
						int paletteSize = dis.readUnsignedByte();
						if (paletteSize == 0)
						{
							paletteSize = 256;
						}
						// each variant patches a new palette into the image data
						for (int variant = 0; variant < index; variant++)
						{
							System.gc();
							
							// With 16 entries, 52 bytes are copied to offset 41 and 20 bytes to
							// offset 101 of the image data before each variant is created;
							// variants that already exist are not replaced.
							int palRgbSize = paletteSize * 3 + 4;
							byte[] palData = new byte[palRgbSize];
							dis.read(palData);
							System.arraycopy(palData, 0, imageData, 41, palRgbSize);
							
							int palAlpSize = paletteSize + 4;
							byte[] palAlp = new byte[palAlpSize];
							dis.read(palAlp);
							System.arraycopy(palAlp, 0, imageData, 49 + palRgbSize, palAlp.length);
							
							if (images[i][variant] == null)
							{
								images[i][variant] = Image.createImage(imageData, 0, imageData.length);
							}
						}
					}
					
                    if (index > maxPalettes)
                    {
                        maxPalettes = index;
                    }
				}
				return;
			}
			
			// Palettes and pixels are read only with flag 0x1000000, and a type of -1 ends the
			// parse before them.
			if ((flags & 0x1000000) == 0) {
				return;
			}
            int type = GameCanvas.readShort(dis);
            if (type == -1) {
                return;
            }
            palettes = new int[maxColorSet][16][];
			
			for (i = 0; i < maxColorSet; i++)
			{
				sectionCount = dis.readUnsignedByte();
				
				palettes[i] = new int[sectionCount][];
				if (sectionCount > maxPalettes)
				{
					maxPalettes = sectionCount;
				}
				if (sectionCount > 0)
				{
					int colorCount = dis.readUnsignedByte();
					
					if (format == 25)
					{
						System.out.println("colors = " + colorCount + "    " + maxColorSet);
					}
					
					for (int pal = 0; pal < sectionCount; pal++)
					{
						palettes[i][pal] = new int[colorCount];
						
                        // Only this type reads colours; for any other type the arrays stay zero
                        // and nothing is read for them.
                        if (type == 17476) {
                            for (int col = 0; col < colorCount; col++) {
                                int color = GameCanvas.readUnsignedShort(dis);
                                // expand ARGB4444 to ARGB8888
                                palettes[i][pal][col] = ((color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4 | color & 0xF);
                            }
                        }
                    }
				}
			}
			
			if (maxPalettes > 0)
			{
				// Derived from each set's first palette: 16 colours give index 15, four shifts,
				// mask 15 and shift 4. Other compression values leave both arrays at 0.
				compression = GameCanvas.readShort(dis);
				
				indexMask = new int[maxColorSet];
				indexShift = new int[maxColorSet];
				for (i = 0; i < maxColorSet; i++)
				{
					index = 0;
					
					switch (compression)
					{
					case 25840:
						index = palettes[i][0].length - 1;
						indexMask[i] = 1;
						indexShift[i] = 0;
						while (index != 0)
						{
							index >>= 1;
							
							indexMask[i] <<= 1;
							
							indexShift[i] += 1;
						}
						
						indexMask[i] -= 1;
					}
				}
			}
			
			if (frameCount > 0)
			{
				pixelOffset = new int[frameCount];
				
				byte[][] blocks = new byte[frameCount][];
				int allocSize = 0;
				
				for (i = 0; i < frameCount; i++)
				{
					// Blocks are read one by one, then packed: sizes 10 and 4 give offsets 0 and
					// 10 in a 14-byte pixelData.
					int size = GameCanvas.readUnsignedShort(dis);
					blocks[i] = new byte[size];
					dis.read(blocks[i], 0, size);
					pixelOffset[i] = allocSize;
					allocSize += size;
				}
				
				pixelData = new byte[allocSize];
				for (i = 0; i < frameCount; i++)
				{
					System.arraycopy(blocks[i], 0, pixelData, pixelOffset[i], blocks[i].length);
				}
			}
			System.gc();
		}
		catch (Exception e)
		{
			ErrorTracker.recordError(e, "ASprite.Load()");
		}
	}
	
	/**
	 * Drops parsed arrays and counts; images, frameKind, frameColor, maxPalettes, the remap tables
	 * and reserved cache slots are kept.
	 */
	public final void releaseArrays()
	{
		flags = 0;
		frameCount = 0;
		frameColorSet = null;
		frameDx = null;frameDy = null;
		frameWidth = null; frameHeight = null;
		partTile = null;partDx = null;partDy = null;partFlags = null;partPalette = null;
		sequenceData = null;
		partCount = null; partStart = null; partAccum = null;
		frameBounds = null;
		moduleData = null;
		sequenceLength = null; sequenceStart = null;
		palettes = null; compression = 0;
		pixelOffset = null; pixelData = null;
	}
	
	public final void clearImages()
	{
		images = null;
	}
        
	/**
     * Returns the sprite's tile index for the specified module within the specified sequence.
     * @param sequenceIndex sequence number to retrieve the tile of.
     * @param moduleIndex module index within the sequence.
     * @return the specified module's tile index within the sprite.
     */
    public final int getModuleTile(int sequenceIndex, int moduleIndex) {
        return moduleData[(sequenceStart[sequenceIndex] + moduleIndex) * 5 + 1] & 255;
    }
	
	public final int getSequenceLength(int sequenceIndex)
	{
		return sequenceLength[sequenceIndex] & 0xFF;
	}
	
	/**
	 * Byte 2 of the list's four frameBounds bytes, which getFrameBounds uses as the width.
	 */
	public final int getBoundsWidth(int idx)
	{
		return frameBounds[(idx << 2) + 2] & 0xFF;
	}
	
	/**
	 * Yields the same 10-bit index that drawModule draws: byte 0 of 0x12 with byte 4 of 0x80 gives
	 * 0x212.
	 */
	public final int getModuleFrame(int sequenceIndex, int moduleIndex)
	{
		int idx = (sequenceStart[sequenceIndex] + moduleIndex) * 5 + 0;
		return moduleData[idx] & 0xFF | (moduleData[(idx + 4)] & 0xC0) << 2;
	}
	
	/**
	 * Offsets are added on a flipped axis and subtracted otherwise; only the module's low
	 * transform nibble is combined with transform.
	 */
	public final void getModuleBounds(int[] out, int sequenceIndex, int moduleIndex, int xPos, int yPos, int transform, int x, int y)
	{
		int idx = (sequenceStart[sequenceIndex] + moduleIndex) * 5;
		int tile = moduleData[(idx + 0)] & 0xFF | (moduleData[(idx + 4)] & 0xC0) << 2;
		int mx;
		if ((transform & 0x1) != 0)
		{
			mx = x + moduleData[(idx + 2)];
		}
		else
		{
			mx = x - moduleData[(idx + 2)];
		}
		int my;
		if ((transform & 2) != 0)
		{
			my = y + moduleData[(idx + 3)];
		}
		else
		{
			my = y - moduleData[(idx + 3)];
		}
		
		getFrameBounds(out, tile, xPos, yPos, transform ^ moduleData[(idx + 4)] & 0xF, mx, my);
	}
	
	/**
	 * out receives left, top, right and bottom in the units of xPos and yPos; pixel values are
	 * shifted left by 8 to match. With dx 2, width 10 and x 0, left is xPos + 512 unflipped and
	 * xPos - 3072 mirrored.
	 */
	public final void getFrameBounds(int[] out, int frameIndex, int xPos, int yPos, int transform, int x, int y)
	{
		int idx = frameIndex << 2;
		
		int dx = frameBounds[(idx++)];
		int dy = frameBounds[(idx++)];
		
		int w = frameBounds[(idx++)] & 0xFF;
		int h = frameBounds[idx] & 0xFF;
		
		int px;
		if ((transform & 0x1) != 0)
		{
			px = x + (dx + w);
		}
		else
		{
			px = x - dx;
		}
		int py;
		if ((transform & 0x2) != 0)
		{
			py = y + (dy + h);
		}
		else
		{
			py = y - dy;
		}
		
		out[0] = (xPos - (px << 8));
		out[1] = (yPos - (py << 8));
		out[2] = (out[0] + (w << 8));
		out[3] = (out[1] + (h << 8));
	}
	
	public final void getFrameRect(int[] out, int idx, int xPos, int yPos)
	{
		out[0] = xPos;
		out[1] = yPos;
		out[2] = (xPos + ((frameWidth[idx] & 0xFF) << 8));
		out[3] = (yPos + ((frameHeight[idx] & 0xFF) << 8));
	}
	
	/**
	 * Unlike getModuleBounds, the whole byte 4 is XORed in, so bits above the low nibble also
	 * reach drawFrame.
	 */
	public final void drawModule(Graphics g, int sequenceIndex, int moduleIndex, int xPos, int yPos, int transform, int xOffset, int yOffset)
	{
		int idx = (sequenceStart[sequenceIndex] + moduleIndex) * 5 + 0;
		int tile = moduleData[idx] & 0xFF | (moduleData[(idx + 4)] & 0xC0) << 2;
		int mx;
		if ((transform & 0x1) != 0)
		{
			mx = xOffset + moduleData[(idx + 2)];
		}
		else
		{
			mx = xOffset - moduleData[(idx + 2)];
		}
		int my;
		if ((transform & 2) != 0)
		{
			my = yOffset + moduleData[(idx + 3)];
		}
		else
		{
			my = yOffset - moduleData[(idx + 3)];
		}
		
		drawFrame(g, tile, xPos - mx, yPos - my, transform ^ moduleData[(idx + 4)]);
	}
	
	/**
	 * Parts are drawn in order, so later parts cover earlier ones.
	 */
	public final void drawFrame(Graphics g, int frameIndex, int xPos, int yPos, int transform)
	{
		if (frameIndex > this.partCount.length)
		{
			return;
		}
		int partCount = this.partCount[frameIndex] & 0xFF;
		
		for (int i = 0; i < partCount; i++)
		{
			drawPart(g, frameIndex, i, xPos, yPos, transform);
		}
	}
	
	private void drawPart(Graphics g, int frameIndex, int partIndex, int xPos, int yPos, int transform)
	{
		int idx = partStart[frameIndex] + partIndex;
		
		int px;
		if ((transform & 0x1) != 0)
		{
			px = xPos - partDx[idx];
		}
		else
		{
			px = xPos + partDx[idx];
		}
		int py;
		if ((transform & 0x2) != 0)
		{
			py = yPos - partDy[idx];
		}
		else
		{
			py = yPos + partDy[idx];
		}
		
		int partTileIndex = partTile[idx];
		
		int partTransform = partFlags[idx] & 0xFF;
		// Skipped when the caller's transform has bit 0x10, which every nested drawFrame call
		// below sets, so only top-level parts switch palettes.
		if (((flags & 0x4000) != 0) && ((transform & 0x10) == 0))
		{
			int palIdx = partPalette[idx] & 0xFF;
			
			if (partPaletteRemap != null)
			{
				palIdx = partPaletteRemap[palIdx];
			}
			
			currentPalette = palIdx;
		}
		
		if ((remapEnabled) && ((partTransform & 0x10) == 0) && (remapIndex >= 0))
		{
			partTileIndex = frameRemap[remapIndex][partTileIndex];
		}
		
		// flag 0x10 marks a nested frame instead of a tile
		if ((partTransform & 0x10) != 0)
		{
			drawFrame(g, partTileIndex, px, py, transform ^ partTransform & 0xF | partTransform & 0xF0);
			return;
		}
		
		if (partTileIndex > frameWidth.length)
		{
			return;
		}
		
		// On a mirrored axis the part is shifted back by its drawn size; a part with bit 0x4 is
		// turned, so its height is its drawn width.
		if ((transform & 0x1) != 0)
		{
			if ((partTransform & 0x4) != 0)
			{
				px -= (frameHeight[partTileIndex] & 0xFF);
			}
			else
			{
				px -= (frameWidth[partTileIndex] & 0xFF);
			}
		}
		if ((transform & 0x2) != 0)
		{
			py -= (frameHeight[partTileIndex] & 0xFF);
		}
		
		int baseTransform = transform;
		// Only when transform is exactly 1 and the part flags are exactly 4 to 7 is 2 used
		// instead: part 4 then gets 2 ^ 4 = 6 rather than 5.
		if (((transform ^ 0x1) == 0) && (
			((partTransform ^ 0x4) == 0) || ((partTransform ^ 0x5) == 0) || ((partTransform ^ 0x6) == 0) || ((partTransform ^ 0x7) == 0)))
		{
			baseTransform = 2;
		}
		
		drawPartPixels(g, partTileIndex, px, py, baseTransform ^ partTransform & 0xF | partTransform & 0xF0);
	}
	
	public final void drawPartPixels(Graphics g, int tileIndex, int xPos, int yPos, int transform)
	{
		// tileIndex comes remapped from drawPart.
		// A negative colorRemap entry for the frame's colour set skips the draw; otherwise the
		// entry becomes currentPalette.
		if (((colorRemap != null) && ((flags & 0x20000000) != 0)) || (format == 0) || (format == 17))
		{
			if ((format == 17) || (format == 2) || (format == 1) || (format == 0) || (format == 17))
			{
				byte colorSet = frameColorSet[tileIndex];
				if (colorRemap[colorSet] >= 0)
				{
					currentPalette = colorRemap[colorSet];
				}
				else
				{
					return;
				}
			}
		}
		
		currentWidth = (frameWidth[tileIndex] & 0xFF);
		currentHeight = (frameHeight[tileIndex] & 0xFF);
		if ((currentWidth <= 0) || (currentHeight <= 0))
		{
			return;
		}
		// Kind 2 fills the frame rectangle in its colour and kind 1 outlines it; any other
		// non-zero kind draws nothing.
		if (frameKind[tileIndex] == 2)
		{
			g.setColor(frameColor[tileIndex]);
			g.fillRect(xPos, yPos, currentWidth, currentHeight);
			return;
		}
		if (frameKind[tileIndex] == 1)
		{
			g.setColor(frameColor[tileIndex]);
			g.drawRect(xPos, yPos, currentWidth, currentHeight);
			return;
		}
		if (frameKind[tileIndex] != 0) {
			return;
		}
		int[] data = null;
		if (activeCache >= 0)
		{
			activePalette = currentPalette;
			int frameIndex = tileIndex;
			// With cacheBase 40, frameCount 20, palette 1 and frame 3 the slot is 63;
			// currentPalette must stay below maxPalettes to stay inside this sprite's reserved
			// range.
			tileIndex += cacheBase;
			tileIndex += activePalette * frameCount;
			// decoded frames are kept in a ring buffer; the oldest entry is evicted
			if (cachedPixels[activeCache][tileIndex] == null)
			{
				// The previous occupant of this ring position is freed, so with cacheLength 8 the
				// ninth decoded frame evicts the first. A failed decode still records its key, and
				// the empty slot is retried on the next draw.
				int ringPos = cacheCursor[activeCache];
				if (cacheKeys[activeCache][ringPos] >= 0)
				{
					cachedPixels[activeCache][cacheKeys[activeCache][ringPos]] = null;
				}
				cacheKeys[activeCache][ringPos] = (short)tileIndex;
				cacheCursor[activeCache] = ((cacheCursor[activeCache] + 1) % cacheLength[activeCache]);
				
				cachedPixels[activeCache][tileIndex] = decodePixels(frameIndex);
				
				if (cachedPixels[activeCache][tileIndex] == null)
				{
					return;
				}
			}
			data = cachedPixels[activeCache][tileIndex];
		}
		else if ((data = decodePixels(tileIndex)) == null)
		{
			return;
		}
		drawRgbWithTransform(g, data, 0, currentWidth, xPos, yPos, currentWidth, currentHeight, true, transform);
	}
	
	/**
	 * Decodes into a buffer of the frame's size, choosing the palette from the frame's colour set.
	 * Formats 1 and 2 go through colorRemap and return null when remapped away; other formats use
	 * currentPalette; set 0 is used when frames have no sets. A missing palette returns null; any
	 * other compression leaves the buffer zero.
	 */
	private int[] decodePixels(int frameIndex)
	{
		int[] pixels = new int[(frameWidth[frameIndex] & 0xFF) * (frameHeight[frameIndex] & 0xFF)];
		int[] palette = null;
		if ((flags & 0x4) != 0)
		{
			if ((format == 2) || (format == 1))
			{
				byte colorSet = frameColorSet[frameIndex];
				if (colorRemap[colorSet] >= 0)
				{
					activePalette = colorRemap[colorSet];
					palette = palettes[colorSet][activePalette];
				}
				else
				{
					return null;
				}
			}
			else
			{
				activePalette = currentPalette;
				palette = palettes[frameColorSet[frameIndex]][currentPalette];
			}
		}
		else
		{
			activePalette = currentPalette;
			palette = palettes[0][currentPalette];
		}
		if (palette == null)
		{
			return null;
		}
		currentWidth = (frameWidth[frameIndex] & 0xFF);
		currentHeight = (frameHeight[frameIndex] & 0xFF);
		byte[] srcData = pixelData;
		int srcOffset = pixelOffset[frameIndex];
		int pixelIndex = 0;
		int pixelCount = currentWidth * currentHeight;
		
		// run-length data: low bits pick the color, high bits hold the repeat count
		if (compression == 25840)
		{
			// With mask 15 and shift 4, byte 0x35 writes colour 5 four times, because the loop
			// runs repeat + 1 times.
			int colorSet = ((flags & 0x4) != 0) ? frameColorSet[frameIndex] : 0;
			while ((pixelIndex < pixelCount) && (srcOffset < srcData.length))
			{
				int value = srcData[(srcOffset++)] & 0xFF;
				int color = palette[(value & indexMask[colorSet])];
				int repeat = value >> indexShift[colorSet];
				while (repeat-- >= 0)
				{
					pixels[(pixelIndex++)] = color;
				}
			}
		}
		return pixels;
	}
	
	/**
	 * A negative size makes the ring as long as the reserved slot count. Keys start at -1 to mark
	 * empty entries, the slot array always covers every reserved slot, and cacheCursor is left as
	 * is.
	 */
	public static void initCache(int type, int size)
	{
		if (size < 0)
		{
			size = cacheSize[type];
		}
		cacheLength[type] = size;
		cacheKeys[type] = new short[size];
		for (int i = 0; i < cacheKeys[type].length; i++)
		{
			cacheKeys[type][i] = -1;
		}
		cachedPixels[type] = new int[cacheSize[type]][];
	}
	
	/**
	 * Also forgets all reservations, so sprites must call selectCache again before the next
	 * initCache.
	 */
	public static void clearCache(int type)
	{
		cacheKeys[type] = null;
		cacheCursor[type] = 0;
		cacheLength[type] = 0;
		cachedPixels[type] = null;
		cacheSize[type] = 0;
	}
	
	/**
	 * Reserves maxPalettes times frameCount slots after those already taken, so readFrom must run
	 * first: 2 palettes of 10 frames get base 0, and a following sprite with 1 palette of 5 frames
	 * gets base 20, for 25 in total.
	 */
	public final void selectCache(int type)
	{
		cacheBase = cacheSize[type];
		cacheSize[type] += maxPalettes * frameCount;
		activeCache = type;
	}
}
