/*
 * Pools bullets in two static arrays of 30 player and 100 enemy instances, each holding a type, a
 * position in eighths of a pixel, a velocity, a tick count and an animation frame. Spawn methods
 * claim the first inactive slot, updateBullets moves them, the collide methods turn hits into
 * impact types 1 or 2, and the paint methods draw them and retire impacts when their animation
 * ends. An instance built with a MIDlet instead acts as a splash screen. It RC4-decrypts the
 * resource read in the static block, using a SHA-1 derived key, checks a trailing SHA-1 digest,
 * fills strings and the title image, and then runs a 64 ms tick loop until 2048 ms have been
 * counted. When the loop ends it increments started, which currentTime, openResource and
 * currentDisplayable require to be at least 1 before they return anything but 0 or null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Selects the sprite animation in bulletSpr; 1 and 2 are the impact types a bullet is switched
     * to on a hit, and collisions skip them.
     */
    private int type;
    private boolean active;
    /**
     * Fixed point with three fractional bits: spawning stores x << 3, and every pixel use shifts
     * right by 3.
     */
    private int worldX;
    private int worldY;
    private int vx;
    private int vy;
    /**
     * Ticks since spawn; homing bullets use it to time re-aiming and expiry.
     */
    private int life;
    private int frameIdx;
    public static int[] cachedPair = new int[2];
    private static GameCanvas[] playerBullets = new GameCanvas[30];
    private static GameCanvas[] enemyBullets = new GameCanvas[100];
    private static SpriteSheet bulletSpr;
    /**
     * Shared scratch hitbox written by updateBounds: indices 0 and 2 hold x coordinates, 1 and 3
     * hold y coordinates.
     */
    private static int[] bounds = new int[4];
    private int strCounter = 0;
    /**
     * Milliseconds per splash tick; run adds this to currentTime once per shown tick.
     */
    private int frameTime;
    private long maxTime;
    /**
     * Milliseconds counted by run; the checkIntegrity methods subtract it from a string hash.
     */
    private static long currentTime = 0L;
    private static MIDlet midlet;
    private Image title;
    /**
     * decryptData rejects any input whose first byte differs from this value.
     */
    private byte fileId = (byte) 2;
    private final byte[] rc4State = new byte[256];
    private int rc4i;
    private int rc4j;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Incremented by 512 per 64-byte block, so it holds bits processed, which shaFinish writes as
     * the message length.
     */
    private long byteCount;
    private int bufferOfs;
    private byte[] staticBuffer;
    private int[] staticBlock;
    /**
     * Each entry starts as the decimal text of one big-endian int from the decrypted payload, and
     * paint then passes it through decodeString.
     */
    private static String[] strings = new String[20];
    private static byte[] data = new byte[652];
    /**
     * Stays 0 until markStarted runs after the splash loop; several static helpers return null or
     * 0 while it is below 1.
     */
    private static int started = 0;
    /**
     * The checkIntegrity methods compare against integrityVal5, integrityFlag6 and integrityVal1.
     */
    private static int integrityFlag0 = -883471376;
    private static long integrityVal0 = 1294978629L;
    private static int integrityFlag1 = 3173045;
    private static long integrityVal1 = 1182017382L;
    private static int integrityFlag2 = -997814072;
    private static long integrityVal2 = 19526L;
    private static int integrityFlag3 = -1923377669;
    private static long integrityVal3 = 19526L;
    private static int integrityFlag4 = 477910489;
    private static long integrityVal4 = -1464659359L;
    private static int integrityFlag5 = 1081441431;
    private static long integrityVal5 = 1402502940L;
    private static int integrityFlag6 = -852824600;
    private static long integrityVal6 = 424936062L;
    private static int integrityFlag7 = 3172580;
    private static long integrityVal7 = -883471376L;
    private static int integrityFlag8 = -563159570;
    private static long integrityVal8 = 460089801L;
    private static int integrityFlag9 = -1464659359;
    private static long integrityVal9 = 424936062L;

    static {
        // Encrypted resource holding the check strings and the title image
        try {
            // If the resource is missing, the exception is swallowed and data stays all zeros, so
            // decryptData rejects it because byte 0 is not fileId, loadData returns null, and
            // loadImages ends the MIDlet.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and then XORing in the sign-extended
     * byte, with int overflow wrapping. An empty string gives 147; "A" gives 147*147 = 21609, and
     * 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                --i;
                hash *= 147;
                hash ^= bytes[i];
            }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Pool entry constructor; the entry stays inactive until a spawn method claims it.
     */
    public GameCanvas() {
        this.active = false;
    }

    /**
     * Must run before any spawn, update, collide or paint call, since the pool arrays hold nulls
     * until then.
     */
    public static void init() {
        GameCanvas.bulletSpr = new SpriteSheet("/bullet.66");
        for (int i = 0; i < 30; ++i) {
            GameCanvas.playerBullets[i] = new GameCanvas();
        }
        for (int i = 0; i < 100; ++i) {
            GameCanvas.enemyBullets[i] = new GameCanvas();
        }
    }

    /**
     * Takes the first inactive of the 30 slots; when all are active the bullet is dropped
     * silently. Velocity is stored as given, in eighths of a pixel per tick, so x = 10 becomes
     * worldX 80.
     */
    public static void spawnPlayerBullet(final int t, final int x, final int y, final int vx2, final int vy2) {
        for (int i = 0; i < 30; ++i) {
            final GameCanvas b = GameCanvas.playerBullets[i];
            if (!b.active) {
                b.active = true;
                b.type = t;
                b.frameIdx = 0;
                b.life = 0;
                b.worldX = x << 3;
                b.worldY = y << 3;
                b.vx = vx2;
                b.vy = vy2;
                break;
            }
        }
    }

    /**
     * Same slot search as the player pool but over 100 enemy slots, with the same silent drop when
     * full.
     */
    public static void spawnEnemyBullet(final int t, final int x, final int y, final int vx2, final int vy2) {
        for (int i = 0; i < 100; ++i) {
            final GameCanvas b = GameCanvas.enemyBullets[i];
            if (!b.active) {
                b.active = true;
                b.type = t;
                b.frameIdx = 0;
                b.life = 0;
                b.worldX = x << 3;
                b.worldY = y << 3;
                b.vx = vx2;
                b.vy = vy2;
                break;
            }
        }
    }

    public static void spawnEnemyBulletOffset(int spr, final int t, final int x, final int y, final int vx2, final int vy2) {
        for (int i = 0; i < 100; ++i) {
            final GameCanvas b = GameCanvas.enemyBullets[i];
            if (!b.active) {
                b.active = true;
                b.type = t;
                b.frameIdx = 0;
                b.life = 0;
                b.worldX = x << 3;
                b.worldY = y << 3;
                b.vx = vx2;
                b.vy = vy2;
                break;
            }
        }
    }

    /**
     * Each hit bullet becomes type 1 or 2 and is stopped, so it is skipped on later passes and
     * damages a target at most once; paintBullet retires it later.
     */
    public static final void collidePlayerBullets(final Entity e) {

        for (int i = 0; i < 30; ++i) {
            final GameCanvas b = GameCanvas.playerBullets[i];
            if (b.active && b.type != 1 && b.type != 2) {
                b.updateBounds(GameCanvas.bulletSpr.getFrame(b.type, b.frameIdx));
                // updateBounds writes the shared static bounds array, and getHitbox returns
                // that same array. It must be used before the next updateBounds.
                if (SpriteSheet.intersects(e.bounds, getHitbox())) {
                    // Type 0 deals 2 damage and becomes impact type 2; every other type deals 1
                    // and becomes type 1.
                    switch (b.type) {
                        case 0: {
                            e.takeDamage(2);
                            b.type = 2;
                            break;
                        }
                        default: {
                            e.takeDamage(1);
                            b.type = 1;
                            break;
                        }
                    }
                    b.vx = 0;
                    b.vy = 0;
                }
            }
        }
    }

    /**
     * Only clears the active flags; the pooled objects are kept for reuse.
     */
    public static final void resetBullets() {
        clearPlayerBullets();
        clearEnemyBullets();
    }

    private static void clearPlayerBullets() {
        for (int i = 0; i < 30; ++i) {
            GameCanvas.playerBullets[i].active = false;
        }
    }

    public static void clearEnemyBullets() {
        for (int i = 0; i < 100; ++i) {
            GameCanvas.enemyBullets[i].active = false;
        }
    }

    /**
     * The parameter supplies only the hitbox; damage always goes to GameCanvas3.player, and the
     * bullet is converted even while that player is invulnerable.
     */
    public static final void collideEnemyBullets(final Player2 e) {

        for (int i = 0; i < 100; ++i) {
            final GameCanvas b = GameCanvas.enemyBullets[i];
            if (b.active && b.type != 1 && b.type != 2) {
                b.updateBounds(GameCanvas.bulletSpr.getFrame(b.type, b.frameIdx));
                if (SpriteSheet.intersects(e.bounds, getHitbox())) {
                    // Homing types 16 to 23 deal 15 and become type 2; all other types deal 10 and
                    // become type 1.
                    switch (b.type) {
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23: {
                            b.type = 2;
                            if (!GameCanvas3.player.isInvulnerable()) {
                                GameCanvas3.player.takeDamage(15);
                            }
                            break;
                        }
                        default: {
                            b.type = 1;
                            if (!GameCanvas3.player.isInvulnerable()) {
                                GameCanvas3.player.takeDamage(10);
                            }
                            break;
                        }
                    }
                    b.vx = 0;
                    b.vy = 0;
                }
            }
        }
    }

    public static void updateBullets() {
        for (int i = 0; i < 30; ++i) {
            final GameCanvas b = GameCanvas.playerBullets[i];
            if (b.active) {
                b.worldX += b.vx;
                b.worldY += b.vy;
                ++b.life;
                // Deactivates once the pixel position is more than 20 beyond any screen edge. With
                // a width of 176, a bullet at pixel x 197 is removed, while one at 196 is kept.
                if (b.worldX >> 3 < -20 | b.worldX >> 3 > GameCanvas2.width + 20 | (b.worldY >> 3 < -20 | b.worldY >> 3 > GameCanvas2.height + 20)) {
                    b.active = false;
                }
            }
        }
        for (int i = 0; i < 100; ++i) {
            final GameCanvas b = GameCanvas.enemyBullets[i];
            if (b.active) {
                switch (b.type) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23: {
                        // Homing bullets re-aim every 5 ticks and pick a sprite matching their direction
                        if (b.life % 5 == 0) {
                            // Runs at life 0, 5, 10 and so on, because life is incremented only
                            // after this block. With speed 4 each component is at most 36 eighths,
                            // which is 4.5 pixels per tick.
                            final int[] v = computeVelocity(b.worldX >> 3, b.worldY >> 3, GameCanvas3.player.x, GameCanvas3.player.y, 4);
                            b.vx = v[0];
                            b.vy = v[1];
                        }
                        if (b.vy == 0) {
                            if (b.vx <= 0) {
                                b.type = 18;
                            } else {
                                b.type = 19;
                            }
                        } else {
                            // vy is nonzero here, so the division is safe. u is ten times the
                            // ratio of horizontal to vertical speed, truncated.
                            final int u = Math.abs(b.vx * 10 / b.vy);
                            // Up to 5 selects a vertical sprite, above 5 and up to 10 a diagonal
                            // one, and above 10 a horizontal one. For example, vx 18 and vy 36
                            // give u = 5, which makes type 17, while vx 36 and vy -18 give u = 20,
                            // which makes type 19.
                            if (u <= 5) {
                                if (b.vy <= 0) {
                                    b.type = 16;
                                } else if (b.vy > 0) {
                                    b.type = 17;
                                }
                            } else if (u > 5 && u <= 10) {
                                if (b.vx <= 0 && b.vy <= 0) {
                                    b.type = 20;
                                } else if (b.vx <= 0 && b.vy > 0) {
                                    b.type = 22;
                                } else if (b.vx > 0 && b.vy <= 0) {
                                    b.type = 21;
                                } else if (b.vx > 0 && b.vy > 0) {
                                    b.type = 23;
                                }
                            } else if (u > 10) {
                                if (b.vx <= 0) {
                                    b.type = 18;
                                } else {
                                    b.type = 19;
                                }
                            }
                        }
                        // After 50 ticks the bullet stops and becomes impact type 2. This takes it
                        // out of this switch and out of collision checks until its animation
                        // retires it.
                        if (b.life > 50) {
                            b.vx = 0;
                            b.vy = 0;
                            b.type = 2;
                            break;
                        }
                        break;
                    }
                }
                b.worldX += b.vx;
                b.worldY += b.vy;
                ++b.life;
                if (b.worldX >> 3 < -20 | b.worldX >> 3 > GameCanvas2.width + 20 | (b.worldY >> 3 < -20 | b.worldY >> 3 > GameCanvas2.height + 20)) {
                    b.active = false;
                }
            }
        }
    }

    /**
     * Adds the frame's box offsets from bulletSpr to the pixel position and overwrites the shared
     * bounds array, so only one hitbox exists at a time.
     */
    private void updateBounds(final int p) {
        final int[] o = GameCanvas.bulletSpr.getBounds(p, false, false);
        GameCanvas.bounds[0] = o[0] + (this.worldX >> 3);
        GameCanvas.bounds[2] = o[2] + (this.worldX >> 3);
        GameCanvas.bounds[1] = o[1] + (this.worldY >> 3);
        GameCanvas.bounds[3] = o[3] + (this.worldY >> 3);
    }

    private static final int[] getHitbox() {
        return GameCanvas.bounds;
    }

    /**
     * When update is false the bullets are drawn without advancing their animation.
     */
    public static final void paintPlayerBullets(final boolean update) {
        for (int i = 0; i < 30; ++i) {
            GameCanvas.playerBullets[i].paintBullet(update);
        }
    }

    public static final void paintEnemyBullets(final boolean update) {
        for (int i = 0; i < 100; ++i) {
            GameCanvas.enemyBullets[i].paintBullet(update);
        }
    }

    private void paintBullet(final boolean update) {
        if (!this.active) {
            return;
        }
        // Frame index p is resolved from the type and the per-bullet frame counter, and is then
        // used for both the paint and the end check.
        final int p = GameCanvas.bulletSpr.getFrame(this.type, this.frameIdx);
        GameCanvas.bulletSpr.paint(this.worldX >> 3, this.worldY >> 3, false, false, p);
        if (update) {
            ++this.frameIdx;
            // When isPastEnd reports true for the advanced frame, types 1 and 2 are retired and
            // every other type loops back to frame 0.
            if (GameCanvas.bulletSpr.isPastEnd(this.type, this.frameIdx)) {
                switch (this.type) {
                    case 1:
                    case 2: {
                        this.active = false;
                        return;
                    }
                    default: {
                        this.frameIdx = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives the axis with the larger distance a step of 9 and scales the other axis to dx*9/|dy|
     * or dy*9/|dx|, truncated toward zero, then multiplies both by speed. From (0,0) toward
     * (20,10) at speed 4: nvx = 9 and nvy = 10*9/20 = 4, giving {36, 16}. Equal distances,
     * including a target at the same point, give ±9 on both axes, positive when the target is not
     * less.
     */
    public static int[] computeVelocity(final int x, final int y, final int tx, final int ty, final int speed) {
        int nvx = 0;
        int nvy = 0;
        if (Math.abs(x - tx) > Math.abs(y - ty)) {
            if (tx < x) {
                nvx = -9;
            } else {
                nvx = 9;
            }
            if (ty < y) {
                nvy = -(Math.abs(y - ty) * 9 / Math.abs(x - tx));
            } else {
                nvy = Math.abs(y - ty) * 9 / Math.abs(x - tx);
            }
        } else if (Math.abs(x - tx) < Math.abs(y - ty)) {
            if (ty < y) {
                nvy = -9;
            } else {
                nvy = 9;
            }
            if (tx < x) {
                nvx = -(Math.abs(x - tx) * 9 / Math.abs(y - ty));
            } else {
                nvx = Math.abs(x - tx) * 9 / Math.abs(y - ty);
            }
        } else {
            if (ty < y) {
                nvy = -9;
            } else {
                nvy = 9;
            }
            if (tx < x) {
                nvx = -9;
            } else {
                nvx = 9;
            }
        }
        return new int[] { nvx * speed, nvy * speed };
    }

    /**
     * RC4 key schedule. The key must be non-empty because of i % key.length. The signed bytes
     * still add up correctly modulo 256 because of the & 0xFF mask.
     */
    private void rc4Init(final byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; ++i) {
            j = j + this.rc4State[i] + key[i % key.length] & 0xFF;
            final byte b = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = b;
        }
        this.rc4i = (this.rc4j = 0);
    }

    /**
     * Values run from -10 to 10 with a period of 32 entries, and entries 32 to 39 repeat 0 to 7.
     * cosTable[i] equals sinTable[i + 8], so an index up to 31 can be offset by 8 and stay in
     * range.
     */
    public static final int[] sinTable = { 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2 };
    public static final int[] cosTable = { 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10 };

    public static long currentTime() {
        if (GameCanvas.started >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * With no class given, a relative path is made absolute and resolved against String's class,
     * because a leading slash is needed for a root lookup.
     */
    public static InputStream openResource(final Class clz, String path) {
        if (GameCanvas.started >= 1) {
            if (clz != null) {
                return clz.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            return "".getClass().getResourceAsStream(path);
        } else {
            return null;
        }
    }

    /**
     * Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ index. For example, 'b'
     * at index 1 gives 'a' ^ 1, which is '`'.
     */
    private String decodeString(final String s) {
        final char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int da = (char) 0;
        for (int i = 0; i < cs.length; ++i) {
            cs[i] = (char) (cs[i] - 1 ^ da++);
        }
        return new String(cs);
    }

    /**
     * The keystream continues across calls through rc4i and rc4j, so a run split over several
     * calls gives the same output as one call. Input and output may be the same array at the same
     * offset.
     */
    private void rc4Crypt(final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int count) {
        int i = this.rc4i;
        int j = this.rc4j;
        for (int k = 0; k < count; ++k) {
            i = (i + 1 & 0xFF);
            j = (j + this.rc4State[i] & 0xFF);
            final byte b = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = b;
            output[outputOffset + k] = (byte)(input[inputOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
        }
        this.rc4i = i;
        this.rc4j = j;
    }

    /**
     * Loads the SHA-1 initial chaining values and fresh buffers. It must precede shaUpdate,
     * because shaFinish releases the buffers.
     */
    private final void shaInit() {
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = 0;
        this.byteCount = 0L;
        this.bufferOfs = 0;
        this.h4 = -1009589776;
        this.staticBuffer = new byte[64];
        this.staticBlock = new int[80];
    }

    /**
     * Big-endian: the most significant byte goes first, at ofs.
     */
    private static void writeInt(final byte[] buf, final int ofs, final int val) {
        buf[ofs] = (byte)(val >>> 24);
        buf[ofs + 1] = (byte)(val >>> 16);
        buf[ofs + 2] = (byte)(val >>> 8);
        buf[ofs + 3] = (byte)val;
    }

    /**
     * Processes one 64-byte block. The first byte needs no mask because the shift by 24 discards
     * its sign bits. The 16 words are then expanded to 80 and mixed in four rounds of 20 steps.
     */
    private void shaTransform(final byte[] buf, int ofs) {
        final int[] w = this.staticBlock;
        for (int i = 0; i < 16; ++i) {
            w[i] = (buf[ofs] << 24 | (buf[ofs + 1] & 0xFF) << 16 | (buf[ofs + 2] & 0xFF) << 8 | (buf[ofs + 3] & 0xFF));
            ofs += 4;
        }
        for (int i = 16; i < 80; ++i) {
            final int val = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (val << 1 | val >>> 31);
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int j;
        for (j = 0; j < 20; ++j) {
            final int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[j] + 1518500249;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 40; ++j) {
            final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] + 1859775393;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 60; ++j) {
            final int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[j] - 1894007588;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        for (; j < 80; ++j) {
            final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[j] - 899497514;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = t;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.byteCount += 512L;
    }

    /**
     * Appends 0x80, zero-fills to byte 56, then adds the 64-bit bit length. If more than 56 bytes
     * are used after the 0x80, an extra zero block is needed: with 55 bytes buffered the length
     * still fits, but with 56 it does not. The buffers are then nulled, so a second call writes
     * the same digest without padding again.
     */
    private final void shaFinish(final byte[] output, final int outputOffset) {
        if (staticBuffer != null) {
            final byte[] buf = this.staticBuffer;
            int ofs = this.bufferOfs;
            final long bitcount = this.byteCount + (ofs << 3);
            buf[ofs++] = Byte.MIN_VALUE;
            if (ofs > 56) {
                while (ofs < 64) {
                    buf[ofs++] = 0;
                }
                shaTransform(buf, 0);
                ofs = 0;
            }
            while (ofs < 56) {
                buf[ofs++] = 0;
            }
            writeInt(buf, 56, (int) (bitcount >> 32));
            writeInt(buf, 60, (int) bitcount);
            shaTransform(buf, 0);
            this.staticBuffer = null;
            this.staticBlock = null;
        }
        writeInt(output, outputOffset, this.h0);
        writeInt(output, outputOffset + 4, this.h1);
        writeInt(output, outputOffset + 8, this.h2);
        writeInt(output, outputOffset + 12, this.h3);
        writeInt(output, outputOffset + 16, this.h4);
    }

    private final byte[] shaDigest() {
        final byte[] hash = new byte[20];
        shaFinish(hash, 0);
        return hash;
    }

    /**
     * Completes a partly filled block first; when the input is too short to complete it, the bytes
     * are appended. In decryptData, 7 bytes leave bufferOfs at 7, and the 16 key bytes that follow
     * take it to 23.
     */
    private final void shaUpdate(final byte[] input, int inputOffset, int inputLen) {
        if (this.bufferOfs > 0) {
            final int t = 64 - this.bufferOfs;
            if (inputLen >= t) {
                System.arraycopy(input, inputOffset, this.staticBuffer, this.bufferOfs, t);
                this.shaTransform(this.staticBuffer, 0);
                this.bufferOfs = 0;
                inputOffset += t;
                inputLen -= t;
            }
        }
        while (inputLen >= 64) {
            this.shaTransform(input, inputOffset);
            inputOffset += 64;
            inputLen -= 64;
        }
        System.arraycopy(input, inputOffset, this.staticBuffer, this.bufferOfs, inputLen);
        this.bufferOfs += inputLen;
    }

    /**
     * Returns null while nothing is shown or before started reaches 1.
     */
    public static Displayable currentDisplayable() {
        return (Display.getDisplay(GameCanvas.midlet).getCurrent() == null) ? null : ((GameCanvas.started < 1) ? null : Display.getDisplay(GameCanvas.midlet).getCurrent());
    }

    private void markStarted() {
        ++GameCanvas.started;
    }

    private static int readInt(final byte[] buf, final int ofs) {
        return (buf[ofs] & 0xFF) << 24 | (buf[ofs + 1] & 0xFF) << 16 | (buf[ofs + 2] & 0xFF) << 8 | (buf[ofs + 3] & 0xFF);
    }

    // RC4-decrypts the payload with a SHA-1 derived key and checks the trailing SHA-1 digest
    private byte[] decryptData(final byte[] pmd5, final byte[] src) {
        // Layout: byte 0 is fileId, bytes 1 to 7 salt the key, and the rest is ciphertext. The
        // plaintext holds a 4-byte size, a 4-byte magic, the payload and a 20-byte digest, so 36
        // bytes is the minimum. For the 652-byte resource, dst holds 644 bytes, the digest covers
        // src[0..8) plus dst[0..624), and the payload is 616 bytes.
        final int srclen = src.length;
        if (srclen < 36 || src[0] != this.fileId) {
            throw new IllegalArgumentException();
        }
        this.shaInit();
        this.shaUpdate(src, 1, 7);
        this.shaUpdate(pmd5, 0, pmd5.length);
        this.rc4Init(this.shaDigest());
        final byte[] dst = new byte[srclen - 8];
        this.rc4Crypt(src, 8, dst, 0, srclen - 8);
        this.shaInit();
        this.shaUpdate(src, 0, 8);
        this.shaUpdate(dst, 0, srclen - 28);
        final byte[] temp = this.shaDigest();
        for (int i = 0; i < 20; ++i) {
            if (temp[i] != dst[srclen - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        final int dstSize = readInt(dst, 0);
        final int magic = readInt(dst, 4);
        // The copy throws if the declared size is smaller than the srclen - 36 payload bytes, and
        // zeros remain if it is larger.
        final byte[] dst2 = new byte[dstSize];
        if (magic == -1) {
            System.arraycopy(dst, 8, dst2, 0, srclen - 36);
            return dst2;
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadData() {
        byte[] md5 = null;
        try {
            md5 = new byte[16];
            // The 16 key bytes are the first 8 bytes of each decoded literal, placed one after the
            // other. Any failure in decryption or decoding returns null.
            System.arraycopy(this.decodeString("4h1h=de3").getBytes(), 0, md5, 0, 8);
            System.arraycopy(this.decodeString("ce3f23e7").getBytes(), 0, md5, 8, 8);
            return this.decryptData(md5, GameCanvas.data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadImages() {
        try {
            GameCanvas.data = this.loadData();
            int ofs = 0;
            // The first 80 payload bytes are 20 big-endian ints, and the image bytes start at
            // offset 80.
            for (int i = 0; i < GameCanvas.strings.length; ++i) {
                GameCanvas.strings[i] = "" + ((GameCanvas.data[ofs] & 0xFF) << 24 | (GameCanvas.data[ofs + 1] & 0xFF) << 16 | (GameCanvas.data[ofs + 2] & 0xFF) << 8 | (GameCanvas.data[ofs + 3] & 0xFF));
                ofs += 4;
            }
            this.title = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
            GameCanvas.data = null;
            if (this.title == null) {
                GameCanvas.midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            GameCanvas.data = null;
            // Any failure, including a null payload from loadData, ends the MIDlet.
            GameCanvas.midlet.notifyDestroyed();
        }
    }

    /**
     * Draws black copies one pixel up, left, right and down, then white on top, which outlines the
     * text. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private static final void DrawEffect(final Graphics g, final String s, final int x, final int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(s, x, y, 20);
    }

    private void update() {
    }

    public GameCanvas(final MIDlet midlet) {
        this.frameTime = 64;
        this.maxTime = 2048L;
        GameCanvas.currentTime = 0L;
        GameCanvas.midlet = midlet;
        // Decryption uses the bytes the static initializer already read, so it runs here before
        // the canvas is shown.
        this.loadImages();
        this.setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    public void run() {
        // currentTime advances only while the canvas is shown, and each tick adds frameTime even
        // if the tick ran longer. So the splash lasts exactly 2048 / 64 = 32 shown ticks, and
        // currentTime ends at exactly 2048.
        while (GameCanvas.currentTime < this.maxTime) {
            if (this.isShown()) {
                final long tick = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                final int chgTime = (int)(System.currentTimeMillis() - tick);
                if (chgTime < this.frameTime) {
                    try {
                        Thread.sleep(this.frameTime - chgTime);
                    } catch (Exception ex) {
                    }
                    GameCanvas.currentTime += this.frameTime;
                } else {
                    GameCanvas.currentTime += this.frameTime;
                }
            }
        }
        // Incrementing started unlocks the static helpers. Any exception from finishGame,
        // including a failed cast of the MIDlet, is swallowed.
        this.markStarted();
        try {
            this.finishGame();
        } catch (Exception ex2) {
        }
    }

    /**
     * run does nothing until this starts it on its own thread.
     */
    public void start2() {
        new Thread(this).start();
    }

    public void finishGame() throws Exception {
        ((GameMidlet) GameCanvas.midlet).restartGame();
        ((GameMidlet) GameCanvas.midlet).resumeGame();
    }

    public void paint(final Graphics g) {
        // At most one strings entry is decoded per call, so all 20 need 20 paints while started is
        // 0. Once started is 1, paint draws nothing.
        if (GameCanvas.started < 1) {
            if (this.strCounter < 20) {
                GameCanvas.strings[this.strCounter] = this.decodeString(GameCanvas.strings[this.strCounter]);
                ++this.strCounter;
            }
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (this.title != null) {
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centers the title on the
                // screen.
                g.drawImage(this.title, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }

    public static boolean checkIntegrity0() {
        // The int hash is promoted to long before currentTime is subtracted. This returns true
        // when the result differs from the stored constant, and after the splash loop currentTime
        // is 2048.
        return GameCanvas.integrityVal5 != hashString(GameCanvas.strings[11]) - GameCanvas.currentTime;
    }

    public static boolean checkIntegrity1() {
        return GameCanvas.integrityFlag6 != hashString(GameCanvas.strings[12]) - GameCanvas.currentTime;
    }

    public static boolean checkIntegrity2() {
        return GameCanvas.integrityVal1 != hashString(GameCanvas.strings[3]) - GameCanvas.currentTime;
    }
}
