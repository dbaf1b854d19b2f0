/*
 * Draws text from a bitmap glyph sheet. The constructor computes each glyph's source position from
 * a character-set string and a width table, and wrap inserts '\r' breaks so text fits a pixel
 * width. The draw methods copy glyph regions with Graphics.drawRegion, optionally after a
 * one-pixel shadow pass. Character lookup goes through two index tables, one for codes 0 to 126
 * and one for code points counted from 1025. wrap stores its line count in the shared lineCount
 * field, which drawWrapped reads straight after calling it, so a wrap result must be drawn before
 * wrap is called again on the same instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapTextLayout {

    /**
     * Pixel advance for a space; measureWidth also takes it back off when a space comes directly
     * before a break.
     */
    public int        spacing;
    /**
     * Height of one glyph row in the sheet and the vertical advance per drawn line (plus lineGap);
     * the shadow pass also reads its glyphs this many pixels lower.
     */
    public int        lineHeight;
    /**
     * Widths indexed by glyph position in the character set, with break characters not counted; it
     * needs an entry for every glyph that can be drawn.
     */
    public int[]      glyphWidths;
    /**
     * Extra pixels added after every glyph, both when measuring and when drawing.
     */
    public int        charSpacing;

    /**
     * The constructor always overwrites this default with its lineG argument.
     */
    public int        lineGap = 2;

    private Image     image;
    /**
     * Number of glyphs in the set plus one spare slot; it sizes glyphX and glyphY.
     */
    private int       glyphCount;
    private int[]     glyphX;
    private int[]     glyphY;
    /**
     * Glyph index for each ASCII code, or -1 where the character has no glyph.
     */
    private int[]     asciiIndex;
    /**
     * Glyph index for each code point minus 1025, or -1 where there is no glyph.
     */
    private int[]     cyrillicIndex;
    /**
     * Number of '\r' breaks in the latest wrap result, which drawWrapped uses as its line count.
     */
    public int        lineCount;

    public BitmapTextLayout(String imagePath, String charSet,
                            int space, int height, int[] widths,
                            int charSp, int lineG)
    {
        spacing      = space;
        lineHeight   = height;
        glyphWidths  = widths;
        charSpacing  = charSp;
        lineGap      = lineG;

        // A failed load is swallowed and leaves image null, so every later drawRegion call throws
        // and drawGlyphs stops.
        try {
            image = Image.createImage(imagePath);
        } catch (Exception e) { /* ignored */ }

        // The first pass counts only real glyphs and skips the row markers and '\n'.
        glyphCount = 0;
        for (int i = 0; i < charSet.length(); i++) {
            char c = charSet.charAt(i);
            if (c == '\r' || c == '~' || c == '\n') continue;
            glyphCount++;
        }
        glyphCount++;

        glyphX = new int[glyphCount];
        glyphY = new int[glyphCount];
        asciiIndex = new int[127];
        cyrillicIndex = new int[88];

        glyphX[0] = 0;

        // Both tables start at -1 so characters missing from the set come back from charIndex as
        // absent.
        for (int i = 0; i < 88; i++) cyrillicIndex[i] = -1;
        for (int i = 0; i < 127; i++) asciiIndex[i] = -1;

        // glyphPos counts glyphs only, so it stays aligned with widths; carriage records that a
        // row marker came just before the current glyph.
        int glyphPos = 0;
        int carriage = 0;

        // '~' or '\r' in the character set starts the next row of the glyph sheet
        for (int i = 0; i < charSet.length(); i++) {
            char c = charSet.charAt(i);

            if (c == '\n') continue;

            if (c == '~' || c == '\r') { carriage = 1; continue; }
            if (c >= 0 && c <= 127) asciiIndex[c] = glyphPos;
            else if (c >= 1025 && c <= 1113) cyrillicIndex[c - 1025] = glyphPos;

            // Example with set "AB~C", widths {4,5,6} and height 8: A sits at (0,0), B at (4,0),
            // and C follows the marker, so it starts a new row at (0,8).
            if (carriage != 0) {
                carriage = 0;
                glyphX[glyphPos] = 0;
                glyphY[glyphPos] = glyphY[glyphPos - 1] + height;
            } else if (glyphPos == 0) {
                glyphX[glyphPos] = 0;
                glyphY[glyphPos] = 0;
            } else {
                // Within a row each glyph starts where the previous one ended, so glyphs are
                // packed edge to edge in the sheet.
                glyphX[glyphPos] = glyphX[glyphPos - 1] + widths[glyphPos - 1];
                glyphY[glyphPos] = glyphY[glyphPos - 1];
            }
            glyphPos++;
        }
    }

    /**
     * Returns the pixel width of text only up to its first '\r' or '~': each known glyph adds its
     * width plus charSpacing and each space adds spacing, while a space at the very end or just
     * before a break adds nothing. Unknown characters and '\n' are skipped. Example with widths
     * h=5 and i=2 and charSpacing 1: "hi " gives 6 + 3 = 9.
     */
    private int measureWidth(String text) {
        int total = 0;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);

            if (c == '\n') continue;

            if (c == '\r' || c == '~') {
                if (i >= 1 && text.charAt(i - 1) == ' ') total -= spacing;
                return total;
            }

            if (c == ' ') {
                if (i == len - 1) continue;
                total += spacing;
            } else {
                int index = charIndex(c);
                if (index == -1) continue;
                total += glyphWidths[index] + charSpacing;
            }
        }

        return total;
    }

    /**
     * Looks up ch in the table for its range and returns -1 for characters outside both ranges or
     * without a glyph; a failed array lookup also yields -1.
     */
    private int charIndex(char ch) {
        if (ch >= 0 && ch <= 126) {
            try {
                return asciiIndex[ch];
            } catch (Exception e) {
                return -1;
            }
        }

        if (ch >= 1025 && ch <= 1105) {
            try {
                return cyrillicIndex[ch - 1025];
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Rebuilds text word by word into a string whose lines each end in '\r'. A word moves to a new
     * line when the remaining width, maxWidth - lineWidth, is smaller than its measured width.
     * Input '~' and '\r' force a break and '\n' is dropped. Every appended '\r' increments lines,
     * so lineCount equals the number of '\r' in the result.
     */
    public final String wrap(String text, int maxWidth) {
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int lines = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '\n') continue;

            // A forced break first places any pending word, on a new line if it does not fit, then
            // ends the line and resets the used width.
            if (ch == '\r' || ch == '~') {
                if (word.length() != 0) {
                    if (maxWidth - lineWidth < measureWidth(word.toString())) {
                        // A space left at the end of the line is removed before the break so the
                        // line does not end in a space.
                        if (line.length() >= 1 && line.charAt(line.length() - 1) == ' ') {
                            line = line.deleteCharAt(line.length() - 1);
                        }
                        line.append('\r');
                        lines++;
                        line.append(word);
                    } else {
                        line.append(word);
                    }
                }

                line.append('\r');
                lines++;
                lineWidth = 0;
                word.delete(0, word.length());
                continue;
            }

            // A space ends the pending word: the word is appended with its space if it fits;
            // otherwise it starts the next line and lineWidth restarts at its width.
            if (ch == ' ') {
                if (word.length() != 0) {
                    if (maxWidth - lineWidth < measureWidth(word.toString())) {
                        if (line.length() >= 1 && line.charAt(line.length() - 1) == ' ') {
                            line = line.deleteCharAt(line.length() - 1);
                        }
                        word.append(' ');
                        lineWidth = measureWidth(word.toString());
                        line.append('\r');
                        lines++;
                        line.append(word);
                        word.delete(0, word.length());
                    } else {
                        word.append(' ');
                        // measureWidth ignores the word's trailing space, so spacing is added for
                        // it here; a 20-pixel word with spacing 3 adds 23.
                        lineWidth += measureWidth(word.toString()) + spacing;
                        line = line.append(word);
                        word.delete(0, word.length());
                    }
                } else {
                    // Consecutive spaces are kept, and each one uses spacing pixels.
                    line = line.append(' ');
                    lineWidth += spacing;
                }
                continue;
            }

            word.append(ch);

            // While the line is empty or has just been broken, the growing word is checked after
            // every character, and once it alone is wider than maxWidth it is moved behind a new
            // break at once.
            if (line.length() == 0 || (line.length() >= 1 && line.charAt(line.length() - 1) == '\r')) {
                if (maxWidth - lineWidth < measureWidth(word.toString())) {
                    if (line.length() >= 1 && line.charAt(line.length() - 1) == ' ') {
                        line = line.deleteCharAt(line.length() - 1);
                    }
                    lineWidth = measureWidth(word.toString());
                    line.append('\r');
                    lines++;
                    line.append(word);
                    word.delete(0, word.length());
                }
            }
        }

        // The last pending word is flushed and closed with '\r', so the final line is counted in
        // lineCount.
        if (word.length() != 0) {
            if (maxWidth - lineWidth < measureWidth(word.toString())) {
                if (line.length() >= 1 && line.charAt(line.length() - 1) == ' ') {
                    line = line.deleteCharAt(line.length() - 1);
                }
                line.append('\r');
                lines++;
                line.append(word);
                line.append('\r');
                lines++;
                word.delete(0, word.length());
            } else {
                line.append(word);
                line.append('\r');
                lines++;
                word.delete(0, word.length());
            }
        }

        lineCount = lines;
        return line.toString();
    }

    /**
     * Draws text glyph by glyph from (startX, startY) shifted by (offsetX, offsetY). A space
     * advances by spacing, and '\r' or '~' returns to startX and moves down one line plus lineGap.
     * Characters without a glyph are skipped and do not advance the cursor.
     */
    private void drawGlyphs(Graphics g, String text, int startX, int startY,
                            int offsetX, int offsetY, int shadowIndex) {
        int cursorX = startX;
        int cursorY = startY;
        // shadowIndex 1 reads each glyph lineHeight pixels lower in the sheet; 0 reads the glyph
        // itself.
        int srcY = shadowIndex * lineHeight;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == ' ') {
                cursorX += spacing;
                continue;
            }

            if (ch == '\r') {
                cursorY += lineHeight + lineGap;
                cursorX = startX;
                continue;
            }

            if (ch == '~') {
                cursorY += lineHeight + lineGap;
                cursorX = startX;
                continue;
            }

            int index = charIndex(ch);
            if (index == -1) continue;

            int srcX = glyphX[index];
            int srcYGlyph = glyphY[index];

            try {
                // Transform 0 copies the region unchanged, and anchor 0 puts its top-left corner
                // at the cursor.
                g.drawRegion(image, srcX, srcYGlyph + srcY,
                        glyphWidths[index], lineHeight,
                        0, cursorX + offsetX, cursorY + offsetY, 0);
            } catch (Exception e) {
                // Any drawing failure, such as a missing sheet image, abandons the rest of the
                // text.
                return;
            }

            cursorX += glyphWidths[index] + charSpacing;
        }
    }

    /**
     * Aligns one line like drawAligned but shifts it down by offsetY, so drawWrapped can stack
     * lines below a single starting y.
     */
    private void drawLine(Graphics g, String text, int startX, int startY,
                          int offsetY, int align, boolean shadow) {
        int offsetX = 0;

        switch (align) {
            case 1:
                // align 1 centres the line. Unary minus binds before >>, so a 9-pixel line gives
                // -9 >> 1 = -5, rounding the offset to the left. align 2 right-aligns at x, and
                // any other value leaves x as the left edge.
                offsetX = -measureWidth(text) >> 1;
                break;
            case 2:
                offsetX = -measureWidth(text);
                break;
            default:
                break;
        }

        // The shadow is drawn first, one pixel down and right, so the main glyphs cover it.
        if (shadow) {
            drawGlyphs(g, text, startX + 1, startY + 1, offsetX, offsetY, 1);
        }

        drawGlyphs(g, text, startX, startY, offsetX, offsetY, 0);
    }

    /**
     * Draws text at (x, y) with the same alignment rules as drawLine. Because measureWidth stops
     * at the first break, multi-line text is aligned by the width of its first line on every line.
     */
    public final void drawAligned(Graphics g, String text, int x, int y,
                                  int align, boolean shadow) {
        int offsetX = 0;

        switch (align) {
            case 1:
                offsetX = -measureWidth(text) >> 1;
                break;
            case 2:
                offsetX = -measureWidth(text);
                break;
            default:
                break;
        }

        if (shadow) {
            drawGlyphs(g, text, x + 1, y + 1, offsetX, 0, 1);
        }

        drawGlyphs(g, text, x, y, offsetX, 0, 0);
    }

    /**
     * Wraps text to maxWidth and draws it one line at a time, each line lineHeight + lineGap below
     * the one before; empty text draws nothing.
     */
    public final void drawWrapped(Graphics g, String text, int x, int y,
                                  int maxWidth, int align, boolean shadow) {
        int len = text.length();
        if (len == 0) return;

        // Dropping one trailing space lets the last word reach wrap's final flush, which ends it
        // with '\r' and counts it; otherwise the last line would fall outside lineCount and not be
        // drawn.
        if (text.substring(len - 1, len).equals(" ")) {
            text = text.substring(0, len - 1);
        }

        String wrapped = wrap(text, maxWidth);
        // lineCount must be read right after wrap, because it holds only the latest call's result.
        int lines = lineCount;
        int currentY = 0;
        int start = 0;

        for (int i = 0; i < lines; i++) {
            int lineEnd = start;

            // Each line ends at the next '\r' or '~' or at the end of the string.
            while (lineEnd < wrapped.length() &&
                    wrapped.charAt(lineEnd) != '\r' &&
                    wrapped.charAt(lineEnd) != '~') {
                lineEnd++;
            }

            // Alignments other than 0, 1 and 2 draw nothing but still advance the y offset.
            switch (align) {
                case 0:
                    drawLine(g, wrapped.substring(start, lineEnd), x, y, currentY, align, shadow);
                    break;
                case 1:
                    drawLine(g, wrapped.substring(start, lineEnd), x, y, currentY, align, shadow);
                    break;
                case 2:
                    drawLine(g, wrapped.substring(start, lineEnd), x, y, currentY, align, shadow);
                    break;
                default:
                    break;
            }

            currentY += lineHeight + lineGap;
            // Steps past the break character to the start of the next line.
            start = lineEnd + 1;
        }
    }
}
