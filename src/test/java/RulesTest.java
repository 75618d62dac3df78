/*
 * Checks single rules of the game by calling its methods directly, many by name through
 * reflection, without going through screens and menus. Every test starts from a fresh boot plus
 * the two loading frames that build the player and the pools. The player and enemy sprites are
 * then loaded, bullets reset, enemies deactivated and every pickup cleared, so each pool starts
 * empty. The pixel, tick and score numbers in the asserts are what the game's tables give for
 * those inputs. Tests that change static state restore it so that later tests start from the
 * defaults.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths the jobs rest on. */
class RulesTest extends GameHarness {
    /**
     * These are read once per test, after the resets in loaded(), so the assertions look at the
     * slots the game's methods fill.
     */
    Player2 player;
    Object[] playerBullets;
    Object[] enemyBullets;
    Object[] enemies;
    Object[] pickups;

    /** The loading screen builds the player and the pools; the battle loader adds the sprites. */
    @BeforeEach
    void loaded() throws Exception {
        // These two frames are the loading screen's build steps.
        frames(2);
        player = GameCanvas3.player;
        // The sprites are loaded as the battle load does, since collisions below need their boxes.
        player.loadSprite();
        Enemy.loadSprites();
        GameCanvas.resetBullets();
        Enemy.deactivateAll();
        playerBullets = (Object[]) get(GameCanvas.class, "playerBullets");
        enemyBullets = (Object[]) get(GameCanvas.class, "enemyBullets");
        enemies = (Object[]) get(Enemy.class, "pool");
        pickups = (Object[]) get(Pickup.class, "pool");
        for (Object pickup : pickups) set(pickup, "active", false);
    }

    /**
     * Turns a key code into the bit mask that latchKeys stores.
     */
    static int mapKeyBits(int code) throws Exception {
        return (Integer) call(GameCanvas3.class, null, "mapKeyBits", code);
    }

    @Test
    void keysTurnAQuarterThenBecomeBits() throws Exception {
        // Each pair is input and expected output: the four arrows and the keypad digits 2, 4, 8
        // and 6 turn a quarter, letter codes map onto keypad digits, and '5', 5 and 6 pass
        // unchanged.
        int[][] turned = {{1, 3}, {2, 4}, {3, 2}, {4, 1}, {'2', '4'}, {'4', '8'}, {'8', '6'}, {'6', '2'},
                {116, '4'}, {121, '4'}, {98, '6'}, {118, '6'}, {100, '8'}, {102, '8'}, {106, '2'}, {107, '2'},
                {'5', '5'}, {5, 5}, {6, 6}};
        for (int[] key : turned) assertEquals(key[1], call(GameCanvas3.class, null, "mapKeyCode", key[0]));
        // Codes 1 to 6 give bits 0 to 5, '0' gives bit 7, '5' bit 12, '9' bit 16, '*' bit 17 and
        // '#' bit 18; 7 and 21 give nothing, and 261 maps like 5.
        int[][] bits = {{1, 1}, {2, 2}, {3, 4}, {4, 8}, {5, 16}, {6, 32}, {'0', 128}, {'5', 4096}, {'9', 65536},
                {'*', 131072}, {'#', 262144}, {7, 0}, {256 + 5, 16}, {21, 0}};
        for (int[] key : bits) assertEquals(key[1], mapKeyBits(key[0]));
        // Mode 101 makes 21 the Back bit (32), and mode 107 makes 22 that bit; the finally block
        // restores mode 1 for the other tests.
        try {
            GameCanvas2.mode = 101;
            assertEquals(32, mapKeyBits(21));
            assertEquals(0, mapKeyBits(22));
            GameCanvas2.mode = 107;
            assertEquals(32, mapKeyBits(22));
        } finally {
            GameCanvas2.mode = 1;
        }
    }

    @Test
    void keysLatchForOneFrameAndStayHeldUntilReleased() throws Exception {
        // isPressed is true only in the frame latched right after a press, while isHeld lasts
        // until a release is latched.
        game.keyPressed(FIRE);
        latchKeys();
        assertTrue(isPressed(16));
        assertTrue(GameCanvas3.isHeld(16));
        latchKeys();
        assertFalse(isPressed(16));
        assertTrue(GameCanvas3.isHeld(16));
        game.keyReleased(FIRE);
        latchKeys();
        assertFalse(GameCanvas3.isHeld(16));
        // A press and release between two latches still counts as pressed for one frame, but never
        // as held; clearHeldKeys drops held keys at once.
        game.keyPressed(FIRE);
        game.keyReleased(FIRE);
        latchKeys();
        assertTrue(isPressed(16));
        assertFalse(GameCanvas3.isHeld(16));
        game.keyPressed(FIRE);
        latchKeys();
        GameCanvas3.clearHeldKeys();
        assertFalse(GameCanvas3.isHeld(16));
    }

