/**
 * Runs one of six boss enemies. The constructor reads per-boss stats, a start point and a sprite
 * sheet from tables indexed by bossIndex; after that, update advances the logic and animate draws.
 * In state 0, update calls retreat, which slides the boss left to a fixed x and then switches to
 * state 1. In state 1, bounce moves the boss, attack advances the shared phase counter and fires
 * three bullet patterns per boss through emitBullets, and collision tests against the player
 * follow. Patterns start short animations through setAnimState, and update returns to animation 0
 * once animate marks them ended. The first lethal takeDamage scores, clears enemy bullets, spawns
 * one type 2 player bullet and deactivates the boss.
 */
public final class BossSprite extends Entity
{
    /**
     * Selects a row in every constructor table and the branch in retreat, bounce, attack and
     * takeDamage; a value outside 0 to 5 makes the constructor throw
     * ArrayIndexOutOfBoundsException.
     */
    private int bossIndex;
    /**
     * Cleared only by the first lethal takeDamage; while false, update and animate return at once.
     */
    private boolean active;
    private int pauseTicks = 0;       // pause movement and attacks while > 0
    private int contactDamage;
    private int x,y;
    /**
     * Movement per tick, added in bounce. Every assignment sets one of the two to zero: bosses 0
     * to 2 move along x, bosses 3 to 5 along y.
     */
    private int dx,dy;
    private int health;
    private int maxHealth;
    private int speed;
    private int points;
    /**
     * Counts from 0 up to cycleLength inclusive and then wraps to 0, so a cycle length of 100
     * gives 101 distinct values; attack increments it before any pattern runs, so the first tick
     * in state 1 sees phase 1.
     */
    private int phase = 0; // attack phasing counter
    private int cycleLength; // attack cycle length
    private byte state; // 0=retreat, 1=bounce
    /**
     * Index into the current animation, advanced by animate; its low bit also picks the collision
     * bounds set in update.
     */
    private int frame;
    private int animState;
    private boolean animEnded;
    private boolean looping;
    /**
     * Static, so every instance shares one sheet and each constructor replaces it; a second
     * BossSprite changes what the first one draws and collides with.
     */
    private static SpriteSheet sheet;
    /**
     * Lookup for sin(): 91 entries for whole degrees 0 to 90, with values from 0 up to 256; sin
     * folds every other angle into this range.
     */
    private final short[] sineTable = {
        0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61,
        66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116,
        120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161,
        164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198,
        201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
        230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247,
        248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255,
        255, 255, 256
    };

    /**
     * Leaves the boss in state 0 just off the right edge, so it always enters through retreat
     * before bouncing or attacking.
     */
    public BossSprite(int bossIndex)
    {
        int[] hpTable = {1000, 1500, 2000, 2500, 3000, 3500};
        int[] startX = {GameCanvas2.width + 40, GameCanvas2.width + 40, GameCanvas2.width + 40,
                        GameCanvas2.width + 40, GameCanvas2.width + 40, GameCanvas2.width + 40};
        // All bosses start 40 pixels past the right edge; bosses 0 to 2 start at hudTop and bosses
        // 3 to 5 at centerY.
        int[] startY = {GameCanvas3.hudTop, GameCanvas3.hudTop, GameCanvas3.hudTop,
                        GameCanvas2.centerY, GameCanvas2.centerY, GameCanvas2.centerY};
        int[] pointTable = {1000, 1000, 1000, 1000, 1000, 1000};
        // The same speed sets both the retreat step and the bounce step.
        int[] speedTable = {3, 3, 3, 1, 1, 2};
        int[] cycleTable = {100, 100, 120, 150, 250, 200};
        int[] damageTable = {15, 18, 15, 18, 20, 25};

        state = 0;
        // Health is one tenth of the table entry, e.g. boss 0 gets 1000 / 10 = 100 and boss 5 gets
        // 350.
        maxHealth = hpTable[bossIndex] / 10;
        health = maxHealth;
        points = pointTable[bossIndex];
        cycleLength = cycleTable[bossIndex];
        speed = speedTable[bossIndex];
        contactDamage = damageTable[bossIndex];
        this.bossIndex = bossIndex;

        // Bosses 0 to 2 start heading left and 3 to 5 heading down; retreat ignores dx and dy, so
        // these values only take effect once bounce runs in state 1.
        switch (bossIndex)
        {
            case 0: case 1: case 2:
                x = startX[bossIndex];
                y = startY[bossIndex];
                dx = -speed;
                dy = 0;
                break;
            case 3: case 4: case 5:
                x = startX[bossIndex];
                y = startY[bossIndex];
                dx = 0;
                dy = speed;
                break;
        }
        active = true;
        looping = true;
        // animState is already 0 by default, so this call returns at once; frame and animEnded
        // keep their defaults 0 and false.
        setAnimState(0);
        // Builds the resource name from the index, e.g. boss 3 loads "/boss3.66".
        sheet = new SpriteSheet(new StringBuffer("/boss").append(bossIndex).append(".66").toString());
    }

