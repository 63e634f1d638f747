/*
 * Loads one language's text as an array of charset indices plus a table of string start offsets,
 * then measures and draws those strings one glyph at a time with the system font. loadLanguage
 * must run first, because every other method indexes offsets and chars. A string runs from
 * offsets[stringIndex] up to the first byte that is zero or negative. drawText measures a string
 * with textWidth to align it, then hands it to drawRow, while drawParagraph wraps a string by
 * alternating findBreak and drawLine. All of these reuse the charIndex, lineWidth, charWidthFixed
 * and charBuf fields as scratch state, so one call must finish before another starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Renderer 
{
	/**
	 * Each text byte is an index into this string; getChars copies that one character so the font
	 * can measure it, and a byte past the end throws, which the drawing loops catch and stop on.
	 */
	public static String charset =  "!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc /'0123456789-#*@| ";
	/**
	 * Default face, plain style, medium size (all the MIDP zero constants); every width below
	 * comes from this font's charWidth, not from charWidths.
	 */
	public static Font font =  Font.getFont(0, 0, 0);

	/**
	 * One entry per byte value 0 to 127. Only findBreak reads it, and only to test for zero, so
	 * the zero entries at 126 and 127 make those bytes end a line.
	 */
	public static int[] charWidths = new int[]
	{
		5,  3,  7,  7,  3,  3,  4,  3, 
		6,  8, 10, 10, 10, 10, 10, 10, 
		10, 11,  7,  9, 10, 11, 12, 10, 
		11, 10, 10, 10, 10, 10, 10, 10, 
		12, 10, 10, 10, 10,  8,  8,  8, 
		9,  8, 10,  8,  5,  6,  8,  5, 
		13,  8,  8,  8,  8,  8,  8,  5,
		8,  8, 12,  8,  8,  8,  3,  5,
		10, 10, 10, 10, 10, 10, 10, 10, 
		10,  6,  6, 10, 10, 10, 10, 10, 
		10, 10, 10, 10,  8,  8,  8,  8, 
		8,  8,  8,  8,  8,  8,  8,  4, 
		4,  4,  4,  8,  8,  8,  8,  8,
		8,  8,  8,  8,  8,  6,  8,  5, 
		10,  5, 10, 10, 10, 10, 10, 10, 
		10, 10,  8, 10, 10, 12,  0,  0,
	};

	public static int lineHeight = 12;
	public int languageIndex = 0;
	/**
	 * Same five languages in the same order as languageTableFiles; each pair is what loadLanguage
	 * builds from one base name.
	 */
	public String[] languageFiles = {"english.mbg", "french.mbg", "italian.mbg", "german.mbg", "spanish.mbg"};
	public String[] languageTableFiles = {"english.mbgt", "french.mbgt", "italian.mbgt", "german.mbgt", "spanish.mbgt"};
	// Text colour of each style id (WormsCanvas.styleWhite to stylePlain): white, red, yellow, green,
	// and yellow again for stylePlain, the colours of the digit strips SpriteLoader picks by style.
	public static int[] styleColors = {0xFFFFFF, 0xFF0000, 0xFFFF00, 0x00FF00, 0xFFFF00};




	/**
	 * The loaders catch their own errors, so a missing file leaves the previous arrays in place
	 * instead of throwing.
	 */
	public final void loadLanguage(String base)
	{
		loadChars(base + ".mbg");
		loadOffsets(base + ".mbgt");
	}

	///////////////////////////////////////////////////////////////////////////////

	public int offsetX;
	public int offsetY;

	/**
	 * Offsets are applied in order, so RIGHT overrides HCENTER and BOTTOM overrides VCENTER when
	 * both are set. Example: a 40-pixel string with HCENTER|VCENTER is drawn from x-20, y+6,
	 * because drawRow anchors each glyph at its bottom-left.
	 */
	public final void drawText(Graphics g, int stringIndex, int x, int y, int alignment, int style)
	{
		offsetY = 0;
		offsetX = 0;

		if ((alignment & Graphics.VCENTER) != 0) 
		{
			offsetY = lineHeight >> 1;
		}

		if ((alignment & Graphics.HCENTER) != 0) 
		{
			offsetX = -(textWidth(stringIndex) >> 1);
		}

		if ((alignment & Graphics.RIGHT) != 0) 
		{
			offsetX = -textWidth(stringIndex);
		}

		if ((alignment & Graphics.BOTTOM) != 0) 
		{
			offsetY = -lineHeight;
		}

		drawRow(g, stringIndex, x + offsetX, y + offsetY, styleColors[style]);
	}

	///////////////////////////////////////////////////////////////////////////////

	public int lineWidth;

	/**
	 * Sums font widths in 16.16 fixed point and truncates only at the end; on an exception it
	 * returns the width reached so far.
	 */
	public int textWidth(int stringIndex)
	{
		charIndex = offsets[stringIndex];
		lineWidth = 0;

		try 
		{
			while (chars[charIndex] > 0)
			{
				charset.getChars(chars[charIndex], chars[charIndex] + 1, charBuf, 0);
				charWidthFixed = font.charWidth(charBuf[0]) << 16;
				lineWidth += charWidthFixed;
				charIndex++;
			}
		}	
		catch (Exception error) 
		{
			error.printStackTrace();
		}

		return lineWidth >> 16;
	}

	///////////////////////////////////////////////////////////////////////////////

	public boolean endReached = false;
	public int breakIndex;

	/**
	 * Returns an offset relative to the string's start, not an absolute index into chars. The
	 * width test runs before each character is added, so a line may overshoot maxWidth by one
	 * character. In that case the end check below fails, and the result falls back to the last 'm'
	 * byte seen, or to startOffset if none was seen.
	 */
	private int findBreak(int stringIndex, int startOffset, int maxWidth)
	{
		endReached = false;
		charIndex = offsets[stringIndex] + startOffset;
		lineWidth = 0;
		breakIndex = startOffset;

		try 
		{				
			while ( (chars[charIndex] > 0) && (lineWidth < (maxWidth << 16)) )
			{
				// is charset[chars[charIndex]] a zero-width control character?
				if ((charWidths[chars[charIndex]] << 16) == 0)
				{
					// A zero-width byte forces a break: its index is returned with endReached
					// still false, so drawParagraph resumes right after it.
					return (charIndex - offsets[stringIndex]);
				}

				charset.getChars(chars[charIndex], chars[charIndex] + 1, charBuf, 0);
				charWidthFixed = font.charWidth(charBuf[0]) << 16;

				// is this char a space?
				if (chars[charIndex] == (byte)'m')
				{
					// it is, mark to break here
					breakIndex = (charIndex - offsets[stringIndex]);
				}

				lineWidth += charWidthFixed;
				charIndex++;
			}
		}	
		catch (Exception error) 
		{
			error.printStackTrace();
		}
		
		// Example: maxWidth 20 and three 8-pixel characters before the terminator give 24, which
		// is more than 20, so endReached stays false even though the text ended.
		if ( (chars[charIndex] <= 0) && ((lineWidth >> 16) <= maxWidth) ) 
		{ 
			endReached = true; 
			breakIndex = (charIndex - offsets[stringIndex]);
		}

		return breakIndex;
	}
	

	///////////////////////////////////////////////////////////////////////////////

	public int lineStart;
	public int lineEnd;
	public int y;

	/**
	 * Each pass draws characters lineStart through lineEnd inclusive, then starts the next line at
	 * lineEnd + 1 so the break character is skipped. Returns true when the final this.y is at most
	 * maxHeight.
	 */
	public final boolean drawParagraph(Graphics g, int stringIndex, int x, int y, int maxWidth, int maxHeight, int spacingY, int style, int bitmapStartTile, int linesToSkip)
	{
		endReached = false;
		lineStart = 0;
		lineEnd = 0;

		// linesToSkip is added as pixels, and the first row sits one spacing plus 12 pixels below
		// y.
		this.y = y + spacingY + linesToSkip;

		// move down by one line height
		this.y += 12;

		while (!endReached)
		{
			// find the next possible line
			lineEnd = findBreak(stringIndex, lineStart, maxWidth);
		
			// clip to the paragraph area
			g.setClip(x, y - 3, maxWidth, maxHeight + 5);		
		
			// draw the line
			drawLine(g, stringIndex, lineStart, lineEnd, x, this.y, styleColors[style]);
					
			// next line
			this.y += spacingY;
			lineStart = lineEnd + 1;
		}	
	
		// Resets the clip to the full 240x298 screen that the rest of the drawing expects.
		g.setClip(0,0,GameView.screenWidth,GameView.screenHeight);

		if (maxHeight < this.y) 
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	///////////////////////////////////////////////////////////////////////////////

	public char[] charBuf = new char[2];
	public byte[] chars;
	public short[] offsets;
	
	public int charIndex;
	public int charWidthFixed;

	/**
	 * min and max are offsets within the string, and max is inclusive. Each glyph is centred on
	 * its own cell, at xFixed plus half its width.
	 */
	private void drawLine(Graphics g, int stringIndex, int min, int max, int x, int y, int color)
	{
		charIndex = offsets[stringIndex] + min;
		int maxIndex = max + offsets[stringIndex];
		// x position in 16.16 fixed point
		int xFixed = x << 16;

		try 
		{
			while ((chars[charIndex] > 0) && (charIndex <= maxIndex))
			{
				charset.getChars(chars[charIndex], chars[charIndex] + 1, charBuf, 0);
				charWidthFixed = font.charWidth(charBuf[0]) << 16;
		
				// Rows outside -16..313 are not drawn, but x still advances so the position stays
				// consistent.
				if ((y >= -16) && (y < GameView.screenHeight + 16)) 
				{
					g.setColor(color);

					// Bytes 0x7E and up still advance x by their font width but draw nothing, so
					// the break bytes 126 and 127 never appear.
					if (chars[charIndex] < 0x7E)
					{
						// clipped char
						g.drawString(	charset.substring(chars[charIndex], chars[charIndex] + 1), 
										((xFixed) + (charWidthFixed>>1)) >> 16, 
										y, Graphics.HCENTER | Graphics.BOTTOM );
					}
				}
		
				xFixed += charWidthFixed;
		
				charIndex++;
			}
		}	
		catch (Exception error) 
		{
			error.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////

	private void drawRow(Graphics g, int stringIndex, int x, int y, int color)
	{
		charIndex = offsets[stringIndex];

		int xFixed = x << 16;

		try 
		{
			// A zero or negative byte ends the row, as in textWidth.
			while (chars[charIndex] > 0)
			{
				charset.getChars(chars[charIndex], chars[charIndex] + 1, charBuf, 0);
				charWidthFixed = font.charWidth(charBuf[0]) << 16;
		
				g.setColor(color);

				// Unlike drawLine, this draws byte 0x7E and skips only 0x7F.
				if (chars[charIndex] < 0x7F)
				{
					// clipped char
					g.drawString(	charset.substring(chars[charIndex], chars[charIndex] + 1), 
									(xFixed) >> 16, y, Graphics.LEFT | Graphics.BOTTOM );
				}

				xFixed += charWidthFixed;
		
				charIndex++;
			}
		}	
		catch (Exception error) 
		{
			error.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////

	public int count;
	public int loopIndex;

	/**
	 * Reads a big-endian short count, then that many bytes. chars is replaced before the bytes are
	 * read, so a read that fails partway leaves a partly filled array, while a failure on the
	 * count keeps the old array.
	 */
	private void loadChars(String filename)
	{
	    try 
	    {
			InputStream is = getClass().getResourceAsStream("/" + filename);
			DataInputStream dis = new DataInputStream(is);
			
			count = dis.readShort();
			chars = new byte[count];
	
			for (loopIndex = 0; loopIndex<count; loopIndex++)
			{
				chars[loopIndex] = dis.readByte();
			}
			dis.close();
	    }
	    catch (Exception error) 
	    {
	        error.printStackTrace();
	    }
	}

	/**
	 * Same layout as the chars file but with shorts; each entry is where one string starts in
	 * chars, so this table must come from the same language as the .mbg file.
	 */
	private void loadOffsets(String filename)
	{
	    try 
	    {
			InputStream is = getClass().getResourceAsStream("/" + filename);
			DataInputStream dis = new DataInputStream(is);
			
			count	= dis.readShort();
			offsets	= new short[count];

			for (loopIndex = 0; loopIndex<count; loopIndex++)
			{
				offsets[loopIndex] = dis.readShort();
			}
			dis.close();
	    }
	    catch (Exception error) 
	    {
	        error.printStackTrace();
	    }
	}
}
