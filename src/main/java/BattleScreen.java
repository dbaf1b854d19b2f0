/*
 * Runs one two-fighter battle on a canvas: it loads a background layer, its animated overlays and
 * eleven effect sprite sheets, then a worker thread calls update() and repaints at a pace set by
 * Midlet.frameDelay. update() advances timers, effect sprites (Mover objects) and the two fighters
 * (Audio objects, index 0 for the player and 1 for the computer). Key flags become player actions,
 * and random rolls weighed against baseStrength become computer actions. Hits are turned into
 * damage, meter, score and round wins. paint() draws the background or hit flash, the fighters,
 * the effects and the HUD from the same fields. startRound() opens each round, declareWinner()
 * closes it, and finishMatch() ends the battle once a winner has more than one round won.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas implements Runnable {
    /**
     * Number of animated overlays for each background layer index 0..4. It sets the sizes of
     * animFrames and frameWidths and bounds every loop over the other per-layer tables; for
     * example, layer 3 has four overlays.
     */
    private static final int[] frameCounts = { 5, 2, 2, 4, 2 };
    /**
     * Frames packed side by side in each overlay strip. A frame's width is the strip width divided
     * by this, so a 90-pixel strip for layer 0, overlay 1 (3 columns) gives 30-pixel frames. Zero
     * entries lie past frameCounts, so they are never used as divisors.
     */
    private static final int[][] frameColumns = {
        { 4, 3, 1, 4, 3 },
        { 1, 5, 0, 0, 0 },
        { 2, 2, 0, 0, 0 },
        { 2, 2, 3, 3, 0 },
        { 1, 3, 0, 0, 0 }
    };
    /**
     * Horizontal placement of each overlay, added to bgOffset when drawn. It is not final because
     * scaleLayout() rewrites it in place.
     */
    private static int[][] offsetX = {
        { -85, -142, -208, -184, -134 },
        { -175, -106, 0, 0, 0 },
        { -28, -82, 0, 0, 0 },
        { -141, -78, -103, -226, 0 },
        { 106, -7, 0, 0, 0 }
    };
    /**
     * Vertical placement of each overlay before cameraY is subtracted. scaleLayout() rewrites it
     * in place as well.
     */
    private static int[][] offsetY = {
        { 228, 249, 233, 227, 99 },
        { 139, 201, 0, 0, 0 },
        { 97, 173, 0, 0, 0 },
        { 167, 255, 203, 0, 0 },
        { 160, 93, 0, 0, 0 }
    };
    /**
     * Set by showNotify() and cleared by hideNotify(). handleInterrupt() only acts while this is
     * false.
     */
    public boolean visible = false;
    /**
     * Read from Midlet in init(). It is the score threshold for the computer's random rolls in
     * checkBudget() and the base of maxHealth.
     */
    public static int baseStrength;
    public static int maxHealth;
    /**
     * Horizontal jitter added to the camera target in scrollBackground() while shakeTimer runs.
     */
    private int shakeX;
    /**
     * Frames of shaking left. It is set to 10 when a hit stop ends and counts down in update().
     */
    private int shakeTimer;
    /**
     * Colours of the four flash bands, innermost first, drawn on each side of impactX during a hit
     * stop.
     */
    private static final int[] flashColors = { 0xFFFFFF, 0xFFFF00, 0xFF8000, 0xFF8080 };
    private Midlet midlet;
    /**
     * The run() loop exits as soon as this no longer refers to the thread running it. pause()
     * clears it and resume() replaces it.
     */
    private volatile Thread gameThread = null;
    private long startTime;
    private long elapsedTime;
    private boolean initialized;
    /**
     * Widest gap allowed between the fighters when clampToOpponent is set; it is four fifths of
     * the screen width.
     */
    private int maxSeparation;
    private Image arrowImage;
    private Image okImage;
    private Image numbersImage;
    private Image victoryImage;
    private Image logoImage;
    private Image fightImage;
    private Image timerImage;
    private Image healthImage;
    private Image damageImage;
    private Image angerImage;
    /**
     * Eleven effect sprite sheets, indexed by Mover.type, each a horizontal strip of frames.
     */
    private Image[] flashImages;
    /**
     * Shared with other classes together with shadowOffsetX, which holds half the image width.
     */
    public static Image shadowImage;
    private int layerIndex;
    private Image layerImage;
    private Image[] animFrames;
    private int[] frameWidths;
    /**
     * Cycles 0..11, one step per unfrozen update. It drives the overlay frames and the blinking
     * meter hint.
     */
    private int animTick;
    /**
     * Width of one glyph in the ten-digit score strip.
     */
    private int digitWidth;
    /**
     * Width of one cell in the five-cell timer strip used by the round banner.
     */
    private int timerDigitWidth;
    public static int shadowOffsetX;
    private int cameraX;
    private int cameraY;
    /**
     * Background scroll position, moved opposite to camera motion. drawBackground() wraps it into
     * the layer image width.
     */
    private int bgOffset;
    private int fighterCount;
    /**
     * Index 0 is the player-controlled fighter and index 1 the computer-controlled one. Effects
     * store an owner index into this array.
     */
    private Audio[] fighters;
    /**
     * The key flags below are set by keyPressed() and cleared by keyReleased(). update() also
     * clears some of them as it consumes them, and startRound() clears them all.
     */
    private boolean backKey;
    private boolean forwardKey;
    private boolean blockKey;
    private boolean jumpKey;
    private boolean fireKey;
    private boolean kickKey;
    private boolean punchKey;
    /**
     * Live effect sprites. Hit tests and drawing both walk this in insertion order.
     */
    private Vector effects;
    /**
     * -1 while the round is being fought; otherwise the index of the fighter who won it.
     */
    private int roundWinner;
    private int roundNumber;
    private int pauseTimer;
    private int bannerX;
    /**
     * 2 while the first intro banner shows, 1 during the second, 0 once fighting starts. Each step
     * follows a banner slide and a 5-tick pause.
     */
    private int roundState;
    /**
     * Ticks of freeze after a special hit. While it is positive, update() only counts it down and
     * paint() draws the flash instead of the background.
     */
    private int hitStopTimer;
    private int impactX;
    /**
     * True from round start until the first hit lands. That hit shows Midlet.texts[11] and gives
     * the attacker 100 points.
     */
    private boolean pendingIntro;
    /**
     * Ticks left to show messageText; showMessage() sets it to 30.
     */
    private byte messageTimer;
    private String messageText;
    public MusicPlayer music;

    public BattleScreen(Midlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Must run before the game thread starts. It loads HUD images, derives glyph widths and health
     * limits, then loadLayer() builds the fighters and opens round one. Any image that fails to
     * load is left null, because the exception is swallowed.
     */
    public final void init() {
        this.music = new MusicPlayer();
        try {
            this.okImage = Image.createImage("/images/int_ok.png");
            this.arrowImage = Image.createImage("/images/int_arrow.png");
            this.numbersImage = Image.createImage("/images/int_numbers.png");
            this.victoryImage = Image.createImage("/images/int_victories.png");
            this.logoImage = Image.createImage("/images/int_logo.png");
            this.fightImage = Image.createImage("/images/int_fight.png");
            this.timerImage = Image.createImage("/images/int_timer.png");
            this.healthImage = Image.createImage("/images/int_health.png");
            this.damageImage = Image.createImage("/images/int_damage.png");
            this.angerImage = Image.createImage("/images/int_anger.png");
            shadowImage = Image.createImage("/images/shadow.png");
            shadowOffsetX = shadowImage.getWidth() / 2;
            // The numbers strip holds ten digit glyphs, 0 through 9 from the left, as drawDigit()
            // indexes it.
            this.digitWidth = this.numbersImage.getWidth() / 10;
            this.timerDigitWidth = this.timerImage.getWidth() / 5;
        } catch (Exception e) { }
        // For example, a 240-pixel screen gives a maximum separation of 192.
        this.maxSeparation = Midlet.screenWidth * 4 / 5;
        baseStrength = Midlet.getBaseStrength();
        // For example, a baseStrength of 20 gives fighters a maxHealth of 140.
        maxHealth = baseStrength * 7;
        this.loadLayer();
    }

    /**
     * Fills the static Mover.widths and Mover.heights tables from the effect sheets. Each frame
     * width is the sheet width divided by that type's Mover.frameLimits entry. It needs
     * flashImages to be loaded first, which loadLayer() does right before calling it.
     */
    private void computeSpriteSizes() {
        Mover.widths = new int[11];
        Mover.heights = new int[11];
        for (int i = 0; i < 11; i++) {
            Mover.widths[i] = this.flashImages[i].getWidth() / Mover.frameLimits[i];
            Mover.heights[i] = this.flashImages[i].getHeight();
        }
    }

    /**
     * Picks the layer index from the midlet and loads /images/layerN/layer.png plus one animK.png
     * per overlay. It splits each overlay into frame widths, loads the eleven effect sheets, then
     * creates both fighters from the Midlet's preset characters and images, and starts the first
     * round.
     */
    private void loadLayer() {
        this.layerIndex = this.midlet.getLayerIndex();
        try {
                String basePath = "/images/layer" + this.layerIndex + "/";
                this.layerImage = Image.createImage(basePath + "layer.png");
                this.animFrames = new Image[frameCounts[this.layerIndex]];
                this.frameWidths = new int[frameCounts[this.layerIndex]];
                for (int i = 0; i < frameCounts[this.layerIndex]; i++) {
                    this.animFrames[i] = Image.createImage(basePath + "anim" + i + ".png");
                    this.frameWidths[i] = this.animFrames[i].getWidth() / frameColumns[this.layerIndex][i];
                }
                this.flashImages = new Image[11];
                for (int i = 0; i < 11; i++) {
                    this.flashImages[i] = Image.createImage("/images/flash" + i + ".png");
                }
            } catch (Exception e) { }
        this.computeSpriteSizes();
        this.effects = new Vector();
        this.fighterCount = 2;
        this.fighters = new Audio[this.fighterCount];
        this.fighters[0] = new Audio(Midlet.playerNpc, 0, Midlet.npcImage);
        this.fighters[1] = new Audio(Midlet.enemyNpc, 1, Midlet.enemyImage);
        // startRound() increments this, so the first round is 0. The banner then shows cell
        // roundNumber + 1 of the timer strip, which is cell 1.
        this.roundNumber = -1;
        this.startRound();
    }

    /**
     * Starts a new worker thread. Any older loop stops at its next check because gameThread now
     * points elsewhere. elapsedTime is rebuilt from the startTime saved by pause(). Music plays
     * only when Midlet.musicEnabled is set, and its failures are ignored.
     */
    public final synchronized void resume() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        try {
            if (Midlet.musicEnabled) {
                this.music.playMusic();
            }
        } catch (Exception e) { }
    }

    /**
     * Clearing gameThread makes run() leave its loop at the next frame. The current elapsed time
     * is folded into startTime so resume() can restore it.
     */
    public final synchronized void pause() {
        try {
            this.startTime = System.currentTimeMillis() - this.elapsedTime;
            this.gameThread = null;
        } catch (Exception e) { }
        try {
            this.music.stopMusic();
        } catch (Exception e) { }
    }

    /**
     * Frame loop. It updates and repaints only while the canvas is shown, then waits out the rest
     * of Midlet.frameDelay. If frameDelay is 80 ms and a frame took 30 ms, it waits 50 ms; if the
     * frame ran over, it only yields. An exception from update() is printed and the loop goes on,
     * while an interrupted wait ends the loop silently.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        try {
                do {
                    if (thread != gameThread) {
                    break;
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    if (this.isShown()) {
                        try {
                            Thread.sleep(1L);

                            this.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        refresh();
                    }
                    long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    if (elapsed < Midlet.frameDelay) {
                        // wait() needs this object's monitor. Holding it also orders the wait with
                        // the synchronized pause() and resume().
                        synchronized (this) {
                            this.wait(Midlet.frameDelay - elapsed);
                        }
                    } else {
                        Thread.yield();
                    }
                } while (true);
        } catch (Exception e) { }

    }

    /**
     * One game tick, in a fixed order: loading guard, hit stop, animation and message timers,
     * shake, intro banner, effect expiry, effect collisions, post-round wind-down, fighter control
     * and hit checks, separation clamps, then the camera. Each early return freezes everything
     * after it for that tick.
     */
    private void update() {
        if (Midlet.loading) {
            return;
        }

        // A hit stop freezes the whole simulation. When it reaches zero, a 10-tick screen shake
        // begins.
        if (this.hitStopTimer > 0) {
            this.hitStopTimer--;
            if (this.hitStopTimer == 0) {
                this.shakeTimer = 10;
            }
            return;
        }

        this.animTick++;
        if (this.animTick > 11) {
            this.animTick = 0;
        }

        if (this.messageTimer > 0) {
            this.messageTimer--;
        }

        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            if (this.shakeTimer > 0) {
                // Jitter is randomBetween(0, 6) minus 3, shifting the camera a few pixels either
                // way each tick.
                this.shakeX = (this.midlet.randomBetween(0, 6) - 3);
                this.midlet.randomBetween(0, 6);
            } else {
                this.shakeX = 0;
            }
        }

        // Banner hold. When it expires the banner state steps down and the banner is recentred. At
        // round start: state 2 slides, holds 5 ticks, becomes 1, slides again, holds, and becomes
        // 0, which begins the fight.
        if (this.pauseTimer > 0) {
            this.pauseTimer--;
            if (this.pauseTimer == 0) {
                this.roundState--;
                this.bannerX = Midlet.screenWidth / 2;
            }
            return;
        }

        // The banner moves left by a twentieth of the screen each tick. Starting from half the
        // screen, it reaches 0 after 10 ticks; on a 240-pixel screen, for example, 120 drops by 12
        // each tick. Then the 5-tick hold begins.
        if (this.roundState > 0) {
            this.bannerX -= Midlet.screenWidth / 20;
            if (this.bannerX <= 0) {
                this.pauseTimer = 5;
            }
            return;
        }

        // advance() returning false drops the effect. Stepping i back keeps the element that
        // shifted into this slot from being skipped.
        for (int i = 0; i < this.effects.size(); i++) {
            if (!((Mover) this.effects.elementAt(i)).advance()) {
                try {
                        this.effects.removeElementAt(i);
                        i--;
                    } catch (Exception e) { }
            }
        }

        // size() is read on every pass, so effects added inside this loop are also visited in the
        // same tick.
        for (int i = 0; i < this.effects.size(); i++) {
            Mover mover = (Mover) this.effects.elementAt(i);
            // Looping effects (the hit and block sparks) add a type 1 sprite at age 2 and a type 2
            // sprite at age 3, at fixed offsets from their own position.
            if (mover.looping) {
                if (mover.age == 2) {
                    this.effects.addElement(new Mover(mover.x - 50, mover.y + 3, 1, false, 0, 0, -1, false));
                } else if (mover.age == 3) {
                    this.effects.addElement(new Mover(mover.x + 37, mover.y - 43, 2, false, 0, 0, -1, false));
                }
            } else if (mover.type == 4 || mover.type == 7) {
                if (mover.frame == 1) {
                    int defender = 0;
                    if (mover.delay == 0) {
                        defender = 1;
                    }

                    if (this.fighters[defender].state != 11) {
                        if (!this.fighters[defender].isInvulnerable()) {
                            this.resolveHit(mover.delay, defender, this.fighters[mover.delay].getMoveDamage(12), mover.x + mover.width() / 2, mover.y, true, false);
                            this.setImpactX(mover.delay);
                        }
                    }
                }
            } else if (mover.type == 5 || mover.type == 6 || mover.type == 8 || mover.type == 9 || mover.type == 10) {
                int defender = 0;
                if (mover.delay == 0) {
                    defender = 1;
                }

                if (!this.fighters[defender].isInvulnerable() && mover.y + mover.height() >= this.fighters[defender].getTop() && mover.y <= this.fighters[defender].getTop() + this.fighters[defender].getHeight()) {
                    if (mover.direction == 0) {
                        // Moving with direction 0, the right edge must reach the defender's middle
                        // while the left edge is not past his right edge. With left 100 and width
                        // 40, this needs x + width >= 120 and x <= 140.
                        if (mover.x + mover.width() >= this.fighters[defender].getLeft() + this.fighters[defender].getWidth() / 2 && mover.x <= this.fighters[defender].getLeft() + this.fighters[defender].getWidth()) {
                            int hitFrame;
                            // Types 6, 8 and 10 are spawned at super frames and use move-12
                            // damage; types 5 and 9 come from special frames and use move 13.
                            // Types 6 and 10 pass false as the last argument, so a defender in
                            // state 10 cannot deflect them.
                            if (mover.type == 6 || mover.type == 10 || mover.type == 8) {
                                hitFrame = 12;
                            } else {
                                hitFrame = 13;
                            }

                            this.resolveHit(mover.delay, defender, this.fighters[mover.delay].getMoveDamage(hitFrame), mover.x + mover.width() / 2, mover.y + mover.height() / 2, true, mover.type != 6 && mover.type != 10);
                            this.impactX = mover.x + mover.width() / 2;
                            // Setting age to 100 after a hit is how this projectile is retired;
                            // impactX centres the flash on it.
                            mover.age = 100;
                        }
                    } else if (mover.x <= this.fighters[defender].getLeft() + this.fighters[defender].getWidth() / 2 && mover.x + mover.width() >= this.fighters[defender].getLeft()) {
                        int hitFrame;
                        if (mover.type == 6 || mover.type == 10 || mover.type == 8) {
                            hitFrame = 12;
                        } else {
                            hitFrame = 13;
                        }

                        this.resolveHit(mover.delay, defender, this.fighters[mover.delay].getMoveDamage(hitFrame), mover.x + mover.width() / 2, mover.y + mover.height() / 2, true, mover.type != 6 && mover.type != 10);
                        this.impactX = mover.x + mover.width() / 2;
                        mover.age = 100;
                    }
                }
            }
        }

        // After a round is decided, both fighters keep animating. Once neither has a knockdown
        // timer running, two wins end the match; otherwise a new round begins. Player input and
        // the computer's decisions are skipped meanwhile.
        if (this.roundWinner > -1) {
            for (int i = 0; i < this.fighterCount; i++) {
                this.fighters[i].update();
                this.fighters[i].tick();
            }

            if (this.fighters[0].knockdownTimer == 0 && this.fighters[1].knockdownTimer == 0) {
                if (this.fighters[this.roundWinner].roundsWon > 1) {
                    this.finishMatch();
                } else {
                    this.startRound();
                }
            }

            return;
        }

        // Each fighter ticks, then does exactly one of three things: tests a strike in progress
        // for contact, picks a new action when idle and not stunned (idle is state 0, or state 10
        // for the computer), or checks the player's follow-up inputs.
        for (int i = 0; i < this.fighterCount; i++) {
            this.fighters[i].tick();
            if (this.fighters[i].isStriking()) {
                // On contact, if the hit started a hit stop the tick ends at once, before the
                // camera moves. Otherwise the attacker advances and the loop breaks, so the
                // fighter after it is not processed this tick.
                if (this.decideAction(i)) {
                    if (this.hitStopTimer <= 0) {
                        this.fighters[i].update();
                        break;
                    }

                    return;
                }
            } else if ((this.fighters[i].state == 0 || i == 1 && this.fighters[i].state == 10) && this.fighters[i].stunTimer == 0) {
                int opponent;
                int roll;
                if (i == 0) {
                    // Player input priority is forward, back, kick, punch or fire, block, jump.
                    // The first four flags are cleared when used, so one press gives one action.
                    // Block and jump stay set while held, so they reselect their action each idle
                    // tick.
                    if (this.forwardKey) {
                        this.fighters[i].setAction(1);
                        this.forwardKey = false;
                        continue;
                    }

                    if (this.backKey) {
                        this.fighters[i].setAction(2);
                        this.backKey = false;
                        continue;
                    }

                    if (this.kickKey) {
                        this.fighters[i].setAction(3);
                        this.kickKey = false;
                        continue;
                    }

                    if (this.fireKey || this.punchKey) {
                        this.fighters[i].setAction(4);
                        this.fireKey = false;
                        this.punchKey = false;
                        continue;
                    }

                    if (this.blockKey) {
                        this.fighters[i].setAction(10);
                        continue;
                    }

                    if (this.jumpKey) {
                        this.fighters[i].comboCount = 0;
                        this.fighters[i].setAction(11);
                        continue;
                    }
                } else {
                    if (i == 0) {
                        opponent = 1;
                    } else {
                        opponent = 0;
                    }

                    // The computer rolls once per decision. checkBudget(roll, 0) passes when roll
                    // <= baseStrength. With a passing roll and at least 160 meter, it goes for a
                    // super (action 12) if the hit point reaches or the fighter has a ranged
                    // super; it does not fall back to the special in that case. With a passing
                    // roll and 80 to 159 meter, it tries a special (13) under the same kind of
                    // check. Meter is paid before the action starts.
                    if (!checkBudget(roll = this.midlet.randomBetween(0, 100), 0) || this.fighters[i].meter < 160) {
                        if (checkBudget(roll, 0) && this.fighters[i].meter >= 80) {
                            if (this.canStrike(i, opponent, 13) || this.fighters[i].hasProjectileSpecial()) {
                                this.fighters[i].meter -= 80;
                                this.fighters[i].setAction(13);
                                continue;
                            }
                        }
                    } else if (this.canStrike(i, opponent, 12) || this.fighters[i].hasRangedSuper()) {
                        this.fighters[i].meter -= 160;
                        this.fighters[i].setAction(12);
                        continue;
                    }

                    // Reactions use looser thresholds on the same roll. With baseStrength 20,
                    // threshold 1 passes up to 25 and threshold 4 up to 40. Against opponent
                    // states 4 to 6 it blocks or backs off, against state 3 it jumps or backs off,
                    // and otherwise it attacks when in reach or walks in. If every test fails, no
                    // new action is set this tick.
                    if (checkBudget(roll, 1) && (this.fighters[opponent].state == 4 || this.fighters[opponent].state == 5 || this.fighters[opponent].state == 6)) {
                        if (this.midlet.randomBetween(0, 2) != 0) {
                            this.fighters[i].setAction(10);
                        } else {
                            this.fighters[i].setAction(2);
                        }
                    } else if (checkBudget(roll, 4) && this.fighters[opponent].state == 3) {
                        if (this.midlet.randomBetween(0, 2) != 0) {
                            this.fighters[i].setAction(11);
                        } else {
                            this.fighters[i].setAction(2);
                        }
                    } else if (checkBudget(roll, 4) && !this.fighters[opponent].isInvulnerable() && this.canStrike(i, opponent, 4)) {
                        // While a chain of hits is running (hits > 0), it always repeats action 4;
                        // otherwise a second roll picks action 4 or 3.
                        if (this.fighters[i].hits > 0) {
                            this.fighters[i].setAction(4);
                        } else if (this.midlet.randomBetween(0, 2) != 0) {
                            this.fighters[i].setAction(4);
                        } else {
                            this.fighters[i].setAction(3);
                        }
                    } else if (checkBudget(roll, 0) && !this.fighters[opponent].isInvulnerable() && this.canStrike(i, opponent, 3)) {
                        this.fighters[i].setAction(3);
                    } else if (checkBudget(roll, 0) && !this.fighters[opponent].isInvulnerable()) {
                        // Fighter types other than 1 and 4 always advance. Types 1 and 4 back away
                        // whenever randomBetween(1, 3) returns 1.
                        if (this.fighters[i].type != 1 && this.fighters[i].type != 4 || this.midlet.randomBetween(1, 3) != 1) {
                            this.fighters[i].setAction(1);
                        } else {
                            this.fighters[i].setAction(2);
                        }
                    }
                }
            } else {
                // Player follow-up moves chained from an ongoing action
                if (i == 0 && this.forwardKey && this.fighters[i].state == 1 && this.fighters[i].meter >= 80) {
                    // Forward during action 1, with at least 80 meter, turns into special 13.
                    // forwardKey is left set here.
                    this.fighters[i].meter -= 80;
                    this.fighters[i].setAction(13);
                    continue;
                }

                // In state 11 with at least 160 meter, each block press adds to comboCount. Fire
                // with comboCount exactly 1 launches super 12, so the sequence is jump, one block
                // press, then fire.
                if (i == 0 && this.fighters[i].state == 11 && this.fighters[i].meter >= 160) {
                    if (this.blockKey) {
                        this.blockKey = false;
                        this.fighters[i].comboCount++;
                    } else if (this.fireKey && this.fighters[i].comboCount == 1) {
                        this.fighters[i].comboCount = 0;
                        this.fighters[i].meter -= 160;
                        this.fighters[i].setAction(12);
                        continue;
                    }
                }
            }

            // A player holding block in state 10, and a computer in state 10, skip update(), so
            // their guard frame is held in place.
            if (i == 0 && (!this.blockKey || this.fighters[i].state != 10)) {
                this.fighters[i].update();
            } else if (i == 1 && this.fighters[i].state != 10) {
                this.fighters[i].update();
            }

            // When a fighter reaches its type's super-effect frame, its effect spawns. Types 2 and
            // 4 drop a strike centred on the opponent with its bottom at y = 198. Types 5, 3 and 6
            // launch a projectile from their own centre in their facing direction. The owner index
            // i is passed so later hit tests know the attacker.
            if (this.fighters[i].currentFrame == Audio.superEffectFrames[this.fighters[i].type]) {
                if (this.fighters[i].type == 2) {
                    int target = 0;
                    if (i == 0) {
                        target = 1;
                    }

                    this.effects.addElement(new Mover(this.fighters[target].getLeft() + (this.fighters[target].getWidth() - Mover.widths[4]) / 2, 198 - Mover.heights[4], 4, false, 0, 0, i, false));
                } else if (this.fighters[i].type == 4) {
                    int target = 0;
                    if (i == 0) {
                        target = 1;
                    }

                    this.effects.addElement(new Mover(this.fighters[target].getLeft() + (this.fighters[target].getWidth() - Mover.widths[7]) / 2, 198 - Mover.heights[7], 7, false, 0, 0, i, false));
                } else if (this.fighters[i].type == 5) {
                    this.effects.addElement(new Mover(this.fighters[i].getLeft() + (this.fighters[i].getWidth() - Mover.widths[6]) / 2, this.fighters[i].getTop() + Mover.stepOffsets[6], 6, false, this.fighters[i].facing, 0, i, false));
                } else if (this.fighters[i].type == 3) {
                    this.effects.addElement(new Mover(this.fighters[i].getLeft() + (this.fighters[i].getWidth() - Mover.widths[8]) / 2, this.fighters[i].getTop() + Mover.stepOffsets[8], 8, false, this.fighters[i].facing, 0, i, false));
                } else if (this.fighters[i].type == 6) {
                    this.effects.addElement(new Mover(this.fighters[i].getLeft() + (this.fighters[i].getWidth() - Mover.widths[10]) / 2, this.fighters[i].getTop() + Mover.stepOffsets[10] / 2, 10, false, this.fighters[i].facing, 0, i, false));
                }
            } else if (this.fighters[i].currentFrame == Audio.specialEffectFrames[this.fighters[i].type]) {
                if (this.fighters[i].type == 5) {
                    this.effects.addElement(new Mover(this.fighters[i].getLeft() + (this.fighters[i].getWidth() - Mover.widths[5]) / 2, this.fighters[i].getTop() + Mover.stepOffsets[5], 5, false, this.fighters[i].facing, 0, i, false));
                } else if (this.fighters[i].type == 3) {
                    this.effects.addElement(new Mover(this.fighters[i].getLeft() + (this.fighters[i].getWidth() - Mover.widths[9]) / 2, this.fighters[i].getTop() + Mover.stepOffsets[9], 9, false, this.fighters[i].facing, 0, i, false));
                }
            }

            // Keeps the player left of the computer by at least the player type's extents[][0],
            // and no farther than maxSeparation. Both branches use the player's extent. For
            // example, with the computer at 200, an extent of 40 and the player at 170, the player
            // is pushed back to 160.
            if (this.fighters[i].clampToOpponent) {
                if (i == 0) {
                    if (this.fighters[i].posX + Audio.extents[this.fighters[i].type][0] > this.fighters[1].posX) {
                        this.fighters[i].posX = this.fighters[1].posX - Audio.extents[this.fighters[0].type][0];
                    }

                    if (this.fighters[i].posX < this.fighters[1].posX - this.maxSeparation) {
                        this.fighters[i].posX = this.fighters[1].posX - this.maxSeparation;
                    }
                } else {
                    if (this.fighters[i].posX < this.fighters[0].posX + Audio.extents[this.fighters[0].type][0]) {
                        this.fighters[i].posX = this.fighters[0].posX + Audio.extents[this.fighters[0].type][0];
                    }

                    if (this.fighters[i].posX > this.fighters[0].posX + this.maxSeparation) {
                        this.fighters[i].posX = this.fighters[0].posX + this.maxSeparation;
                    }
                }
            }
        }

        // The camera always follows the player's fighter.
        this.scrollBackground(0);
    }

    /**
     * Passes when roll <= baseStrength + baseStrength * threshold / 4, with integer division. For
     * example, baseStrength 30 and threshold 1 give 30 + 7 = 37.
     */
    private static boolean checkBudget(int roll, int threshold) {
        if (baseStrength + baseStrength * threshold / 4 >= roll) {
            return true;
        }

        return false;
    }

    /**
     * Predicts whether the attacker's hit point for move frame would touch the defender. It uses
     * the same coarse-then-fine test as decideAction(). Here the 8/11 reach padding is picked by
     * defender index rather than by the defender's facing.
     */
    private boolean canStrike(int attacker, int defender, int frame) {
        int pointIndex = this.fighters[attacker].getHitPoint(frame);
        int hitX = this.fighters[attacker].hitX(pointIndex);
        int hitY = this.fighters[attacker].hitY(pointIndex);

        int reachLeft = 0;
        int reachRight;
        if (defender == 1) {
            reachLeft = 8;
            reachRight = 11;
        } else {
            reachLeft = 11;
            reachRight = 8;
        }

        if (this.isInRange(defender, hitX, hitY, reachLeft, reachRight)) {
            // Converts to defender-local coordinates, mirrored when the defender faces 1, so his
            // body data is always read in one orientation.
            int localX = hitX - this.fighters[defender].getLeft();
            int localY = hitY - this.fighters[defender].getTop();
            if (this.fighters[defender].facing == 1) {
                localX = this.fighters[defender].getWidth() - localX;
            }

            return this.isHitAt(defender, localX, localY, reachLeft, reachRight);
        }

        return false;
    }

    /**
     * Coarse test. It is true if the point lies in the defender's body shape (in mirrored local
     * coordinates), or in his world bounding box, either directly or after shifting right by
     * reachLeft or left by reachRight.
     */
    private boolean isInRange(int defender, int x, int y, int reachLeft, int reachRight) {
        int localX = x - this.fighters[defender].getLeft();
        int localY = y - this.fighters[defender].getTop();
        if (this.fighters[defender].facing == 1) {
            localX = this.fighters[defender].getWidth() - localX;
        }

        if (this.fighters[defender].inBody(localX, localY)) {
            return true;
        }

        if (TextUtils.isInRect(x, y, this.fighters[defender].getLeft(), this.fighters[defender].getTop(), this.fighters[defender].getWidth(), this.fighters[defender].getHeight())) {
            return true;
        }

        if (TextUtils.isInRect(x + reachLeft, y, this.fighters[defender].getLeft(), this.fighters[defender].getTop(), this.fighters[defender].getWidth(), this.fighters[defender].getHeight())) {
            return true;
        }

        if (TextUtils.isInRect(x - reachRight, y, this.fighters[defender].getLeft(), this.fighters[defender].getTop(), this.fighters[defender].getWidth(), this.fighters[defender].getHeight())) {
            return true;
        }

        return false;
    }

    /**
     * Fine test in defender-local coordinates: first the body shape, then containsPoint at the
     * point itself and at the same two reach-shifted points.
     */
    private boolean isHitAt(int defender, int x, int y, int reachLeft, int reachRight) {
        if (this.fighters[defender].inBody(x, y)) {
            return true;
        }

        if (this.fighters[defender].containsPoint(x, y)) {
            return true;
        }

        if (this.fighters[defender].containsPoint(x + reachLeft, y)) {
            return true;
        }

        if (this.fighters[defender].containsPoint(x - reachRight, y)) {
            return true;
        }

        return false;
    }

    /**
     * For a fighter mid-strike, tests its current strike point against the opponent and returns
     * resolveHit()'s result, which is false when the hit was blocked. A miss resets the attacker's
     * hit chain, but an invulnerable defender returns false without resetting it.
     */
    private boolean decideAction(int attacker) {
        int defender;
        if (attacker == 0) {
            defender = 1;
        } else {
            defender = 0;
        }

        if (this.fighters[defender].isInvulnerable()) {
            return false;
        }

        int strikeX = this.fighters[attacker].getStrikeX();
        int strikeY = this.fighters[attacker].getStrikeY();

        int reachLeft = 0;
        int reachRight;
        if (this.fighters[defender].facing == 1) {
            reachLeft = 8;
            reachRight = 11;
        } else {
            reachLeft = 11;
            reachRight = 8;
        }

        if (this.isInRange(defender, strikeX, strikeY, reachLeft, reachRight)) {
            int localX = strikeX - this.fighters[defender].getLeft();
            int localY = strikeY - this.fighters[defender].getTop();
            if (this.fighters[defender].facing == 1) {
                localX = this.fighters[defender].getWidth() - localX;
            }

            if (this.isHitAt(defender, localX, localY, reachLeft, reachRight)) {
                int strength = this.fighters[attacker].getStrikeDamage();
                // Moves 12 and 13 count as special. They centre the flash on the attacker and, if
                // they land, trigger a hit stop inside applyHit().
                boolean special = this.fighters[attacker].state == 12 || this.fighters[attacker].state == 13;
                if (special) {
                    this.setImpactX(attacker);
                }

                return this.resolveHit(attacker, defender, strength, strikeX, strikeY, special, true);
            } else {
                this.fighters[attacker].hits = 0;
                return false;
            }
        } else {
            this.fighters[attacker].hits = 0;
            return false;
        }
    }

    /**
     * World x of the attacker's centre. drawFlash() subtracts cameraX from it.
     */
    private void setImpactX(int attacker) {
        this.impactX = this.fighters[attacker].getLeft() + this.fighters[attacker].getWidth() / 2;
    }

    /**
     * Blocking happens only when the last argument is true, the defender is in state 10 and the
     * attacker is not in state 3. The defender then slides 5 pixels back, gains meter, scores 10,
     * and a spark appears; the attacker gains meter only for non-special hits, and the method
     * returns false. Any other case is a landed hit and returns true.
     */
    private boolean resolveHit(int attacker, int defender, int strength, int x, int y, boolean special, boolean unblockable) {
        if (unblockable && this.fighters[defender].state == 10 && this.fighters[attacker].state != 3) {
            if (this.fighters[defender].facing == 0) {
                this.fighters[defender].posX -= 5;
            } else {
                this.fighters[defender].posX += 5;
            }

            if (!special) {
                this.fighters[attacker].gainMeter(strength, true);
            }

            this.fighters[defender].gainMeter(strength, special);
            this.fighters[defender].addScore(10);
            this.effects.addElement(new Mover(x, y, 3, true, 0, 0, -1, false));
            return false;
        }

        this.applyHit(attacker, defender, strength, x, y, special, false);
        return true;
    }

    /**
     * Adds a hit spark, gives the attacker score equal to strength, and gives half that as meter
     * unless the hit is special. The defender always gains meter. Damage goes through takeDamage()
     * when the flag is true or the attacker is in state 6 or 3, and through takeBlockDamage()
     * otherwise; every caller passes false.
     */
    private void applyHit(int attacker, int defender, int strength, int x, int y, boolean special, boolean blockedOnly) {
        this.effects.addElement(new Mover(x, y, 0, true, 0, 0, -1, special));
        this.fighters[attacker].addScore(strength);
        if (!special) {
            this.fighters[attacker].gainMeter(strength / 2, false);
        }

        this.fighters[defender].gainMeter(strength, special);
        if (blockedOnly || this.fighters[attacker].state == 6 || this.fighters[attacker].state == 3) {
            this.fighters[defender].takeDamage(strength);
        } else {
            this.fighters[defender].takeBlockDamage(strength);
        }

        // Health below 1 decides the round, but this hit's score and hit-stop effects still apply
        // below.
        if (this.fighters[defender].health < 1) {
            this.declareWinner(attacker);
        }

        if (this.pendingIntro) {
            this.showMessage(Midlet.texts[11]);
            this.fighters[attacker].addScore(100);
            this.pendingIntro = false;
        }

        if (special) {
            this.hitStopTimer = 10;
        }
    }

    /**
     * Announces the winner as his type's name (texts[type + 1]) plus texts[8], or texts[9] for
     * type 6. A full-health win appends "~" and texts[10] and adds 200 points. The winner then
     * gets 500 scaled by remaining health, so 70 of 140 health gives 250. The loser's score is
     * reset to its savedScore.
     */
    private void declareWinner(int winner) {
        String suffix = Midlet.texts[8];
        if (this.fighters[winner].type == 6) {
            suffix = Midlet.texts[9];
        }

        if (this.fighters[winner].health == this.fighters[winner].getMaxHealth()) {
            this.showMessage(Midlet.texts[this.fighters[winner].type + 1] + " " + suffix + "~" + Midlet.texts[10]);
            this.fighters[winner].addScore(200);
        } else {
            this.showMessage(Midlet.texts[this.fighters[winner].type + 1] + " " + suffix + "!");
        }

        this.fighters[winner].addScore(500 * this.fighters[winner].health / this.fighters[winner].getMaxHealth());
        this.fighters[winner].roundsWon++;

        int loser;
        if (winner == 0) {
            loser = 1;
        } else {
            loser = 0;
        }

        this.fighters[loser].score = this.fighters[loser].savedScore;
        this.roundWinner = winner;
    }

    /**
     * Player victory means fighter 0 won more rounds. The player's score is handed to the midlet
     * with the result.
     */
    private void finishMatch() {
        Midlet.playerWon = this.fighters[0].roundsWon > this.fighters[1].roundsWon;
        Midlet.fightScore = this.fighters[0].score;
        this.midlet.finishBattle(-1);
    }

    /**
     * Resets both fighters and the camera, advances the round counter and restarts the two-stage
     * intro banner. Keys are cleared so no press carries over into the new round.
     */
    private void startRound() {
        for (int i = 0; i < this.fighterCount; i++) {
            this.fighters[i].reset();
        }

        this.cameraX = 0;
        this.cameraY = 0;
        this.bgOffset = 0;
        this.roundNumber++;
        this.pauseTimer = 0;
        this.bannerX = Midlet.screenWidth / 2;
        this.roundState = 2;
        this.roundWinner = -1;
        this.pendingIntro = true;
        this.clearKeys();
    }

    /**
     * Aims the camera 20 pixels left of fighter i, plus shake, and scrolls the background by the
     * opposite amount. If the camera moves from 100 to 110, bgOffset drops by 10.
     */
    private void scrollBackground(int i) {
        int target = this.fighters[i].posX - 20 + this.shakeX;
        this.bgOffset -= target - this.cameraX;
        this.cameraX = target;
    }

    public final void refresh() {
        repaint();
    }

    /**
     * The first paint switches to full screen and records the real canvas size for the layout
     * code. Midlet.debugMode is cleared on each paint and set only while the loading screen is
     * drawn. During a hit stop a red screen with flash bands replaces the background.
     */
    public final void paint(Graphics graphics) {
        Midlet.debugMode = false;
        if (!initialized) {
            setFullScreen(true);
            Midlet.setScreenSize(getWidth(), getHeight());
            initialized = true;
        }

        if (Midlet.loading) {
            Midlet.debugMode = true;
            Midlet.drawLoading(graphics);
            return;
        }

        if (this.hitStopTimer > 0) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            this.drawFlash(graphics);
        } else {
            this.drawBackground(graphics);
        }

        this.drawFighters(graphics);
        this.drawEffects(graphics);
        this.drawHud(graphics);
    }

    private void drawFighters(Graphics graphics) {
        for (int i = 0; i < this.fighterCount; i++) {
            this.fighters[i].draw(graphics, this.cameraX, this.cameraY);
        }
    }

    /**
     * Draws four bands on each side of the impact, moving outward, and they widen as the hit stop
     * counts down. At timer 10 the widths are 20, 15, 10, 5; at timer 1 they are 20, 18, 14, 14.
     */
    private void drawFlash(Graphics graphics) {
        int left = this.impactX - this.cameraX;
        int right = left;
        int[] widths = { 20, 15, 10, 5 };
        widths[1] += (10 - this.hitStopTimer) / 3;
        widths[2] += (10 - this.hitStopTimer) / 2;
        widths[3] += 10 - this.hitStopTimer;

        for (int i = 0; i < 4; i++) {
            graphics.setColor(flashColors[i]);
            graphics.fillRect(left - widths[i], 0, widths[i], Midlet.screenHeight);
            left -= widths[i];
            graphics.fillRect(right, 0, widths[i], Midlet.screenHeight);
            right += widths[i];
        }
    }

    /**
     * Wraps bgOffset into the image width once; this only suffices while each tick scrolls less
     * than one image width. The image is drawn in two pieces so it tiles seamlessly: with width
     * 480 and offset 100, source columns 0 to 380 go at x = 100 and columns 380 to 480 go at x =
     * 0.
     */
    private void drawBackground(Graphics graphics) {
        if (this.bgOffset > this.layerImage.getWidth()) {
            this.bgOffset -= this.layerImage.getWidth();
        }

        if (this.bgOffset < 0) {
            this.bgOffset += this.layerImage.getWidth();
        }

        if (this.bgOffset == 0) {
            graphics.drawImage(this.layerImage, 0, 0, 0);
        } else {
            graphics.drawRegion(this.layerImage, 0, 0, this.layerImage.getWidth() - this.bgOffset, Midlet.screenHeight, 0, this.bgOffset, 0, 0);
            graphics.drawRegion(this.layerImage, this.layerImage.getWidth() - this.bgOffset, 0, this.bgOffset, Midlet.screenHeight, 0, 0, 0, 0);
        }

        // Each overlay's frame comes from animTick (0 to 11) with its own formula. For layer 3,
        // overlays 0 and 1, (animTick / 3 - 1) % 2 gives -1 for ticks 0 to 2, then 0, 1, 0. Layer
        // 4's first overlay is a fixed frame placed by camera only.
        for (int i = 0; i < frameCounts[this.layerIndex]; i++) {
            int frame = 0;

            if (this.layerIndex == 4 && i == 0) {
                graphics.drawRegion(this.animFrames[i], 0, 0, this.frameWidths[i], this.animFrames[i].getHeight(), 0, offsetX[this.layerIndex][i] - this.cameraX, offsetY[this.layerIndex][i] - this.cameraY, 0);
            } else {
                if (this.layerIndex == 4) {
                    frame = this.animTick % 3;
                } else if (this.layerIndex == 2) {
                    frame = this.animTick % 3 - 1;
                } else if (this.layerIndex == 1 && i == 0) {
                    if (this.animTick > 9) {
                        frame = 0;
                    } else {
                        frame = -1;
                    }
                } else if (this.layerIndex == 1 && i == 1) {
                    frame = this.animTick / 2 % 6 - 1;
                } else if (this.layerIndex == 3 && i < 2) {
                    frame = (this.animTick / 3 - 1) % 2;
                } else if (this.layerIndex == 3) {
                    frame = this.animTick % 3;
                } else if (this.layerIndex == 0 && (i == 0 || i == 3)) {
                    frame = this.animTick / 3;
                } else if (this.layerIndex == 0 && i == 1) {
                    frame = this.animTick % 3;
                } else if (this.layerIndex == 0 && i == 2) {
                    frame = this.animTick / 6 - 1;
                } else if (this.layerIndex == 0 && i == 4) {
                    frame = this.animTick % 3;
                }

                // A negative frame hides the animation for this tick
                if (frame >= 0) {
                    // Each overlay is drawn twice, one background width apart, so it follows the
                    // wrapped background seam.
                    int leftX = this.bgOffset + offsetX[this.layerIndex][i];
                    int rightX = this.bgOffset + this.layerImage.getWidth() + offsetX[this.layerIndex][i];
                    graphics.drawRegion(this.animFrames[i], frame * this.frameWidths[i], 0, this.frameWidths[i], this.animFrames[i].getHeight(), 0, leftX, offsetY[this.layerIndex][i] - this.cameraY, 0);
                    graphics.drawRegion(this.animFrames[i], frame * this.frameWidths[i], 0, this.frameWidths[i], this.animFrames[i].getHeight(), 0, rightX, offsetY[this.layerIndex][i] - this.cameraY, 0);
                }
            }
        }
    }

    /**
     * Each effect draws its current frame from its type's sheet. A nonzero direction uses the MIDP
     * mirror transform (2), so the sprite faces the other way.
     */
    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < this.effects.size(); i++) {
            Mover mover = (Mover) this.effects.elementAt(i);
            int flip;
            if (mover.direction == 0) {
                flip = 0;
            } else {
                flip = 2;
            }

            graphics.drawRegion(this.flashImages[mover.type], mover.frame * mover.width(), 0, mover.width(), mover.height(), flip, mover.x - this.cameraX, mover.y - this.cameraY, 0);
        }
    }

    /**
     * The HUD is laid out in a 174-pixel block centred on the screen, with the computer's side
     * mirrored from the player's. For example, a 240-pixel screen gives sideGap 33.
     */
    private void drawHud(Graphics graphics) {
        int sideGap = Midlet.screenWidth / 2 - 87;
        int healthLeft = 6 + sideGap;
        int scoreLeft = 8 + sideGap;
        int nameX = 24 + sideGap;
        graphics.drawImage(this.logoImage, (Midlet.screenWidth - this.logoImage.getWidth()) / 2, 36, 0);
        graphics.drawImage(this.healthImage, sideGap, 33, 0);
        graphics.drawRegion(this.healthImage, 0, 0, this.healthImage.getWidth(), this.healthImage.getHeight(), 2, Midlet.screenWidth - sideGap - this.healthImage.getWidth(), 33, 0);
        this.drawNumber(graphics, this.fighters[0].score, nameX, 28, 6);

        if (this.fighters[0].health < this.fighters[0].getMaxHealth()) {
            // Lost health is shown by overlaying the right-hand part of the damage strip. With max
            // 140, health 105 and a 100-pixel strip, 25 pixels are drawn at the bar's right end.
            int dmgWidth = (this.fighters[0].getMaxHealth() - this.fighters[0].health) * this.damageImage.getWidth() / this.fighters[0].getMaxHealth();
            graphics.drawRegion(this.damageImage, this.damageImage.getWidth() - dmgWidth, 0, dmgWidth, this.damageImage.getHeight(), 0, healthLeft + (this.damageImage.getWidth() - dmgWidth), 46, 0);
        }

        if (this.fighters[1].health < this.fighters[1].getMaxHealth()) {
            // Same overlay for the computer, mirrored and placed against the right edge.
            int dmgWidth = (this.fighters[1].getMaxHealth() - this.fighters[1].health) * this.damageImage.getWidth() / this.fighters[1].getMaxHealth();
            graphics.drawRegion(this.damageImage, this.damageImage.getWidth() - dmgWidth, 0, dmgWidth, this.damageImage.getHeight(), 2, Midlet.screenWidth - healthLeft - this.damageImage.getWidth(), 46, 0);
        }

        if (this.fighters[0].meter > 0) {
            // The meter bar is scaled against 240, so a meter of 120 fills half the anger image.
            int angerWidth = this.fighters[0].meter * this.angerImage.getWidth() / 240;
            graphics.drawRegion(this.angerImage, 0, 0, angerWidth, this.angerImage.getHeight(), 0, sideGap + 13, 65, 0);
        }

        if (this.fighters[1].meter > 0) {
            int angerWidth = this.fighters[1].meter * this.angerImage.getWidth() / 240;
            graphics.drawRegion(this.angerImage, 0, 0, angerWidth, this.angerImage.getHeight(), 2, Midlet.screenWidth - sideGap - this.angerImage.getWidth() - 13, 65, 0);
        }

        // One victory icon per round won, with 2-pixel gaps. The computer's icons run leftward
        // from the right edge.
        for (int k = 0; k < this.fighters[0].roundsWon; k++) {
            graphics.drawImage(this.victoryImage, scoreLeft + k * (this.victoryImage.getWidth() + 2), 65, 0);
        }

        for (int k = 0; k < this.fighters[1].roundsWon; k++) {
            graphics.drawImage(this.victoryImage, Midlet.screenWidth - scoreLeft - (k + 1) * (this.victoryImage.getWidth() + 2), 65, 0);
        }

        // The banner's two parts start a full bannerX apart on each side and meet as bannerX
        // shrinks to 0. State 2 shows the fight image and timer cell roundNumber + 1; state 1
        // shows cell 0, the fight image and cell 4.
        if (this.roundState == 2) {
            int fightX = (Midlet.screenWidth - this.fightImage.getWidth() - this.timerDigitWidth - 7) / 2;
            int timerX = (Midlet.screenWidth + this.fightImage.getWidth() + this.timerDigitWidth + 7) / 2 - this.timerDigitWidth;
            graphics.drawImage(this.fightImage, fightX - this.bannerX, 100, 0);
            graphics.drawRegion(this.timerImage, (this.roundNumber + 1) * this.timerDigitWidth, 0, this.timerDigitWidth, this.timerImage.getHeight(), 0, timerX + this.bannerX, 102, 0);
        } else if (this.roundState == 1) {
            int fightX = (Midlet.screenWidth - this.fightImage.getWidth() - this.timerDigitWidth * 2 - 7) / 2;
            int timerX = (Midlet.screenWidth + this.fightImage.getWidth() + this.timerDigitWidth * 2 + 7) / 2 - this.timerDigitWidth;
            graphics.drawRegion(this.timerImage, 0, 0, this.timerDigitWidth, this.timerImage.getHeight(), 0, fightX - this.bannerX, 102, 0);
            graphics.drawImage(this.fightImage, fightX - this.bannerX + this.timerDigitWidth + 7, 100, 0);
            graphics.drawRegion(this.timerImage, 4 * this.timerDigitWidth, 0, this.timerDigitWidth, this.timerImage.getHeight(), 0, timerX + this.bannerX, 102, 0);
        }

        if (this.messageTimer > 0) {
            Midlet.font.drawWrapped(graphics, this.messageText, Midlet.screenWidth / 2, 1, Midlet.screenWidth - 10, 1, false);
        }

        // Both fighters' names come from texts[type + 12], right- and left-aligned just inside the
        // logo's edges.
        Midlet.font.drawAligned(graphics, Midlet.texts[this.fighters[0].type + 12], (Midlet.screenWidth - this.logoImage.getWidth()) / 2 + 3, 46, 2, false);
        Midlet.font.drawAligned(graphics, Midlet.texts[this.fighters[1].type + 12], (Midlet.screenWidth - this.logoImage.getWidth()) / 2 + this.logoImage.getWidth() - 3, 46, 0, false);
        // The meter hint blinks, showing only when animTick / 2 is even (ticks 0 to 1, 4 to 5 and
        // 8 to 9). Above 160 meter, two arrows rotated 270 and 90 degrees are followed by the ok
        // icon; above 80, two plain arrows appear.
        if (this.animTick / 2 % 2 == 0) {
            int arrowY = Midlet.screenHeight - 2 - this.arrowImage.getHeight();
            if (this.fighters[0].meter > 160) {
                int arrowX = (Midlet.screenWidth - this.arrowImage.getWidth() * 3) / 2 - 2;
                graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, arrowX, arrowY, 0);
                graphics.drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, arrowX + 2 + this.arrowImage.getWidth(), arrowY, 0);
                graphics.drawImage(this.okImage, arrowX + 4 + this.arrowImage.getWidth() * 2, arrowY, 0);
            } else if (this.fighters[0].meter > 80) {
                int arrowX = (Midlet.screenWidth - this.arrowImage.getWidth() * 2 - 2) / 2;
                graphics.drawImage(this.arrowImage, arrowX, arrowY, 0);
                graphics.drawImage(this.arrowImage, arrowX + 2 + this.arrowImage.getWidth(), arrowY, 0);
            }
        }
    }

    /**
     * Left-pads with zero glyphs up to minDigits, so 345 with 6 digits prints 000345. Each
     * character minus 48 gives its glyph index.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y, int minDigits) {
        String text = "" + value;
        int padCount = 0;
        if (text.length() < minDigits) {
            padCount = minDigits - text.length();
        }

        for (int p = 0; p < padCount; p++) {
            this.drawDigit(graphics, 0, x, y);
            x += this.digitWidth;
        }

        for (int p = 0; p < text.length(); p++) {
            this.drawDigit(graphics, text.charAt(p) - 48, x, y);
            x += this.digitWidth;
        }
    }

    private void drawDigit(Graphics graphics, int digit, int x, int y) {
        graphics.drawRegion(this.numbersImage, digit * this.digitWidth, 0, this.digitWidth, this.numbersImage.getHeight(), 0, x, y, 0);
    }

    /**
     * Input is ignored while loading, during the intro banner and after a round is decided.
     * Direction actions are matched first; key1 and key7 set nothing. Punch is key3, kick key9,
     * jump UP, block DOWN, and fire key5 or FIRE. SOFT_RIGHT calls showResult(1).
     */
    public final void keyPressed(int keyCode) {
        if (Midlet.loading || this.roundState > 0 || this.roundWinner > -1) {
            return;
        }

        int action = KeyMapper.mapKey(keyCode, this);
        if (action == KeyMapper.RIGHT) {
            this.forwardKey = true;
        } else if (action == KeyMapper.LEFT) {
            this.backKey = true;
        } else if (keyCode != Midlet.key1) {
            if (keyCode == Midlet.key3) {
                this.punchKey = true;
            } else if (keyCode != Midlet.key7) {
                if (keyCode == Midlet.key9) {
                    this.kickKey = true;
                } else if (action == KeyMapper.UP) {
                    this.jumpKey = true;
                } else if (action == KeyMapper.DOWN) {
                    this.blockKey = true;
                } else if (keyCode == Midlet.key5 || action == KeyMapper.FIRE) {
                    this.fireKey = true;
                } else if (action == KeyMapper.SOFT_LEFT) {
                } else if (action == KeyMapper.SOFT_RIGHT) {
                    this.midlet.showResult(1);
                }
            }
        }
    }

    /**
     * Clears the same flags as keyPressed() sets, without the round-state guard, so releases
     * during the banner still clear them.
     */
    public final void keyReleased(int keyCode) {
        if (Midlet.loading) {
            return;
        }

        int action = KeyMapper.mapKey(keyCode, this);
        if (action == KeyMapper.RIGHT) {
            this.forwardKey = false;
        } else if (action == KeyMapper.LEFT) {
            this.backKey = false;
        } else if (keyCode != Midlet.key1) {
            if (keyCode == Midlet.key3) {
                this.punchKey = false;
            } else if (keyCode != Midlet.key7) {
                if (keyCode == Midlet.key9) {
                    this.kickKey = false;
                } else if (action == KeyMapper.UP) {
                    this.jumpKey = false;
                } else if (action == KeyMapper.DOWN) {
                    this.blockKey = false;
                } else if (keyCode == Midlet.key5 || action == KeyMapper.FIRE) {
                    this.fireKey = false;
                }
            }
        }
    }

    private void clearKeys() {
        this.forwardKey = false;
        this.backKey = false;
        this.jumpKey = false;
        this.blockKey = false;
        this.punchKey = false;
        this.fireKey = false;
        this.kickKey = false;
    }

    /**
     * Reports an interruption with showResult(2) only when the canvas is not marked visible and
     * the battle is running.
     */
    public final void handleInterrupt() {
        if (!this.visible && Midlet.battleRunning) {
            this.midlet.showResult(2);
        }
    }

    /**
     * handleInterrupt() sees the previous visible value, because the flag is cleared only
     * afterwards.
     */
    public final void hideNotify() {
        this.handleInterrupt();
        this.visible = false;
    }

    /**
     * visible is set only when isShown() reports false at the moment of the call.
     */
    public final void showNotify() {
        if (!this.isShown()) {
            this.visible = true;
        }
    }

    /**
     * The text is wrapped once to the screen width minus 10 and shown for 30 ticks.
     */
    private void showMessage(String text) {
        this.messageTimer = 30;
        this.messageText = Midlet.font.wrap(text, Midlet.screenWidth - 10);
    }

    // Scales the background animation positions down for smaller screens
    public static void scaleLayout() {
        // Each position is scaled by 73/100 with integer division, and y also moves up 14. So
        // offsetX -85 becomes -62, and offsetY 228 becomes 166 - 14 = 152. The static tables
        // change in place, so each call applies the scaling again.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < frameCounts[i]; j++) {
                offsetX[i][j] = offsetX[i][j] * 73 / 100;
                offsetY[i][j] = offsetY[i][j] * 73 / 100;
                offsetY[i][j] -= 14;
            }
        }
    }
}
