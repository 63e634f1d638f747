/*
 * Draws up to eight text paragraphs into one shared box and pages through them with the up and
 * down keys. setLayout fixes the box and clears the list, addLabel queues text ids with their
 * offsets, drawLabels paints them through the shared renderer, and handleScroll moves the page.
 * All state is static, so only one layout is active at a time, and handleScroll relies on the
 * lastVisible value left by the previous draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class LabelRenderer {

    public static int[] labelTextIds = new int[8];
    public static int[] labelOffsets = new int[8];
    public static int labelCount = 0;
    public static int originX;
    public static int originY;
    public static int spanW;
    public static int spanH;
    public static int scrollOffset = 0;
    public static int drawIndex;
    public static boolean lastVisible = false;

    // === Label Setup ===

    public static void addLabel(int textId, int offset) {
        // Labels past the eighth are dropped without notice.
        if (labelCount < labelTextIds.length) {
            labelTextIds[labelCount] = textId;
            labelOffsets[labelCount] = offset;
            labelCount++;
        }
    }

    public static void setLayout(int originX, int originY, int spanW, int spanH) {
        // Because the count and scroll are cleared here, setLayout must come before a screen's
        // addLabel calls.
        labelCount = 0;
        LabelRenderer.originX = originX;
        LabelRenderer.originY = originY;
        LabelRenderer.spanW = spanW;
        LabelRenderer.spanH = spanH;
        scrollOffset = 0;
    }

    // === Scrolling ===

    public static void handleScroll() {
        if (WormsCanvas.key2Held) {
            WormsCanvas.key2Held = false;
            // Up moves back one page of spanH - 8 pixels and stops at 0, so scrollOffset stays
            // zero or negative; with spanH 100 it goes -184, -92, 0.
            scrollOffset += spanH - 8;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        // Down is taken only while the last draw returned false; otherwise key8Held is left set.
        if (WormsCanvas.key8Held && lastVisible == false) {
            WormsCanvas.key8Held = false;
            scrollOffset -= spanH - 8;
        }
    }

    // === Drawing ===

    public static void drawLabels(Graphics g) {
        drawIndex = 0;
        while (drawIndex < labelCount) {
            // Every label uses the same box and scroll, so lastVisible ends up holding the final
            // label's result, and keeps its old value when there are no labels.
            lastVisible = WormsCanvas.renderer.drawParagraph(g, labelTextIds[drawIndex],
                    originX, originY, spanW, spanH, 0x10, WormsCanvas.stylePlain,
                    labelOffsets[drawIndex], scrollOffset);
            drawIndex++;
        }
        if (scrollOffset < 0) {
            drawTopMarkers();
        }
        if (!lastVisible) {
            drawBottomMarkers();
        }
    }

    /**
     * Same pass as drawLabels, without the scroll markers.
     */
    public static void drawAllLabels(Graphics g) {
        drawIndex = 0;
        while (drawIndex < labelCount) {
            lastVisible = WormsCanvas.renderer.drawParagraph(g, labelTextIds[drawIndex],
                    originX, originY, spanW, spanH, 0x10, WormsCanvas.stylePlain,
                    labelOffsets[drawIndex], scrollOffset);
            drawIndex++;
        }
    }

    private static void drawTopMarkers() {
        ScreenManager.markerSprite.defineReferencePixel(6, 8);
        ScreenManager.markerSprite.setTransform(Sprite.TRANS_ROT270);
        // Markers go to the overlay Graphics, not g, at x 60 and 180, 7 pixels above the box.
        ScreenManager.markerSprite.setRefPixelPosition(60, originY - 7);
        ScreenManager.markerSprite.paint(SpriteLoader.overlayGraphics);
        ScreenManager.markerSprite.setRefPixelPosition(180, originY - 7);
        ScreenManager.markerSprite.paint(SpriteLoader.overlayGraphics);
    }

    private static void drawBottomMarkers() {
        ScreenManager.markerSprite.defineReferencePixel(6, 8);
        ScreenManager.markerSprite.setTransform(Sprite.TRANS_ROT90);
        // The same pair, 7 pixels below the box's bottom edge.
        ScreenManager.markerSprite.setRefPixelPosition(60, originY + spanH + 7);
        ScreenManager.markerSprite.paint(SpriteLoader.overlayGraphics);
        ScreenManager.markerSprite.setRefPixelPosition(180, originY + spanH + 7);
        ScreenManager.markerSprite.paint(SpriteLoader.overlayGraphics);
    }
}
