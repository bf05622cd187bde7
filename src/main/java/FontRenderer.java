import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FontRenderer
{
    private static TileImage[][] glyphs;
    private static char[][] charMaps;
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
        
        for (int i = 0; i < 4; i++)
        {
            if (FontTable.kinds[i] == 1)
            {
                int j = FontTable.fontIds[i << 1];
                int k = FontTable.paddings[j << 1];
                int l = FontTable.paddings[(j << 1) + 1];
                lineHeight[i] = FontTable.fonts[j].getHeight() + l + k;
                baseline[i] = FontTable.fonts[j].getBaselinePosition() + l;
                spaceWidths[i] = FontTable.fonts[j].charWidth('W');
            }
        }
        char[] accented = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
                '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
                '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
                '\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
                '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9'};
    }

    public static void load(int i)
    {        
        if (FontTable.kinds[i] != 0)
            return;
        if (glyphs[i] == null)
        {
            try
            {
                int j = FontTable.fontIds[i << 1];
                byte header[] = ResourceUtil.readPackedAsset(FontTable.glyphDataIds[(j << 1) + 1]);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(header));
                spacing[i] = stream.readByte();
                spaceWidths[i] = stream.readByte();
                lineHeight[i] = stream.readByte();
                // The header stores how far the baseline sits above the bottom of a glyph row, so
                // the baseline is measured back from the line height; e.g. line height 12 and 3
                // gives baseline 9.
                int k = stream.readByte();
                baseline[i] = lineHeight[i] - k;
                // Masked to 0..255 so a count byte above 127 does not turn negative and break the
                // array sizes.
                int l = stream.readByte() & 0xff;
                String s = stream.readUTF();
                charMaps[i] = s.toCharArray();
                byte glyphWidths[] = new byte[l];
                // Each glyph takes two shorts, an x and a y offset into the shared image, so this
                // array is twice the glyph count.
                short glyphOffsets[] = new short[l << 1];
                for (int i1 = 0; i1 < l; i1++)
                    glyphWidths[i1] = stream.readByte();

                for (int j1 = 0; j1 < l << 1; j1++)
                    glyphOffsets[j1] = stream.readShort();

                byte imageData[] = ResourceUtil.readPackedAsset(FontTable.glyphDataIds[j << 1]);
                TileImage tImage;
                // an optional second resource is merged into the image data
                if (FontTable.fontIds[(i << 1) + 1] == -1)
                {
                    tImage = new TileImage(imageData);
                } else
                {
                	byte patchData[] = ResourceUtil.readPackedAsset(FontTable.fontIds[(i << 1) + 1]);
                	imageData = ResourceUtil.replaceChunk(imageData, patchData);
                    tImage = new TileImage(imageData);
                }
                TileImage glyphImages[] = new TileImage[l];
                for (int l1 = 0; l1 < glyphImages.length; l1++)
                {
                    byte i2 = glyphWidths[l1];
                    short j2 = glyphOffsets[l1 << 1];
                    short k2 = glyphOffsets[(l1 << 1) + 1];
                    glyphImages[l1] = new TileImage(tImage, j2, k2, i2, lineHeight[i]);
                }

                glyphs[i] = glyphImages;
                
                stream.close();
            }
            catch(Exception exception)
            {
                return;
            }
        }
    }

    private static int indexOf(int i, char c)
    {
        // The euro sign is looked up under the '{' slot of the char map.
        if (c == '€')
            c = '{';
        // With custom glyphs off, every character counts as missing and the caller falls back to
        // its own handling.
        if (FontTable.useCustomGlyphs)
        {
            for (int j = 0; j < charMaps[i].length; j++)
                if (c == charMaps[i][j])
                    return j;

        }
        return -1;
    }

    public static int stringWidth2(int i, String s)
    {
        if (FontTable.kinds[i] == -1)
        {
            Font font = Font.getDefaultFont();
            return font.stringWidth(s);
        }
        if (FontTable.useCustomGlyphs && FontTable.kinds[i] == 0)
        {
            char chars[] = s.toCharArray();
            int j = 0;
            int k = 0;
            for (int l = 0; l < chars.length; l++)
            {
                char c = chars[l];
                int i1;
                if (c != ' ' && ((i1 = indexOf(i, c)) != -1 || (i1 = indexOf(i, Character.toUpperCase(c))) != -1))
                {
                    // Each drawn glyph adds its width plus the font's spacing, matching the
                    // advance used in drawString.
                    j += glyphs[i][i1].width + spacing[i];
                } else
                {
                    // Spaces and characters without a glyph, even in upper case, advance by half
                    // the space width, the same step drawString uses.
                    j += spaceWidths[i] >> 1;
                }
            }

            // Only the gap after the last glyph is removed; for an empty string this leaves minus
            // the spacing.
            j -= spacing[i];
            return j + k;
        } else
        {
            int j = FontTable.fontIds[i << 1];
            Font font = FontTable.fonts[j];
            return font.stringWidth(s);
        }
    }
    
    public static int prefixWidth(int i, String s, int i2, int charCount)
    {
        // The width is always measured with font 0, whatever font index is passed in.
        return stringWidth2(0, s.substring(0,charCount));
    }

    public static void drawString(int i, Graphics g, String s, int i1, int i2, int j)
    {
        drawString(i, g, s, i1, i2, j, -1);
    }

    public static void drawString(int i, Graphics g, String s, int i1, int i2, int j, int color)
    {
        if (FontTable.kinds[i] == -1)
            return;
        if (FontTable.useCustomGlyphs && FontTable.kinds[i] == 0)
        {
            if (glyphs[i] == null)
                return;
            int length = s.length();
            char chars[] = s.toCharArray();
            int k = 0;
            // Anchor bits: 1 centres horizontally, 8 right-aligns, 0x20 puts the text above the y,
            // 0x40 aligns to the baseline and 2 centres vertically.
            if ((j & 1) > 0)
                i1 -= stringWidth2(i, s) >> 1;
            else
            if ((j & 8) > 0)
                i1 -= stringWidth2(i, s);
            if ((j & 0x20) > 0)
                i2 -= lineHeight[i];
            if ((j & 0x40) > 0)
                i2 -= baseline[i];
            else
            if ((j & 2) > 0)
                i2 -= lineHeight[i] >> 1;
            // The caller's clip is saved so that each glyph can be clipped to its own cell and the
            // clip then restored.
            int oldclipX = g.getClipX();
            int oldclipY = g.getClipY();
            int oldclipW = g.getClipWidth();
            int oldclipH = g.getClipHeight();
            for (int l = 0; l < length; l++)
            {
                char c = chars[l];
                if (c == ' ')
                {
                    i1 += spaceWidths[i] >> 1;
                    continue;
                }
                k = indexOf(i, c);
                if (k == -1)
                {
                    boolean flag = false;
                    char upper;
                    // An unmatched character is retried in upper case, so a font that has only
                    // capitals can still draw lower-case text.
                    if ((upper = Character.toUpperCase(c)) != '\277')
                        c = upper;
                    
                    k = indexOf(i, c);
                }
                if (k == -1)
                {
                    // missing glyph: draw a placeholder box
                    g.setColor(0x00FFFFFF);
                    // The box is inset by one pixel and takes half a space width, so the missing
                    // character advances exactly as it was measured.
                    g.fillRect(i1 + 1, i2 + 1, (spaceWidths[i] >> 1) - 1, lineHeight[i] - 1);i1 += spaceWidths[i] >> 1;
                }
                else
                {
                    TileImage glyph = glyphs[i][k];                    
                    // The clip keeps the draw inside this glyph's cell, so neighbouring parts of
                    // the shared image do not show.
                    g.clipRect(i1, i2, glyph.width, lineHeight[i]);
                    glyph.draw(g, i1, i2);
                    g.setClip(oldclipX, oldclipY, oldclipW, oldclipH);
                    i1 += glyph.width + spacing[i];
                }
            }

            return;
        }
        int l1 = FontTable.fontIds[i << 1];
        Font font = FontTable.fonts[l1];
        if ((j & 1) > 0)
            i1 -= font.stringWidth(s) >> 1;
        else
        if ((j & 8) > 0)
            i1 -= font.stringWidth(s);
        if ((j & 0x20) > 0)
            i2 -= lineHeight[i];
        if ((j & 0x40) > 0)
            i2 -= baseline[i];
        else
        if ((j & 2) > 0)
            i2 -= lineHeight[i] >> 1;
        
        // A colour of -1 means no colour was given and white is used.
        if (color == -1)
            g.setColor(0x00FFFFFF);
        else
            g.setColor(color);

        g.setFont(font);
        // The top padding is added to y because lineHeight and baseline include it above the
        // system font; anchor 20 is TOP|LEFT.
        g.drawString(s, i1, i2 + FontTable.paddings[(l1 << 1) + 1], 20);
    }
}
