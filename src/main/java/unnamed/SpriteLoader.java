/*
 * Keeps a table of loaded sprites and a camera, and draws sprites, lines, dots, numbers and a
 * cursor through the shared static overlayGraphics, which setGraphics must set before any drawing
 * call. World coordinates become screen coordinates by subtracting viewLeft and viewTop, which
 * only setCamera computes, so the camera has to be set before world-space drawing. Numbers are
 * split into decimal digits and painted as frames of digit-strip sprites, with an offset white
 * copy underneath as a shadow. angleOf turns a vector into an angle in 4096 steps per turn using a
 * fixed-point arctangent series. Most drawing methods act only when GameView.orientation is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLoader {
   /**
    * Slot 0 is never filled by loadFrames, because the count is incremented before a sprite is
    * stored.
    */
   public Sprite[] sprites = new Sprite[160];
   /**
    * Parallel to sprites: each slot holds the image its sprite was cut from, at the same id.
    */
   public Image[] images = new Image[160];
   public int cameraX;
   public int cameraY;
   public int viewLeft;
   public int viewTop;
   public int lineEndX;
   public int lineEndY;
   public int screenX;
   public int screenY;
   /**
    * Id of the last slot loadFrames filled; it is also the id that call returned.
    */
   public int spriteCount;
   public static Graphics overlayGraphics;
   /**
    * Cursor pulse state that drawCursor keeps between calls, making the brackets swell and shrink.
    */
   public static int pulseOffset;
   public static int pulseStep = 1;
   public int shakeTime;
   public int shakeX;
   public int shakeY;
   /**
    * Scratch values for angleOf and its arctangent helpers, kept in statics and overwritten on
    * every call.
    */
   public static long atanX;
   public static long atanY;
   public static long atanRatio;
   public static long termValue;
   public static long inverseRatio;
   public static long termIndex;
   public static long termSign;
   public static long seriesSum;
   public static long termPower;
   public static int powIndex = 0;
   public static long powValue = 0L;
   /**
    * Scratch state for the number drawers; digits holds one decimal digit per slot, lowest digit
    * first.
    */
   public int digit;
   public int remaining;
   public int digitOffset;
   public int[] digits;
   public int digitCount;
   public int halfWidth;
   public int digitRaise;
   public boolean isZero;

   static {
      short[][] points = {{48, -1026, 507}, {-480, 485, 315}, {72, -1434, -236}, {-312, 1181, -524}, {336, -666, -1172},
            {672, -162, 939}, {72, 1301, 723}, {32767, 32767, 32767}};
      short[][] faces = {{0, 1, 2, 0, 0}, {2, 1, 3, 0, 0}, {2, 3, 4, 0, 0}, {2, 5, 0, 0, 0}, {5, 6, 0, 0, 0},
            {1, 0, 6, 0, 0}, {5, 2, 4, 0, 0}, {4, 3, 5, 0, 0}, {3, 1, 6, 0, 0}, {5, 5, 6, 0, 0}, {6, 5, 3, 0, 0},
            {32767, 32767, 32767}};
      int[] colors = {16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 12582912, 8404992, 16711680, 12615680,
            12582912, 8404992, 16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 12582912, 8404992,
            16711680, 12615680, 12582912, 8404992, 16711680, 12615680, 16711680};
   }

   public SpriteLoader() {
      this.cameraX = 0;
      this.cameraY = 0;
      this.viewLeft = 0;
      this.viewTop = 0;
      this.spriteCount = 0;
      this.shakeTime = 0;
      this.shakeX = 0;
      this.shakeY = 0;
      this.digits = new int[10];
      this.digitCount = 0;
      // Numbers are painted this many pixels above the y they are given.
      this.digitRaise = 10;
      this.isZero = false;
   }

   public final int loadFrames(String path, int frameWidth, int frameHeight) {
      if (this.spriteCount < 160) {
         ++this.spriteCount;

         try {
            // The leading slash makes the path resolve from the root of the application's
            // resources.
            this.images[this.spriteCount] = Image.createImage("/" + path);
            this.sprites[this.spriteCount] = new Sprite(this.images[this.spriteCount], frameWidth, frameHeight);
         } catch (Exception e) {
            e.printStackTrace();
            return -1;
         }

         return this.spriteCount;
      } else {
         return -1;
      }
   }

   public final void drawWorldNumber(int value, int x, int y, int style) {
      this.screenX = x - this.viewLeft;
      this.screenY = y - this.viewTop;
      // Only orientation 0 draws; any other value makes this call do nothing.
      switch(GameView.orientation) {
      case 0:
         this.drawShadowedNumber(value, this.screenX, this.screenY, style);
      }

   }

   public final void drawScreenNumber(int value, int x, int y, int style) {
      switch(GameView.orientation) {
      case 0:
         this.drawShadowedNumber(value, x, y, style);
      }

   }

   public final void drawPanelNumber(int value, int x, int y, int style) {
      switch(GameView.orientation) {
      case 0:
         this.drawShadowedNumber(value, x, y, style);
      }

   }

   public final int toScreenX(int x) {
      return x - this.viewLeft;
   }

   public final int toScreenY(int y) {
      return y - this.viewTop;
   }

   public final void drawWorldSprite(int sprite, int x, int y, int frame, int flip) {
      switch(GameView.orientation) {
      case 0:
         try {
            // Sprite.setFrame throws for a frame outside the sequence, so a bad frame falls back
            // to frame 0.
            this.sprites[sprite].setFrame(frame);
         } catch (Exception e) {
            this.sprites[sprite].setFrame(0);
         }

         this.screenX = x - this.viewLeft;
         this.screenY = y - this.viewTop;
         // Anchors the sprite at its bottom centre, 3 pixels low: a 16x16 sprite at world (100,
         // 50) with the view at (20, 10) gets screen (80, 40) and top-left (72, 27).
         this.sprites[sprite].setPosition(this.screenX - (this.sprites[sprite].getWidth() >> 1), this.screenY - this.sprites[sprite].getHeight() + 3);
         // Resets the clip to the full 240x298 screen so an earlier clip cannot cut the sprite.
         overlayGraphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
         if (flip > 0) {
            // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip; the reference pixel is placed
            // at the bottom centre first.
            this.sprites[sprite].defineReferencePixel(this.sprites[sprite].getWidth() >> 1, this.sprites[sprite].getHeight());
            this.sprites[sprite].setTransform(2);
         } else {
            this.sprites[sprite].setTransform(0);
         }

         this.sprites[sprite].paint(overlayGraphics);
         return;
      default:
      }
   }

   public final void drawWorldLine(int x1, int y1, int x2, int y2, int color) {
      this.screenX = x1 - this.viewLeft;
      this.screenY = y1 - this.viewTop;
      this.lineEndX = x2 - this.viewLeft;
      this.lineEndY = y2 - this.viewTop;
      overlayGraphics.setColor(color);
      overlayGraphics.drawLine(this.screenX, this.screenY, this.lineEndX, this.lineEndY);
   }

   /**
    * A filled dot of the given diameter, centred on the world point (x, y).
    */
   public final void fillCircle(int x, int y, int diameter, int color) {
      this.screenX = x - this.viewLeft;
      this.screenY = y - this.viewTop;
      overlayGraphics.setColor(color);
      overlayGraphics.fillArc(this.screenX - (diameter >> 1), this.screenY - (diameter >> 1), diameter, diameter, 0, 360);
   }

   public final void drawSprite(Graphics graphics, int sprite, int x, int y, int frame, int flip) {
      this.paintSprite(graphics, sprite, x, y, frame, flip);
   }

   /**
    * Same anchoring and flipping as drawWorldSprite, but x and y are already screen coordinates,
    * the target Graphics is passed in, and the clip is left as it is.
    */
   private void paintSprite(Graphics graphics, int sprite, int x, int y, int frame, int flip) {
      switch(GameView.orientation) {
      case 0:
         try {
            try {
               this.sprites[sprite].setFrame(frame);
            } catch (Exception e) {
               this.sprites[sprite].setFrame(0);
            }

            this.screenX = x;
            this.screenY = y;
            this.sprites[sprite].setPosition(this.screenX - (this.sprites[sprite].getWidth() >> 1), this.screenY - this.sprites[sprite].getHeight() + 3);
            if (flip > 0) {
               this.sprites[sprite].defineReferencePixel(this.sprites[sprite].getWidth() >> 1, this.sprites[sprite].getHeight());
               this.sprites[sprite].setTransform(2);
            } else {
               this.sprites[sprite].setTransform(0);
            }

            this.sprites[sprite].paint(graphics);
            return;
         } catch (Exception e) {
            e.printStackTrace();
         }
      default:
      }
   }

   /**
    * Every drawing method here paints on this shared Graphics, so it must be set before the first
    * draw.
    */
   public static void setGraphics(Graphics graphics) {
      overlayGraphics = graphics;
   }

   /**
    * Clamps the view centre to x in [-128, 1152] (the side shooter's world is 1024 wide) and y in
    * [-128, 384]. Shake is added after the clamp, so it can carry the view past those limits.
    */
   public final void setCamera(int x, int y) {
      if (x < -128) {
         x = -128;
      }

      if (x > 1152) {
         x = 1152;
      }

      if (y < -128) {
         y = -128;
      }

      if (y > 384) {
         y = 384;
      }

      // Screen shake: random offsets that fade out as the counter runs down
      if (this.shakeTime > 0) {
         // The offset is shakeTime minus a random value drawn from up to twice shakeTime, so its
         // spread narrows as shakeTime counts down; once shakeTime reaches 0, the last shakeX and
         // shakeY stay in place and are still added.
         this.shakeX = this.shakeTime - WormsCanvas.randomBelow(this.shakeTime << 1);
         this.shakeY = this.shakeTime - WormsCanvas.randomBelow(this.shakeTime << 1);
         --this.shakeTime;
      }

      this.cameraX = x + this.shakeX;
      this.cameraY = y + this.shakeY;
      // The clamped point becomes the screen centre: viewLeft is half a screen width to its left,
      // plus the shake.
      this.viewLeft = x - (GameView.screenWidth >> 1) + this.shakeX;
      this.viewTop = y - (GameView.screenHeight >> 1) + this.shakeY;
   }

   /**
    * Bounds are inclusive, so a point exactly on the right or bottom screen edge still counts as
    * visible.
    */
   public final boolean isOnScreen(int x, int y) {
      if (x < this.viewLeft) {
         return false;
      } else if (y < this.viewTop) {
         return false;
      } else if (x > this.viewLeft + GameView.screenWidth) {
         return false;
      } else {
         return y <= this.viewTop + GameView.screenHeight;
      }
   }

   /**
    * Like isOnScreen, but the rectangle is widened by margin on all four sides, so objects just
    * off the edge can be included.
    */
   public final boolean isNearScreen(int x, int y, int margin) {
      if (x < this.viewLeft - margin) {
         return false;
      } else if (y < this.viewTop - margin) {
         return false;
      } else if (x > this.viewLeft + GameView.screenWidth + margin) {
         return false;
      } else {
         return y <= this.viewTop + GameView.screenHeight + margin;
      }
   }

   public final void drawCursor(int size, int length, int color) {
      // Starting from 0 with step 1, the offset runs 1 to 5, flips, falls back to 0, flips again,
      // and so keeps between 0 and 5.
      pulseOffset += pulseStep;
      if (pulseOffset < 1 || pulseOffset > 4) {
         pulseStep = -pulseStep;
      }

      // A thick black pass first, then a thinner coloured pass over it, giving the brackets a dark
      // outline.
      drawCorners(size + pulseOffset, length + pulseOffset, 0, 5);
      drawCorners(size + pulseOffset, length + pulseOffset, color, 3);
   }

   /**
    * Draws bracket corners around the screen centre (120, 149), `offset` pixels out from it.
    */
   private static void drawCorners(int offset, int length, int color, int thickness) {
      // Eight rectangles form four L-shaped corners, one horizontal and one vertical bar each,
      // with the centre fixed in the code rather than taken from the screen size.
      overlayGraphics.setColor(color);
      overlayGraphics.fillRect(120 - offset, 149 - offset, length + thickness, thickness);
      overlayGraphics.fillRect(120 - offset, 149 - offset, thickness, length + thickness);
      overlayGraphics.fillRect(120 + (offset - length), 149 + offset, length + thickness, thickness);
      overlayGraphics.fillRect(120 + offset, 149 + (offset - length), thickness, length + thickness);
      overlayGraphics.fillRect(120 - offset, 149 + offset, length + thickness, thickness);
      overlayGraphics.fillRect(120 - offset, 149 + (offset - length), thickness, length);
      overlayGraphics.fillRect(120 + (offset - length), 149 - offset, length, thickness);
      overlayGraphics.fillRect(120 + offset, 149 - offset, thickness, length + thickness);
   }

   /**
    * Includes the current shake offset.
    */
   public final int getCameraY() {
      return this.cameraY + 0;
   }

   public final int getViewTop() {
      return this.viewTop + 0;
   }

   // Angle of the vector (x, y), with 4096 steps per full turn
   public static int angleOf(int x, int y) {
      // The axis cases are handled directly; they also keep the division below from dividing by
      // zero when y is 0.
      if (y == 0) {
         return x > 0 ? 0 : 2048;
      } else if (x == 0) {
         return y > 0 ? 1024 : 3072;
      } else {
         atanX = x;
         atanY = y;
         // x/y in 16.16 fixed point: x = 1 and y = 2 give 32768, which is 0.5.
         atanRatio = (atanX << 16) / atanY;
         if (y > 0) {
            // atan(x/y) is the angle measured from the y axis, so it is taken from a quarter turn
            // (1024) or, for negative y, from three quarters (3072).
            return 1024 - atan(atanRatio);
         } else {
            return 3072 - atan(atanRatio);
         }
      }
   }

   // One term of the arctangent series: (-1)^n * x^(2n+1) / (2n+1), in 16.16 fixed point
   private static long atanTerm(long value, long index) {
      // Odd terms of the series are subtracted and even terms added.
      if ((index & 1L) == 1L) {
         termSign = -1L;
      } else {
         termSign = 1L;
      }

      // Each fixedPow step rescales to 16.16, so the power stays a fixed-point value, which is
      // then divided by the odd integer 2n+1.
      termPower = fixedPow(value, 2L * index + 1L);
      termPower *= termSign;
      termValue = termPower / (2L * index + 1L);
      return termValue;
   }

   // Ten-term series; ratios above one use atan(x) = pi/2 - atan(1/x)
   private static int atan(long ratio) {
      // The series is used directly only for ratios of magnitude up to one; -65536 falls through
      // to the other branch, which gives the same result.
      if (ratio >= -65535L && ratio <= 65536L) {
         seriesSum = 0L;

         for(termIndex = 0L; termIndex < 10L; ++termIndex) {
            seriesSum += atanTerm(ratio, termIndex);
         }
      } else {
         // 2^32 divided by a 16.16 value gives its reciprocal in 16.16: 131072 (2.0) gives 32768
         // (0.5).
         inverseRatio = 4294967296L / ratio;
         seriesSum = 0L;

         for(termIndex = 0L; termIndex < 10L; ++termIndex) {
            seriesSum += atanTerm(inverseRatio, termIndex);
         }

         if (seriesSum < 0L) {
            // 102944 is pi/2 in 16.16, so this is atan(x) = ±pi/2 - atan(1/x), with the sign
            // following the ratio.
            seriesSum = -102944L - seriesSum;
         } else {
            seriesSum = 102944L - seriesSum;
         }
      }

      // Radians in 16.16 to angle steps
      seriesSum /= 101L;
      return (int)seriesSum;
   }

   /**
    * A 16.16 power found by repeated multiplication: base 32768 (0.5) with exponent 3 gives 16384,
    * then 8192, which is 0.125; an exponent of 1 or less returns the base unchanged.
    */
   private static long fixedPow(long base, long exponent) {
      powValue = base;
      if (exponent > 1L) {
         powIndex = 1;

         while(powIndex < exponent) {
            powValue = powValue * base >> 16;
            ++powIndex;
         }
      }

      return powValue;
   }

   private void drawGlyph(int digit, int x, int y, int style) {
      try {
         // The digit value doubles as the frame index within the chosen strip.
         this.paintFrame(digit, x, y, numberStrip(style), 12, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The 12x12 digit strip of a style id (WormsCanvas.styleWhite to stylePlain): white, red, yellow,
    * green, and yellow again for stylePlain.
    */
   private static int numberStrip(int style) {
      switch(style) {
      case 0:
         return WormsCanvas.numberStripWhite;
      case 1:
         return WormsCanvas.numberStripRed;
      case 3:
         return WormsCanvas.numberStripGreen;
      default:
         return WormsCanvas.numberStripYellow;
      }
   }

   private void paintFrame(int frame, int x, int y, int sprite, int size, int transform) {
      try {
         this.sprites[sprite].setFrame(frame);
         this.sprites[sprite].setTransform(transform);
         // Unlike the sprite drawers, (x, y) is the frame's top-left corner here.
         this.sprites[sprite].setPosition(x, y);
         this.sprites[sprite].paint(overlayGraphics);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void drawShadowedNumber(int value, int x, int y, int style) {
      // The white copy is drawn first, 2 pixels down and right, so it shows as a shadow under the
      // styled digits.
      this.drawDigits(value, x + 2, y + 2, WormsCanvas.styleWhite);
      this.drawDigits(value, x, y, style);
   }

   private void drawDigits(int value, int x, int y, int style) {
      try {
         this.digitOffset = 0;
         // The sign is dropped, so negative values draw without a minus. For Integer.MIN_VALUE,
         // Math.abs stays negative, the loop is skipped, digitCount ends at -1 and nothing is
         // drawn.
         this.remaining = Math.abs(value);
         this.digitCount = 0;

         // Each pass splits off the lowest decimal digit: 123 gives 3 and leaves 12.
         while(this.remaining > 0 && this.digitCount < 9) {
            this.digit = this.remaining % 10;
            this.digits[this.digitCount] = this.digit;
            ++this.digitCount;
            this.remaining /= 10;
         }

         if (value == 0) {
            this.isZero = true;
         } else {
            this.isZero = false;
         }

         if (this.isZero) {
            // A zero value leaves the loop without any digits, so a single 0 is stored at index 0.
            this.digits[this.digitCount] = 0;
         } else {
            // digitCount now indexes the most significant digit rather than counting digits.
            --this.digitCount;
         }

         // Centres on x using 8-pixel steps: for 123 the index is 2, halfWidth is 8, and 1, 2 and
         // 3 are drawn at x-8, x and x+8.
         this.halfWidth = 8 * this.digitCount >> 1;

         // Digits are read from the highest index down, so the most significant digit comes out
         // leftmost.
         while(this.digitCount >= 0) {
            this.drawGlyph(this.digits[this.digitCount], x + this.digitOffset - this.halfWidth, y - this.digitRaise, style);
            this.digitOffset += 8;
            --this.digitCount;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Restores the full-screen clip after painting.
      overlayGraphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
   }

   public final void drawSpriteNumber(int value, int x, int y, int sprite, int size) {
      // Larger digits get a 4-pixel shadow offset, others 2 pixels; the shadow always uses the
      // white strip.
      if (size > 12) {
         this.drawSpriteDigits(value, x + 4, y + 4, WormsCanvas.numberStripWhite, size);
         this.drawSpriteDigits(value, x, y, sprite, size);
      } else {
         this.drawSpriteDigits(value, x + 2, y + 2, WormsCanvas.numberStripWhite, size);
         this.drawSpriteDigits(value, x, y, sprite, size);
      }

   }

   private void drawSpriteDigits(int value, int x, int y, int sprite, int size) {
      try {
         this.digitOffset = 0;
         this.remaining = Math.abs(value);
         this.digitCount = 0;

         while(this.remaining > 0 && this.digitCount < 9) {
            this.digit = this.remaining % 10;
            this.digits[this.digitCount] = this.digit;
            ++this.digitCount;
            this.remaining /= 10;
         }

         if (value == 0) {
            this.isZero = true;
         } else {
            this.isZero = false;
         }

         if (this.isZero) {
            this.digits[this.digitCount] = 0;
         } else {
            --this.digitCount;
         }

         // Frame 10 is the minus sign
         if (value < 0) {
            ++this.digitCount;
            // The sign takes the highest index, so it is painted first and sits leftmost.
            this.digits[this.digitCount] = 10;
         }

         // Digits advance by three quarters of size: size 16 gives 12-pixel steps, so three
         // characters get halfWidth 12.
         this.halfWidth = ((size >> 1) + (size >> 2)) * this.digitCount >> 1;

         while(this.digitCount >= 0) {
            // Case 0 falls through into default, so the offset and counter advance for every
            // orientation and the loop ends even when nothing is painted.
            switch(GameView.orientation) {
            case 0:
               this.paintFrame(this.digits[this.digitCount], x + this.digitOffset - this.halfWidth, y - this.digitRaise, sprite, size, 0);
            default:
               this.digitOffset += (size >> 1) + (size >> 2);
               --this.digitCount;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      overlayGraphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
   }
}
