/*
 * Draws text with a BSprite font whose character map is read at construction, and holds a static
 * string table that loadStrings fills from packed resource 0. The index-based draw and measure
 * methods look strings up in that table, so loadStrings must run first. replaceToken fills in a
 * "YYY" placeholder through one shared buffer.
 */
import javax.microedition.lcdui.Graphics;

final class TextRenderer {
   BSprite font;
   static String[] stringTable = new String[4];
   private static byte[][][] stringCache = new byte[4][][];
   static StringBuffer sharedBuffer = new StringBuffer();

   TextRenderer() {
   }

   TextRenderer(int fontId, int charMapId) {
      this.font = GameUtil.loadSprite(fontId, false);
      this.font.charMap = (short[])ObjectReader.readObject(charMapId);
   }

   /**
    * The first byte gives the field width w, and the next w bytes form a big-endian value; bytes
    * 2, 0, 7 give 7.
    */
   private static int readHeaderInt(byte[] data) {
      int width = data[0];
      int value = 0;

      for(int i = 0; i < width; ++i) {
         value = (value << 8) + (data[i + 1] & 255);
      }

      return value;
   }

   /**
    * Layout: a width byte, the count, an offset table read from byte 3 in width-sized entries,
    * then null-terminated string bodies starting at 3 + count * width. With width 2 and count 3,
    * bodies start at byte 9 plus each offset. A null array returns the entry already in
    * stringTable.
    */
   private static String readStringAt(byte[] data, int index) {
      if (data == null) {
         return stringTable[index];
      } else {
         int width = data[0];
         int count = 0;

         for(int i = 0; i < width; ++i) {
            count = (count << 8) + (data[i + 1] & 255);
         }

         int offset = 0;

         for(int i = 0; i < width; ++i) {
            offset = (offset << 8) + (data[i + 3 + index * width] & 255);
         }

         int start = offset + (count * width + 3);
         int end = start;

         while(data[end] != 0) {
            ++end;
         }

         String text = null;

         // Any exception while decoding is swallowed and the entry becomes null.
         try {
            char[] chars = new char[end - start];
            int length = 0;

            for(int i = 0; i < end - start; ++i) {
               // a lead byte below 32 starts a two-byte character
               if ((data[start + i] & 255) < 32) {
                  // The lead byte is the high half, so bytes 4 and 16 give char 0x0410; the second
                  // byte is then skipped.
                  chars[length++] = (char)(data[start + i] << 8 | (data[start + i + 1] & 255));
                  ++i;
               } else {
                  chars[length++] = (char)(data[start + i] & 255);
               }
            }

            text = new String(chars, 0, length);
         } catch (Exception e) {
         }

         return text;
      }
   }

   static void loadStrings() {
      byte[] data = GameUtil.loadBytes(0, false);
      // The initial four-entry table is replaced by one sized to the count in the resource.
      int count = readHeaderInt(data);
      stringTable = new String[count];

      for(int i = 0; i < count; ++i) {
         stringTable[i] = readStringAt(data, i);
      }

   }

   static void releaseStringCache(int slot) {
      // Nulls each entry in the slot, then the slot itself; an already empty slot is left alone.
      if (stringCache[slot] != null) {
         for(int i = 0; i < stringCache[slot].length; ++i) {
            stringCache[slot][i] = null;
         }

         stringCache[slot] = null;
      }

   }

   final void drawText(Graphics graphics, String text, int x, int y, int anchor, int palette) {
      // The palette change lasts only for this call, whereas setTextColor keeps it for later calls
      // too.
      int previous = this.font.getPalette();
      this.font.setPalette(palette);
      this.font.drawText(graphics, text, x, y, anchor, -1, false);
      this.font.setPalette(previous);
   }

   final void drawText(Graphics graphics, int index, int x, int y, int anchor, int palette) {
      this.drawText(graphics, stringTable[index], x, y, anchor, palette);
   }

   final void setTextColor(int palette) {
      this.font.setPalette(palette);
   }

   final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      this.font.drawText(graphics, text, x, y, anchor, -1, false);
   }

   private void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, int limit) {
      this.font.drawText(graphics, text, x, y, anchor, limit, false);
   }

   final void drawText(Graphics graphics, int index, int x, int y, int anchor) {
      this.drawText(graphics, stringTable[index], x, y, anchor);
   }

   final void drawIndexedTextAligned(Graphics graphics, int index, int x, int y, int anchor, int limit) {
      this.drawTextAligned(graphics, stringTable[index], x, y, anchor, limit);
   }

   final void resetFont() {
      BSprite.lineBreaksReady = false;
   }

   final int drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int anchor, boolean wrap) {
      return this.font.drawTextBox(graphics, text, x, y, width, height, 0, wrap, anchor, this.font.getPalette());
   }

   final int drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int anchor, boolean wrap, int palette) {
      return this.font.drawTextBox(graphics, text, x, y, width, height, 0, wrap, anchor, palette);
   }

   final int drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, int anchor, boolean wrap, int palette, boolean jitter) {
      return this.font.drawTextBoxAligned(graphics, text, x, y, width, height, 0, wrap, anchor, palette, jitter);
   }

   final int drawTextBox(Graphics graphics, int index, int x, int y, int width, int height, int anchor, boolean wrap) {
      return this.drawTextBox(graphics, stringTable[index], x, y, width, height, anchor, wrap);
   }

   final int measureStringAt(int index) {
      return this.measureString(stringTable[index]);
   }

   final int measureString(String text) {
      // The width comes back through the static BSprite.textWidth set by measureText, so it must
      // be read before another measurement.
      this.font.measureText(text, -1);
      return BSprite.textWidth;
   }

   final int measureLineHeight() {
      // Line height is taken from measuring string 0.
      this.font.measureText(stringTable[0], -1);
      return BSprite.textHeight;
   }

   public static String getString(int index) {
      return stringTable[index];
   }

   static String replaceTokenWithInt(String text, int value) {
      // The int is turned into its decimal text before replacement.
      return replaceToken(text, value + "");
   }

   static String replaceToken(String text, String replacement) {
      // Only the first "YYY" is replaced, and text without one comes back unchanged. toString
      // copies the shared buffer, so the result stays valid after the next call.
      int position = text.indexOf("YYY");
      sharedBuffer.delete(0, sharedBuffer.length());
      sharedBuffer.append(text);
      if (position < 0) {
         return sharedBuffer.toString();
      } else {
         sharedBuffer.delete(position, position + 3);
         sharedBuffer.insert(position, replacement);
         return sharedBuffer.toString();
      }
   }
}