    /**
     * A request for the animation already playing is ignored, so patterns that call
     * setAnimState(1) on every firing tick don't restart it at frame 0; a new animation starts at
     * frame 0 with animEnded cleared.
     */
    private void setAnimState(int anim)
    {
        if (animState == anim)
        {
            return;
        }
        animState = anim;
        frame = 0;
        animEnded = false;
    }

    /**
     * Paints the current frame before advancing it, so the frame drawn in a call is the one from
     * before the advance; with advance false the same frame is drawn again.
     */
    public final void animate(boolean advance)
    {
        if (!active)
        {
            return;
        }
        // The sheet maps the pair (animation, frame index) to the part that gets painted.
        int part = sheet.getFrame(animState, frame);
        sheet.paint(x, y, false, false, part);
        if (advance)
        {
            frame++;
        }
        // When isPastEnd reports true for the advanced frame, the animation counts as ended. It
        // wraps to 0 when looping, or otherwise holds on the last part.
        if (sheet.isPastEnd(animState, frame))
        {
            animEnded = true;
            if (looping)
            {
                frame = 0;
            }
            else
            {
                frame = sheet.getAnimLength(animState) - 1;
                return;
            }
        }
    }

    public final void update()
    {
        // When this check reports true, the whole tick is skipped: no movement, attacks,
        // collisions or animation reset.
        if (GameCanvas.checkIntegrity1())
        {
            return;
        }
        if (!active)
        {
            return;
        }
        // Animation state selection
        switch (animState)
        {
            // Animations 1 and 2 are started by emitBullets; once animate flags them ended, the
            // boss returns to animation 0.
            case 1: case 2:
                if (animEnded)
                {
                    setAnimState(0);
                }
                break;
        }

        switch (state)
        {
            // In retreat no attack or collision test runs, so the boss can neither hurt the player
            // nor be hurt here until it reaches its stopping point.
            case 0:
                retreat();
                return;
            case 1:
                bounce();
                // bounce and attack each decrement pauseTicks while it is positive, so one paused
                // tick in state 1 removes two from it.
                attack();
                // Bounds are rebuilt after bounce so the tests below use this tick's position;
                // frame & 1 alternates between bounds sets 0 and 1 as frames advance.
                updateBounds(frame & 1);
                if (SpriteSheet.intersects(GameCanvas3.player.bounds, bounds))
                {
                    // Contact damage is applied on every tick the boxes overlap, with no cooldown
                    // in this class.
                    GameCanvas3.player.takeDamage(contactDamage);
                }
                GameCanvas.collidePlayerBullets(this);
                if (SpriteSheet.intersects(GameCanvas3.player.drawBox, bounds))
                {
                    // Each tick the player's drawBox overlaps the boss, the boss loses
                    // Player2.getRange() health.
                    takeDamage(Player2.getRange());
                }
                break;
        }
    }

    /**
     * Both branches pick width - 100, so every boss stops at the same x. For example, with width
     * 240 and speed 3, a boss starting at 280 moves 280, 277, ..., 142, 139, is then set to
     * exactly 140 and switches to state 1.
     */
    private void retreat()
    {
        int target = 0;

        switch (bossIndex)
        {
            case 0: case 1: case 2:
                target = GameCanvas2.width - 100;
                break;
            case 3: case 4: case 5:
                target = GameCanvas2.width - 100;
                break;
        }
        if (x > target)
        {
            x -= speed;
        }
        else
        {
            x = target;
            state = 1;
        }
    }

