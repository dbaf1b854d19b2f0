/*
 * Plays the tournament through the emulated handset, each test going on from the screens and saved
 * state the previous one left. It covers a locked hero, a full run of seven wins that unlocks a
 * hero, pausing, resuming and giving up a fight, and continuing the saved run after a restart. It
 * also checks the brackets of pickOpponent, which picks at random and so is tested by sampling.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {
    static Midlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Handset.start();
        Handset.press(Handset.SOFT_RIGHT);
    }

    static Menu menu() throws Exception {
        return (Menu) Handset.get(midlet.gameScreen, "menu");
    }

    static Set<Integer> set(Integer... values) {
        return new HashSet<Integer>(Arrays.asList(values));
    }

    /** Wins the fight shown and confirms the result; returns the opponent it was fought against. */
    static int win() throws Exception {
        // The opponent is read before the fight, because after a won fight enemyNpc holds the next
        // pairing.
        int opponent = Midlet.enemyNpc;
        Handset.playFight(true);
        Handset.press(Handset.FIRE);
        return opponent;
    }

    @Test
    public void a_lockedHeroCannotBeChosen() throws Exception {
        // Fire opens the hero choice, and left wraps to hero 6, still locked. Fire then leaves
        // stage 2 unchanged and saves no run.
        Handset.press(Handset.FIRE, Handset.LEFT);
        assertEquals(6, Midlet.currentLevel);
        midlet.gameScreen.paint(Image.createImage(176, 220).getGraphics());
        Handset.press(Handset.FIRE);
        assertEquals(2, Midlet.stage);
        assertFalse(Midlet.hasSavedGame());
    }

    @Test
    public void b_tournamentEndsWithTheChampionAndUnlocksAHero() throws Exception {
        // Right wraps from 6 to hero 0.
        Handset.press(Handset.RIGHT, Handset.FIRE);
        assertEquals(0, Midlet.playerNpc);
        int[] opponents = new int[7];
        for (int fight = 0; fight < 7; fight++) {
            assertEquals(fight, Midlet.difficulty);
            Handset.waitFor(() -> Handset.current() instanceof BattleScreen && !Midlet.loading);
            // Health grows by 7 per fight and by 21 per player level. E.g. at level 1 the first
            // fight gives 7 × (2 + 3 + 0) = 35.
            assertEquals(7 * (2 + 3 * Midlet.playerLevel + fight), BattleScreen.maxHealth);
            opponents[fight] = win();
        }
        // Hero 0's bracket: fights 0 and 2 are against 1 and 2, fights 1 and 3 against 3 and 4,
        // and all four opponents differ. Then come 0, 6 and 5, in that order.
        assertTrue(set(1, 2).containsAll(set(opponents[0], opponents[2])));
        assertTrue(set(3, 4).containsAll(set(opponents[1], opponents[3])));
        assertEquals(4, set(opponents[0], opponents[1], opponents[2], opponents[3]).size());
        assertArrayEquals(new int[] { 0, 6, 5 }, Arrays.copyOfRange(opponents, 4, 7));
        assertTrue(Handset.current() instanceof SmsCanvas);
        // The seventh win leaves hero 5 open to choose and no saved run.
        assertTrue(Midlet.unlocked[0]);
        assertTrue(Midlet.isUnlocked(5));
        assertFalse(Midlet.hasSavedGame());
        Handset.press(Handset.FIRE);
        // An empty name skips the records, and the right soft key returns to the main menu at 2.
        Handset.enterName("");
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(2, menu().selectedIndex);
    }

    @Test
    public void c_fightIsPausedResumedAndSurrendered() throws Exception {
        // Fire, then left twice wraps from 0 through 6 to 5, choosing hero 5.
        Handset.press(Handset.FIRE, Handset.LEFT, Handset.LEFT, Handset.FIRE);
        assertEquals(5, Midlet.playerNpc);
        Handset.waitFor(() -> Handset.current() instanceof BattleScreen && !Midlet.loading && Handset.round((BattleScreen) Handset.current(), "roundState") == 0);
        // Pausing the app stops the battle's thread. The right soft key then shows the game
        // screen's pause menu, whose visible items differ from the main menu's.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(Handset.get(midlet.battleScreen, "gameThread"));
        Handset.press(Handset.SOFT_RIGHT);
        assertSame(midlet.gameScreen, Handset.current());
        assertEquals(Arrays.asList(1, 2, 4, 5, 6, 7, 8, 15), MenuTest.visibleItems(menu()));
        // Fire on the first item resumes the fight and starts a new thread.
        Handset.press(Handset.FIRE);
        assertTrue(Handset.current() instanceof BattleScreen);
        assertNotNull(Handset.get(midlet.battleScreen, "gameThread"));
        Handset.press(Handset.SOFT_RIGHT);
        // Up wraps from item 1 to 15, where fire gives up the fight. The main menu then selects
        // item 1, and a saved game exists.
        Handset.press(Handset.UP, Handset.FIRE);
        Handset.waitFor(() -> !Midlet.battleRunning && !Midlet.loading);
        assertEquals(1, menu().selectedIndex);
        assertTrue(Midlet.hasSavedGame());
    }

    @Test
    public void d_savedRunContinuesInANewStart() throws Exception {
        // Up from 1 wraps to the exit item, so the suite ends and is started again.
        Handset.press(Handset.UP, Handset.FIRE);
        assertTrue(Handset.exited(midlet));
        midlet = Handset.start();
        Handset.press(Handset.SOFT_RIGHT);
        assertEquals(1, menu().selectedIndex);
        Handset.press(Handset.FIRE);
        assertEquals(5, Midlet.playerNpc);
        // The continued run keeps hero 5 and wins the next two fights against 1 and 2. The
        // opponent after them is 3 or 4.
        assertEquals(set(1, 2), set(win(), win()));
        assertTrue(set(3, 4).contains(Midlet.enemyNpc));
    }

    @Test
    public void e_pickOpponentFollowsTheBrackets() {
        int[][][] expected = {
            { { 1, 2 }, { 3, 4 }, { 1, 2 }, { 3, 4 }, { 0 }, { 6 }, { 5 } },
            { { 0, 2 }, { 0, 2 }, { 3, 5 }, { 3, 5 }, { 6 }, { 4 }, { 1 } },
            { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 }, { 3, 4, 5 }, { 3, 4, 5 }, { 3, 4, 5 }, { 6 } } };
        int[] heroes = { 0, 4, 6 };
        // Clears the defeated heroes left by earlier tests, since pickOpponent skips defeated
        // ones.
        Arrays.fill(Midlet.defeated, false);
        for (int h = 0; h < 3; h++) {
            for (Midlet.difficulty = 0; Midlet.difficulty < 7; Midlet.difficulty++) {
                Set<Integer> want = new HashSet<Integer>();
                for (int o : expected[h][Midlet.difficulty]) {
                    want.add(o);
                }
                Set<Integer> got = new HashSet<Integer>();
                // pickOpponent picks at random, so 100 draws are taken, and the set of results
                // must equal the expected set exactly.
                for (int i = 0; i < 100; i++) {
                    got.add(midlet.pickOpponent(heroes[h]));
                }
                assertEquals("hero " + heroes[h] + " fight " + Midlet.difficulty, want, got);
            }
        }
        Midlet.difficulty = 0;
        // With hero 1 marked defeated, hero 0's first fight can only be against 2.
        Midlet.defeated[1] = true;
        for (int i = 0; i < 50; i++) {
            assertEquals(2, midlet.pickOpponent(0));
        }
    }
}
