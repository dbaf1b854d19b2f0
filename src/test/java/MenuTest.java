/*
 * Walks the game screen's menus with key presses on the emulated handset, in name order, each test
 * starting from the selection the last one left. It checks the sound question, which items the
 * main menu skips, the records and help pages, options that survive an exit and restart of the
 * suite, and one text helper.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Midlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Handset.start();
    }

    static Menu menu() throws Exception {
        return (Menu) Handset.get(midlet.gameScreen, "menu");
    }

    /** The items that moving down the current menu passes, from the selected one round to it. */
    static List<Integer> visibleItems(Menu menu) {
        // Records the selection, then presses down until the selection wraps back to the first
        // item; the loop ends only if the menu wraps. In the main menu this yields 2 to 8 and then
        // 13, skipping items 9 to 12.
        List<Integer> items = new ArrayList<Integer>();
        do {
            items.add(menu.selectedIndex);
            Handset.press(Handset.DOWN);
        } while (menu.selectedIndex != items.get(0));
        return items;
    }

    static void paint() {
        midlet.gameScreen.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void a_startEndsOnTheSoundQuestion() throws Exception {
        assertSame(midlet.gameScreen, Handset.current());
        assertEquals(77, Midlet.texts.length);
        assertEquals("Turn the sound on?", menu().itemLabels[menu().selectedIndex].trim());
        paint();
    }

    @Test
    public void b_soundAnswerOpensTheMainMenu() throws Exception {
        Handset.press(Handset.SOFT_LEFT);
        assertTrue(Midlet.musicEnabled);
        // Item 2 is the first entry of the main menu.
        assertEquals(2, menu().selectedIndex);
    }

    @Test
    public void c_movingSkipsTheHiddenItems() throws Exception {
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 13), visibleItems(menu()));
        // Up from 2 wraps to the last item, 13, and up again reaches 8.
        Handset.press(Handset.UP);
        assertEquals(13, menu().selectedIndex);
        Handset.press(Handset.UP);
        assertEquals(8, menu().selectedIndex);
    }

    @Test
    public void d_recordsTableOpensAndGoesBack() throws Exception {
        // Fire on 8 opens the right-aligned records at 14, and fire again returns to 8.
        Handset.press(Handset.FIRE);
        assertEquals(14, menu().selectedIndex);
        assertEquals(Menu.TYPE_RIGHT_ALIGNED, menu().itemTypes[menu().itemGroups[14]]);
        paint();
        Handset.press(Handset.FIRE);
        assertEquals(8, menu().selectedIndex);
    }

    @Test
    public void e_helpPagesTurnWithUpAndDown() throws Exception {
        // From 8, up twice selects 6, which opens help at 21. Down three times turns to page value
        // 2, and up goes back to 1.
        Handset.press(Handset.UP, Handset.UP, Handset.FIRE);
        assertEquals(21, menu().selectedIndex);
        Handset.press(Handset.DOWN, Handset.DOWN, Handset.DOWN);
        assertEquals(2, Menu.sliderValue);
        paint();
        Handset.press(Handset.UP);
        assertEquals(1, Menu.sliderValue);
        Handset.press(Handset.FIRE);
        assertEquals(6, menu().selectedIndex);
    }

    @Test
    public void f_optionsAreSavedAndSurviveExitAndRestart() throws Exception {
        // From 6, up twice selects 4, the options at 9. Right turns music off, and the next
        // presses set the level to 3.
        Handset.press(Handset.UP, Handset.UP, Handset.FIRE);
        assertEquals(9, menu().selectedIndex);
        Handset.press(Handset.RIGHT);
        assertFalse(Midlet.musicEnabled);
        Handset.press(Handset.DOWN, Handset.RIGHT, Handset.RIGHT, Handset.RIGHT, Handset.LEFT);
        assertEquals(3, Midlet.playerLevel);
        paint();
        // Down then fire leave the options back on item 4.
        Handset.press(Handset.DOWN, Handset.FIRE);
        assertEquals(4, menu().selectedIndex);

        // From 4, up three times wraps through 3 and 2 to 13, and fire there ends the suite.
        Handset.press(Handset.UP, Handset.UP, Handset.UP, Handset.FIRE);
        assertTrue(Handset.exited(midlet));
        // The fields are changed in memory, so the asserts after the restart pass only if the
        // values are read back from storage.
        Midlet.playerLevel = 1;
        Midlet.musicEnabled = true;
        midlet = Handset.start();
        assertEquals(3, Midlet.playerLevel);
        assertFalse(Midlet.musicEnabled);
    }

    @Test
    public void g_anEmptyTextCountsNoLines() {
        assertEquals(0, TextUtils.countLines(""));
    }
}
