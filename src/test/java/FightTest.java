/*
 * Drives fights of the running suite through the emulated handset. The first two tests play whole
 * fights with the keys. The rest stop the battle's thread and call its update by reflection one
 * frame at a time, checking blows, blocks, moves and rounds in exact numbers. All tests share one
 * started suite and go on from the screens the previous one left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a0_ before a_ because the digit sorts before the underscore, so a_ replays the
 * fight that a0_ set up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Midlet midlet;
    static BattleScreen battle;
    static Audio player, enemy;

    @BeforeClass
    public static void start() {
        midlet = Handset.start();
        // Answers the opening sound question with the right soft key, which leads to the main
        // menu.
        Handset.press(Handset.SOFT_RIGHT);
    }

    /** A new fight whose own thread is stopped, driven frame by frame, the computer idle, fighters at arm's length. */
    static void frozenFight() throws Exception {
        midlet.showBattle();
        Handset.waitFor(() -> !Midlet.loading && Handset.get(midlet.battleScreen, "gameThread") != null);
        battle = midlet.battleScreen;
        battle.pause();
        Thread.sleep(300);
        BattleScreen.baseStrength = -1;
        Handset.set(battle, "roundState", 0);
        player = Handset.fighter(battle, 0);
        enemy = Handset.fighter(battle, 1);
        // Puts the enemy's body right at the edge of the player's 24-pixel body. With the player
        // at 40 the enemy stands at 64, and a punch's point at 40 + 36 = 76 falls inside it.
        enemy.posX = player.posX + Audio.extents[player.type][0];
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // update is private, so it is reached by reflection; each call is one frame.
            Handset.call(battle, "update");
        }
    }

    @Test
    public void a0_singleFightIsWonWithTheKeys() throws Exception {
        // Down and fire pick the single fight (stage 1). Right and fire pick hero 1 and lead to
        // stage 3, where two rights and fire pick opponent 2.
        Handset.press(Handset.DOWN, Handset.FIRE);
        assertEquals(1, Midlet.stage);
        Handset.press(Handset.RIGHT, Handset.FIRE);
        assertEquals(1, Midlet.playerNpc);
        assertEquals(3, Midlet.stage);
        Handset.press(Handset.RIGHT, Handset.RIGHT, Handset.FIRE);
        assertEquals(2, Midlet.enemyNpc);
        Handset.playFight(true);
        assertTrue(Midlet.playerWon);
        assertTrue(Midlet.fightScore > 0);
        assertTrue((Boolean) Handset.get(midlet.gameScreen, "confirmMode"));
        // Paints the result screen into an off-screen 176 × 220 image to check that it draws.
        midlet.gameScreen.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void a_lostFightOffersAnotherTryOrTheMenu() throws Exception {
        midlet.showBattle();
        Handset.playFight(false);
        assertFalse(Midlet.playerWon);
        Handset.press(Handset.SOFT_LEFT);
        Handset.playFight(false);
        Handset.press(Handset.SOFT_RIGHT);
        assertFalse((Boolean) Handset.get(midlet.gameScreen, "confirmMode"));
        assertEquals(2, ((Menu) Handset.get(midlet.gameScreen, "menu")).selectedIndex);
    }

    @Test
    public void b_blowThatLandsTakesHealthAndGivesScoreAndAnger() throws Exception {
        frozenFight();
        player.setAction(4);
        // The punch strikes on step 1, so three frames are enough for the blow to land. It takes 3
        // health from the enemy and gives the player 3 points plus 100.
        frames(3);
        assertEquals(BattleScreen.maxHealth - 3, enemy.health);
        assertEquals(3 + 100, player.score);
        // The fighter who was hit gains more anger than the one who hit.
        assertTrue(player.meter > 0 && enemy.meter > player.meter);
        battle.paint(Image.createImage(176, 220).getGraphics());
    }

    @Test
    public void c_blockStopsAPunchButNotAKick() throws Exception {
        frozenFight();
        int blockAt = enemy.posX;
        // Action 10 is a block, so the punch is stopped and only pushes the enemy back 5 pixels.
        // The kick (3) then goes through for its 5 damage and puts the enemy down.
        enemy.setAction(10);
        player.setAction(4);
        frames(5);
        assertEquals(BattleScreen.maxHealth, enemy.health);
        assertEquals(blockAt + 5, enemy.posX);
        player.setAction(3);
        frames(3);
        assertEquals(BattleScreen.maxHealth - 5, enemy.health);
        assertTrue(enemy.isInvulnerable());
    }

    @Test
    public void d_specialAndSuperAreCalledWithTheKeysAndSpendAnger() throws Exception {
        frozenFight();
        // A full meter of 240. The double tap forward gives the special 13 and costs 80, leaving
        // 160, and the super 12 later spends the other 160.
        player.meter = 240;
        battle.keyPressed(Handset.RIGHT);
        frames(1);
        battle.keyPressed(Handset.RIGHT);
        frames(1);
        battle.keyReleased(Handset.RIGHT);
        assertEquals(13, player.state);
        assertEquals(160, player.meter);
        frames(3);
        assertEquals(BattleScreen.maxHealth - player.getMoveDamage(13), enemy.health);
        // Waits out the special so that the next key starts a new action.
        while (player.state != 0) {
            frames(1);
        }
        // Up alone starts the jump (11), and down then fire starts the super (12).
        battle.keyPressed(Handset.UP);
        frames(1);
        battle.keyReleased(Handset.UP);
        assertEquals(11, player.state);
        battle.keyPressed(Handset.DOWN);
        frames(1);
        battle.keyPressed(Handset.FIRE);
        frames(1);
        assertEquals(12, player.state);
        assertEquals(0, player.meter);
    }

    @Test
    public void e_knockOutWinsTheRoundAndTheSecondEndsTheMatch() throws Exception {
        frozenFight();
        // With one health point left, the kick's 5 damage knocks out at once.
        enemy.health = 1;
        player.setAction(3);
        frames(3);
        assertEquals(0, Handset.round(battle, "roundWinner"));
        assertEquals(1, player.roundsWon);
        // Runs frames until the second round has begun and is back in its fighting state, when
        // health is full again.
        while (Handset.round(battle, "roundNumber") == 0 || Handset.round(battle, "roundState") > 0) {
            frames(1);
        }
        assertEquals(BattleScreen.maxHealth, enemy.health);
        // Puts the enemy back at arm's length, because the new round resets positions.
        enemy.posX = player.posX + Audio.extents[player.type][0];
        enemy.health = 1;
        player.setAction(3);
        // The second knockout ends the match. Frames run until loading marks the switch away from
        // the battle, and then the running suite takes over.
        while (!Midlet.loading) {
            frames(1);
        }
        Handset.waitFor(() -> !Midlet.loading && Handset.current() == midlet.gameScreen);
        assertTrue(Midlet.playerWon);
        assertEquals(2, player.roundsWon);
    }
}
