/*
 * Drives the game through each job from start to result, on a fresh MIDlet that the harness boots
 * before every test on the loading screen (state 0), with started set to 1 and both integrity
 * checks answering false. Each test moves through screens with the harness's tap, frame and
 * navigation helpers. It asserts on state numbers, counters and private fields read by reflection.
 * Frames run on the test thread, so the number of frame() calls is the clock that every asserted
 * timer is measured against. A test that needs a second start calls boot() again.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/jobs.md, each from its start to its result. */
class JobsTest extends GameHarness {

    /**
     * Reads the private static flag by reflection, so a test can compare it before and after a
     * toggle.
     */
    static boolean soundOn() throws Exception {
        return (Boolean) get(GameCanvas3.class, "soundOn");
    }

    @Test
    void job01StartWithoutTheSplashDataDestroysTheMidlet() throws Exception {
        set(GameCanvas.class, "started", 0);
        // The array carries the MIDlet out of the lambda, which runs the start on its own thread.
        GameMidlet[] phone = new GameMidlet[1];
        Thread start = new Thread(() -> {
            phone[0] = new GameMidlet();
            try {
                // With started at 0 the start destroys the MIDlet, and a later display call on it
                // may throw; that exception is swallowed so that only the assertions below decide
                // the result.
                phone[0].startApp();
            } catch (RuntimeException displayOfADestroyedMidlet) {
            }
        });
        start.start();
        // Joining makes the thread's writes visible before the checks.
        start.join();
        // A destroyed MIDlet has no context; launchCount stays 0 and no gameLoop is built.
        assertNull(MIDletBridge.getMIDletContext(phone[0]));
        assertEquals(0, GameMidlet.launchCount);
        assertNull(get(phone[0], "gameLoop"));
    }

    @Test
    void job02LoadingBuildsThePlayerAndPoolsThenThreeOverlays() throws Exception {
        // Clearing the player and the first slot of each pool shows that these loading frames
        // build them, not an earlier test.
        GameCanvas3.player = null;
        Object[] enemies = (Object[]) get(Enemy.class, "pool");
        Object[] pickups = (Object[]) get(Pickup.class, "pool");
        enemies[0] = null;
        pickups[0] = null;
        // The first frame stays in state 0 with no player; the second builds the player and the
        // pools and moves to state 1, the intro overlays.
        frame();
        assertEquals(0, game.state);
        assertNull(GameCanvas3.player);
        frame();
        assertEquals(1, game.state);
        assertNotNull(GameCanvas3.player);
        assertNotNull(enemies[0]);
        assertNotNull(pickups[0]);
        assertNotNull(((Object[]) get(GameCanvas.class, "enemyBullets"))[0]);
        // FIRE moves to overlay 1, which ignores time for a while: it still holds after 20 more
        // frames and turns to overlay 2 on the 21st.
        tap(FIRE);
        assertEquals(1, intOf(GameCanvas3.class, "introState"));
        frames(20);
        assertEquals(1, intOf(GameCanvas3.class, "introState"));
        frame();
        assertEquals(2, intOf(GameCanvas3.class, "introState"));
        // A tap on overlay 2 leaves for state 2, the sound question.
        tap(FIRE);
        assertEquals(2, game.state);
    }

    @Test
    void job03SoundQuestion() throws Exception {
        // The cursor has two entries and wraps, so UP from 0 gives 1 and DOWN returns to 0; FIRE
        // on entry 0 turns sound on and moves to state 3, the title load.
        toSoundQuestion();
        tap(UP);
        assertEquals(1, intOf(game, "soundCursor"));
        tap(DOWN);
        assertEquals(0, intOf(game, "soundCursor"));
        tap(FIRE);
        assertEquals(3, game.state);
        assertTrue(soundOn());

        // A new boot asks the question again; BACK answers no and still goes to state 3.
        boot();
        toSoundQuestion();
        tap(BACK);
        assertEquals(3, game.state);
        assertFalse(soundOn());
    }

    @Test
    void job04TitlePromptAnimationAndMenuWrap() throws Exception {
        // The title load reaches state 4 within five frames; titleStep 0 is the prompt, FIRE
        // starts its animation (1) and the next frame shows the menu (2).
        toSoundQuestion();
        tap(BACK);
        frames(5);
        assertEquals(4, game.state);
        assertEquals(0, intOf(game, "titleStep"));
        tap(FIRE);
        assertEquals(1, intOf(game, "titleStep"));
        frame();
        assertEquals(2, intOf(game, "titleStep"));
        // menuIndex wraps over entries 0 to 5: LEFT from 0 gives 5, RIGHT from 5 gives 0.
        tap(LEFT);
        assertEquals(5, intOf(game, "menuIndex"));
        tap(RIGHT);
        assertEquals(0, intOf(game, "menuIndex"));
        tap(RIGHT);
        assertEquals(1, intOf(game, "menuIndex"));
    }

