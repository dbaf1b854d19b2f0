/*
 * Translates a raw key code from a Canvas into one of the constants below. Soft keys are checked
 * first, then the canvas game action or the matching digit key from Midlet, and 0 is returned when
 * nothing matches.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

	public static int UP = 1;
	public static int DOWN = 2;
	public static int LEFT = 3;
	public static int RIGHT = 4;
	public static int FIRE = 5;
	public static int SOFT_LEFT = 6;
	public static int SOFT_RIGHT = 7;

	// map a key code to the game's key constant, 0 if none
	public static int mapKey(int keyCode, Canvas canvas) {
		if (keyCode == -6) {
			return SOFT_LEFT;
		} else if (keyCode == -7) {
			return SOFT_RIGHT;
		}
		if (canvas.getGameAction(keyCode) == Canvas.RIGHT || keyCode == Midlet.key6) {
			return RIGHT;
		} else if (canvas.getGameAction(keyCode) == Canvas.LEFT || keyCode == Midlet.key4) {
			return LEFT;
		} else if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == Midlet.key2) {
			return UP;
		} else if (canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == Midlet.key8) {
			return DOWN;
		} else if (canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Midlet.key5) {
			// Codes -1 and -4 are kept out of FIRE even when they match it, and fall through to 0.
			if (keyCode != -1 && keyCode != -4) {
				return FIRE;
			}
		}
		return 0;
	}
}
