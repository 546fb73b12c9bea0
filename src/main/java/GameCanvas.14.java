import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static int frameCount2;
   public static int timeLimitSeconds;
   public static boolean paused = false;
   public static int levelCount = 1;
   public static int max = 0;
   public static int degree = 0;
   public static boolean confirming = false;
   public static byte[][] directionTable = {{-1, 1}, {-1, 1}};
   public static byte[] questProgress = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static byte[] buffer = new byte[2048];
   public static CharMap charMap = new CharMap();
   public static Sprite[] fonts = new Sprite[2];
   public static Vector activeList = new Vector(20);
   public static String[] stringTable;
   public static String[] extraStrings;
   public static String[] fileNames;
   public static byte currentItemKind;
   public static DataInputStream dataStream;
   public static short[][] levelData;
   public static MIDlet midlet;
   public static GameCanvas instance;
   public static Image[] images;
   public static Graphics[] graphicsBuffers;
   /**
    * The per-font glyph height, also used as the row height.
    */
   public static final int[] charWidths;
   public static BitmapFont currentDialog;
   public static int dialogIndex;
   public static char[] charBuffer;
   public static int[] lineBounds;
   public static int charCount;
   public static String fileName;
   public static int fileIndex;
   public static String fileLabel;
   public static int fileMode;
   public static int curColorIndex;
   private static String[] fileNames2;
   public static int[] sinTable;
   public static int[] tanTable;
   public static boolean hidden;


   private static int drawTextLine(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int start, int end) {
      if(text != null && color >= 0) {
         try {
            x += 2;
            if((anchor & 9) != 0) {
               int width = measureText(text, start, end, fontIndex);
               if((anchor & 1) != 0) {
                  // Shift binds after the addition, so this is (1 + width) / 2. For example, a
                  // width of 41 moves x left by 21.
                  x -= 1 + width >> 1;
               } else {
                  x -= width;
               }
            }

            if((anchor & 32) != 0) {
               y -= charWidths[fontIndex];
            }

            int lineStartX = x;
            fonts[fontIndex].fullRedraw = color;
            curColorIndex = color;

            for(int pos = start; pos < end; ++pos) {
               if(pos >= 0) {
                  char ch;
                  if((ch = text.charAt(pos)) == '\n') {
                     x = lineStartX;
                     // A newline returns to the starting x and moves down one glyph height plus 2
                     // pixels.
                     y += charWidths[fontIndex] + 2;
                  } else {
                     // '\' followed by a digit switches the colour, '^' is replaced by the current name
                     if(ch == '\\') {
                        ++pos;
                        // The digit after '\' becomes the colour index, so '\3' selects colour 3.
                        curColorIndex = text.charAt(pos) - 48;
                        fonts[fontIndex].fullRedraw = curColorIndex;
                     } else if(ch == '^') {
                        // The name is spliced into the text, and pos is stepped back so the loop
                        // reads the spliced name from this position. end grows by the name length
                        // minus the one '^' it replaces.
                        String head = text.substring(0, pos);
                        String tail = text.substring(pos + 1, text.length());
                        text = (new StringBuffer()).append(head).append(fileNames[currentItemKind].toUpperCase()).append(tail).toString();
                        --pos;
                        end += fileNames[currentItemKind].length() - 1;
                        continue;
                     }

                     int spacing = 0;
                     if(ch != 32 && ch != 12288 && ch != 92) {
                        if(ch > 255) {
                           switch(color) {
                           case 3:
                              // Characters above 255 come from the dialog glyph font: 0xFF0000 for
                              // colour 3, otherwise 0xF89818.
                              graphics.setColor(16711680);
                              break;
                           default:
                              graphics.setColor(16291864);
                           }

                           currentDialog.drawChar(graphics, ch, x, y - 2);
                        } else {
                           fonts[fontIndex].drawFrame(graphics, charMap.indexOf(ch), x, y, 0);
                        }
                     }

                     if(ch == 32) {
                        x += spacing + charAdvance(ch, fontIndex);
                     } else if(ch == '\u0e2d') {
                        x += spacing + charAdvance(ch, fontIndex);
                     } else {
                        x += charAdvance(ch, fontIndex);
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return x;
      } else {
         return x;
      }
   }

   private static int drawInteger(Graphics graphics, int value, int x, int y, int anchor, int fontIndex, int color) {
      if(color < 0) {
         return x;
      } else {
         int digitCount = 0;
         int magnitude = value;
         if(value < 0) {
            magnitude = -value;
         }

         // digits are stored least significant first
         do {
            // Only the magnitude is stored, so -305 fills '5','0','3' and is drawn back to front.
            charBuffer[digitCount++] = (char)(48 + magnitude % 10);
         } while((magnitude /= 10) > 0);

         int width = 0;

         try {
            if((anchor & 9) != 0) {
               if(value < 0) {
                  width += charAdvance(45, fontIndex);
               }

               for(int digit = 0; digit < digitCount; ++digit) {
                  width += charAdvance(charBuffer[digit], fontIndex);
               }

               if((anchor & 1) != 0) {
                  x -= 1 + width >> 1;
               } else {
                  x -= width;
               }
            }

            if((anchor & 32) != 0) {
               y -= charWidths[fontIndex];
            }

            Sprite font;
            (font = fonts[fontIndex]).fullRedraw = color;
            if(value < 0) {
               // The minus sign is frame 12 and digits are frame char - 33, so '-' (45) and '0'
               // (48 gives 15) stay on one frame scale.
               font.drawFrame(graphics, 12, x, y, 0);
               x += charAdvance(45, fontIndex);
            }

            for(int digit = digitCount - 1; digit >= 0; --digit) {
               font.drawFrame(graphics, charBuffer[digit] - 33, x, y, 0);
               x += charAdvance(charBuffer[digit], fontIndex);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return x;
      }
   }

   public static int measureText(String text, int start, int end, int fontIndex) {
      int width = 0;

      for(int pos = start; pos < end; ++pos) {
         if(pos >= 0) {
            char ch;
            // Colour escapes add no width. '^' counts as the width of the current name.
            if((ch = text.charAt(pos)) == '\\') {
               pos += 2;
            } else if(ch == '^') {
               ++pos;
               width += measureText(fileNames[currentItemKind], 0, fileNames[currentItemKind].length(), fontIndex);
            } else {
               width += charAdvance(ch, fontIndex);
            }
         }
      }

      return width;
   }

   private static int charAdvance(int ch, int fontIndex) {
      // dialogIndex is added to every character's advance. Characters above 255 all share the
      // fixed glyph size.
      return ch > 255?dialogIndex + (currentDialog.glyphSize + 1):dialogIndex + (fonts[fontIndex].frameWidth(charMap.indexOf(ch)) + 1);
   }

   private static String[] splitByChar(String text, int separator) {
      int count = 0;
      int length = text.length();
      int found;

      // Consecutive separators give empty parts, a leading separator gives an empty first part,
      // and a trailing separator adds none. An empty text gives an empty array.
      for(int from = 0; from < length; from = found + 1) {
         found = text.indexOf(separator, from);
         ++count;
         if(found == -1) {
            break;
         }
      }

      String[] parts = new String[count];
      int partStart = 0;
      int searchFrom = 0;

      for(int index = 0; searchFrom < length; ++index) {
         // Past the last separator, indexOf returns -1, so the final part runs to the end of the
         // text.
         if((found = text.indexOf(separator, searchFrom)) < partStart) {
            found = length;
         }

         parts[index] = text.substring(partStart, found);
         partStart = searchFrom = found + 1;
      }

      return parts;
   }

   private static String replaceMarker(String text) {
      for(int pos = 0; pos < text.length(); ++pos) {
         char ch;
         if((ch = text.charAt(pos)) == '^') {
            String head = text.substring(0, pos);
            String tail = text.substring(pos + 1, text.length());
            // Every '^' is replaced by the same fixed two-character text, not by the current name.
            text = (new StringBuffer()).append(head).append("殿下").append(tail).toString();
         }
      }

      return text;
   }

   // Splits the text into rows no wider than maxWidth; lineBounds receives start/end pairs
   private static void wrapText(String text, int maxWidth, int fontIndex) {
      // The cache compares by reference, so only the same String object skips re-wrapping.
      // charCount holds two ints per row, not a row count.
      if(fileName != text && text != null) {
         fileName = text;
         text = text.toUpperCase();
         String[] lines = splitByChar(text, 10);
         int offset = 0;
         int boundCount = 0;
         int lineCount = lines.length;

         for(int line = 0; line < lineCount; ++line) {
            if(lines[line].length() == 0) {
               // An empty line becomes a row with bounds -2,-2, which drawTextLine skips because
               // it ignores negative positions.
               lineBounds[boundCount] = -2;
               lineBounds[boundCount + 1] = -2;
               boundCount += 2;
            } else {
               String[] words = splitByChar(lines[line], 32);
               int rowStart = 0;
               if(lines[line].charAt(0) == 32) {
                  // A leading space moves the first row's start back by one, onto the newline
                  // before it.
                  rowStart = -1;
               }

               int rowWidth = 0;
               int charsSoFar = 0;
               int wordCount = words.length;

               for(int word = 0; word < wordCount; ++word) {
                  charsSoFar += words[word].length();
                  rowWidth += charAdvance(32, fontIndex) + measureText(words[word], 0, words[word].length(), fontIndex);
                  if(word < words.length - 1) {
                     if(rowWidth + charAdvance(32, fontIndex) + measureText(words[word + 1], 0, words[word + 1].length(), fontIndex) > maxWidth) {
                        rowWidth = 0;
                        lineBounds[boundCount] = offset + line + rowStart;
                        // Row ends are exclusive indices into the original text: offset plus line
                        // counts the earlier lines' characters and one newline each, and
                        // charsSoFar plus word adds the spaces between words. For a single line
                        // "AB CD" broken after AB, the pairs are 0..2 and 3..5.
                        lineBounds[boundCount + 1] = offset + line + charsSoFar + word;
                        rowStart = charsSoFar + word + 1;
                        boundCount += 2;
                     }
                  } else {
                     if(lines[line].length() > 1 && lines[line].charAt(lines[line].length() - 1) == 32) {
                        ++charsSoFar;
                     }

                     lineBounds[boundCount] = offset + line + rowStart;
                     lineBounds[boundCount + 1] = offset + line + charsSoFar + word;
                     boundCount += 2;
                  }
               }

               offset += lines[line].length();
            }
         }

         charCount = boundCount;
      }
   }

   private static String resolveString(int id) {
      String text = "";
      String resolved;
      // Only the last resolved id is cached, and repeated requests return the same marker-replaced
      // String.
      if(id != fileIndex) {
         int requested = id;
         if(id >= 1000) {
            id -= 1000;
            if(id < extraStrings.length) {
               text = extraStrings[id];
            }
         } else if(id >= 0 && id < stringTable.length) {
            text = stringTable[id];
         }

         fileIndex = requested;
         fileLabel = resolved = replaceMarker(text);
      } else {
         resolved = fileLabel;
      }

      return resolved;
   }

   public static String getString(int id) {
      // Ids from 1000 up index extraStrings. Negative or out-of-range ids give null.
      if(id >= 1000) {
         id -= 1000;
         if(id < extraStrings.length) {
            return extraStrings[id];
         }
      } else if(id >= 0 && id < stringTable.length) {
         return stringTable[id];
      }

      return null;
   }

   private static int drawMessageBox(int owner, int slot, int textId) {
      wrapText(getString(textId), readSlotStat(owner, slot, 7), readSlotStat(owner, slot, 5));
      setSlotField(owner, slot, 1, textId);
      if(isKeyJustPressed(32116)) {
         short pageStep = readSlotStat(owner, slot, 9);
         short page = readSlotStat(owner, slot, 8);
         // The page step is counted in rows, so multiplying by 2 compares it against the bound
         // count. When every row has been shown, the page resets to 0 and 1 is returned.
         if((page + pageStep) * 2 >= charCount) {
            setSlotField(owner, slot, 8, 0);
            setKeyLock(16416, 4);
            return 1;
         }

         writeSlotStat(owner, slot, 8, pageStep);
         setKeyLock(32116, 2);
      }

      return 0;
   }

   private static boolean drawLineRange(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int maxWidth, int firstRow, int rowCount) {
      if(text == null) {
         return true;
      } else {
         wrapText(text, maxWidth, fontIndex);
         if(charCount <= 0) {
            return true;
         } else {
            if((anchor & 2) != 0) {
               // Anchor bit 2 centres the block vertically by half its height in rows (charCount /
               // 2). Bit 32 lifts it by the full height.
               y -= (charWidths[fontIndex] + fileMode) * charCount / 2 / 2;
            } else if((anchor & 32) != 0) {
               y -= (charWidths[fontIndex] + fileMode) * charCount / 2;
            }

            // The shift binds after the addition, so this is (firstRow + rowCount - 1) * 2: the
            // start index of the last requested row, capped at the last stored bound.
            int lastIndex = Math.min(firstRow + rowCount - 1 << 1, charCount - 1);
            // The end of the last row is the character budget. A row longer than what is left is
            // drawn only up to the budget, and the call then returns false.
            int remaining = lineBounds[charCount - 1];
            boolean finished = true;
            int drawn = 0;
            curColorIndex = color;

            for(int boundIndex = firstRow << 1; boundIndex <= lastIndex; boundIndex += 2) {
               if(lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1 < remaining) {
                  // Rows are drawn only inside the 0..220 screen band, or, when hidden, only
                  // inside the 178..198 band.
                  if(y >= 0 && y <= 220 && !hidden || hidden && y > 178 && y < 198) {
                     drawn = drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex + 1]);
                     remaining -= lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1;
                  }

                  if(drawn != -1) {
                     y += charWidths[fontIndex] + fileMode;
                  }
               } else {
                  if(y >= 0 && y <= 220 && !hidden || hidden && y > 178 && y < 198) {
                     drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex] + remaining);
                  }

                  finished = false;
                  break;
               }
            }

            return finished;
         }
      }
   }

   private static boolean drawLinesFromRow(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int maxWidth, int firstRow, int rowCount) {
      if(text == null) {
         return true;
      } else {
         wrapText(text, maxWidth, fontIndex);
         if(charCount <= 0) {
            return true;
         } else {
            if((anchor & 2) != 0) {
               y -= (charWidths[fontIndex] + fileMode) * charCount / 2 / 2;
            } else if((anchor & 32) != 0) {
               y -= (charWidths[fontIndex] + fileMode) * charCount / 2;
            }

            int lastIndex = Math.min(firstRow + rowCount - 1 << 1, charCount - 1);
            int remaining = lineBounds[charCount - 1];
            boolean finished = true;
            int drawn = 0;
            curColorIndex = color;

            for(int boundIndex = firstRow << 1; boundIndex <= lastIndex; boundIndex += 2) {
               if(lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1 < remaining) {
                  if(y >= 0 && y <= 220 && !hidden || hidden && y > 178 && y < 198) {
                     drawn = drawWrappedText(graphics, text, x, y, anchor, fontIndex, curColorIndex);
                     remaining -= lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1;
                  }

                  if(drawn != -1) {
                     y += charWidths[fontIndex] + fileMode;
                  }
               } else {
                  if(y >= 0 && y <= 220 && !hidden || hidden && y > 178 && y < 198) {
                     drawWrappedText(graphics, text, x, y, anchor, fontIndex, curColorIndex);
                  }

                  finished = false;
                  break;
               }
            }

            return finished;
         }
      }
   }

   // Renders one 15 pixel row into the off-screen buffer and blits the buffer, wrapping around its height
   private static boolean drawScrollableText(Graphics graphics, String text, int y, int maxWidth, int fontIndex, int top, int bottom) {
      // The buffer height is frameCount2 rounded up to the next multiple of 15, so 40 gives 45.
      int wrapHeight = 15 * (GameCanvas.frameCount2 / 15 + 1);
      wrapText(text, maxWidth, fontIndex);
      int row;
      // row is an index into lineBounds (two per row), taken from how far y lies below
      // timeLimitSeconds.
      if((row = (timeLimitSeconds - y) / 15 * 2) < charCount + 20 && row >= 0) {
         int bufferY = (row / 2 * 15) % wrapHeight;
         graphicsBuffers[0].setColor(0);
         graphicsBuffers[0].fillRect(0, bufferY, 176, 15);
         drawTextSegment(graphicsBuffers[0], text, 88, 2 + bufferY, 17, fontIndex, 0, lineBounds[row], lineBounds[row + 1]);
         int drawY = (y - top) % wrapHeight;
         graphics.drawImage(images[0], 0, drawY + top, 20);
         // A second copy below covers the part of the window past the buffer's wrap point.
         if(drawY + wrapHeight < bottom) {
            graphics.drawImage(images[0], 0, drawY + top + wrapHeight, 20);
         }

         return false;
      } else {
         return true;
      }
   }

   public static int registerString(String text) {
      int index;
      for(index = 0; index < fileNames2.length; ++index) {
         if(fileNames2[index] == null) {
            fileNames2[index] = text.toUpperCase();
            break;
         }
      }

      // When every slot is taken, this returns fileNames2.length.
      return index;
   }

   private static void releaseString(int index) {
      fileNames2[index] = null;
   }

   public static int getTrigValue(int angle, boolean sine) {
      int sign = 1;
      if(angle > 360 || angle < -360) {
         // Angles are folded into 0..90 so that the table only needs entries 0 through 90. For
         // example, sine of 210 gives -sinTable[30], and cosine of 120 gives -sinTable[30].
         angle %= 360;
      }

      if(angle < 0) {
         angle += 360;
      }

      if(sine) {
         if(angle > 180) {
            angle -= 180;
            sign = -1;
         }

         if(angle > 90) {
            angle = 180 - angle;
         }

         return sinTable[angle] * sign;
      } else {
         if(angle > 180) {
            angle = 360 - angle;
         }

         if(angle > 90) {
            angle = 180 - angle;
            sign = -1;
         }

         return sinTable[90 - angle] * sign;
      }
   }

   public static int computeAngle(int dx, int dy) {
      boolean negX = false;
      boolean negY = false;
      if(dx < 0) {
         dx = 0 - dx;
         negX = true;
      }

      if(dy < 0) {
         dy = 0 - dy;
         negY = true;
      }

      if(dx == 0) {
         // A zero vector (dx and dy both 0) returns 90.
         return negY?270:90;
      } else if(dy == 0) {
         return negX?180:0;
      } else {
         // 16.16 fixed point tangent looked up in the table
         int ratio = (dy << 16) / dx;

         int angle;
         // The result is the first angle from 1 to 90 whose table tangent exceeds the ratio. It is
         // then mirrored into the quadrant given by the signs.
         for(angle = 1; angle < 90 && ratio >= tanTable[angle]; ++angle) {
            ;
         }

         if(!negX) {
            return !negY?angle:360 - angle;
         } else {
            return !negY?180 - angle:180 + angle;
         }
      }
   }

   // Blacks out the screen except for a rounded window around the centre
   private static void drawSpotlight(Graphics graphics, int centerX, int centerY, int size) {
      // A negative size is treated as 0.
      int radius = Math.max(size, 0);
      // The corner is about 150/256 of the radius: radius 40 gives 23, and rings run from 40 to
      // 43.
      int corner = 150 * radius >> 8;
      graphics.setColor(-16777216);

      int leftRing;
      int ring;
      // The three ring passes are offset by 0, -1 and +1 in x, so that no pixels are left between
      // neighbouring circles.
      for(ring = radius; ring < radius * 277 >> 8; ++ring) {
         graphics.drawArc(centerX - ring, centerY - ring, 2 * ring, 2 * ring, 0, 360);
      }

      for(leftRing = radius; leftRing <= radius * 277 >> 8; ++leftRing) {
         graphics.drawArc(centerX - leftRing - 1, centerY - leftRing, 2 * leftRing, 2 * leftRing, 0, 360);
      }

      for(ring = radius; ring <= radius * 277 >> 8; ++ring) {
         graphics.drawArc(centerX - ring + 1, centerY - ring, 2 * ring, 2 * ring, 0, 360);
      }

      // The triangles black out the square corners that lie beyond the outermost ring.
      graphics.fillTriangle(centerX + radius - corner, centerY - radius, centerX + radius, centerY - radius, centerX + radius, centerY - radius + corner);
      graphics.fillTriangle(centerX + radius - corner, centerY + radius, centerX + radius, centerY + radius, centerX + radius, centerY + radius - corner);
      graphics.fillTriangle(centerX - radius + corner, centerY + radius, centerX - radius, centerY + radius, centerX - radius, centerY + radius - corner);
      graphics.fillTriangle(centerX - radius + corner, centerY - radius, centerX - radius, centerY - radius, centerX - radius, centerY - radius + corner);
      if(centerY - radius > 0) {
         graphics.fillRect(0, 0, 176, centerY - radius);
      }

      if(centerX - radius > 0) {
         graphics.fillRect(0, 0, centerX - radius, 220);
      }

      if(176 - centerX + radius > 0) {
         graphics.fillRect(centerX + radius, 0, 176 - centerX + radius, 220);
      }

      if(220 - centerY + radius > 0) {
         graphics.fillRect(0, centerY + radius, 176, 220 - centerY + radius);
      }

   }


}