    @Test
    void job05HeroAndModeOrBackToTheTitle() throws Exception {
        // Menu entry 1 reaches state 6, hero and mode, after two frames; BACK returns to state 3,
        // so toMenu can reach the menu again.
        toTitleMenu();
        tap(RIGHT);
        tap(FIRE);
        frames(2);
        assertEquals(6, game.state);
        tap(BACK);
        assertEquals(3, game.state);

        toMenu();
        tap(RIGHT);
        tap(FIRE);
        frames(2);
        // RIGHT selects hero 1 and DOWN changes the mode; FIRE stores levelIndex 2 for this pair
        // and opens state 7 at stage 0.
        tap(RIGHT);
        assertEquals(1, intOf(game, "heroIndex"));
        tap(DOWN);
        tap(FIRE);
        assertEquals(2, Player2.levelIndex);
        assertEquals(7, game.state);
        assertEquals(0, intOf(game, "currentStage"));
    }

    @Test
    void job06BriefingConfirmResetsThePlayerAndLoadsTheBattle() throws Exception {
        // toBriefing ends in state 8, and frames alone never leave it.
        toBriefing();
        assertEquals(8, game.state);
        GameCanvas3.player.health = 5;
        frames(3);
        assertEquals(8, game.state);
        // Only FIRE leaves, for state 9, the battle load; it resets health from the 5 set above to
        // 100.
        tap(FIRE);
        assertEquals(9, game.state);
        assertEquals(100, GameCanvas3.player.health);
    }

    @Test
    void job07BattleLoadsInTwentyTwoSteps() throws Exception {
        // The level, boss and two layout values are cleared after the confirm, so the checks show
        // that the battle load sets them again.
        toBriefing();
        tap(FIRE);
        set(GameCanvas3.class, "level", null);
        GameCanvas3.boss = null;
        GameCanvas3.hudTop = 0;
        GameCanvas3.airSpawnY = 0;
        // The load holds state 9 for 21 frames, and the 22nd enters state 10 with boss 0 for stage
        // 0, hudTop at height minus 10 and airSpawnY at height minus 200.
        frames(21);
        assertEquals(9, game.state);
        frame();
        assertEquals(10, game.state);
        assertNotNull(get(GameCanvas3.class, "level"));
        assertEquals(0, intOf(GameCanvas3.boss, "bossIndex"));
        assertNotNull(get(game, "hudSprite"));
        assertEquals(GameCanvas2.height - 10, GameCanvas3.hudTop);
        assertEquals(GameCanvas2.height - 200, GameCanvas3.airSpawnY);
    }

    @Test
    void job08BattleMovesFiresAndKillsAWave() throws Exception {
        // With DOWN held for 19 frames the player stops at height minus 25. Shots are already in
        // flight although FIRE is not pressed. The first wave of three appears on the 20th frame
        // and moves left.
        toBattle();
        Player2 p = GameCanvas3.player;
        Object[] enemies = (Object[]) get(Enemy.class, "pool");
        int score = p.score;
        game.keyPressed(DOWN);
        frames(19);
        assertEquals(GameCanvas2.height - 25, p.y);
        assertTrue(active((Object[]) get(GameCanvas.class, "playerBullets")) > 0);
        assertEquals(0, active(enemies));
        frame();
        assertEquals(3, active(enemies));
        int x = intOf(enemies[0], "x");
        frame();
        assertTrue(intOf(enemies[0], "x") < x);
        // Within 49 more frames all three are shot, for 150 points each.
        frames(49);
        assertFalse((Boolean) get(enemies[2], "active"));
        assertEquals(score + 3 * 150, p.score);
        game.keyReleased(DOWN);
        // Holding LEFT and UP for 30 frames pins the player at x 13, y 20, and one more frame
        // moves it no further.
        game.keyPressed(LEFT);
        game.keyPressed(UP);
        frames(30);
        assertEquals(13, p.x);
        assertEquals(20, p.y);
        frame();
        assertEquals(13, p.x);
        assertEquals(20, p.y);
    }

    @Test
    void job08HeldConfirmChargesTheBombAndItsReleaseDetonates() throws Exception {
        toBattle();
        Player2 p = GameCanvas3.player;
        Object[] enemies = (Object[]) get(Enemy.class, "pool");
        // Holding FIRE adds one charge per frame up to a cap of 50 (49 after 49 frames, still 50
        // after 51), and no player bullet is active while it charges.
        game.keyPressed(FIRE);
        frames(49);
        assertEquals(49, p.bombCharge);
        frames(2);
        assertEquals(50, p.bombCharge);
        assertEquals(0, active((Object[]) get(GameCanvas.class, "playerBullets")));
        int alive = active(enemies);
        int score = p.score;
        int bossHealth = intOf(GameCanvas3.boss, "health");
        // The release frame detonates: charge back to 0, bombTimer 1, all three enemies dead for
        // 150 each, and the boss 40 health down.
        game.keyReleased(FIRE);
        frame();
        assertEquals(0, p.bombCharge);
        assertEquals(1, p.bombTimer);
        assertEquals(3, alive);
        assertEquals(0, active(enemies));
        assertEquals(score + alive * 150, p.score);
        assertEquals(bossHealth - 40, intOf(GameCanvas3.boss, "health"));
    }

