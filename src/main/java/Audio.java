/*
 * Models one fighter of a battle as a small state machine: setAction starts an action, update
 * steps through that action's frame sequence once per frame and moves the fighter, and tick counts
 * down the stun and knockdown timers that update reads. Blows are found by polling isStriking and
 * then reading the strike point and damage. Reading the damage also counts a landed hit, so the
 * next punch goes on along a three-step chain. Health, anger meter and score change through
 * takeDamage, takeBlockDamage, gainMeter and addScore. init must fill the static frame tables
 * before any fighter is positioned or drawn, since getLeft, getTop and draw index them by type and
 * current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A fighter of the battle: its moves, blows, health and anger, and the frame tables of the hero sheets. */
public final class Audio {

    // Frame tables [type][frame] of the sheets /images/npc<type>.png
    public static int[][] frameWidths, frameHeights, srcX, srcY, offsetX, offsetY;
    /**
     * One value per type, the body width of 24. It mirrors strike points and frames for a fighter
     * with facing 1 and bounds inBody.
     */
    public static int[][] extents;

    // The super's effect frame (none for heroes 0 and 1) and the special's projectile frame
    public static final int[] superEffectFrames = { -1, -1, 13, 13, 13, 13, 13 };
    public static final int[] specialEffectFrames = { 15, 15, 15, 15, 15, 15, 15 };

    private static final int FRAME_COUNT = 20;
    private static final int FRAME_WIDTH = 40;
    private static final int FRAME_HEIGHT = 60;
    private static final int BODY_WIDTH = 24;
    /**
     * Feet line in screen pixels: frame tops and strike heights are measured up from here.
     */
    private static final int GROUND = 198;
    private static final int STEP = 4;

    // The fighter's own actions
    private static final int HURT = 7;
    private static final int DOWN = 8;
    private static final int GETUP = 9;
    private static final int JUMP = 11;
    private static final int KO = 14;

    // Frames shown, one per update, for each action
    private static final int[][] sequences = {
        { 0, 0, 1, 1, 2, 2, 3, 3 },
        { 4, 5, 4, 5 },
        { 5, 4, 5, 4 },
        { 6, 6, 7, 7, 6 },
        { 8, 9, 9, 8 },
        { 8, 9, 9, 8 },
        { 8, 8, 9, 9, 8 },
        { 16, 16, 16 },
        { 17 },
        { 18, 18, 18 },
        { 10, 10, 10, 10 },
        { 11, 11, 11, 11, 11, 11, 11, 11 },
        { 12, 12, 12, 13, 12, 12 },
        { 14, 14, 15, 14, 14 },
        { 19 }
    };

    // For each action: the step on which its blow strikes, the blow's point in the frame and its damage
    private static final int[] strikeSteps = { -1, -1, -1, 2, 1, 1, 2, -1, -1, -1, -1, -1, 3, 2, -1 };
    private static final int[] strikeX = { 0, 0, 0, 38, 36, 36, 38, 0, 0, 0, 0, 0, 39, 39, 0 };
    private static final int[] strikeY = { 0, 0, 0, 52, 16, 16, 16, 0, 0, 0, 0, 0, 20, 24, 0 };
    private static final int[] damage = { 0, 0, 0, 5, 3, 4, 6, 0, 0, 0, 0, 0, 12, 8, 0 };

    /**
     * Height above the ground for each step of the jump. Its eight entries match the eight steps
     * of action 11, because getTop indexes it by step.
     */
    private static final int[] jumpArc = { 8, 16, 22, 26, 26, 22, 16, 8 };

    public int type;
    public int facing;
    public int posX;
    public int state;
    public int currentFrame;
    public int health;
    public int meter;
    public int score;
    public int savedScore;
    public int roundsWon;
    /**
     * Blows landed in the current chain. getStrikeDamage raises it, and a punch that starts the
     * chain over clears it.
     */
    public int hits;
    public int comboCount;
    /**
     * Updates a hurt fighter stays on its last frame. takeBlockDamage sets it to 3 and tick lowers
     * it.
     */
    public int stunTimer;
    /**
     * Ticks a downed fighter stays down: 10 after a heavy hit, 20 after a knockout.
     */
    public int knockdownTimer;
    public boolean clampToOpponent;

    private Image sheet;
    /**
     * Index into the current action's sequence. During a jump it also indexes jumpArc.
     */
    private int step;
    /**
     * Set once the current action's blow has been reported, so isStriking fires a single time per
     * action.
     */
    private boolean struck;