    /**
     * Clamps at a limit and reverses there, then moves; bosses 0 to 2 swing along x between
     * centerX and width, and 3 to 5 along y between 50 and height - 50. A tick can end up to speed
     * - 1 pixels past a limit: from centerX + 1 with speed 3 the boss reaches centerX - 2, and the
     * next tick clamps it to centerX and moves it on to centerX + 3.
     */
    private void bounce()
    {
        if (isPaused())
        {
            pauseTicks--;
            return;
        }

        switch (bossIndex)
        {
            case 0: case 1: case 2:
                if (x >= GameCanvas2.width)
                {
                    x = GameCanvas2.width;
                    dx = -speed;
                    dy = 0;
                }
                else if (x <= GameCanvas2.centerX)
                {
                    x = GameCanvas2.centerX;
                    dx = speed;
                    dy = 0;
                }
                break;
            case 3: case 4: case 5:
                if (y >= GameCanvas2.height - 50)
                {
                    y = GameCanvas2.height - 50;
                    dx = 0;
                    dy = -speed;
                }
                else if (y <= 50)
                {
                    y = 50;
                    dx = 0;
                    dy = speed;
                }
                break;
        }
        x += dx;
        y += dy;
    }

    /**
     * Every boss runs its three patterns on each unpaused tick, and each pattern decides from
     * phase alone whether it fires.
     */
    private void attack()
    {
        if (isPaused())
        {
            pauseTicks--;
            return;
        }
        // Reaching cycleLength resets phase to 0 instead of incrementing it, e.g. boss 0 with a
        // cycle length of 100 repeats every 101 unpaused ticks.
        if (phase == cycleLength)
        {
            phase = 0;
        }
        else
        {
            phase++;
        }

        switch (bossIndex)
        {
            case 0:
                emitBullets(0);
                emitBullets(1);
                emitBullets(2);
                return;
            case 1:
                emitBullets(3);
                emitBullets(4);
                emitBullets(5);
                return;
            case 2:
                emitBullets(6);
                emitBullets(7);
                emitBullets(8);
                return;
            case 3:
                emitBullets(9);
                emitBullets(10);
                emitBullets(11);
                return;
            case 4:
                emitBullets(12);
                emitBullets(13);
                emitBullets(14);
                return;
            case 5:
                emitBullets(15);
                emitBullets(16);
                emitBullets(17);
                return;
        }
    }

