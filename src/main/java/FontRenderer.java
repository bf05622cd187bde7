/*
 * Draws and measures text in four font slots, each either a bitmap font cut from a packed image or
 * a system Font with padding. Slot metrics live in parallel static arrays indexed by slot. The
 * static block fills them for system-font slots, and load fills them for bitmap slots. stringWidth
 * and drawString branch on FontTable.kinds and useCustomGlyphs, so a bitmap slot must be loaded
 * before it draws anything.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FontRenderer
{
    /**
     * Per slot, the glyph images in the same order as the matching charMaps entry, so an index
     * into one also selects from the other; null until load succeeds.
     */
    private static TileImage[][] glyphs;
    private static char[][] charMaps;
    /**
     * Extra pixels added after every bitmap glyph, only set for bitmap slots.
     */
    private static int[] spacing;
    public static int[] spaceWidths;
    public static int[] lineHeight;
    public static int[] baseline;

    static
    {
        glyphs = new TileImage[4][];
        charMaps = new char[4][];
        spacing = new int[4];
        spaceWidths = new int[4];
        lineHeight = new int[4];
        baseline = new int[4];
        
        for (int slot = 0; slot < 4; slot++)
        {
            if (FontTable.kinds[slot] == 1)
            {
                // fontIds holds two entries per slot: the font id at slot*2 and an optional patch
                // asset id or -1 at slot*2+1.
                int fontId = FontTable.fontIds[slot << 1];
                // paddings holds two entries per font: bottom at fontId*2 and top at fontId*2+1.
                // For example a font height of 14 with top 2 and bottom 1 gives lineHeight 17, and
                // the baseline moves down by 2.
                int bottomPadding = FontTable.paddings[fontId << 1];
                int topPadding = FontTable.paddings[(fontId << 1) + 1];
                lineHeight[slot] = FontTable.fonts[fontId].getHeight() + topPadding + bottomPadding;
                baseline[slot] = FontTable.fonts[fontId].getBaselinePosition() + topPadding;
                spaceWidths[slot] = FontTable.fonts[fontId].charWidth('W');
            }
        }
        char[] accented = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
                '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
                '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
                '\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
                '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9'};
    }

    /**
     * Only slots of kind 0 are loaded, and only once, because a slot whose glyphs are already set
     * is skipped.
     */
    public static void load(int slot)
    {        
        if (FontTable.kinds[slot] != 0)
            return;
        if (glyphs[slot] == null)
        {
            try
            {
                int fontId = FontTable.fontIds[slot << 1];
                // glyphDataIds also holds two entries per font: the image asset at fontId*2 and
                // this metrics header at fontId*2+1.
                byte header[] = ResourceUtil.readPackedAsset(FontTable.glyphDataIds[(fontId << 1) + 1]);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(header));
                spacing[slot] = stream.readByte();
                spaceWidths[slot] = stream.readByte();
                lineHeight[slot] = stream.readByte();
                int baselineOffset = stream.readByte();
                // The header stores the distance from the baseline up from the bottom of the line,
                // so it is turned into an offset from the top.
                baseline[slot] = lineHeight[slot] - baselineOffset;
                // Masked so counts of 128 to 255 are not read as negative.
                int glyphCount = stream.readByte() & 0xff;
                String s = stream.readUTF();
                charMaps[slot] = s.toCharArray();
                byte glyphWidths[] = new byte[glyphCount];
                // Two shorts per glyph, its x and y in the shared image.
                short glyphOffsets[] = new short[glyphCount << 1];
                for (int n = 0; n < glyphCount; n++)
                    glyphWidths[n] = stream.readByte();

                for (int n = 0; n < glyphCount << 1; n++)
                    glyphOffsets[n] = stream.readShort();

                byte imageData[] = ResourceUtil.readPackedAsset(FontTable.glyphDataIds[fontId << 1]);
                TileImage tImage;
                // an optional second resource is merged into the image data
                if (FontTable.fontIds[(slot << 1) + 1] == -1)
                {
                    tImage = new TileImage(imageData);
                } else
                {
                	byte patchData[] = ResourceUtil.readPackedAsset(FontTable.fontIds[(slot << 1) + 1]);
                	imageData = ResourceUtil.replaceChunk(imageData, patchData);
                    tImage = new TileImage(imageData);
                }
                TileImage glyphImages[] = new TileImage[glyphCount];
                for (int n = 0; n < glyphImages.length; n++)
                {
                    byte glyphWidth = glyphWidths[n];
                    short glyphX = glyphOffsets[n << 1];
                    short glyphY = glyphOffsets[(n << 1) + 1];
                    // Each glyph is a full line tall, so drawing every glyph at the same y lines
                    // them up.
                    glyphImages[n] = new TileImage(tImage, glyphX, glyphY, glyphWidth, lineHeight[slot]);
                }

                glyphs[slot] = glyphImages;
                
                stream.close();
            }
            catch(Exception exception)
            {
                // On any failure glyphs stays null, so drawString draws nothing for this slot and
                // a later load tries again; metrics read before the failure stay set.
                return;
            }
        }
    }

    /**
     * Linear search of the slot's char map. It returns -1 when custom glyphs are off, and the euro
     * sign is looked up under the '{' entry.
     */
    private static int indexOf(int slot, char c)
    {
        if (c == '€')
            c = '{';
        if (FontTable.useCustomGlyphs)
        {
            for (int n = 0; n < charMaps[slot].length; n++)
                if (c == charMaps[slot][n])
                    return n;

        }
        return -1;
    }

    public static int stringWidth(int slot, String s)
    {
        // Kind -1 is measured with the default font, though drawString draws nothing for it.
        if (FontTable.kinds[slot] == -1)
        {
            Font font = Font.getDefaultFont();
            return font.stringWidth(s);
        }
        if (FontTable.useCustomGlyphs && FontTable.kinds[slot] == 0)
        {
            char chars[] = s.toCharArray();
            int width = 0;
            for (int n = 0; n < chars.length; n++)
            {
                char c = chars[n];
                int glyphIndex;
                // Falls back to the upper-case glyph, so fonts with only capitals still measure
                // lower-case text.
                if (c != ' ' && ((glyphIndex = indexOf(slot, c)) != -1 || (glyphIndex = indexOf(slot, Character.toUpperCase(c))) != -1))
                {
                    width += glyphs[slot][glyphIndex].width + spacing[slot];
                } else
                {
                    // Spaces and characters without a glyph, even in upper case, advance by half
                    // the space width, the same step drawString uses.
                    width += spaceWidths[slot] >> 1;
                }
            }

            // Removes the spacing after the last glyph. For example glyphs 5 and 6 wide with
            // spacing 1 give 5+1+6+1-1 = 12.
            width -= spacing[slot];
            return width;
        } else
        {
            int fontId = FontTable.fontIds[slot << 1];
            Font font = FontTable.fonts[fontId];
            return font.stringWidth(s);
        }
    }
    
    /**
     * Measures the first charCount characters with slot 0's metrics.
     */
    public static int prefixWidth(int i, String s, int i2, int charCount)
    {
        return stringWidth(0, s.substring(0,charCount));
    }

    public static void drawString(int slot, Graphics g, String s, int x, int y, int anchor)
    {
        drawString(slot, g, s, x, y, anchor, -1);
    }

    public static void drawString(int slot, Graphics g, String s, int x, int y, int anchor, int color)
    {
        if (FontTable.kinds[slot] == -1)
            return;
        if (FontTable.useCustomGlyphs && FontTable.kinds[slot] == 0)
        {
            if (glyphs[slot] == null)
                return;
            int length = s.length();
            char chars[] = s.toCharArray();
            int glyphIndex = 0;
            // Horizontal anchors shift x by the measured width, so with width 12 HCENTER moves x
            // left by 6. BOTTOM and BASELINE are tested separately and both apply if both are set,
            // while VCENTER applies only when BASELINE is not set.
            if ((anchor & Graphics.HCENTER) > 0)
                x -= stringWidth(slot, s) >> 1;
            else
            if ((anchor & Graphics.RIGHT) > 0)
                x -= stringWidth(slot, s);
            if ((anchor & Graphics.BOTTOM) > 0)
                y -= lineHeight[slot];
            if ((anchor & Graphics.BASELINE) > 0)
                y -= baseline[slot];
            else
            if ((anchor & Graphics.VCENTER) > 0)
                y -= lineHeight[slot] >> 1;
            // clipRect can only narrow the clip, so the caller's clip is saved to be restored
            // after each glyph.
            int oldclipX = g.getClipX();
            int oldclipY = g.getClipY();
            int oldclipW = g.getClipWidth();
            int oldclipH = g.getClipHeight();
            for (int n = 0; n < length; n++)
            {
                char c = chars[n];
                if (c == ' ')
                {
                    x += spaceWidths[slot] >> 1;
                    continue;
                }
                glyphIndex = indexOf(slot, c);
                if (glyphIndex == -1)
                {
                    char upper;
                    if ((upper = Character.toUpperCase(c)) != '\277')
                        c = upper;
                    
                    glyphIndex = indexOf(slot, c);
                }
                if (glyphIndex == -1)
                {
                    // missing glyph: draw a placeholder box
                    g.setColor(0x00FFFFFF);
                    g.fillRect(x + 1, y + 1, (spaceWidths[slot] >> 1) - 1, lineHeight[slot] - 1);x += spaceWidths[slot] >> 1;
                }
                else
                {
                    TileImage glyph = glyphs[slot][glyphIndex];                    
                    // Limits drawing to this glyph's cell so that neighbouring glyphs in the
                    // shared image do not show.
                    g.clipRect(x, y, glyph.width, lineHeight[slot]);
                    glyph.draw(g, x, y);
                    g.setClip(oldclipX, oldclipY, oldclipW, oldclipH);
                    // The bitmap path ignores the color argument and draws the glyph images as
                    // they are.
                    x += glyph.width + spacing[slot];
                }
            }

            return;
        }
        // Any other kind, or kind 0 with custom glyphs off, draws with the slot's system Font.
        int fontId = FontTable.fontIds[slot << 1];
        Font font = FontTable.fonts[fontId];
        if ((anchor & Graphics.HCENTER) > 0)
            x -= font.stringWidth(s) >> 1;
        else
        if ((anchor & Graphics.RIGHT) > 0)
            x -= font.stringWidth(s);
        if ((anchor & Graphics.BOTTOM) > 0)
            y -= lineHeight[slot];
        if ((anchor & Graphics.BASELINE) > 0)
            y -= baseline[slot];
        else
        if ((anchor & Graphics.VCENTER) > 0)
            y -= lineHeight[slot] >> 1;
        
        // A color of -1 means white.
        if (color == -1)
            g.setColor(0x00FFFFFF);
        else
            g.setColor(color);

        g.setFont(font);
        // The top padding is added to y because lineHeight and baseline include it above the
        // system font.
        g.drawString(s, x, y + FontTable.paddings[(fontId << 1) + 1], Graphics.TOP | Graphics.LEFT);
    }
}