    @Test
    void job08APickupEveryHundredTwentyFramesGrantsItsPowerup() throws Exception {
        // Clearing the pickups and side-gun timers and seeding the random source with 1 makes the
        // drop repeatable. phaseTimer at 120 makes the next frame drop one pickup at centerX.
        toBattle();
        Player2 p = GameCanvas3.player;
        Object[] pickups = (Object[]) get(Pickup.class, "pool");
        for (Object pickup : pickups) set(pickup, "active", false);
        int[][] sideGuns = (int[][]) get(Player2.class, "bulletTable");
        for (int[] gun : sideGuns) gun[0] = 0;
        GameCanvas3.random = new java.util.Random(1);
        set(game, "phaseTimer", 120);
        frame();
        assertEquals(1, active(pickups));
        Object pickup = pickups[0];
        assertEquals(GameCanvas2.centerX, intOf(pickup, "x"));
        int type = intOf(pickup, "itemType");
        // Placing the player on the pickup's path makes it collect within 8 frames; granted maps
        // itemType 0 to 4 onto side gun 0, side gun 1, weapon 1, weapon 2 and side gun 2.
        p.x = GameCanvas2.centerX;
        p.y = 20;
        frames(8);
        assertEquals(0, active(pickups));
        int weapon = intOf(p, "weapon");
        int[] granted = {sideGuns[0][0], sideGuns[1][0], weapon == 1 ? 1 : 0, weapon == 2 ? 1 : 0, sideGuns[2][0]};
        assertTrue(granted[type] > 0);
    }

    @Test
    void job08AfterTheScheduleTheWarningThenTheBoss() throws Exception {
        // Cursor 38 is the last schedule entry of stage 0, and spawnTick 19 makes the next frame
        // consume it, which starts phase 4, the warning.
        toBattle();
        set(game, "cursor", 38);
        set(game, "spawnTick", 19);
        frame();
        assertEquals(4, intOf(GameCanvas3.class, "phase"));
        // The warning lasts 30 frames; then phase 1 brings the boss in, moving left.
        frames(29);
        assertEquals(4, intOf(GameCanvas3.class, "phase"));
        frame();
        assertEquals(1, intOf(GameCanvas3.class, "phase"));
        int x = intOf(GameCanvas3.boss, "x");
        frame();
        assertTrue(intOf(GameCanvas3.boss, "x") < x);
    }

    @Test
    void job08PlayerKilledLeadsBackToTheBriefing() throws Exception {
        // After a lethal hit, phase 3 is reached within 19 frames while state stays 10; the next
        // frame goes to state 7 and, two frames later, the briefing of the same stage.
        toBattle();
        GameCanvas3.player.takeDamage(1000);
        frames(19);
        assertEquals(3, intOf(GameCanvas3.class, "phase"));
        assertEquals(10, game.state);
        frame();
        assertEquals(7, game.state);
        frames(2);
        assertEquals(8, game.state);
        assertEquals(0, intOf(game, "currentStage"));
    }

    @Test
    void job09PauseMenu() throws Exception {
        // BACK opens the pause menu, state 11; menuCursor wraps over entries 0 to 3, and FIRE on
        // entry 0 resumes the battle.
        toBattle();
        tap(BACK);
        assertEquals(11, game.state);
        tap(UP);
        assertEquals(3, intOf(game, "menuCursor"));
        tap(DOWN);
        assertEquals(0, intOf(game, "menuCursor"));
        tap(FIRE);
        assertEquals(10, game.state);

        // The entry one below opens submenu 1, closed by BACK; the entry two further down opens
        // submenu 2, where FIRE flips soundOn.
        tap(BACK);
        tap(DOWN);
        tap(FIRE);
        assertEquals(1, intOf(game, "menuState"));
        tap(BACK);
        assertEquals(0, intOf(game, "menuState"));
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(2, intOf(game, "menuState"));
        boolean sound = soundOn();
        tap(FIRE);
        assertEquals(!sound, soundOn());
        tap(BACK);

        set(game, "currentStage", 3);
        tap(UP);
        tap(FIRE);
        assertEquals(3, game.state);
        RecordStore save = RecordStore.openRecordStore("Save", false);
        assertEquals(3, save.getRecord(1)[0]);
        save.closeRecordStore();
    }

