/*
 * Draws byte-coded text into an offscreen image. Non-negative bytes index the 84 glyph images read
 * by loadGlyphs, which must run before any drawing; -32 is a space, -31 a zero-width break point,
 * -13 a line break, -1 takes the next byte as a resource image id, and other negative bytes are
 * negated ASCII characters drawn with the system font. Callers set width, height, background and
 * rightToLeft, then call drawText or drawWrapped and read buffer. advanceLine and drawImageTag
 * replace buffer with a taller copy when content runs past the bottom, so height can come back
 * larger and must be set again before the next draw.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer {
   Image[] glyphs;
   Image buffer;
   Font font;
   StringBuffer pending;
   Graphics graphics;
   int background;
   short width;
   short height;
   /**
    * Usable width of a line while drawing; x in drawText counts the space still free on it.
    */
   short lineWidth;
   /**
    * Top of the current line inside buffer.
    */
   short lineY;
   /**
    * Byte limit that drawWrapped applies to one page.
    */
   short maxLength;
   byte lineHeight;
   byte marginX;
   byte marginY;
   byte spaceWidth;
   byte fontHeight;
   /**
    * Vertical offset of system-font text within a line; baselineOffset is the matching offset for
    * glyph images.
    */
   byte baseline;
   byte baselineOffset;
   boolean rightToLeft = true;
   /**
    * Holds the stored byte count of each glyph while loading, then its pixel width.
    */
   byte[] charWidths;
   byte[] asciiWidths;

   public TextRenderer() {
      this.background = 16777215;
      this.spaceWidth = 3;
      this.fontHeight = 15;
      this.maxLength = 200;
      this.marginY = 0;
      this.marginX = 0;
      byte[] sizes = new byte[]{Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
      byte bestDistance = 127;
      byte bestIndex = 0;

      // Pick the font size whose height is closest to the glyph height.
      for(byte index = 0; index < 3; ++index) {
         byte candidateHeight = (byte)Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[index]).getHeight();
         if (bestDistance > Math.abs(candidateHeight - this.fontHeight)) {
            bestDistance = (byte)Math.abs(candidateHeight - this.fontHeight);
            bestIndex = index;
         }
      }

      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, sizes[bestIndex]);
      this.pending = new StringBuffer(20);
      this.fontHeight = (byte)Math.max(this.font.getHeight(), this.fontHeight);
      this.lineHeight = this.fontHeight;
      this.baseline = (byte)this.font.getHeight();
      // With font height 16: baselineOffset is (16 - 12) / 2 = 2, fontHeight 16, baseline 0, so
      // baselineOffset stays 2. With font height 10: baseline is 1, baselineOffset (15 - 12) / 2 =
      // 1, so baseline becomes 2.
      if (this.baseline > 12) {
         this.baselineOffset = (byte)((this.baseline - 12) / 2);
         this.baseline = (byte)((this.fontHeight - this.baseline) / 2);
         this.baselineOffset += this.baseline;
      } else {
         this.baseline = (byte)((12 - this.baseline) / 2);
         this.baselineOffset = (byte)((this.fontHeight - 12) / 2);
         this.baseline += this.baselineOffset;
      }

   }

   // Loads the glyph images and returns an average character width.
   final int loadGlyphs() {
      this.glyphs = new Image[84];
      this.charWidths = new byte[84];
      byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0};
      byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      int totalWidth = 0;

      try {
         InputStream glyphStream = this.getClass().getResourceAsStream("e.chs");
         InputStream sizeStream = this.getClass().getResourceAsStream("b.png");
         // The first 147 bytes of b.png are skipped; the next 84 give the stored size of each
         // glyph.
         sizeStream.skip(147L);
         sizeStream.read(this.charWidths);
         byte[] png = new byte[147];

         // Each glyph is stored without the common PNG header and trailer.
         for(byte index = 0; index < this.glyphs.length; ++index) {
            // The glyph's bytes go after room for the 19-byte header and are followed by the
            // 12-byte trailer, 31 + size bytes in all; the 147-byte buffer holds sizes up to 116.
            glyphStream.read(png, 19, this.charWidths[index]);
            System.arraycopy(pngHeader, 0, png, 0, 19);
            System.arraycopy(pngTrailer, 0, png, 19 + this.charWidths[index], 12);
            this.glyphs[index] = Image.createImage(png, 0, 31 + this.charWidths[index]);
            // The stored size is replaced by the decoded image's pixel width.
            this.charWidths[index] = (byte)this.glyphs[index].getWidth();
            totalWidth += this.charWidths[index];
         }
         glyphStream.close();
         sizeStream.close();
      } catch (Exception e) {
         // On any read or decode failure the average falls back to 10, and asciiWidths stays
         // unset.
         return 10;
      }

      this.asciiWidths = new byte[95];

      for(byte character = 32; character < 127; ++character) {
         this.asciiWidths[character - 32] = (byte)this.font.charWidth((char)character);
         totalWidth += this.asciiWidths[character - 32];
      }

      // Averages over the 84 glyphs and the 95 printable ASCII characters, 179 in total.
      return totalWidth / 179;
   }

   // Draws up to maxLength bytes, cut at word boundaries on both ends.
   final void drawWrapped(byte[] text, short length) {
      short start = 0;
      short end = length;
      if (length > this.maxLength) {
         length = this.maxLength;
      }

      // Skips the fragment before the first separator, and the loop below runs past maxLength to
      // the next separator. A page starts pageSize bytes after the previous one and reads twice
      // that, so the word the previous page finished is dropped here and shown only once.
      while(start < length && text[start] != -32 && text[start] != -31 && text[start] != -13) {
         ++start;
      }

      // Steps past the separator itself; when the text starts with one, only that byte is skipped.
      start = (short)(start + 1);

      while(length < end && text[length] != -32 && text[length] != -31 && text[length] != -13) {
         ++length;
      }

      this.drawText(text, start, (short)(length - start));
   }

   final void drawText(byte[] text, short start, short length) {
      // Every call makes a new buffer, so an image a caller kept from the last call is not drawn
      // over.
      this.lineY = this.marginY;
      this.buffer = Image.createImage(this.width, this.height);
      this.graphics = this.buffer.getGraphics();
      // With null text the new image is kept without the background fill.
      if (text == null) {
         return;
      }
      this.graphics.setFont(this.font);
      this.graphics.setColor(this.background);
      this.graphics.fillRect(0, 0, this.width, this.height);
      this.graphics.translate(this.marginX, this.marginY);
      // width and height are one lower while drawing and raised again at the end; the growth code
      // adds the one back when sizing images.
      --this.width;
      --this.height;
      this.lineWidth = (short)(this.width - 2 * this.marginX);
      this.graphics.setColor(0);
      this.pending.delete(0, this.pending.length());
      short x = this.lineWidth;
      byte markWidth = (byte)this.glyphs[83].getWidth();
      short end = (short)(length + start);

      for(; start < end; ++start) {
         short code = text[start];
         // A glyph wraps on its own when it does not fit; whole-word wrapping is decided at the
         // separator before the word.
         if (code >= 0) {
            // Codes above 82 reuse glyph (code - 44) with glyph 83 drawn as a mark.
            boolean marked = code > 82;
            short glyphWidth = (short)this.glyphs[marked ? code - 44 : code].getWidth();
            if (x - glyphWidth < 0) {
               x = this.lineWidth;
               this.advanceLine();
            }

            if (marked) {
               // In right-to-left mode the mark ends at the glyph's right edge, since x has not
               // yet been reduced.
               this.graphics.drawImage(this.glyphs[83], x - markWidth, this.lineY + this.baselineOffset, Graphics.TOP | Graphics.LEFT);
            }

            // With rightToLeft set, x is reduced first and the glyph is drawn at x, so glyphs run
            // leftwards from the right edge. Otherwise each is placed at lineWidth - x and they
            // run rightwards.
            if (this.rightToLeft) {
               x = (short)(x - glyphWidth);
            }

            this.graphics.drawImage(marked ? this.glyphs[code - 44] : this.glyphs[code], this.rightToLeft ? x : this.lineWidth - x, this.lineY + this.baselineOffset, Graphics.TOP | Graphics.LEFT);
            if (!this.rightToLeft) {
               x = (short)(x - glyphWidth);
            }
            continue;
         }

         switch(code) {
         case -32: {
            // A space takes spaceWidth, 3 pixels by default, and starts a new line when that runs
            // past the end of the line.
            x = (short)(x - this.spaceWidth);
            if (x < 0) {
               x = this.lineWidth;
               this.advanceLine();
            }

            short next = (short)(start + 1);
            if (next >= end) {
               break;
            }

            // Measures the glyph word that follows and moves it to a new line when it will not
            // fit; a word wider than a whole line is left to wrap glyph by glyph. Codes from 83
            // use the width of glyph code - 44.
            short wordWidth = 0;
            if (text[next] >= 0) {
               for(; next < end && text[next] >= 0; ++next) {
                  wordWidth = (short)(wordWidth + (text[next] < 83 ? this.charWidths[text[next]] : this.charWidths[text[next] - 44]));
               }

               // Move the following word to a new line if it does not fit.
               if (x - wordWidth < 0 && wordWidth < this.lineWidth) {
                  x = this.lineWidth;
                  this.advanceLine();
               }
            }
            break;
         }
         // Takes no space but runs the same look-ahead as a space, so a word can move to the next
         // line here.
         case -31: {
            short next = (short)(start + 1);
            if (next >= end) {
               break;
            }

            short wordWidth = 0;
            if (text[next] >= 0) {
               for(; next < end && text[next] >= 0; ++next) {
                  wordWidth = (short)(wordWidth + (text[next] < 83 ? this.charWidths[text[next]] : this.charWidths[text[next] - 44]));
               }

               if (x - wordWidth < 0 && wordWidth < this.lineWidth) {
                  x = this.lineWidth;
                  this.advanceLine();
               }
            }
            break;
         }
         case -13:
            this.advanceLine();
            x = this.lineWidth;
            break;
         case -1:
            // Steps over the id byte so it is not drawn as a glyph.
            ++start;
            this.drawImageTag(text[start]);
            break;
         default: {
            // Negative codes are ASCII characters drawn with the system font.
            this.pending.append((char)(text[start] * -1));
            short breakAt = 0;
            short breakWidth;
            // Byte -32 negates to the space character, so spaces inside an ASCII run join the run
            // instead of reaching the space case. Only bytes from -126 to -32 index asciiWidths.
            short runWidth = breakWidth = this.asciiWidths[text[start] * -1 - 32];

            // Collects the following ASCII bytes, spaces included, up to a line break, break
            // point or image tag. Each space that still fits is remembered as a wrap position.
            for(; start + 1 < end && text[start + 1] < 0 && text[start + 1] != -13 && text[start + 1] != -31 && text[start + 1] != -1; ++start) {
               runWidth = (short)(runWidth + this.asciiWidths[text[start + 1] * -1 - 32]);
               this.pending.append((char)(text[start + 1] * -1));
               if (x - runWidth > 0) {
                  if (text[start + 1] == -32) {
                     breakAt = (short)this.pending.length();
                     breakWidth = runWidth;
                  }
               } else {
                  // The run has overflowed: the text up to the last fitting space goes on this
                  // line and its width is taken off the run.
                  if (breakAt != 0) {
                     String line = this.pending.toString();
                     if (this.rightToLeft) {
                        x = (short)(x - breakWidth);
                     }

                     this.graphics.drawSubstring(line, 0, breakAt, this.rightToLeft ? x : this.lineWidth - x, this.lineY + this.baseline, Graphics.TOP | Graphics.LEFT);
                     this.pending.delete(0, breakAt);
                     breakAt = 0;
                     runWidth = (short)(runWidth - breakWidth);
                     breakWidth = 0;
                  } else if (x >= this.lineWidth) {
                     String line = this.pending.toString();
                     this.graphics.drawSubstring(line, 0, line.length() - 1, 0, this.lineY + this.baseline, Graphics.TOP | Graphics.LEFT);
                     this.pending.delete(0, line.length() - 1);
                     breakAt = 0;
                     breakWidth = 0;
                     runWidth = this.asciiWidths[text[start + 1] * -1 - 32];
                  }

                  x = this.lineWidth;
                  this.advanceLine();
               }
            }

            String run = this.pending.toString();
            this.pending.delete(0, this.pending.length());
            // The remainder is measured with stringWidth rather than the summed table widths
            // before the final fit check.
            short runPixels = (short)this.font.stringWidth(run);
            if (x - runPixels < 0) {
               x = this.lineWidth;
               this.advanceLine();
            }

            if (this.rightToLeft) {
               x = (short)(x - runPixels);
            }

            this.graphics.drawString(run, this.rightToLeft ? x : this.lineWidth - x, this.lineY + this.baseline, Graphics.TOP | Graphics.LEFT);
            if (!this.rightToLeft) {
               x = (short)(x - runPixels);
            }
            break;
         }
         }
      }

      // Restores width and height; when lines were added they keep the grown height.
      this.graphics = null;
      ++this.width;
      ++this.height;
   }

   /**
    * Loads the resource named by the id plus .png, centres it horizontally at the current line and
    * moves lineY below it, growing buffer by the image's height. A missing resource leaves the
    * text as it is.
    */
   private void drawImageTag(byte imageId) {
      byte[] data = this.readImageBytes(imageId);
      if (data == null) {
         return;
      } else {
         Image image;
         if ((image = Image.createImage(data, 0, data.length)) == null) {
            return;
         } else {
            this.height += image.getHeight();
            Image grown = Image.createImage(this.width + 1, this.height + 1);
            this.graphics = grown.getGraphics();
            this.graphics.setColor(this.background);
            this.graphics.fillRect(0, 0, this.width + 1, this.height + 1);
            this.graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            int left = (this.width - image.getWidth()) / 2;
            this.graphics.drawImage(image, left, this.lineY, Graphics.TOP | Graphics.LEFT);
            this.buffer = grown;
            this.graphics.translate(this.marginX, this.marginY);
            this.graphics.setColor(0);
            this.graphics.setFont(this.font);
            this.lineY = (short)(this.lineY + image.getHeight());
         }
      }
   }

   // Moves to the next line, growing the buffer image when it is full.
   private void advanceLine() {
      this.lineY = (short)(this.lineY + this.lineHeight);
      // Grows by one line when the next line would reach the bottom. With fontHeight 15 and height
      // 32, drawing uses 31: the second line at 15 fits, the third at 30 reaches 45, so height
      // becomes 46 and the image 47 pixels tall.
      if (this.lineY + this.lineHeight >= this.height) {
         this.height += this.lineHeight;
         Image grown = Image.createImage(this.width + 1, this.height + 1);
         this.graphics = grown.getGraphics();
         this.graphics.setColor(this.background);
         this.graphics.fillRect(0, 0, this.width + 1, this.height + 1);
         this.graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         this.buffer = grown;
         // A new Graphics starts untranslated, without the font or colour, so the drawing settings
         // are applied again.
         this.graphics.translate(this.marginX, this.marginY);
         this.graphics.setColor(0);
         this.graphics.setFont(this.font);
      }
   }

   private byte[] readImageBytes(byte imageId) {
      InputStream stream;
      // A missing resource or a read failure gives null, which drawImageTag treats as no image.
      if ((stream = this.getClass().getResourceAsStream(imageId + ".png")) == null) {
         return null;
      } else {
         try {
            byte[] data = new byte[stream.available()];
            stream.read(data, 0, data.length);
            stream.close();
            return data;
         } catch (IOException e) {
            return null;
         }
      }
   }
}