    /**
     * Velocities come from GameCanvas.sinTable and cosTable times a small factor, from this
     * class's sin and cos (range ±256) shifted right, or from an aim at the player's position.
     * Spawn points are fixed offsets from (x, y).
     */
    private void emitBullets(int pattern)
    {
        switch (pattern)
        {
            case 0:
                // Fires at phases 0, 10, ..., 90, each time five type 3 bullets from table indices
                // 16, 18, 20, 22 and 24, scaled by 6.
                if (phase >= 0 && phase <= 90 && phase % 10 == 0)
                {
                    int bx = x - 48;
                    int by = y - 32;
                    for (int step = 0; step < 10; step += 2)
                    {
                        GameCanvas.spawnEnemyBullet(3, bx, by,
                                GameCanvas.sinTable[step + 16] * 6, -GameCanvas.cosTable[step + 16] * 6);
                    }
                    return;
                }
                return;
            case 1:
                // Fires at phases 32, 36, 40, 44 and 48, each time one aimed type 4 bullet; >> 2
                // turns the ±256 aim into ±64 on the longer axis.
                if (phase >= 30 && phase < 50 && phase % 4 == 0)
                {
                    int bx = x + 4;
                    int by = y - 70;
                    int[] vel = computeVelocity(bx, by, GameCanvas3.player.x, GameCanvas3.player.y);
                    GameCanvas.spawnEnemyBullet(4, bx, by, vel[0] >> 2, vel[1] >> 2);
                    setAnimState(1);
                    return;
                }
                return;
            case 2:
                // At phase 70 only, 17 steps each spawn a pair of bullets mirrored in y, 34
                // bullets in all, from table indices 7, 9, ..., 39.
                if (phase == 70)
                {
                    int bx = x - 13;
                    int by = y - 57;
                    for (int step = 0; step < 17; step++)
                    {
                        GameCanvas.spawnEnemyBullet(5, bx, by,
                                -GameCanvas.sinTable[step * 2 + 7] * 4,
                                GameCanvas.cosTable[step * 2 + 7] * 4);
                        GameCanvas.spawnEnemyBullet(5, bx, by,
                                -GameCanvas.sinTable[step * 2 + 7] * 4,
                                -GameCanvas.cosTable[step * 2 + 7] * 4);
                    }
                    return;
                }
                return;
            case 3:
                int bx3 = x - 81;
                int by3 = y - 37;
                // The combined tests pass only at phase 12 here and at phase 87 below, both with
                // step 0. Each fires eight type 3 bullets with velocities (0,-40), (0,40),
                // (-40,0), (40,0), (-40,-60), (-40,60), (40,-60) and (40,60).
                if (phase == 12 && phase < 19)
                {
                    int step = phase - 12;
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -step * 10, -40);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, step * 10, 40);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40, step * 10);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40, -step * 10);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40 - step * 7, -60 + step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40 + step * 7, 60 + step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40 - step * 7, -60 - step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40 + step * 7, 60 - step * 7);
                    setAnimState(1);
                }
                if (phase == 87 && phase < 94)
                {
                    int step = phase - 87;
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -step * 10, -40);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, step * 10, 40);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40, step * 10);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40, -step * 10);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40 - step * 7, -60 + step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, -40 + step * 7, 60 + step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40 - step * 7, -60 - step * 7);
                    GameCanvas.spawnEnemyBullet(3, bx3, by3, 40 + step * 7, 60 - step * 7);
                    setAnimState(1);
                    return;
                }
                return;
            case 4:
                int bx4 = x + 1;
                int by4 = y - 50;
                // Phases 31 to 39 give step 26 to 34. Each tick fires four bullets at offsets 35,
                // 10, -15 and -40 around -90 + 90 * step, so the fan turns a quarter turn per
                // tick. For example, phase 31 with idx 3 gives 2285, which sin folds to 125
                // degrees; >> 3 limits the components to ±32.
                if (phase > 30 && phase < 40)
                {
                    int step = phase - 5;
                    for (int idx = 3; idx >= 0; idx--)
                    {
                        int ang = -90 + 90 * step + (-40 + 25 * idx);
                        GameCanvas.spawnEnemyBullet(4, bx4, by4, sin(ang) >> 3, cos(ang) >> 3);
                    }
                    return;
                }
                return;
            case 5:
                int bx5 = x - 51;
                int by5 = y - 28;
                // Phases 61 to 79 fire one bullet per tick with a fixed x speed of -32 and a y
                // speed that sweeps with phase. For example, phase 61 gives cos(20) =
                // sineTable[70] = 240, and 240 >> 3 = 30.
                if (phase > 60 && phase < 80)
                {
                    GameCanvas.spawnEnemyBullet(5, bx5, by5, -32, cos((phase - 60) * 20) >> 3);
                    setAnimState(2);
                    return;
                }
                return;
            case 6:
                // Fires at phases 1, 41 and 81 of boss 2's 0 to 120 cycle: a fixed spread of five
                // bullets, all moving left.
                if (phase % 40 == 1)
                {
                    int bx = x - 74;
                    int by = y - 34;
                    GameCanvas.spawnEnemyBullet(3, bx, by, -40, 0);
                    GameCanvas.spawnEnemyBullet(3, bx, by, -35, -15);
                    GameCanvas.spawnEnemyBullet(3, bx, by, -35, 15);
                    GameCanvas.spawnEnemyBullet(3, bx, by, -30, -30);
                    GameCanvas.spawnEnemyBullet(3, bx, by, -30, 30);
                    setAnimState(1);
                    return;
                }
                return;
            case 7:
                if (phase > 20 && phase < 31)
                {
                    int bx = x - 17;
                    int by = y - 49;
                    // Phases 21 to 30 give step -39 to -30, so the rotation -step * 25 runs 975,
                    // 950, ..., 750. The three bullets, 120 degrees apart, turn back 25 degrees
                    // per tick.
                    int step = phase - 60;
                    GameCanvas.spawnEnemyBullet(4, bx, by,
                            cos(0 - step * 25) >> 3, sin(0 - step * 25) >> 3);
                    GameCanvas.spawnEnemyBullet(4, bx, by,
                            cos(120 - step * 25) >> 3, sin(120 - step * 25) >> 3);
                    GameCanvas.spawnEnemyBullet(4, bx, by,
                            cos(240 - step * 25) >> 3, sin(240 - step * 25) >> 3);
                    setAnimState(2);
                    return;
                }
                return;
            case 8:
                // Of the phases this test admits, only 80 passes both parts; it fires nine type 5
                // bullets from indices 16 to 32.
                if (phase > 55 && phase < 105 && (phase == 80 || phase == 105))
                {
                    int bx = x + 31;
                    int by = y - 37;
                    for (int step = 0; step < 9; step++)
                    {
                        GameCanvas.spawnEnemyBullet(5, bx, by,
                                GameCanvas.sinTable[step * 2 + 16] * 4,
                                -GameCanvas.cosTable[step * 2 + 16] * 4);
                    }
                    return;
                }
                return;
            case 9:
                if (phase >= 0 && phase < 80)
                {
                    int bx = x - 41;
                    int by = y - 7;
                    // Within 0 to 79, these tests select phases 0, 3, ..., 18 and 42, 45, ..., 57:
                    // 13 aimed shots, with >> 3 giving ±32 on the longer axis.
                    if (phase % 40 < 20 && phase % 3 == 0)
                    {
                        int[] vel = computeVelocity(bx, by, GameCanvas3.player.x, GameCanvas3.player.y);
                        GameCanvas.spawnEnemyBullet(3, bx, by, vel[0] >> 3, vel[1] >> 3);
                        return;
                    }
                }
                return;
            case 10:
                // Phases 100 to 119, with step 70 to 89, fire two bullets per tick in opposite
                // directions. Unary minus binds before >>, and the arithmetic shift rounds down,
                // so a component of 241 gives 30 for one bullet and -241 >> 3 = -31 for the other.
                if (phase >= 100 && phase < 120)
                {
                    int bx = x - 30;
                    int by = y - 26;
                    int step = phase - 30;
                    GameCanvas.spawnEnemyBullet(4, bx, by,
                            cos(45 - 20 * step) >> 3, sin(45 - 20 * step) >> 3);
                    GameCanvas.spawnEnemyBullet(4, bx, by,
                            -cos(45 - 20 * step) >> 3, -sin(45 - 20 * step) >> 3);
                    return;
                }
                return;
            case 11:
                // Three independent timers run here: at multiples of 30 an aimed type 5 shot, at
                // multiples of 50 a type 18 shot spawned at (x, y), and at multiples of 70 a fan
                // of 14 type 7 bullets from indices 18 to 30. At phase 0 all three fire in the
                // same tick. Both aims write to the shared GameCanvas.cachedPair, so the last
                // write in a tick is what remains there.
                if (phase % 30 == 0)
                {
                    int bx = x - 41;
                    int by = y - 7;
                    GameCanvas.cachedPair = GameCanvas.computeVelocity(bx, by,
                            GameCanvas3.player.x, GameCanvas3.player.y, 6);
                    GameCanvas.spawnEnemyBullet(5, bx, by, GameCanvas.cachedPair[0], GameCanvas.cachedPair[1]);
                }
                if (phase % 50 == 0)
                {
                    int[] vel = GameCanvas.computeVelocity(x - 41, y - 7,
                            GameCanvas3.player.x, GameCanvas3.player.y, 6);
                    GameCanvas.cachedPair = vel;
                    GameCanvas.spawnEnemyBullet(18, x, y, vel[0], vel[1]);
                }
                if (phase % 70 == 0)
                {
                    int bx = x - 30;
                    int by = y - 26;
                    for (int step = 1; step < 8; step++)
                    {
                        GameCanvas.spawnEnemyBullet(7, bx, by,
                                -GameCanvas.sinTable[step * 2 + 16] * 4,
                                GameCanvas.cosTable[step * 2 + 16] * 4);
                        GameCanvas.spawnEnemyBullet(7, bx, by,
                                -GameCanvas.sinTable[step * 2 + 16] * 4,
                                -GameCanvas.cosTable[step * 2 + 16] * 4);
                    }
                    return;
                }
                return;
            case 12:
                // Three bursts, at phases 5 to 8, 15 to 18 and 25 to 28, each fire three bullets
                // per tick, of types 3, 4 and 5. nextInt() % 16 lies in -15 to 15, so
                // Math.abs(...) + 16 picks an index from 16 to 31; the middle burst's type 5
                // bullet uses % 7 and so picks from 16 to 22.
                if (phase > 0 && phase < 30)
                {
                    if (phase > 4 && phase < 9)
                    {
                        int idx1 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(3, x, y, -GameCanvas.cosTable[idx1] * 7, GameCanvas.sinTable[idx1] * 7);
                        int idx2 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(4, x, y, -GameCanvas.cosTable[idx2] * 7, GameCanvas.sinTable[idx2] * 7);
                        int idx3 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(5, x, y, -GameCanvas.cosTable[idx3] * 7, GameCanvas.sinTable[idx3] * 7);
                    }
                    if (phase > 14 && phase < 19)
                    {
                        int idx1 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(3, x, y, -GameCanvas.cosTable[idx1] * 5, GameCanvas.sinTable[idx1] * 5);
                        int idx2 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(4, x, y, -GameCanvas.cosTable[idx2] * 5, GameCanvas.sinTable[idx2] * 5);
                        int idx3 = Math.abs(GameCanvas3.random.nextInt() % 7) + 16;
                        GameCanvas.spawnEnemyBullet(5, x, y, -GameCanvas.cosTable[idx3] * 5, GameCanvas.sinTable[idx3] * 5);
                    }
                    if (phase > 24 && phase < 29)
                    {
                        int idx1 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(3, x, y, -GameCanvas.cosTable[idx1] * 6, GameCanvas.sinTable[idx1] * 6);
                        int idx2 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(4, x, y, -GameCanvas.cosTable[idx2] * 6, GameCanvas.sinTable[idx2] * 6);
                        int idx3 = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                        GameCanvas.spawnEnemyBullet(5, x, y, -GameCanvas.cosTable[idx3] * 6, GameCanvas.sinTable[idx3] * 6);
                        return;
                    }
                }
                return;
            case 13:
                // At phase 50, nine bullets from y - 10 and nine from y + 10 head in opposite x
                // directions, at speeds 5 and 3. At phase 100, both halves head the same x way.
                // Indices run 16 to 32 in steps of 2.
                if (phase > 40 && phase < 140)
                {
                    if (phase == 50)
                    {
                        for (int idx = 0; idx < 9; idx++)
                        {
                            GameCanvas.spawnEnemyBullet(6, x, y - 10,
                                    -GameCanvas.cosTable[idx * 2 + 16] * 5, GameCanvas.sinTable[idx * 2 + 16] * 5);
                            GameCanvas.spawnEnemyBullet(6, x, y + 10,
                                    GameCanvas.cosTable[idx * 2 + 16] * 3, GameCanvas.sinTable[idx * 2 + 16] * 3);
                        }
                    }
                    if (phase == 100)
                    {
                        for (int idx = 0; idx < 9; idx++)
                        {
                            GameCanvas.spawnEnemyBullet(7, x, y - 10,
                                    -GameCanvas.cosTable[idx * 2 + 16] * 5, GameCanvas.sinTable[idx * 2 + 16] * 5);
                            GameCanvas.spawnEnemyBullet(7, x, y + 10,
                                    -GameCanvas.cosTable[idx * 2 + 16] * 3, GameCanvas.sinTable[idx * 2 + 16] * 3);
                        }
                        return;
                    }
                }
                return;
            case 14:
                // Phases 50, 60, ..., 210 give 17 volleys, each of five type 8 bullets from
                // indices 20 to 28.
                if (phase >= 50 && phase < 220 && phase % 10 == 0)
                {
                    for (int idx = 4; idx < 14; idx += 2)
                    {
                        GameCanvas.spawnEnemyBullet(8, x, y,
                                -GameCanvas.cosTable[idx + 16] * 6, GameCanvas.sinTable[idx + 16] * 6);
                    }
                    return;
                }
                return;
            case 15:
                int bx15 = x - 29;
                int by15 = y - 32;
                // Phases 10 to 29 and 40 to 59 fire one bullet per tick in a random direction
                // through spawnEnemyBulletOffset, which also receives the pattern number 15.
                if (phase >= 10 && phase < 30)
                {
                    int idx = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                    GameCanvas.spawnEnemyBulletOffset(pattern, 5, bx15, by15,
                            -GameCanvas.cosTable[idx] * 6, GameCanvas.sinTable[idx] * 6);
                    setAnimState(2);
                }
                if (phase >= 40 && phase < 60)
                {
                    int idx = Math.abs(GameCanvas3.random.nextInt() % 16) + 16;
                    GameCanvas.spawnEnemyBulletOffset(pattern, 5, bx15, by15,
                            -GameCanvas.cosTable[idx] * 6, GameCanvas.sinTable[idx] * 6);
                    setAnimState(2);
                    return;
                }
                return;
            case 16:
                if (phase > 80 && phase < 140)
                {
                    int bx16 = x - 78;
                    int by16 = y + 2;
                    // At phases 85 and 135, a fan of 14 bullets mirrored in y.
                    if (phase == 85 || phase == 135)
                    {
                        for (int idx = 0; idx < 7; idx++)
                        {
                            GameCanvas.spawnEnemyBulletOffset(pattern, 6, bx16, by16,
                                    GameCanvas.sinTable[idx * 2 + 16] * 4,
                                    GameCanvas.cosTable[idx * 2 + 16] * 4);
                            GameCanvas.spawnEnemyBulletOffset(pattern, 6, bx16, by16,
                                    GameCanvas.sinTable[idx * 2 + 16] * 4,
                                    -GameCanvas.cosTable[idx * 2 + 16] * 4);
                        }
                        setAnimState(1);
                    }
                    int bx17 = x - 29;
                    int by17 = y - 32;
                    // This window fires at phases 84, 87, 90 and 93, with ang 2, 3, 5 and 6
                    // (indices 20, 22, 26 and 28). The window below, limited by the outer phase <
                    // 140, fires at 132, 135 and 138 with ang 1, 2 and 4 and a positive y
                    // component. At phase 135 the fan and a shot fire in the same tick.
                    if (phase >= 82 && phase < 96 && phase % 3 == 0)
                    {
                        int ang = (phase - 80) / 2;
                        GameCanvas.spawnEnemyBulletOffset(pattern, 18, bx17, by17,
                                GameCanvas.sinTable[ang * 2 + 16] * 5, -GameCanvas.cosTable[ang * 2 + 16] * 5);
                        setAnimState(2);
                        return;
                    }
                    if (phase >= 132 && phase < 146 && phase % 3 == 0)
                    {
                        int ang = (phase - 130) / 2;
                        GameCanvas.spawnEnemyBullet(18, bx17, by17,
                                GameCanvas.sinTable[ang * 2 + 16] * 5, GameCanvas.cosTable[ang * 2 + 16] * 5);
                        setAnimState(2);
                        return;
                    }
                }
                return;
            case 17:
                // offs[0] lies in 0 to 5 at phases 170 to 175 and offs[1] at phases 190 to 195.
                // Each active offset fires seven type 8 bullets, with idx 1 mirroring the signs of
                // idx 0; for example, phase 172 gives offs[0] = 2 and a first velocity of (20,
                // -60).
                if (phase > 150 && phase < 200)
                {
                    int[] offs = {phase - 170, phase - 190};
                    for (int idx = 0; idx < 2; idx++)
                    {
                        if (offs[idx] < 6 && offs[idx] >= 0)
                        {
                            if (idx % 2 == 0)
                            {
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        offs[idx] * 10, -60);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60, offs[idx] * 10);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60, -offs[idx] * 10);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60 + offs[idx] * 7, -60 + offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60 - offs[idx] * 7, 60 + offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60 + offs[idx] * 7, -60 - offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60 - offs[idx] * 7, 60 - offs[idx] * 7);
                            }
                            else
                            {
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -offs[idx] * 10, -60);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60, offs[idx] * 10);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60, -offs[idx] * 10);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60 - offs[idx] * 7, -60 + offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        -60 + offs[idx] * 7, 60 + offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60 - offs[idx] * 7, -60 - offs[idx] * 7);
                                GameCanvas.spawnEnemyBulletOffset(pattern, 8, x, y,
                                        60 + offs[idx] * 7, 60 - offs[idx] * 7);
                            }
                        }
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Shifts the angle by 90 so sin can serve, e.g. cos(0) = sin(90) = sineTable[90] = 256.
     */
    private int cos(int angle)
    {
        return sin(angle + 90);
    }

    /**
     * Works in whole degrees. It takes the angle mod 360, folds the remainder into 0 to 90 by
     * quadrant and, for a negative angle, flips the sign. For example, sin(-200) has sign -1 and
     * abs 200, which takes the third branch and gives -sineTable[20] * -1 = 87.
     */
    private int sin(int angle)
    {
        int sign = angle < 0 ? -1 : 1;
        int abs;
        if ((abs = Math.abs(angle % 360)) <= 90)
        {
            return sineTable[abs] * sign;
        }
        else if (abs <= 180)
        {
            return sineTable[180 - abs] * sign;
        }
        else if (abs <= 270)
        {
            return -sineTable[abs - 180] * sign;
        }
        else
        {
            return -sineTable[360 - abs] * sign;
        }
    }

    /** Returns [dx,dy] velocity toward target, scaled ±256 */
    private static int[] computeVelocity(int x, int y, int targetX, int targetY)
    {
        // The longer axis gets ±256 and the shorter one is scaled by the ratio of the distances,
        // using integer division, e.g. from (100, 50) to (20, 30): dx 80 and dy 20 give (-256,
        // -64). Each branch divides only by the larger distance, which is positive there. Equal
        // distances give ±256 on both axes, and identical points give (256, 256).
        int dx = Math.abs(x - targetX);
        int dy = Math.abs(y - targetY);
        int vx, vy;
        if (dx > dy)
        {
            vx = (x > targetX) ? -256 : 256;
            vy = (y > targetY) ? -(dy * 256 / dx) : (dy * 256 / dx);
        }
        else if (dx < dy)
        {
            vx = (x > targetX) ? -(dx * 256 / dy) : (dx * 256 / dy);
            vy = (y > targetY) ? -256 : 256;
        }
        else
        {
            vx = (x > targetX) ? -256 : 256;
            vy = (y > targetY) ? -256 : 256;
        }
        return new int[]{vx, vy};
    }

    /**
     * Turns the sheet's offsets for bounds set i into world coordinates: slots 0 and 2 take x, and
     * slots 1 and 3 take y.
     */
    private void updateBounds(int i)
    {
        final int[] parts = sheet.getBounds(i, false, false);
        bounds[0] = x + parts[0];
        bounds[2] = x + parts[2];
        bounds[1] = y + parts[1];
        bounds[3] = y + parts[3];
    }

    private final boolean isPaused()
    {
        if (pauseTicks > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void takeDamage(int amount)
    {
        // Damage accumulates with no lower clamp, so health can fall below zero, and later hits
        // keep lowering it.
        health -= amount;
        // Only the call that first leaves health at or below zero runs this block; later hits
        // find active cleared. Boss 5 has no case, so no drop spawns for it. Clearing active
        // stops update and animate.
        if (health <= 0 && active)
        {
            GameCanvas3.player.addScore(points);
            GameCanvas.clearEnemyBullets();

            switch (bossIndex)
            {
                case 0:
                    GameCanvas.spawnPlayerBullet(2, x + 13, y - 25, 0, 0);
                    break;
                case 1:
                    GameCanvas.spawnPlayerBullet(2, x, y - 30, 0, 0);
                    break;
                case 2:
                    GameCanvas.spawnPlayerBullet(2, x, y - 37, 0, 0);
                    break;
                case 3:
                    GameCanvas.spawnPlayerBullet(2, x, y, 0, 0);
                    break;
                case 4:
                    GameCanvas.spawnPlayerBullet(2, x + 13, y - 25, 0, 0);
                    break;
            }
            active = false;
        }
    }

    /**
     * Depends on health alone, not on active, so it becomes true with the hit that deactivates the
     * boss and stays true after that.
     */
    public final boolean isDead()
    {
        if (health <= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
