/**
 * Static helpers for point-in-rectangle tests and for text whose lines are separated by '\r', plus
 * a shared music resource path.
 */
public final class TextUtils {

    public static String musicPath = "/sounds/music";

    /**
     * Bounds are inclusive, so the hit area spans width + 1 by height + 1 pixels.
     */
    public static boolean isInRect(int px, int py, int x, int y, int width, int height) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Returns the 1-based lineNumber-th line, so getLine("a\rb", 2) gives "b"; empty text or an
     * out-of-range number gives null.
     */
    public static String getLine(String text, int lineNumber) {
        if (text.length() == 0) {
            return null;
        }

        int start = 0;
        int pos = 0;
        int lineCount = 0;
        int len = text.length();

        while (pos < len) {
            pos = start;
            while (pos < len && text.charAt(pos) != '\r') {
                pos++;
            }

            if (++lineCount == lineNumber) {
                return text.substring(start, pos);
            }

            start = pos + 1;
        }

        return null;
    }

    /**
     * A final '\r' closes the last line rather than opening one: "a\rb" gives 2, "a\r" gives 1,
     * and empty text gives 0.
     */
    public static int countLines(String text) {
        int count = 0;
        int len = text.length();

        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\r') {
                count++;
            }
        }

        if (len == 0 || text.charAt(len - 1) == '\r') {
            return count;
        }

        return count + 1;
    }
}