    public Audio(int type, int side, Image sheetImage) {
        this.type = type;
        this.facing = side;
        this.sheet = sheetImage;
        this.clampToOpponent = true;
    }

    // Lays the frames of each sheet side by side
    public static void init() {
        frameWidths = new int[7][FRAME_COUNT];
        frameHeights = new int[7][FRAME_COUNT];
        srcX = new int[7][FRAME_COUNT];
        srcY = new int[7][FRAME_COUNT];
        offsetX = new int[7][FRAME_COUNT];
        offsetY = new int[7][FRAME_COUNT];
        extents = new int[7][1];
        for (int t = 0; t < 7; t++) {
            int x = 0;
            for (int f = 0; f < FRAME_COUNT; f++) {
                frameWidths[t][f] = FRAME_WIDTH;
                frameHeights[t][f] = FRAME_HEIGHT;
                // Each frame is 40 wide, so source x grows by 40 per frame and frame 5 of any
                // sheet is cut from x 200. srcY and both offsets keep Java's default 0.
                srcX[t][f] = x;
                x += frameWidths[t][f];
            }
            extents[t][0] = BODY_WIDTH;
        }
    }

    public final void reset() {
        this.health = getMaxHealth();
        // Facing 0 starts on the left at 40, facing 1 at 110.
        this.posX = this.facing == 0 ? 40 : 110;
        this.savedScore = this.score;
        this.hits = 0;
        this.comboCount = 0;
        this.stunTimer = 0;
        this.knockdownTimer = 0;
        setAction(0);
    }

    // Starts action a at its first frame; a punch after a landed blow goes on along the chain
    public final void setAction(int a) {
        // A punch (4) after one landed blow becomes action 5, and after two it becomes action 6.
        // With hits at 0, or at 3 and above, the chain restarts at 4 with hits cleared. E.g. with
        // hits 1 the punch is action 5, which deals 4 instead of 3.
        if (a == 4 && this.hits > 0 && this.hits < 3) {
            a = 4 + this.hits;
        } else if (a == 4) {
            this.hits = 0;
        }
        this.state = a;
        // Clearing step and struck lets the new action's blow be reported once, even when the same
        // action is restarted.
        this.step = 0;
        this.struck = false;
        this.currentFrame = sequences[a][0];
    }

    public final void update() {
        // A downed fighter waits for tick to run the knockdown timer to zero and then gets up. A
        // knocked-out fighter never leaves KO here.
        if (this.state == DOWN && this.knockdownTimer == 0) {
            setAction(GETUP);
            return;
        }
        if (this.state == DOWN || this.state == KO) {
            return;
        }
        // At the end of a sequence the fighter returns to idle. A hurt fighter with stun left is
        // the exception: step is pulled back, so its last frame repeats until tick clears
        // stunTimer.
        if (++this.step >= sequences[this.state].length) {
            if (this.state != HURT || this.stunTimer == 0) {
                setAction(0);
                return;
            }
            this.step--;
        }
        this.currentFrame = sequences[this.state][this.step];

        // direction is +1 for facing 0 and -1 for facing 1. Action 1 steps 4 pixels forward, while
        // action 2 and HURT step 4 back, e.g. a hurt fighter facing 1 goes from 110 to 114.
        int direction = 1 - 2 * this.facing;
        if (this.state == 1) {
            this.posX += direction * STEP;
        } else if (this.state == 2 || this.state == HURT) {
            this.posX -= direction * STEP;
        }
    }

    public final void tick() {
        if (this.stunTimer > 0) {
            this.stunTimer--;
        }
        if (this.knockdownTimer > 0) {
            this.knockdownTimer--;
        }
    }

    // True once per attack, on the step where its blow strikes
    public final boolean isStriking() {
        // Steps start at 0 and the table holds -1 for actions without a blow, so those never
        // strike. E.g. a kick (3) strikes on the second update, when step reaches 2.
        if (!this.struck && this.step == strikeSteps[this.state]) {
            this.struck = true;
            return true;
        }
        return false;
    }

    public final int getStrikeX() {
        return hitX(this.state);
    }

    public final int getStrikeY() {
        return hitY(this.state);
    }

    // The damage of the blow that landed
    public final int getStrikeDamage() {
        // Each call counts a landed blow, so it belongs once per hit; the count drives the punch
        // chain in setAction.
        this.hits++;
        return damage[this.state];
    }

    public final int getHitPoint(int a) {
        return a;
    }