    @Test
    void job10ResultThenTheNextBriefing() throws Exception {
        // winStage(38) kills the boss of stage 0: state 13, the result screen, with totalScore
        // 1000 above the score before.
        toBattle();
        int score = GameCanvas3.player.score;
        winStage(38);
        assertEquals(13, game.state);
        assertEquals(score + 1000, GameCanvas3.totalScore);
        // FIRE goes on to state 7 at stage 1, and two frames later to its briefing.
        tap(FIRE);
        assertEquals(7, game.state);
        assertEquals(1, intOf(game, "currentStage"));
        frames(2);
        assertEquals(8, game.state);
    }

    @Test
    void job11ClearAfterStageFiveThenTheTitle() throws Exception {
        // Forcing stage 5 before the confirm loads boss 5; winning there with last entry 50 gives
        // state 14, and FIRE returns to state 3.
        toBriefing();
        set(game, "currentStage", 5);
        tap(FIRE);
        frames(22);
        assertEquals(5, intOf(GameCanvas3.boss, "bossIndex"));
        winStage(50);
        assertEquals(14, game.state);
        tap(FIRE);
        assertEquals(3, game.state);
    }

    @Test
    void job12ContinueLoadsTheSavedStage() throws Exception {
        // Record 1 is set when it exists and added otherwise, so the stored stage is 4 whatever
        // earlier tests saved.
        RecordStore save = RecordStore.openRecordStore("Save", true);
        if (save.getNumRecords() > 0) save.setRecord(1, new byte[] {4}, 0, 1);
        else save.addRecord(new byte[] {4}, 0, 1);
        save.closeRecordStore();
        toTitleMenu();
        // FIRE on menu entry 0 skips the briefing: state 9 at the saved stage 4, then the battle
        // with boss 4.
        tap(FIRE);
        assertEquals(9, game.state);
        assertEquals(4, intOf(game, "currentStage"));
        frames(22);
        assertEquals(10, game.state);
        assertEquals(4, intOf(GameCanvas3.boss, "bossIndex"));
    }

    @Test
    void job13SoundHelpAndContactScreens() throws Exception {
        // Entry 2 opens state 16, where FIRE turns sound back on; entries 3 and 4 open states 17
        // and 18, and BACK from each returns to state 4.
        toTitleMenu();
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(16, game.state);
        tap(FIRE);
        assertTrue(soundOn());
        tap(BACK);
        assertEquals(4, game.state);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(17, game.state);
        tap(BACK);
        assertEquals(4, game.state);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(18, game.state);
        tap(BACK);
        assertEquals(4, game.state);
    }

    @Test
    void job14ExitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        // LEFT from entry 0 selects entry 5, and FIRE clears running; run() on the test thread
        // then finds the loop over and destroys the MIDlet.
        toTitleMenu();
        tap(LEFT);
        tap(FIRE);
        assertFalse(GameCanvas3.running);
        game.run();
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    void job15HostPauseOpensThePauseMenuAndResumeShowsTheGame() throws Exception {
        // Showing another screen hides the canvas on the host's event thread; the game then pauses
        // itself into state 11 and visible goes false.
        toBattle();
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor(() -> game.state == 11);
        assertFalse(GameCanvas3.visible);
        // pauseApp then resumeGame make the canvas current and visible again, still in the pause
        // menu.
        midlet.pauseApp();
        midlet.resumeGame();
        waitFor(() -> GameCanvas3.visible);
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(11, game.state);
    }

    @Test
    void job16TouchInTheBottomLeftCornerIsBack() throws Exception {
        toTitleMenu();
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        // A touch near the bottom edge at x 60 is ignored; at x 10 it acts as Back on the next
        // frame, leaving the sound screen for state 4.
        game.pointerPressed(60, GameCanvas2.height - 5);
        frame();
        assertEquals(16, game.state);
        game.pointerPressed(10, GameCanvas2.height - 5);
        frame();
        game.pointerReleased(10, GameCanvas2.height - 5);
        assertEquals(4, game.state);
    }

    @Test
    void job17MusicPlaysWhileSoundIsOnAndTheGameShown() throws Exception {
        // Answering yes starts the music within two frames; hiding the game stops it and rewinds
        // it to 0, and resumeGame starts it again.
        Player music = (Player) get(Music.class, "player");
        toSoundQuestion();
        tap(FIRE);
        frames(2);
        assertEquals(Player.STARTED, music.getState());
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitFor(() -> music.getState() == Player.PREFETCHED);
        assertEquals(0, music.getMediaTime());
        midlet.resumeGame();
        waitFor(() -> music.getState() == Player.STARTED);
        // Turning sound off on the sound screen stops the music as well.
        tap(FIRE);
        frame();
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        assertFalse(soundOn());
        assertEquals(Player.PREFETCHED, music.getState());
    }
}
