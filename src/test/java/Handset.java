import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The suite as it runs in MicroEmulator's Headless, with the stand-in SMS centre, and a player's keys. */
public class Handset {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Midlet start() {
        if (MIDletBridge.getMicroEmulator() == null) {
            // The first start runs the suite in Headless, with SmsCentre as the SMS
            // implementation, on the system class loader, so the classes stay loaded for later
            // starts.
            Headless.main(new String[] { "--usesystemclassloader", "--impl", "SmsCentre", "Midlet" });
        } else {
            // a new start of the suite: the static state that a fresh load of its classes has
            Midlet.appStarted = false;
            Midlet.currentLevel = 0;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> Midlet.appStarted && midlet().gameScreen.splashStage == 0);
        return midlet();
    }

    static Midlet midlet() {
        return (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    static boolean exited(Midlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases each key, and waits until the handset has handled them or the suite has ended. */
    static void press(int... keys) {
        Midlet midlet = midlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
        // callSerially runs behind the key events queued before it, so the count reaching 0 means
        // they have been handled.
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        // If a key ends the suite, the runnable may never run.
        waitFor(() -> handled.getCount() == 0 || exited(midlet));
    }

    /** Holds a key down for a few frames of the fight. */
    static void hold(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // Three frames at the current frameDelay.
        Thread.sleep(Midlet.frameDelay * 3);
        display.keyReleased(key);
    }

    static Audio fighter(BattleScreen battle, int i) throws Exception {
        return ((Audio[]) get(battle, "fighters"))[i];
    }

    static int round(BattleScreen battle, String name) throws Exception {
        return (Integer) get(battle, name);
    }

    /**
     * Plays the fight that starts now, at ten times the handset's speed, up to the result screen:
     * in each round the loser-to-be is weakened to one health point, and the winner's blows or the
     * computer's own moves end it.
     */
    static void playFight(boolean win) throws Exception {
        // frameDelay stays at 10 for every later fight of the run.
        Midlet.frameDelay = 10;
        waitFor(() -> current() instanceof BattleScreen && !Midlet.loading);
        while (Midlet.battleRunning) {
            BattleScreen battle = midlet().battleScreen;
            // Only while a round is being fought and has no winner; each new round is weakened
            // again.
            if (battle != null && Midlet.battleRunning && round(battle, "roundState") == 0 && round(battle, "roundWinner") == -1) {
                Audio weak = fighter(battle, win ? 1 : 0);
                // Never raised: a fighter already at 1 or at 0 is left as is.
                if (weak.health > 1) {
                    weak.health = 1;
                }
                if (win) {
                    hold(RIGHT);
                    hold(Midlet.key9);
                }
            }
            Thread.sleep(5);
        }
        waitFor(() -> !Midlet.loading && current() == midlet().gameScreen);
    }

    /** Types a name into the form of SmsCanvas and presses its OK soft key. */
    static void enterName(String name) {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(name);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("OK", Command.OK, 0), form);
        // With no keys, press only waits for the command to be handled.
        press();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check) {
        // Up to 60 seconds, checked every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!check.holds()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // Only fields declared by the object's own class are found, not a superclass's.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static Object call(Object owner, String name) throws Exception {
        // Only methods of the object's own class that take no arguments.
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }
}
