/*
 * Checks what happens to a score after a won single fight. A name entered in the score screen's
 * form goes into both record tables and into storage. The message sent with it is read back from
 * the console line SmsCentre prints, and an empty name changes nothing. Both tests begin through
 * winAndOpenTheNameForm.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    static Midlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Handset.start();
        Handset.press(Handset.SOFT_RIGHT);
    }

    /** Wins a single fight, confirms the result and opens the name form of the score screen. */
    static void winAndOpenTheNameForm() throws Exception {
        // Down and fire choose the single fight, and the two further fires accept the offered
        // heroes.
        Handset.press(Handset.DOWN, Handset.FIRE, Handset.FIRE, Handset.FIRE);
        Handset.playFight(true);
        // Fire confirms the result and leads to the score screen; the next fire opens its name
        // form.
        Handset.press(Handset.FIRE);
        assertTrue(Handset.current() instanceof SmsCanvas);
        Handset.press(Handset.FIRE);
        // the last places of both tables are open to any score
        Midlet.scoreValues[4] = 0;
        Midlet.timeValues[4] = 0;
    }

    static byte state() throws Exception {
        return (Byte) Handset.get(Handset.current(), "state");
    }

    @Test
    public void a_namedScoreGoesToTheRecordsAndIsSentBySms() throws Exception {
        winAndOpenTheNameForm();
        long score = Midlet.fightScore;
        Handset.enterName("Vasya");
        // The place is found by name, because the new score may land anywhere in the table.
        int place = Arrays.asList(Midlet.scoreNames).indexOf("Vasya");
        assertEquals(score, Midlet.scoreValues[place]);
        assertEquals(score, Midlet.timeValues[Arrays.asList(Midlet.timeNames).indexOf("Vasya")]);
        // The name is blanked in memory and then reloaded, so it can only return if it was written
        // to storage.
        Midlet.scoreNames[place] = "";
        Midlet.loadSettings();
        assertEquals("Vasya", Midlet.scoreNames[place]);

        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SmsCentre prints each sent message as a line on standard output. Output is captured
        // while the left soft key sends and the screen reaches state 4, and the finally block
        // restores the console even if the wait fails.
        System.setOut(new PrintStream(out, true));
        try {
            Handset.press(Handset.SOFT_LEFT);
            Handset.waitFor(() -> state() == 4);
        } finally {
            System.setOut(console);
        }
        // The expected payload uses fixed nine-digit numbers, and its checksum comes from the
        // screen's private method, called by reflection.
        String fields = String.format("00006Vasya~~~~~%09d%09d%09d%09d", score, score, 0, 0);
        Method checksum = SmsCanvas.class.getDeclaredMethod("checksum", String.class);
        checksum.setAccessible(true);
        assertTrue(out.toString().contains("SMS to sms://7069: 3181 MM " + fields + checksum.invoke(null, fields)));
        Handset.press(Handset.FIRE);
        assertSame(midlet.gameScreen, Handset.current());
    }

    @Test
    public void b_emptyNameAddsNothingToTheRecords() throws Exception {
        winAndOpenTheNameForm();
        String[] names = Midlet.scoreNames.clone();
        long[] scores = Midlet.scoreValues.clone();
        String[] totalNames = Midlet.timeNames.clone();
        Handset.enterName("");
        assertArrayEquals(names, Midlet.scoreNames);
        assertArrayEquals(scores, Midlet.scoreValues);
        assertArrayEquals(totalNames, Midlet.timeNames);
        assertEquals(1, state());
        Handset.press(Handset.SOFT_RIGHT);
        assertSame(midlet.gameScreen, Handset.current());
    }
}