    /**
     * Facing 1 mirrors the point within the 24-pixel body. A kick (strikeX 38) from posX 110
     * strikes at 110 + 24 - 38 = 96, while from posX 40 with facing 0 it strikes at 78.
     */
    public final int hitX(int i) {
        if (this.facing == 0) {
            return this.posX + strikeX[i];
        }
        return this.posX + extents[this.type][0] - strikeX[i];
    }

    public final int hitY(int i) {
        // Measured from the top of the type's frame 0. With height 60, a kick lands at 198 - 60 +
        // 52 = 190 and a punch at 154.
        return GROUND - frameHeights[this.type][0] + strikeY[i];
    }

    // The damage of move 12 or 13 when its launched effect hits
    public final int getMoveDamage(int a) {
        return damage[a];
    }

    public final int getLeft() {
        if (this.facing == 0) {
            return this.posX + offsetX[this.type][this.currentFrame];
        }
        // The mirrored frame keeps its back edge on the body's back edge. A 40-wide frame spans
        // posX - 16 to posX + 24 instead of posX to posX + 40.
        return this.posX + extents[this.type][0] - getWidth() - offsetX[this.type][this.currentFrame];
    }

    public final int getTop() {
        int top = GROUND - getHeight() + offsetY[this.type][this.currentFrame];
        if (this.state == JUMP) {
            // The lift peaks at 26 pixels on steps 3 and 4.
            top -= jumpArc[this.step];
        }
        return top;
    }

    public final int getWidth() {
        return frameWidths[this.type][this.currentFrame];
    }

    public final int getHeight() {
        return frameHeights[this.type][this.currentFrame];
    }

    public final boolean inBody(int x, int y) {
        // The rectangle starts at 0, 0, so callers pass the point relative to the fighter. inBody
        // uses the 24-pixel body, containsPoint the whole frame.
        return TextUtils.isInRect(x, y, 0, 0, extents[this.type][0], getHeight());
    }

    public final boolean containsPoint(int x, int y) {
        return TextUtils.isInRect(x, y, 0, 0, getWidth(), getHeight());
    }

    public final boolean isInvulnerable() {
        return this.state == DOWN || this.state == GETUP || this.state == KO;
    }

    // Whether the super's effect reaches from afar
    public final boolean hasRangedSuper() {
        // Matches superEffectFrames, which holds -1, no effect frame, for types 0 and 1.
        return this.type >= 2;
    }

    // Whether the special launches a projectile
    public final boolean hasProjectileSpecial() {
        return this.type == 3 || this.type == 5;
    }

    public final void gainMeter(int n, boolean special) {
        // Gains that aren't from a special count double, and the meter is capped at 240. E.g. 230
        // plus a doubled 6 gives 242, kept at 240.
        this.meter += special ? n : n * 2;
        if (this.meter > 240) {
            this.meter = 240;
        }
    }

    public final void addScore(int points) {
        this.score += points;
    }

    // A heavy hit: knocks down
    public final void takeDamage(int n) {
        // Health below 1 leads to a knockout instead of a knockdown; takeBlockDamage below makes
        // the same choice against a stagger.
        this.health -= n;
        if (this.health < 1) {
            knockOut();
        } else {
            setAction(DOWN);
            this.knockdownTimer = 10;
        }
    }

    // Any other hit: staggers
    public final void takeBlockDamage(int n) {
        this.health -= n;
        if (this.health < 1) {
            knockOut();
        } else {
            setAction(HURT);
            this.stunTimer = 3;
        }
    }

    private void knockOut() {
        // Health is pinned to 0, so a blow that overshoots never leaves a negative value.
        this.health = 0;
        setAction(KO);
        this.knockdownTimer = 20;
    }

    public final int getMaxHealth() {
        return BattleScreen.maxHealth;
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        Image shadow = BattleScreen.shadowImage;
        // The shadow is centred under the body's middle, posX + 12, with its vertical centre on
        // the ground line.
        g.drawImage(shadow, this.posX + extents[this.type][0] / 2 - BattleScreen.shadowOffsetX - cameraX,
                GROUND - shadow.getHeight() / 2 - cameraY, 0);
        // Transform 2 is the MIDP mirror, used when facing is 1; anchor 0 means top-left.
        int transform = 0;
        if (this.facing == 1) {
            transform = 2;
        }
        g.drawRegion(this.sheet, srcX[this.type][this.currentFrame], srcY[this.type][this.currentFrame],
                getWidth(), getHeight(), transform, getLeft() - cameraX, getTop() - cameraY, 0);
    }
}