    static boolean isPressed(int mask) throws Exception {
        return (Boolean) call(GameCanvas3.class, null, "isPressed", mask);
    }

    @Test
    void aimedVelocityAndHomingRetarget() throws Exception {
        // The longer axis gets 9 per speed unit and the shorter a smaller share, e.g. (0,0) to
        // (100,50) at speed 4 gives 36 and 16; identical points give (9, 9).
        assertArrayEquals(new int[] {36, 16}, GameCanvas.computeVelocity(0, 0, 100, 50, 4));
        assertArrayEquals(new int[] {-36, -16}, GameCanvas.computeVelocity(100, 50, 0, 0, 4));
        assertArrayEquals(new int[] {-2, -9}, GameCanvas.computeVelocity(0, 0, -30, -100, 1));
        assertArrayEquals(new int[] {-9, 9}, GameCanvas.computeVelocity(5, 5, 0, 10, 1));
        assertArrayEquals(new int[] {9, 9}, GameCanvas.computeVelocity(5, 5, 5, 5, 1));

        // With the player at (300, 200), bullet type 16 aims on its first update: from (100, 0) it
        // turns into type 23 at 36, 36, and from (100, 200) into type 19 at 36, 0.
        player.x = 300;
        player.y = 200;
        GameCanvas.spawnEnemyBullet(16, 100, 0, 0, 0);
        GameCanvas.spawnEnemyBullet(16, 100, 200, 0, 0);
        GameCanvas.updateBullets();
        Object diagonal = enemyBullets[0];
        Object level = enemyBullets[1];
        assertEquals(36, intOf(diagonal, "vx"));
        assertEquals(36, intOf(diagonal, "vy"));
        assertEquals(23, intOf(diagonal, "type"));
        assertEquals(36, intOf(level, "vx"));
        assertEquals(0, intOf(level, "vy"));
        assertEquals(19, intOf(level, "type"));
        for (int i = 0; i < 4; i++) GameCanvas.updateBullets();
        // World coordinates are pixels shifted left by 3, so putting the player at the bullet's
        // pixel x makes the 6th update retarget it straight down as type 17.
        player.x = intOf(diagonal, "worldX") >> 3;
        assertEquals(23, intOf(diagonal, "type"));
        GameCanvas.updateBullets();
        assertEquals(0, intOf(diagonal, "vx"));
        assertEquals(36, intOf(diagonal, "vy"));
        assertEquals(17, intOf(diagonal, "type"));
        // The level bullet turns into type 2 on its 52nd update, stops in x and stays active.
        for (int i = 0; i < 45; i++) GameCanvas.updateBullets();
        assertNotEquals(2, intOf(level, "type"));
        GameCanvas.updateBullets();
        assertEquals(2, intOf(level, "type"));
        assertEquals(0, intOf(level, "vx"));
        assertTrue((Boolean) get(level, "active"));
    }

    @Test
    void sheetBoxesFlipAboutTheAnchorAndPointsOutOfRangeAreMinusOne() {
        // Each expected array is a frame's box; a horizontal flip mirrors x about the anchor, so
        // -3..4 becomes -4..3, and a vertical flip does the same for y.
        SpriteSheet sheet = new SpriteSheet("/flip.66");
        assertArrayEquals(new int[] {-3, -5, 4, 6}, sheet.getBounds(0, false, false));
        assertArrayEquals(new int[] {-4, -5, 3, 6}, sheet.getBounds(0, true, false));
        assertArrayEquals(new int[] {-3, -6, 4, 5}, sheet.getBounds(0, false, true));
        assertArrayEquals(new int[] {-7, -9, 1, 2}, sheet.getExtents(0, true, true));
        // Out-of-range animation or frame indices give -1; isPastEnd is true at index 2 of
        // animation 0.
        assertEquals(1, sheet.getFrame(0, 1));
        assertEquals(-1, sheet.getFrame(0, 2));
        assertEquals(-1, sheet.getFrame(1, 0));
        assertEquals(-1, sheet.getFrame(-1, 0));
        assertFalse(sheet.isPastEnd(0, 1));
        assertTrue(sheet.isPastEnd(0, 2));
        // A missing resource fails with a NullPointerException on the first getFrame.
        assertThrows(NullPointerException.class, () -> new SpriteSheet("/missing.66").getFrame(0, 0));
    }

