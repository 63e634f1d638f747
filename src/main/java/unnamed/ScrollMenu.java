/*
 * Keeps a single scrollable text view in static fields shared by all callers: an area rectangle,
 * up to eight paragraph items and one vertical scroll offset. setArea must come before addItem,
 * because it clears the item list and resets scrolling. scroll moves the offset one page per call
 * while a key is held. The paint methods draw every item through the renderer with that offset.
 * The renderer's answer from the last paint becomes reachedEnd, which then blocks further downward
 * scrolling and hides the bottom arrow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu
{

  public static int[] itemIds = new int[8];
  public static int[] itemOffsets = new int[8];
  public static int itemCount = 0;
  public static int areaX;
  public static int areaY;
  public static int areaWidth;
  public static int areaHeight;
  public static int scrollOffset = 0;
  public static int drawIndex;
  public static boolean reachedEnd = false;

  public static void addItem( int itemId, int offset )
  {
    // Items past the eighth are silently dropped.
    if ( itemCount < itemIds.length )
    {
      itemIds[itemCount] = itemId;
      itemOffsets[itemCount] = offset;
      ++itemCount;
    }
  }

  public static void setArea( int x, int y, int width, int height )
  {
    itemCount = 0;
    areaX = x;
    areaY = y;
    areaWidth = width;
    areaHeight = height;
    scrollOffset = 0;
  }

  public static void scroll()
  {
    if ( WormsCanvas.key2Held )
    {
      // A page is the area height minus 16. With a height of 200 the step is 184, so an offset of
      // -184 returns to 0 and the clamp stops it going past the top.
      scrollOffset += (areaHeight - 16);
      if ( scrollOffset > 0 )
      {
        scrollOffset = 0;
      }
    }
    // reachedEnd comes from the previous paint, so scrolling down stops once the last drawn frame
    // reported the end.
    if ( WormsCanvas.key8Held && !reachedEnd )
    {
      scrollOffset -= (areaHeight - 16);
    }

  }

  public static void paintScroll( Graphics graphics )
  {
    for ( drawIndex = 0; drawIndex < itemCount; ++drawIndex )
    {
      // Each call overwrites reachedEnd, so only the last item's result is kept.
      reachedEnd = WormsCanvas.renderer.drawParagraph( graphics, itemIds[drawIndex], areaX, areaY, areaWidth, areaHeight, 16,
        WormsCanvas.stylePlain, itemOffsets[drawIndex], scrollOffset );
    }

    // A negative offset means content is scrolled up, so there is more above.
    if ( scrollOffset < 0 )
    {
      drawTopArrow();
    }

    if ( !reachedEnd )
    {
      drawBottomArrow();
    }

  }

  public static void paintItemsOnly( Graphics graphics )
  {
    for ( drawIndex = 0; drawIndex < itemCount; ++drawIndex )
    {
      reachedEnd = WormsCanvas.renderer.drawParagraph( graphics, itemIds[drawIndex], areaX, areaY, areaWidth, areaHeight, 16,
        WormsCanvas.stylePlain, itemOffsets[drawIndex], scrollOffset );
    }
  }

  private static void drawTopArrow()
  {
    // Arrows go to the overlay graphics at fixed coordinates, not to the graphics passed to
    // paintScroll.
    SpriteLoader.overlayGraphics.drawLine(36, 218, 44, 210);
    SpriteLoader.overlayGraphics.drawLine(52, 218, 44, 210);
  }

  private static void drawBottomArrow()
  {
    SpriteLoader.overlayGraphics.drawLine(124, 210, 132, 218);
    SpriteLoader.overlayGraphics.drawLine(140, 210, 132, 218);
  }

}
