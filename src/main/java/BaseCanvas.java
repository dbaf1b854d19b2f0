/*
 * Canvas base class that switches to full-screen mode on construction and draws nothing until a
 * subclass overrides paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        // Override in subclasses
    }

    public final void setFullScreen(boolean fullscreen) {
        setFullScreenMode(fullscreen);
    }
}
