import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   public static boolean paused = false;
   public static boolean gameStarted = false;
   public static int difficulty = 2;
   public static int level = 1;
   public static int[][] stageTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
         {4, 16, 1231, -1}, {5, 17, 1232, 0}};
   public static int chapter = 1;
   public static int stage = 0;
   public static int score = 0;
   public static byte selection = 0;
   public static byte[][] statTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
   public static short strength = 2;
   public static short defense = 2;
   public static short agility = 2;
   public static short maxHealth = 3;
   public static short maxMana = 3;
   public static int[] saveData = null;
   public static boolean saveLoaded = false;
   public static final int[] itemStackLimits = {1, 1, 1, 1, 1, 8, 1, 1, 1, 5, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
         1, 1, 1, 1, 1, 1, 2};
   public static int menuIndex = 0;
   public static int titleY = 79;
   public static int menuY = 76;
   public static int itemY = 75;
   public static int infoY = 78;
   public static int helpY = 84;
   public static int hintY = 91;
   public static int footerY = 93;
   public static short[] slotData;
   public static byte[] slotFlags;
   public static int scrollX;
   public static int scrollY;
   public static int scrollSpeed;
   public static int targetIndex = -1;
   public static int targetSlot = -1;
   public static boolean showMap = false;
   public static boolean showHud = false;
   public static byte[] buffer = new byte[2048];
   public static CharMap charMap = new CharMap();
   public static Sprite[] fonts = new Sprite[2];
   public static Sprite[] sprites = new Sprite[60];
   public static byte[] defaultSpriteByType;
   public static Random random = new Random();
   public Image backBuffer;
   public static int[] pointsX;
   public static int[] pointsY;
   public static String[] playerNames;
   public static byte playerIndex;
   private static char lastChar;
   private static char[][] charTable;
   public static DataInputStream dataStream;
   public static Sprite currentSprite;
   public static int frameCounter;
   public static int tickCount;
   /**
    * Kept sorted by ascending id; findEntity and cloneEntity rely on this order.
    */
   public static Entity[] entities;
   public static int idBase;
   public static int entityCount;
   public static long eventFlags;
   /**
    * Both are indexed by the bit position of a key mask, 0..21, and counted in frames.
    */
   private static long[] lastKeyTime;
   private static long[] keyInterval;
   // Keys released before their press was seen; applied on the next update.
   private static int pendingRelease;
   private static int deferredRelease;
   private static int keysDown;
   private static int keysPrevious;
   private static int keysPressed;
   private static int keysReleased;
   private static int keyLockFrames;
   private static int keyLockMask;
   public static int musicFlag;
   public static int soundFlag;
   private static int soundOptions;
   private static Player player;
   private static int currentSound;
   private static ByteArrayInputStream[] soundData;
   private static String[] soundTypes;
   public static boolean soundThreadBusy;
   public static int queuedSound;
   public static final int[] fontHeights;
   public static PicFont picFont;
   public static int textColor;

   /**
    * Copies type, flags and params from the template into a new entity (targetId -1) or an
    * existing one. With no template, the copy is returned without those fields changed.
    */
   public static SpawnedActor cloneEntity(int templateId, int targetId) {
      Entity template = (Actor) findEntity(templateId);
      SpawnedActor copy;
      if (targetId == -1) {
         copy = new SpawnedActor();
         // idBase + entityCount equals the last id plus one, so the new entity is appended in
         // sorted order and idBase still holds.
         copy.id = idBase + entityCount;
         entities[entityCount++] = copy;
      } else {
         copy = (SpawnedActor) findEntity(targetId);
      }
      if (template != null) {
         copy.type = template.type;
         copy.baseType = template.type;
         copy.flags = template.flags;
         // The params array is a fresh copy, and the copy's link is cleared even when the template
         // has one.
         copy.params = new short[template.params.length];
         ((Actor) copy).link = null;
         System.arraycopy(template.params, 0, copy.params, 0, copy.params.length);
      }
      return copy;
   }

   public static void assignSprite(int kind, Entity entity) {
      entity.sprite = null;
      if (1 == kind) {
         // Kind 1 also sets bit 23 of eventFlags.
         eventFlags |= 0x800000L;
      }
      if (0 == kind) {
         entity.sprite = sprites[entity.params[4]];
      } else if (8 == kind) {
         short index = entity.params[12];
         entity.sprite = sprites[index];
      } else if (28 == kind) {
         if (entity.params[4] == 1) {
            entity.sprite = sprites[6];
         } else {
            entity.sprite = sprites[9];
         }
      } else if (90 == kind) {
         short index = entity.params[4];
         entity.sprite = sprites[index];
      } else if (48 == kind) {
         entity.sprite = sprites[entity.params[4]];
      } else if (40 == kind) {
         if (entity.params[8] == 1) {
            entity.sprite = sprites[6];
         }
      } else if (23 == kind) {
         if (entity.params[9] != 1 && entity.params[9] != 2) {
            entity.sprite = sprites[24];
         }
      } else if (27 == kind) {
         if (entity.params[5] == 11) {}
      } else if (7 == kind) {
         entity.sprite = sprites[entity.params[10]];
      }
      // Fall back to the default sprite of the entity's type.
      byte defaultSprite = defaultSpriteByType[entity.type];
      // A negative entry means the type has no default sprite.
      if (entity.sprite == null && defaultSprite >= 0) {
         entity.sprite = sprites[defaultSprite];
      }
   }

   /**
    * Exchange sort of the entities from index from onward into ascending id order, which
    * findEntity requires.
    */
   private static void sortEntities(int from) {
      for (int i = from; i < entityCount - 1; i++) {
         for (int j = i; j < entityCount; j++) {
            if (entities[i].id > entities[j].id) {
               Entity swap = entities[i];
               entities[i] = entities[j];
               entities[j] = swap;
            }
         }
      }
      // This keeps the findEntity bound valid: with ids {3, 5, 6}, idBase becomes 6 - 3 + 1 = 4.
      // It needs at least one entity.
      idBase = entities[entityCount - 1].id - entityCount + 1;
   }

   // Binary search over the entities sorted by id.
   public static Entity findEntity(int id) {
      if (id <= 0) {
         return null;
      }
      // Ids are positive, unique and ascending, so the entity with this id can sit no higher than
      // index id - 1. The search starts at that upper bound.
      int high = Math.min(entityCount - 1, id);
      // Index k holds an id of at most idBase + k, so the wanted id cannot lie before index id -
      // idBase. With ids {3, 5, 6} and idBase 4, finding 5 searches indices 0..2 and hits on the
      // second probe.
      int low = Math.max(0, id - idBase - 1);
      int index = high;
      while (low <= high) {
         int currentId;
         if ((currentId = entities[index].id) > id) {
            // Bounds move to the probed index rather than past it, so the loop ends only on a hit
            // or when the midpoint stops changing.
            high = index;
         } else {
            if (currentId >= id) {
               return entities[index];
            }
            low = index;
         }
         int middle = (low + high) / 2;
         if (index == middle) {
            break;
         }
         index = middle;
      }
      return null;
   }

   public static Entity activateEntity(int id) {
      if (id > 0) {
         Entity entity;
         // An entity with bit 31 of flags set is not activated. In that case, or when no live
         // entity has the id, a slot whose data is negative is loaded instead and null is
         // returned.
         if ((entity = findEntity(id)) != null && (entity.flags & 0x80000000) == 0) {
            entity.activate();
            return entity;
         }
         int slot;
         if ((slot = slotIndexOf(id)) >= 0 && slotData[slot] < 0) {
            loadSlot(slot);
         }
      }
      return null;
   }

   public static Entity setEntityEnabled(int id, boolean enabled) {
      if (id > 0) {
         Entity entity;
         if ((entity = findEntity(id)) != null && (entity.flags & 0x80000000) == 0) {
            entity.setEnabled(enabled);
            return entity;
         }
         int slot;
         if ((slot = slotIndexOf(id)) >= 0) {
            // When no live entity takes the call, bit 1 of the slot flags is cleared whatever
            // enabled is.
            slotFlags[slot] &= ~2;
         }
      }
      return null;
   }

   private static void updateKeyState() {
      // Releases deferred on the previous update take effect only now, after the press edge has
      // been reported for a whole update. A press and release between two updates gives
      // keysPressed on the first update and keysReleased on the second.
      keysDown &= ~deferredRelease;
      deferredRelease = pendingRelease;
      pendingRelease = 0;
      keysPressed = ~keysPrevious & keysDown;
      keysReleased = keysPrevious & ~keysDown;
      keysPrevious = keysDown;
      // This runs every update and can go below zero; a lock is active only while the count is
      // positive.
      keyLockFrames--;
   }

   public final void keyPressed(int keyCode) {
      int mask = keyCodeToMask(keyCode);
      // While a lock runs, the locked keys are ignored on both press and release.
      if (keyLockFrames > 0 && (keyLockMask & mask) != 0) {
         return;
      }
      keysDown |= mask;
      // A new press cancels a deferred release of the same key.
      deferredRelease &= ~mask;
      int bit = bitIndex(mask);
      // Frames since the previous press of this key, stored under the key's bit position.
      keyInterval[bit] = frameCounter - lastKeyTime[bit];
      lastKeyTime[bit] = frameCounter;
   }

   public final void keyRepeated(int keyCode) {}

   public final void keyReleased(int keyCode) {
      int mask = keyCodeToMask(keyCode);
      if (keyLockFrames > 0 && (keyLockMask & mask) != 0) {
         return;
      }
      if ((mask & keysPrevious) == 0) {
         // This update has not seen the press yet. Clearing keysDown now would lose the tap, so
         // the release waits until the update after next.
         pendingRelease |= mask;
         return;
      }
      keysDown &= ~mask;
   }

   public static void lockKeys(int keyLockMask, int keyLockFrames) {
      GameCanvas.keyLockMask = keyLockMask;
      GameCanvas.keyLockFrames = keyLockFrames;
      // Locked keys also lose their current held and edge state.
      clearKey(GameCanvas.keyLockMask);
   }

   private static boolean isKeyHeld(int mask) {
      if ((keysDown & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyPressed(int mask) {
      if ((keysPressed & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyDown(int mask) {
      // Also true on the update that reports a key's press edge.
      if (((keysDown | keysPressed) & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean anyKeyPressed() {
      if (keysPressed != 0) {
         return true;
      }
      return false;
   }

   private static void resetKeys() {
      keysDown = 0;
      keysPrevious = 0;
      keysPressed = 0;
      keysReleased = 0;
      deferredRelease = 0;
      pendingRelease = 0;
   }

   private static void clearKey(int mask) {
      System.out.println(" clearKey " + mask);
      int keep = ~mask;
      keysDown &= keep;
      keysPrevious &= keep;
      keysPressed &= keep;
      keysReleased &= keep;
      deferredRelease &= keep;
      pendingRelease &= keep;
   }

   private static int keyCodeToMask(int keyCode) {
      // Negative codes fold onto positive ones, so -1 and 1 give the same mask.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }
      switch (keyCode) {
         case 1:
            return 1024;
         case 2:
            return 2048;
         case 3:
            return 4096;
         case 4:
            return 8192;
         case 5:
            return 16384;
         case 6:
            return 65536;
         case 7:
            return 32768;
         case 9:
         case 11:
            return 2097152;
         case 35:
            return 524288;
         case 42:
            return 262144;
         // Codes 48 to 57 are the Canvas keys KEY_NUM0..KEY_NUM9 and take bits 0..9; 35 and 42 are
         // KEY_POUND and KEY_STAR. Each code maps to one bit, and unknown codes give 0.
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            return 0;
      }
   }

   // Index of the highest set bit, found by binary search.
   private static int bitIndex(int mask) {
      int index;
      int limit;
      if (mask >= 65536) {
         index = 16;
         limit = 16777216;
      } else {
         index = 0;
         limit = 256;
      }
      int limit2;
      if (mask >= limit) {
         index += 8;
         limit2 = limit << 4;
      } else {
         limit2 = limit >> 4;
      }
      int limit3;
      if (mask >= limit2) {
         index += 4;
         limit3 = limit2 << 2;
      } else {
         limit3 = limit2 >> 2;
      }
      int limit4;
      if (mask >= limit3) {
         index += 2;
         limit4 = limit3 << 1;
      } else {
         limit4 = limit3 >> 1;
      }
      if (mask >= limit4) {
         index++;
      }
      return index;
   }

   public static int randomBetween(int min, int max) {
      if (max == min) {
         return min;
      }
      if (max < min) {
         int swap = min;
         min = max;
         max = swap;
      }
      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }
      // Both ends are inclusive, and the bounds may come in either order: randomBetween(3, 5)
      // gives value % 3 + 3, i.e. 3, 4 or 5.
      return value % (max - min + 1) + min;
   }

   private static void initSounds() {
      soundData = new ByteArrayInputStream[23];
      soundTypes = new String[23];
   }

   private static void loadSounds() {
      try {
         DataInputStream stream = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
         for (int i = 0; i < 16; i++) {
            // Reclaims heap before each sound buffer is allocated.
            System.gc();
            // Each record is a UTF content type, an int length, then that many bytes. This file
            // fills slots 0..15, /sound3 fills 16..18 and /sound2 fills 22.
            soundTypes[i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundData[i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSound = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadExtraSounds() {
      try {
         DataInputStream stream = new DataInputStream("/sound3".getClass().getResourceAsStream("/sound3"));
         for (int i = 0; i < 3; i++) {
            System.gc();
            soundTypes[16 + i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundData[16 + i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSound = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadThemeSound() {
      // The theme is read only once until releaseThemeSound clears the slot.
      if (soundData[22] != null) {
         return;
      }
      try {
         DataInputStream stream = new DataInputStream("/sound2".getClass().getResourceAsStream("/sound2"));
         for (int i = 0; i < 1; i++) {
            System.gc();
            soundTypes[22 + i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundData[22 + i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSound = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void releaseThemeSound() {
      soundData[22] = null;
   }

   private static void releaseEffectSounds() {
      soundData[19] = null;
      soundData[20] = null;
      soundData[21] = null;
   }

   private static void releaseMainSounds() {
      for (int i = 0; i < 16; i++) {
         soundData[i] = null;
      }
      player = null;
   }

   private static boolean isMusicSound(int sound) {
      if (sound >= 11 && sound <= 15) {
         return true;
      }
      return false;
   }

   private static boolean isJingleSound(int sound) {
      if (sound >= 19 && sound <= 21) {
         return true;
      }
      return false;
   }

   private static boolean isEffectSound(int sound) {
      if (sound != 12 && sound != 13 && sound != 11) {
         if (sound < 19) {
            return true;
         }
         return false;
      }
      return false;
   }

   public static void playSound(int sound) {
      playSoundAsync(sound, 1);
   }

   private static boolean isSoundEnabled() {
      if ((soundOptions & soundFlag) == 0 && (soundOptions & musicFlag) == 0) {
         return false;
      }
      return true;
   }

   private static boolean canPlaySound(int sound) {
      if (isSoundEnabled() && sound >= 0) {
         // With music off, music and jingles are refused. With sound off, effects are refused
         // except 15. Sound 14 counts as both, so it needs both options on. Sound 22 is in neither
         // group and plays if either option is on.
         if ((soundOptions & musicFlag) == 0 && (isJingleSound(sound) || isMusicSound(sound))) {
            return false;
         }
         if ((soundOptions & soundFlag) == 0 && isEffectSound(sound) && sound != 15) {
            return false;
         }
         // Do not interrupt music that is still playing.
         if (player != null && player.getState() == 400
               && (currentSound == 22 || isMusicSound(currentSound) || isJingleSound(currentSound))) {
            // 400 is Player.STARTED, so every request is dropped while the theme (22), music
            // (11..15) or a jingle (19..21) is playing.
            return false;
         }
         return true;
      }
      return false;
   }

   private static void playSoundAsync(int sound, int loops) {
      if (!canPlaySound(sound)) {
         return;
      }
      try {
         // Only one playback thread runs at a time. If it is still busy after one yield, the
         // request is dropped, not queued.
         if (soundThreadBusy) {
            Thread.yield();
            if (soundThreadBusy) {
               return;
            }
         }
         final int soundToPlay = sound;
         final int loopCount = loops;
         soundThreadBusy = true;
         new Thread(new Runnable() {
            public final void run() {
               GameCanvas.playSoundNow(soundToPlay, loopCount);
               GameCanvas.soundThreadBusy = false;
            }
         }).start();
      } catch (Exception e) {
      }
   }

   public static void playSoundNow(int currentSound, int loops) {
      stopSound();
      System.out.println("Play Sound-----------------------------------: " + currentSound);
      try {
         // The stream is rewound so the same bytes can be played again.
         soundData[currentSound].reset();
         player = Manager.createPlayer(soundData[currentSound], soundTypes[currentSound]);
         // A count of zero or less becomes -1, which makes the Player loop forever.
         if (loops <= 0) {
            loops = -1;
         }
         player.setLoopCount(loops);
         player.start();
         Thread.yield();
         // The field is set only after start succeeds; on failure stopSound has left it at -1.
         GameCanvas.currentSound = currentSound;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static int stopSound() {
      try {
         currentSound = -1;
         if (player == null) {
            return -1;
         }
         // Only a started player needs stopping, but any player is closed and cleared.
         if (player.getState() == 400) {
            player.stop();
            System.out.println("Stop sound ---------------------------------------- :" + currentSound);
         }
         player.close();
         player = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return -1;
   }

   // Stops playback but remembers the theme so it can be resumed.
   private static void stopSoundKeepTheme() {
      int sound = -1;
      if (currentSound == 22) {
         sound = 22;
      }
      stopSound();
      currentSound = sound;
   }

   private static void resumeTheme() {
      // Goes through canPlaySound and plays the theme once.
      if (currentSound == 22 && (soundOptions & musicFlag) != 0) {
         playSound(currentSound);
      }
   }

   public static void queueSound(int queuedSound) {
      // Only one sound is queued. 16 never replaces a queued sound, and 9 does not replace a
      // queued 2; otherwise the newest request wins.
      if (queuedSound == 16 && GameCanvas.queuedSound != -1 || queuedSound == 9 && GameCanvas.queuedSound == 2
            || queuedSound == 16 && GameCanvas.queuedSound == 6) {
         return;
      }
      GameCanvas.queuedSound = queuedSound;
   }

   private static void playQueuedSound() {
      if (queuedSound == -1) {
         return;
      }
      playSound(queuedSound);
      // Cleared after the call, so each queued sound is tried once even if playback was refused.
      queuedSound = -1;
   }

   private static void loadPicFont() {
      InputStream stream = null;
      try {
         stream = "".getClass().getResourceAsStream("/FL12");
         picFont = new PicFont();
         picFont.load(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("loading picfont error!");
      } finally {
         try {
            stream.close();
         } catch (Exception e) {}
      }
   }

   private static int drawString(Graphics g, String text, int x, int y, int anchor, int font, int color) {
      if (text == null) {
         return x;
      }
      text.length();
      return drawWrappedString(g, text, x, y, anchor, font, color);
   }

   private static int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int font, int color) {
      // A negative colour draws nothing; x is returned unchanged either way.
      if (text != null && color >= 0) {
         try {
            // Wraps at width 140 before splitting on '\n'.
            String wrapped = Sprite.wrapText(text, font, 140);
            int lineCount = 0;
            int length = wrapped.length();
            // Room for up to 1000 wrapped lines.
            int[] lineEnds = new int[1000];
            for (int i = 0; i < length; i++) {
               if (wrapped.charAt(i) == '\n') {
                  lineEnds[lineCount++] = i;
               }
            }
            lineEnds[lineCount++] = length;
            int lineHeight = Sprite.lineHeight;
            int spacing = Sprite.lineSpacing + 1;
            // Each line is drawn top-anchored, keeping only the HCENTER, LEFT and RIGHT bits (0xd)
            // of the anchor.
            int lineAnchor = 0x10 | anchor & 0xd;
            for (int line = 0; line < lineCount; line++) {
               Sprite.rangeStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
               Sprite.rangeEnd = lineEnds[line];
               // Lines step down by lineHeight + lineSpacing + 1.
               drawStringRange(g, wrapped, x, y + line * (lineHeight + spacing), lineAnchor, font, color,
                     Sprite.rangeStart, Sprite.rangeEnd);
            }
            Sprite.rangeStart = -1;
            Sprite.rangeEnd = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }
         return x;
      }
      return x;
   }

   private static int drawStringRange(Graphics g, String text, int x, int y, int anchor, int font, int color,
         int start, int end) {
      if (text != null && color >= 0) {
         try {
            x += 2;
            // 9 is HCENTER | RIGHT, the only anchors that need the measured width. Centred text
            // moves left by half the width rounded up, so width 7 shifts by 4.
            if ((anchor & 9) != 0) {
               int width = textWidth(text, start, end, font);
               if ((anchor & 1) != 0) {
                  x -= width + 1 >> 1;
               } else {
                  x -= width;
               }
            }
            if ((anchor & 0x20) != 0) {
               // BOTTOM (0x20) moves the text up by one font height.
               y -= fontHeights[font];
            }
            int lineStartX = x;
            fonts[font].palette = color;
            textColor = color;
            for (int i = start; i < end; i++) {
               char ch;
               if ((ch = text.charAt(i)) == '\n') {
                  // A newline returns to the x where this range started and moves down by the font
                  // height + 2.
                  x = lineStartX;
                  y += fontHeights[font] + 2;
               } else {
                  if (ch == '\\') {
                     // "\\" followed by a digit switches the colour.
                     i++;
                     // The digit after the backslash becomes the colour index, so "\3" gives 3.
                     // The backslash itself draws nothing, but x still advances by its width.
                     textColor = text.charAt(i) - 48;
                     fonts[font].palette = textColor;
                  } else if (ch == '^') {
                     // '^' is replaced by the current player's name.
                     String before = text.substring(0, i);
                     String after = text.substring(i + 1, text.length());
                     text = before + playerNames[playerIndex].toUpperCase() + after;
                     // Steps back so the first character of the name is read next. end grows by
                     // the name length minus the one '^' removed.
                     i--;
                     end += playerNames[playerIndex].length() - 1;
                     continue;
                  }
                  if (ch != ' ' && ch != ' ' && ch != '\\') {
                     if (ch > '\u00ff') {
                        // Characters above U+00FF come from picFont, coloured from the color
                        // argument rather than from a backslash code.
                        switch (color) {
                           case 0:
                              g.setColor(16291864);
                              break;
                           case 1:
                              g.setColor(255);
                              break;
                           case 3:
                              g.setColor(16711680);
                              break;
                           case 4:
                              g.setColor(65280);
                              break;
                           default:
                              g.setColor(16291864);
                              break;
                        }
                        picFont.drawChar(g, ch, x, y - 2);
                     } else {
                        // All other characters are frames of the bitmap font, looked up through
                        // charMap.
                        fonts[font].drawFrame(g, charMap.frameOf(ch), x, y, 0);
                     }
                  }
                  if (ch == ' ') {
                     x += charWidth(ch, font) + 0;
                  } else if (ch == '\u0e2d') {
                     x += charWidth(ch, font) + 0;
                  } else {
                     x += charWidth(ch, font);
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         return x;
      }
      return x;
   }
}