    /** A stream from a compressed jar entry hands its bytes over a few hundred at a time. */
    @Test
    void aSheetReadsItsWholeImageFromAStreamThatDeliversItInPieces() throws Exception {
        // Random noise keeps the PNG from compressing small, so the inflater hands it over in
        // several reads.
        BufferedImage noise = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 1600; i++) noise.setRGB(i % 40, i / 40, random.nextInt(0x1000000));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // The sheet is deflated: seven leading bytes, the PNG length as a short, then the PNG;
        // openResource is stubbed to return it through an inflater.
        DataOutputStream sheet = new DataOutputStream(new DeflaterOutputStream(packed));
        sheet.write(new byte[] {1, 0, 0, 0, 0, 0, 0});
        sheet.writeShort(png.size());
        png.writeTo(sheet);
        sheet.close();
        protection.when(() -> GameCanvas.openResource(any(), eq("/packed.66")))
                .thenReturn(new InflaterInputStream(new ByteArrayInputStream(packed.toByteArray())));
        Image image = (Image) get(new SpriteSheet("/packed.66"), "sheetImage");
        int[] rgb = new int[1600];
        // MicroEmulator waits for ever on the pixels of a PNG that fails to decode.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> image.getRGB(rgb, 0, 40, 0, 0, 40, 40));
        // The last pixel matches only if SpriteSheet kept reading until the whole PNG arrived.
        assertEquals(noise.getRGB(39, 39), rgb[1599]);
    }

    @Test
    void boxesThatTouchIntersect() {
        int[] box = {0, 0, 10, 10};
        // Boxes sharing only the corner at (10, 10) intersect, while a one-pixel gap on any side
        // does not.
        assertTrue(SpriteSheet.intersects(box, new int[] {10, 10, 20, 20}));
        assertFalse(SpriteSheet.intersects(box, new int[] {11, 0, 20, 10}));
        assertFalse(SpriteSheet.intersects(box, new int[] {-10, 0, -1, 10}));
        assertFalse(SpriteSheet.intersects(box, new int[] {0, 11, 10, 20}));
        assertFalse(SpriteSheet.intersects(box, new int[] {0, -10, 10, -1}));
    }

    @Test
    void stageLayersScrollAtTheirSpeedsAndWrapByAWidth() throws Exception {
        // Each scroll moves layer 1 by 2 and layer 2 by 4, with layer 0 fixed: -160 and -320 after
        // 80 scrolls.
        Stage stage = new Stage(0);
        int[] offsets = (int[]) get(stage, "layerOffsets");
        for (int i = 0; i < 80; i++) stage.scroll(true);
        assertArrayEquals(new int[] {0, -160, -320}, offsets);
        // On the 81st scroll layer 2 would reach -324 and gets 320 added, giving -4; scroll(false)
        // changes nothing.
        stage.scroll(true);
        assertArrayEquals(new int[] {0, -162, -4}, offsets);
        stage.scroll(false);
        assertArrayEquals(new int[] {0, -162, -4}, offsets);
    }

    @Test
    void bulletPoolTakesTheFirstFreeSlotDropsWhenFullAndFreesOffScreen() throws Exception {
        // There are 30 slots, so the 31st spawn is dropped, and a freed slot, here 7, is taken by
        // the next spawn, storing x 50 as world x 400.
        for (int i = 0; i < 31; i++) GameCanvas.spawnPlayerBullet(24, 100, 100, 0, 0);
        assertEquals(30, active(playerBullets));
        set(playerBullets[7], "active", false);
        GameCanvas.spawnPlayerBullet(25, 50, 60, 0, 0);
        assertEquals(25, intOf(playerBullets[7], "type"));
        assertEquals(50 << 3, intOf(playerBullets[7], "worldX"));

        GameCanvas.resetBullets();
        // A bullet at width plus 20 stays after the update, while one at width plus 21, one at y
        // -21 and a player bullet moving past width plus 20 are freed.
        GameCanvas.spawnEnemyBullet(3, GameCanvas2.width + 20, 100, 0, 0);
        GameCanvas.spawnEnemyBullet(3, GameCanvas2.width + 21, 100, 0, 0);
        GameCanvas.spawnEnemyBullet(3, 100, -21, 0, 0);
        GameCanvas.spawnPlayerBullet(24, GameCanvas2.width + 17, 100, 36, 0);
        GameCanvas.updateBullets();
        assertEquals(1, active(enemyBullets));
        assertEquals(0, active(playerBullets));
    }

    @Test
    void pickupPoolTakesTheFirstFreeSlotDropsWhenFullAndFreesOffScreen() throws Exception {
        // There are ten pickup slots; the 11th spawn is dropped and the freed slot 4 is reused.
        for (int i = 0; i < 11; i++) Pickup.spawn(0, 100, 100, 0, 0);
        assertEquals(10, active(pickups));
        set(pickups[4], "active", false);
        Pickup.spawn(3, 7, 8, 0, 0);
        assertEquals(3, intOf(pickups[4], "itemType"));

        for (Object pickup : pickups) set(pickup, "active", false);
        // Both start below the screen and move by 5 in y; the one from height plus 15 stays
        // active, the one from height plus 16 is freed.
        Pickup.spawn(1, 100, GameCanvas2.height + 15, 0, 5);
        Pickup.spawn(1, 100, GameCanvas2.height + 16, 0, 5);
        Pickup.moveAll();
        assertTrue((Boolean) get(pickups[0], "active"));
        assertFalse((Boolean) get(pickups[1], "active"));
    }

    @Test
    void aPickupGrantsItsPowerupOnce() throws Exception {
        // reset and one update place the player, so a type 2 pickup spawned there is collected at
        // once, giving weapon 1 and freeing its slot.
        player.reset();
        player.update();
        Pickup.spawn(2, player.x, player.y, 0, 0);
        Pickup.collectItems(player);
        assertEquals(1, intOf(player, "weapon"));
        assertEquals(0, active(pickups));
    }

    @Test
    void waveEnemiesEnterStaggeredAndFireOnTheirCadence() throws Exception {
        // Wave 18 spawns three enemies at width plus 35, with delays of 0, 10 and 20 updates; each
        // moves 4 left per update once its delay has run out.
        Enemy.spawnWave(18);
        assertEquals(3, active(enemies));
        assertEquals(10, intOf(enemies[1], "delayTicks"));
        assertEquals(20, intOf(enemies[2], "delayTicks"));
        for (int i = 0; i < 10; i++) Enemy.updateAll();
        assertEquals(GameCanvas2.width + 35 - 10 * 4, intOf(enemies[0], "x"));
        assertEquals(GameCanvas2.width + 35, intOf(enemies[1], "x"));
        Enemy.updateAll();
        assertEquals(GameCanvas2.width + 35 - 4, intOf(enemies[1], "x"));
        // Wave 99 adds no enemy here.
        Enemy.spawnWave(99);
        assertEquals(3, active(enemies));

        Enemy.deactivateAll();
        GameCanvas.resetBullets();
        // Only the first two slots stay active, moved to x 250; ten updates pass before the first
        // bullet, type 7, and after ten more there are three, the third of type 3.
        Enemy.spawnWave(65);
        Enemy.spawnWave(1);
        set(enemies[0], "x", 250);
        set(enemies[1], "x", 250);
        set(enemies[2], "active", false);
        for (int i = 0; i < 9; i++) Enemy.updateAll();
        assertEquals(0, active(enemyBullets));
        Enemy.updateAll();
        assertEquals(1, active(enemyBullets));
        assertEquals(7, intOf(enemyBullets[0], "type"));
        for (int i = 0; i < 10; i++) Enemy.updateAll();
        assertEquals(3, active(enemyBullets));
        assertEquals(3, intOf(enemyBullets[2], "type"));
    }

    @Test
    void enemiesLeaveBeyondTheDespawnBandAndDieForTheirScore() throws Exception {
        // At x -27 an enemy is past the despawn band and is freed on update without scoring;
        // killing the other two adds 100, and damaging a dead enemy adds nothing.
        Enemy.spawnWave(17);
        set(enemies[0], "x", -27);
        Enemy.updateAll();
        assertFalse((Boolean) get(enemies[0], "active"));
        int score = player.score;
        Enemy.damageAll(10);
        assertEquals(0, active(enemies));
        assertEquals(score + 100, player.score);
        ((Enemy) enemies[1]).takeDamage(1);
        assertEquals(score + 100, player.score);
    }

    @Test
    void bulletHitsDamageByTypeAndAnInvulnerablePlayerStillStopsThem() throws Exception {
        // Bullets of types 0 and 24 hit the enemy in one update: health from 8 to 5, and the
        // bullets turn into types 2 and 1.
        Enemy.spawnWave(65);
        set(enemies[0], "x", 207);
        set(enemies[0], "y", 100);
        GameCanvas.spawnPlayerBullet(0, 200, 100, 0, 0);
        GameCanvas.spawnPlayerBullet(24, 200, 100, 0, 0);
        Enemy.updateAll();
        assertEquals(8 - 2 - 1, intOf(enemies[0], "health"));
        assertEquals(2, intOf(playerBullets[0], "type"));
        assertEquals(1, intOf(playerBullets[1], "type"));

        // Two enemy bullets on the player: the first costs 15 health, and the second is blocked by
        // invulnerability yet still turns into type 1.
        player.reset();
        player.update();
        GameCanvas.spawnEnemyBullet(16, player.x, player.y, 0, 0);
        GameCanvas.spawnEnemyBullet(3, player.x, player.y, 0, 0);
        GameCanvas.collideEnemyBullets(player);
        assertEquals(85, player.health);
        assertEquals(2, intOf(enemyBullets[0], "type"));
        assertEquals(1, intOf(enemyBullets[1], "type"));
    }

    @Test
    void aHitGivesTenTicksOfInvulnerabilityAndALethalOneNone() throws Exception {
        // The second hit falls in the invulnerable window and costs nothing; the window ends on
        // the 10th update.
        player.reset();
        player.takeDamage(10);
        assertEquals(90, player.health);
        player.takeDamage(10);
        assertEquals(90, player.health);
        for (int i = 0; i < 9; i++) player.update();
        assertTrue(player.isInvulnerable());
        player.update();
        assertFalse(player.isInvulnerable());
        // A lethal hit kills without leaving the player invulnerable, and one enemy bullet slot is
        // active afterwards.
        player.takeDamage(95);
        assertFalse(player.alive);
        assertFalse(player.isInvulnerable());
        assertEquals(1, active(enemyBullets));
    }

    @Test
    void powerupsRefreshSideGunTimersAndWidenTheMainGun() throws Exception {
        // Column 0 of each bulletTable row is that side gun's timer; zeroing them, and fireDelay,
        // makes the counts below start from nothing.
        int[][] sideGuns = (int[][]) get(Player2.class, "bulletTable");
        for (int[] gun : sideGuns) gun[0] = 0;
        player.reset();
        set(player, "fireDelay", 0);
        // After 10 updates side gun 1 has 190 left of 200; the main gun has fired 12 type 24
        // bullets and the side gun one type 18 bullet.
        player.grantPowerup(1);
        player.grantPowerup(3);
        player.grantPowerup(7);
        for (int i = 0; i < 10; i++) player.update();
        assertEquals(190, sideGuns[1][0]);
        int main = 0;
        int side = 0;
        for (Object b : playerBullets) {
            if (!(Boolean) get(b, "active")) continue;
            if (intOf(b, "type") == 24) main++;
            if (intOf(b, "type") == 18) side++;
        }
        assertEquals(4 * 3, main);
        assertEquals(1, side);
        // A second grant resets the timer to 200 rather than adding; reset drops the weapon, and
        // the timer is zeroed so that it does not carry into other tests.
        player.grantPowerup(1);
        assertEquals(200, sideGuns[1][0]);
        player.reset();
        assertEquals(0, intOf(player, "weapon"));
        sideGuns[1][0] = 0;
    }

    @Test
    void bossRetreatsInThenBouncesAndPaysOnDeath() throws Exception {
        // Boss 0 starts with 100 health and keeps state 0 for 48 updates, entering to x width
        // minus 100.
        BossSprite boss = new BossSprite(0);
        assertEquals(100, intOf(boss, "health"));
        int updates = 0;
        while ((Byte) get(boss, "state") == 0) {
            boss.update();
            updates++;
        }
        assertEquals(48, updates);
        assertEquals(GameCanvas2.width - 100, intOf(boss, "x"));
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Over 150 updates it bounces between about centerX and width, overshooting by less than
        // 3, and fires.
        for (int i = 0; i < 150; i++) {
            boss.update();
            min = Math.min(min, intOf(boss, "x"));
            max = Math.max(max, intOf(boss, "x"));
        }
        assertTrue(min <= GameCanvas2.centerX && min > GameCanvas2.centerX - 3);
        assertTrue(max >= GameCanvas2.width && max < GameCanvas2.width + 3);
        assertTrue(active(enemyBullets) > 0);

        // The 100th point of damage kills it: 1000 points, enemy bullets cleared, the boss
        // deactivated; damage after death scores nothing and leaves the player bullet count
        // unchanged.
        int score = player.score;
        boss.takeDamage(99);
        assertFalse(boss.isDead());
        boss.takeDamage(1);
        assertTrue(boss.isDead());
        assertEquals(score + 1000, player.score);
        assertEquals(0, active(enemyBullets));
        assertFalse((Boolean) get(boss, "active"));
        int drops = active(playerBullets);
        boss.takeDamage(2);
        assertEquals(score + 1000, player.score);
        assertEquals(drops, active(playerBullets));
    }

    @Test
    void verticalBossesBounceBetweenFiftyAndHeightLessFifty() throws Exception {
        // Boss 5 stays at x width minus 100 and bounces in y between exactly 50 and height minus
        // 50.
        BossSprite boss = new BossSprite(5);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < 400; i++) {
            boss.update();
            min = Math.min(min, intOf(boss, "y"));
            max = Math.max(max, intOf(boss, "y"));
        }
        assertEquals(GameCanvas2.width - 100, intOf(boss, "x"));
        assertEquals(50, min);
        assertEquals(GameCanvas2.height - 50, max);
    }

    @Test
    void textWrapsByCharacterCount() throws Exception {
        // Lines hold 160 / fontCharWidth characters. Three lines plus one character give 4 lines,
        // the last of 1; exactly two lines give 2, with no empty line after them, and empty text
        // gives none.
        int perLine = 160 / GameCanvas2.fontCharWidth;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < perLine * 3 + 1; i++) text.append((char) ('a' + i % 26));
        String[] lines = (String[]) call(GameCanvas3.class, null, "wrapText", text.toString(), 160);
        assertEquals(4, lines.length);
        assertEquals(perLine, lines[0].length());
        assertEquals(1, lines[3].length());
        assertEquals(text.toString(), String.join("", lines));
        assertEquals(2, ((String[]) call(GameCanvas3.class, null, "wrapText", text.substring(0, perLine * 2), 160)).length);
        assertEquals(0, ((String[]) call(GameCanvas3.class, null, "wrapText", "", 160)).length);
    }

    @Test
    void numbersDrawTheirDigitsFromTheStripWithoutLeadingZeros() throws Exception {
        // Each 5-pixel column of the fake strip gets blue (d + 1) * 16, so the colour read back
        // names the digit d taken from it.
        int[] strip = new int[50 * 7];
        for (int i = 0; i < strip.length; i++) strip[i] = 0xFF000000 | (i % 50 / 5 + 1) * 16;
        set(GameCanvas3.class, "digitImage", Image.createRGBImage(strip, 50, 7, false));
        assertEquals("420", drawn(420));
        assertEquals("0", drawn(0));
        // Only the six lowest digits of 1234567 are drawn, and zeros inside a number, as in
        // 100007, are kept.
        assertEquals("234567", drawn(1234567));
        assertEquals("100007", drawn(100007));
    }

    /** The digits drawNumber puts on a white row, read back by colour. */
    static String drawn(int value) throws Exception {
        // A new mutable image is white, so a white pixel marks the end of the drawn digits.
        Image screen = Image.createImage(60, 7);
        Graphics g = screen.getGraphics();
        call(GameCanvas3.class, null, "drawNumber", g, value, 0, 0);
        int[] row = new int[60];
        screen.getRGB(row, 0, 60, 0, 3, 60, 1);
        StringBuilder digits = new StringBuilder();
        // It samples row 3 from x 2 in steps of 7, the digit spacing, and turns each blue value
        // back into d.
        for (int x = 2; x < 60 && (row[x] & 0xFFFFFF) != 0xFFFFFF; x += 7) digits.append((row[x] & 0xFF) / 16 - 1);
        return digits.toString();
    }
}
