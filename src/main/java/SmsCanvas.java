/*
 * Runs a full-screen score-submission flow drawn with the device font and driven by the byte field
 * state. State 0 shows the score, and FIRE opens a name form whose OK command stores the name,
 * records the result through Midlet.addResult and shows the menu (state 1). The left soft key in
 * the menu sends the score as an SMS on a new thread (state 2); run then sets state 4 after a
 * successful send or state 3 after a failed one, where the left soft key sends again. Texts,
 * colours, layout positions and the display are static fields, and show must run first to set the
 * display and font the other methods use.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsCanvas extends BaseCanvas implements Runnable {

    // Actions returned by mapKeyToAction
    private static final int FIRE_KEY = 5;
    private static final int LEFT_SOFT_KEY = 6;
    private static final int RIGHT_SOFT_KEY = 7;

    /**
     * Maps raw key codes to action constants: the listed codes become the left or right soft key,
     * otherwise FIRE comes from the canvas game action or from Midlet.key5; anything else yields
     * 0, which keyPressed ignores.
     */
    private static int mapKeyToAction(int keyCode, Canvas canvas) {
        switch (keyCode) {
            case -6:
            case -21:
            case 21:
            case -1:
                return LEFT_SOFT_KEY;

            case -7:
            case -22:
            case 22:
            case -4:
                return RIGHT_SOFT_KEY;
        }

        if (canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Midlet.key5) {
            if (keyCode != -1 && keyCode != -4) {
                return FIRE_KEY;
            }
        }

        return 0;
    }

    /**
     * Left-pads the decimal form of value with zeros to width and keeps longer values whole;
     * padNumber(42, 9) gives "000000042".
     */
    private static String padNumber(long value, int width) {
        String result = String.valueOf(value);
        while (result.length() < width) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Cuts text to maxWidth characters or pads it with '~' up to maxWidth, so "Bob" at 10 becomes
     * "Bob~~~~~~~"; substring throws for shorter text, and the catch keeps that text whole.
     */
    private static String padWithTilde(String text, int maxWidth) {
        String padded = null;
        try {
            padded = text.substring(0, maxWidth);
        } catch (Exception e) {
            padded = text;
        }

        while (padded.length() < maxWidth) {
            padded = padded + "~";
        }

        return padded;
    }

    /**
     * Builds the message as the game code, a space, Midlet.kpId, a space, and then a fixed-width
     * body. The body holds session (5 chars), name (10), and score, level, time and bonus (9
     * digits each), 51 characters when no number exceeds 9 digits. The decimal checksum of that
     * body alone follows it.
     */
    private static String buildSmsPayload(String gameCode, String sessionCode,
                                          String name, long score, long level,
                                          long time, long bonus) {
        String paddedSession = padWithTilde(sessionCode, 5);
        String paddedName = padWithTilde(name, 10);
        String payload = paddedSession
                + paddedName
                + padNumber(score, 9)
                + padNumber(level, 9)
                + padNumber(time, 9)
                + padNumber(bonus, 9);

        payload = gameCode + " " + Midlet.kpId + " " + payload + String.valueOf(checksum(payload));
        return payload;
    }

    /**
     * Sets the colour that later paints use for titles and for the highlighted menu item.
     */
    public static void setHighlightColor(int r, int g, int b) {
        SmsCanvas.highlightRed = r;
        SmsCanvas.highlightGreen = g;
        SmsCanvas.highlightBlue = b;
    }

    private static int screenWidth;
    private static int screenHeight;
    /**
     * Screen that restoreScreen puts back on the display when the flow is left.
     */
    private static Displayable returnScreen;
    private static Font font;
    /**
     * Vertical pixels between text blocks on each screen.
     */
    private static int gap = 5;
    /**
     * Font height minus one: footer hints are drawn this far above the bottom edge, and it is
     * added to block heights when centring.
     */
    private static int lineOffset;
    private static int bgRed = 0;
    private static int bgGreen = 0;
    private static int bgBlue = 0;
    private static int textRed = 255;
    private static int textGreen = 255;
    private static int textBlue = 255;
    private static int hintRed = 128;
    private static int hintGreen = 128;
    private static int hintBlue = 128;
    private static int highlightRed = 255;
    private static int highlightGreen = 0;
    private static int highlightBlue = 0;
    /**
     * Result of the latest send, written by the worker thread in run and reset by show.
     */
    private static boolean sent;
    /**
     * Current screen, 0 to 4, written by keyPressed, the form commands and the sending thread, and
     * read by paint.
     */
    private static byte state;
    private static NameEntry nameScreen;
    private static Display display;
    /**
     * false means paint must recompute the centred start positions; paint sets it true after doing
     * so, and show, showMenu, showStart and restoreScreen reset it.
     */
    private static boolean needsLayout;
    /**
     * Top y of the centred block for states 0 to 4 in turn, computed in paint.
     */
    private static int line1Y;
    private static int line2Y;
    private static int line3Y;
    private static int line4Y;
    private static int line5Y;

    /**
     * Combines two running values kept below 28813: each character XORed into the previous value,
     * and a base-113 polynomial hash. For "AB" the XOR value goes 65, then 65 ^ 66 = 3, and the
     * hash goes 65, then 65 × 113 + 66 = 7411, giving 22233. Because xorSum stays below 65536 and
     * polySum below 28813, the int product cannot overflow.
     */
    private static long checksum(String input) {
        int xorSum = 0;
        int polySum = 0;
        for (int i = 0; i < input.length(); i++) {
            xorSum = (xorSum % 28813) ^ input.charAt(i);
            polySum = (polySum * 113 + input.charAt(i)) % 28813;
        }
        return xorSum * polySum;
    }

    private static boolean sendSms(String code, String payload) {
        String address = "sms://" + code;

        try {
            // Probing for the class first lets devices without the messaging API return false
            // instead of failing later.
            Class.forName("javax.wireless.messaging.MessageConnection");
        } catch (ClassNotFoundException e) {
            return false;
        }

        MessageConnection conn;
        try {
            conn = (MessageConnection) Connector.open(address);
        } catch (Exception e) {
            System.out.println("SEND EX: " + e.getMessage());
            return false;
        }

        TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setPayloadText(payload);

        try {
            msg.setAddress(address);
            conn.send(msg);
        } catch (Exception ex) {
            System.out.println("SEND EX OTHER2: " + ex.getMessage());
            // The connection is also closed on the failure path; close errors are ignored here and
            // after a successful send.
            try {
                conn.close();
            } catch (IOException io) {
            }
            return false;
        }

        try {
            conn.close();
        } catch (IOException io) {
        }

        return true;
    }

    /**
     * Screen texts read by paint and NameEntry; no defaults are given here.
     */
    public static String titleText;
    public static String scorePrefix;
    public static String scoreSuffix;
    public static String scoreFooter;
    public static String okLabel;
    public static String leftSoftLabel;
    public static String rightSoftLabel;
    public static String backLabel;
    public static String menuItemOne;
    public static String menuItemTwo;
    public static String menuItemThree;
    public static String sendingMessage;
    public static String resultTitle;
    public static String resultLine;
    public static String failTitle;
    public static String failLine;
    public static String formTitle;

    /**
     * gameCodeA is put at the front of the payload and gameCodeB is the SMS destination, both used
     * by run.
     */
    public static String gameCodeA = "3181";
    public static String gameCodeB = "7069";
    /**
     * Instance field holding the initial text of the name field and the name that is sent; the
     * form's OK command updates it.
     */
    public String playerName = "Anonymous";
    /**
     * Values carried in the message; scoreValue is also shown on the score screen, and it and
     * levelValue go to Midlet.addResult.
     */
    public static long scoreValue;
    public static long levelValue;
    public static long timeValue;
    public static long bonusValue;
    /**
     * Padded or cut to 5 characters in the payload.
     */
    public static String sessionCode = "00006";

    /**
     * Stores the font, return screen and display in the static fields, then shows the score screen
     * (state 0) and marks the layout for recomputation.
     */
    public final void show(Display display, Displayable returnTo) {
        font = Font.getDefaultFont();
        returnScreen = returnTo;
        SmsCanvas.display = display;
        SmsCanvas.display.setCurrent(this);
        state = 0;
        repaint();
        needsLayout = false;
        sent = false;
    }

    /**
     * Returns from the name form to this canvas in menu state 1.
     */
    public final void showMenu() {
        state = 1;
        needsLayout = false;
        display.setCurrent(this);
    }

    /**
     * Returns from the name form to this canvas at the score screen, keeping the stored name.
     */
    public final void showStart() {
        display.setCurrent(this);
        state = 0;
        needsLayout = false;
    }

    /**
     * On the first paint after a screen switch it measures every screen's wrapped text to centre
     * each block vertically. It then clears the screen and draws the block for the current state,
     * with its soft-key hints along the bottom.
     */
    public final void paint(Graphics g) {
        int totalHeight;

        if (!needsLayout) {
            setFullScreen(true);
            needsLayout = true;
            screenWidth = getWidth();
            screenHeight = getHeight();
            lineOffset = font.getHeight() - 1;

            // Block height is wrapped lines × font height, plus gaps, plus lineOffset. With height
            // 320, font 16, gap 5 and 1 + 2 + 1 lines this gives 64 + 15 + 15 = 94, so line1Y =
            // 160 - 47 = 113.
            totalHeight = countLines(wrapText(titleText, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(scorePrefix + scoreValue + scoreSuffix, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(scoreFooter, font, screenWidth - 2)) * font.getHeight()
                    + gap * 3 + lineOffset;
            line1Y = screenHeight / 2 - totalHeight / 2;

            totalHeight = countLines(wrapText(menuItemOne, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(menuItemTwo, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(menuItemThree, font, screenWidth - 2)) * font.getHeight()
                    + gap * 3 + lineOffset;
            line2Y = screenHeight / 2 - totalHeight / 2;

            totalHeight = countLines(wrapText(sendingMessage, font, screenWidth - 2)) * font.getHeight() + gap;
            line3Y = screenHeight / 2 - totalHeight / 2;

            totalHeight = countLines(wrapText(resultTitle, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(resultLine, font, screenWidth - 2)) * font.getHeight()
                    + gap * 2 + lineOffset;
            line4Y = screenHeight / 2 - totalHeight / 2;

            totalHeight = countLines(wrapText(failTitle, font, screenWidth - 2)) * font.getHeight()
                    + countLines(wrapText(failLine, font, screenWidth - 2)) * font.getHeight()
                    + gap * 2 + lineOffset;
            line5Y = screenHeight / 2 - totalHeight / 2;
        }

        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (state == 0) {
            g.setColor(highlightRed, highlightGreen, highlightBlue);
            int nextY = drawLines(wrapText(titleText, font, screenWidth - 2), g, line1Y, font);

            g.setColor(textRed, textGreen, textBlue);
            nextY = drawLines(wrapText(scorePrefix + scoreValue + scoreSuffix, font, screenWidth - 2), g, nextY + gap, font);

            nextY = drawLines(wrapText(scoreFooter, font, screenWidth - 2), g, nextY + gap, font);

            g.setColor(hintRed, hintGreen, hintBlue);
            // Anchor 0 means top-left, so the hint is centred horizontally with its top lineOffset
            // pixels above the bottom edge.
            g.drawString(okLabel, screenWidth / 2 - font.stringWidth(okLabel) / 2, screenHeight - lineOffset, 0);
            return;
        }

        if (state == 1) {
            g.setColor(textRed, textGreen, textBlue);
            // In the menu the middle item is drawn in the highlight colour, and the soft-key
            // labels sit in the bottom right and left corners.
            int nextY = drawLines(wrapText(menuItemOne, font, screenWidth - 2), g, line2Y, font);

            g.setColor(highlightRed, highlightGreen, highlightBlue);
            nextY = drawLines(wrapText(menuItemTwo, font, screenWidth - 2), g, nextY + gap, font);

            g.setColor(textRed, textGreen, textBlue);
            nextY = drawLines(wrapText(menuItemThree, font, screenWidth - 2), g, nextY + gap, font);

            g.setColor(hintRed, hintGreen, hintBlue);
            g.drawString(rightSoftLabel, screenWidth - font.stringWidth(rightSoftLabel), screenHeight - lineOffset, 0);
            g.drawString(leftSoftLabel, 0, screenHeight - lineOffset, 0);
            return;
        }

        if (state == 2) {
            g.setColor(textRed, textGreen, textBlue);
            drawLines(wrapText(sendingMessage, font, screenWidth), g, line3Y, font);

            g.setColor(hintRed, hintGreen, hintBlue);
            g.drawString(backLabel, screenWidth - font.stringWidth(backLabel), screenHeight - lineOffset, 0);
            return;
        }

        if (state == 3) {
            g.setColor(highlightRed, highlightGreen, highlightBlue);
            int nextY = drawLines(wrapText(resultTitle, font, screenWidth - 2), g, line4Y, font);

            g.setColor(textRed, textGreen, textBlue);
            nextY = drawLines(wrapText(resultLine, font, screenWidth - 2), g, nextY + gap, font);

            g.setColor(hintRed, hintGreen, hintBlue);
            g.drawString(rightSoftLabel, screenWidth - font.stringWidth(rightSoftLabel), screenHeight - lineOffset, 0);
            g.drawString(leftSoftLabel, 0, screenHeight - lineOffset, 0);
            return;
        }

        if (state == 4) {
            g.setColor(highlightRed, highlightGreen, highlightBlue);
            int nextY = drawLines(wrapText(failTitle, font, screenWidth - 2), g, line5Y, font);

            g.setColor(textRed, textGreen, textBlue);
            nextY = drawLines(wrapText(failLine, font, screenWidth - 2), g, nextY + gap, font);

            g.setColor(hintRed, hintGreen, hintBlue);
            g.drawString(okLabel, screenWidth / 2 - font.stringWidth(okLabel) / 2, screenHeight - lineOffset, 0);
        }
    }

    /**
     * Moves between states by action and current state. The right soft key leaves the flow from
     * states 1 and 3 and turns 2 into 3. The left soft key in states 1 and 3 starts a send. FIRE
     * opens the name form from state 0 or leaves from state 4, and every key ends with a repaint.
     */
    public final void keyPressed(int keyCode) {
        int action = mapKeyToAction(keyCode, this);

        if (action == RIGHT_SOFT_KEY) {
            if (state == 1) {
                state = 0;
                restoreScreen();
            } else if (state == 2) {
                state = 3;
            } else if (state == 3) {
                state = 0;
                restoreScreen();
            }
        } else if (action == LEFT_SOFT_KEY) {
            if (state == 1) {
                state = 2;
                startSending();
            } else if (state == 3) {
                state = 2;
                startSending();
            }
        }

        if (action == FIRE_KEY) {
            if (state == 0) {
                // A new form is built on every open, so the field starts from the current
                // playerName.
                nameScreen = new NameEntry();
                display.setCurrent(nameScreen.getForm());
            } else if (state == 4) {
                state = 0;
                restoreScreen();
            }
        }

        repaint();
    }

    /**
     * Hands the display back to the screen passed to show.
     */
    private void restoreScreen() {
        needsLayout = false;
        display.setCurrent(returnScreen);
    }

    /**
     * Starts run on a new thread so the key handler returns while the message is being sent; it
     * always returns true.
     */
    private boolean startSending() {
        Thread t = new Thread(this);
        t.start();
        return true;
    }

    /**
     * Builds the payload from the static score fields and the current playerName, sends it to
     * gameCodeB, sets state 4 on success or 3 on failure, and requests a repaint so the new screen
     * appears.
     */
    public final void run() {
        sent = sendSms(gameCodeB,
                buildSmsPayload(gameCodeA, sessionCode, playerName, scoreValue, levelValue, timeValue, bonusValue));

        if (sent) {
            state = 4;
        } else {
            state = 3;
        }

        repaint();
    }

    /**
     * Wraps text at spaces to fit maxWidth pixels of font and joins lines with '~'; the appended
     * space makes the last word end at a space so it gets measured too. Example where "aa bb" fits
     * but "aa bb cc" does not: "aa" and " bb" join, " cc" overflows, and the result is "aa bb~cc",
     * with the new line's leading space dropped.
     */
    private static String wrapText(String text, Font font, int maxWidth) {
        text = text + " ";
        String result = "";
        String word = "";
        // Becomes false once any segment fits, and only then is the final pending word appended.
        boolean needsTilde = true;
        int lastPos = 0;
        String suffix = " ";

        for (int i = 0; i < text.length(); i++) {
            if (text.substring(i, i + 1).equals(suffix)) {
                if (font.stringWidth(word + text.substring(lastPos, i)) > maxWidth) {
                    result = result + word + "~";
                    word = text.substring(lastPos + 1, i);
                } else {
                    word = word + text.substring(lastPos, i);
                    needsTilde = false;
                }
                lastPos = i;
            }
        }

        if (needsTilde == false) {
            result = result + word;
        }

        return result;
    }

    /**
     * Counts '~'-separated lines: any non-empty text gives the number of '~' plus one, so "aa
     * bb~cc" gives 2, and empty text gives 0.
     */
    private static int countLines(String text) {
        int lineCount = 0;
        int lastPos = 0;
        int i = 0;

        while (text.length() > i) {
            if (text.substring(i, i + 1).equals("~")) {
                lineCount++;
                lastPos = i;
            }
            i++;
        }

        if (lastPos < i) {
            lineCount++;
        }

        return lineCount;
    }

    /**
     * Draws each '~'-separated line centred on the screen width, one font height apart from
     * startY, and returns the y just below the last line so the caller can place the next block
     * after a gap.
     */
    private static int drawLines(String text, Graphics g, int startY, Font font) {
        int curY = startY;
        int lastPos = 0;
        int startHint = 0;
        int i = 0;

        while (i < text.length()) {
            if (text.substring(i, i + 1).equals("~")) {
                String line = text.substring(startHint, i);
                startHint = i + 1;
                g.drawString(line, screenWidth / 2 - font.stringWidth(line) / 2, curY, 0);
                curY += font.getHeight();
                lastPos = i + 1;
            }
            i++;
        }

        if (lastPos < i) {
            String line = text.substring(lastPos, i);
            g.drawString(line, screenWidth / 2 - font.stringWidth(line) / 2, curY, 0);
            curY += font.getHeight();
        }

        return curY;
    }

    /**
     * Form holding one name field: its OK command saves the name and records the result, and its
     * back command returns to the score screen.
     */
    public final class NameEntry implements CommandListener, ItemCommandListener {

        private final String okText;
        private final String backText;
        private TextField nameField;
        public Item[] items;
        private Form form;

        public NameEntry() {
            okText = okLabel;
            backText = backLabel;
            // Maximum size 10 matches the 10 characters the payload keeps for the name; constraint
            // 0 allows any text.
            nameField = new TextField("", playerName, 10, 0);
            items = new Item[1];
            items[0] = nameField;
            form = new Form(formTitle);
            rebuildForm();
            // Command types 4 and 2 are OK and BACK, and their priorities 0 and 1 are what
            // commandAction uses to tell them apart.
            form.addCommand(new Command(okText, 4, 0));
            form.addCommand(new Command(backText, 2, 1));
            form.setCommandListener(this);
        }

        public final void commandAction(Command cmd, Displayable disp) {
            if (cmd.getPriority() == 0) {
                playerName = nameField.getString();
                // The result is recorded each time OK is chosen, before any SMS is sent.
                Midlet.addResult(scoreValue, levelValue, nameField.getString());
                showMenu();
            }

            if (cmd.getPriority() == 1) {
                showStart();
            }
        }

        public final void commandAction(Command cmd, Item item) {
        }

        /**
         * Clears the form and adds the name field as its only item.
         */
        private void rebuildForm() {
            form.deleteAll();
            form.append(items[0]);
        }

        public final Form getForm() {
            return form;
        }
    }
}
