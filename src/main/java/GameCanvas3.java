/*
 * Runs a game's screens as a state machine on one thread. Each pass of run() applies the key
 * events queued by the input callbacks, then calls renderState to draw the current screen into an
 * off-screen buffer through the shared static gfx. It then repaints and sleeps out the rest of a
 * 100 ms frame, and paint() copies the buffer to the display turned a quarter turn. Each screen
 * method reads this frame's key bits through isPressed, draws, and moves on with setScreen.
 * Loading screens show their text on one frame and load on the next. The battle screens share
 * static state (player, boss, level, phase) and move from a wave schedule through a warning and a
 * boss fight to a result screen, with the reached stage kept in a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Two threads use this object: the loop in run() and the platform's event callbacks. Key and
 * pointer events pass between them through the synchronized handlers and the synchronized block
 * around latchKeys.
 */
public final class GameCanvas3
extends GameCanvas2
implements Runnable {
    /**
     * Graphics of the back buffer, reassigned at the start of each renderState call. The static
     * draw helpers here draw through it, so they are meant to run inside a frame.
     */
    public static Graphics gfx;
    public static Random random;
    /**
     * Set by the sound question screen and flipped by the sound toggle; updateMusic plays music
     * only while both this and visible are true.
     */
    private static boolean soundOn;
    /**
     * Tracked by showNotify and hideNotify.
     */
    public static boolean visible;
    public static Player2 player;
    public static BossSprite boss;
    /**
     * Built at battle-load step 3 for currentStage and set to null by releaseBattleImages;
     * drawBackground skips scrolling while it is null.
     */
    private static Stage level;
    /**
     * Screen number that renderState dispatches on: 0 startup load, 1 intro, 2 sound question, 3
     * title load, 4 title, 5 hero load, 6 hero select, 7 stage load, 8 stage select, 9 battle
     * load, 10 battle, 11 pause menu, 13 runResultScreen, 14 runClearScreen, 16 sound toggle, 17
     * help, 18 contact. Other values draw nothing.
     */
    public int state;
    /**
     * Battle phase: 0 runs the wave schedule, 4 shows the warning, 1 runs the boss, 2 waits after
     * the boss dies, 3 waits after the player dies. Set back to 0 at battle-load step 18.
     */
    private static int phase;
    /**
     * Set during a frame to leave the current screen at the end of that frame; setScreen clears
     * it.
     */
    private boolean advance;
    /**
     * False when a loading screen is entered. The first call only draws the loading text and sets
     * it, and the second call does the loading.
     */
    private boolean firstFrame;
    /**
     * Index of the next wave-schedule entry that runStoryScript passes on; set back to 0 at
     * battle-load step 18.
     */
    private int cursor;
    /**
     * Loop condition of run(). Title menu id 10 clears it, after which the loop ends and
     * GameMidlet.exit() is called.
     */
    public static boolean running = true;
    private static SpriteSheet titleSprite;
    /**
     * The whole frame is drawn here at width x height without rotation; paint() turns it when
     * copying to the display.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private static Image backIcon;
    public static int hudTop;
    public static int airSpawnY;
    /**
     * Position and anchor that paint() uses for the turned buffer; showOrientationHint sets them
     * once, depending on the mode.
     */
    public static int drawX;
    public static int drawY;
    public static int drawAnchor;
    /**
     * Text drawn during the intro. setMessage centers messageX from the current font's width of
     * this text.
     */
    public static String message;
    public static int messageX;
    public static int messageY;
    private static Image overlay;
    /**
     * Which of the three intro images is showing (0 to 2); introTimer counts frames within it.
     */
    private static int introState;
    private static int introTimer;
    /**
     * 0 highlights the first choice of the sound question and 1 the second; toggled by the up/down
     * bits.
     */
    private int soundCursor;
    /**
     * 0 waits for confirm, 1 plays the opening animation, 2 shows the menu. Only runTitleLoad
     * resets it, so returning to state 4 from the sound, help or contact screens lands straight on
     * the menu with menuIndex unchanged.
     */
    private int titleStep;
    private int menuIndex;
    private int animTick;
    /**
     * Each entry is an animation id in the title sheet and also a menu action: runTitle draws
     * activeMenu[menuIndex] and switches on the same value. The array order is the menu order, so
     * index 0 (id 9) is highlighted first.
     */
    private static final int[] titleMenu;
    /**
     * Points at titleMenu after runTitleLoad.
     */
    private int[] activeMenu;
    private SpriteSheet heroSprite;
    private static Image backdrop;
    private int heroIndex;
    private int modeIndex;
    private int frameTick;
    /**
     * heroIds is indexed by heroIndex; modeIds and portraitIds by modeIndex; frameTable by
     * [modeIndex][heroIndex]. Each value is an animation id in the hero_choose sheet.
     */
    private static final int[] heroIds;
    private static final int[] modeIds;
    private static final int[][] frameTable;
    private static final int[] portraitIds;
    /**
     * Chosen in runHeroSelect by modeIndex through the mapping 0 to 1, 1 to 0 and 2 to 2, then
     * wrapped and scrolled.
     */
    private static final String[] heroDescriptions;
    /**
     * Pixels the scrolling text has moved up. The hero and stage screens share it and reset it on
     * entry; the hero screen also resets it when the mode changes.
     */
    private int scrollOffset;
    private SpriteSheet stageSprite;
    private int previewStage;
    private int stageTick;
    /**
     * Preview animation id for each stage index, drawn on stage select.
     */
    private static final int[] stageFrames;
    /**
     * Briefing text for each stage index, wrapped and scrolled on stage select.
     */
    private static final String[] stageBriefings;
    private SpriteSheet loadingSprite;
    /**
     * Stage index. It picks the level, boss, wave schedule, background color and briefing. It is
     * raised by one from the result screen and saved and loaded as a single byte.
     */
    private int currentStage;
    /**
     * Frames since the last phase change. It times the warning (30), the delay after the boss dies
     * (20), pickup spawns (every 120) and the flashing full bomb gauge.
     */
    private int phaseTimer;
    private static Image lostImage;
    private static Image missionImage;
    private static Image warningImage;
    private static Image finishImage;
    private static Image throughImage;
    private static Image menuBackground;
    private static Image[] menuItems;
    private static Image nextImage;
    private static Image backMenuIcon;
    /**
     * Decremented each battle frame and set back to 20 when the pause menu quits to the title.
     */
    private int pauseCountdown = 20;
    /**
     * Frames left in phase 3 before the stage reloads; set back to 20 when it fires.
     */
    private int resultCountdown = 20;
    private SpriteSheet hudSprite;
    private static Image digitImage;
    /**
     * Pause menu sub-screen: 0 the item list, 1 control help, 2 sound toggle.
     */
    private int menuState;
    private int menuCursor;
    /**
     * Row of controlHelp to show, chosen per mode by selectControlSet.
     */
    private static int controlSet;
    private int helpPage = 0;
    /**
     * Next battle-load step, from 0 up to 22. Each battle frame sets it to 0, so the next
     * runBattleLoad starts from the beginning.
     */
    public static int loadStep;
    /**
     * Frames counted toward the next wave entry; runStoryScript runs each time it reaches 20.
     */
    private int spawnTick = 0;
    /**
     * Help lines per control set; each row holds six strings, drawn one per line by
     * drawControlHelp.
     */
    public static final String[][] controlHelp;
    /**
     * Set by the result screen to the stage score plus any bonus.
     */
    public static int totalScore;
    public static final String[] contactInfo;
    /**
     * Key state as bit masks. The pending masks collect events from the input callbacks, and
     * latchKeys moves them into pressedKeys and releasedKeys once per frame. heldKeys keeps each
     * press until its release or until clearHeldKeys clears it.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * One-byte save record whose byte 0 is the stage index; the byte cast keeps only stage values
     * from -128 to 127.
     */
    public byte[] saveData = new byte[1];

    static {
        drawX = 0;
        drawY = 0;
        drawAnchor = 0;
        message = " ";
        messageX = 0;
        messageY = 0;
        // Menu order shown on the title: id 9 first and id 10 last.
        titleMenu = new int[]{9, 4, 6, 7, 8, 10};
        heroIds = new int[]{1, 2, 3};
        modeIds = new int[]{4, 5, 6};
        frameTable = new int[][]{{7, 8, 9}, {10, 11, 12}, {13, 14, 15}};
        portraitIds = new int[]{16, 17, 18};
        heroDescriptions = new String[]{"\u674e\u51e1\uff0c\u9a7e\u9a76\u96c4\u9e70\u6218\u673a\uff0c\u4e2d\u56fd\u65b0\u9510\u6b66\u88c5\u76f4\u5347\u673a\uff0c\u662f\u5438\u6536\u4e86\u5404\u56fd\u6b66\u88c5\u76f4\u5347\u673a\u7684\u7279\u70b9\u6700\u65b0\u7814\u5236\u51fa\u6765\u7684\u673a\u578b\uff0c\u7279\u70b9\u662f\u8d85\u7fa4\u7684\u673a\u52a8\u6027\uff0c\u662f\u4e00\u79cd\u4ee5\u7075\u6d3b\u7684\u64cd\u63a7\u800c\u53d7\u5230\u6b22\u8fce\u7684\u6218\u673a\u3002",
                "\u53f2\u5bc6\u65af\uff0c\u9a7e\u9a76\u963f\u5e15\u5947\u6218\u673a\uff0c\u7f8e\u519b\u6700\u6210\u529f\u7684\u6b66\u88c5\u76f4\u5347\u673a\u3002\u867d\u7136\u670d\u5f79\u65f6\u95f4\u957f\uff0c\u4f46\u662f\u6027\u80fd\u4f18\u5f02\uff0c\u706b\u529b\u5f3a\u5927\uff0c\u7279\u70b9\u662f\u5747\u8861\u6027\u826f\u597d\uff0c\u62e5\u6709\u72ec\u7279\u7684\u8fdc\u8ddd\u79bb\u63a2\u6d4b\u7cfb\u7edf\uff0c\u5728\u706b\u529b\u548c\u673a\u52a8\u6027\u4e0a\u53d6\u5f97\u4e86\u6700\u5927\u7684\u5e73\u8861\u3002",
                "\u5b89\u5a1c\uff0c\u9a7e\u9a76\u730e\u864e\u6218\u673a\uff0c\u6b27\u6d32\u65b0\u5f0f\u6b66\u88c5\u76f4\u5347\u673a\uff0c\u662f\u6b27\u6d32\u51e0\u5927\u56fd\u8054\u5408\u7814\u5236\u7684\u6b66\u88c5\u76f4\u5347\u673a\u3002\u91c7\u7528\u4e86\u8bb8\u591a\u65b0\u5de5\u827a\u548c\u6280\u672f\uff0c\u8ba9\u5b83\u5c0f\u5de7\u7684\u673a\u8eab\u80fd\u591f\u53d1\u6325\u51fa\u60ca\u4eba\u7684\u5a01\u529b\u3002\u7279\u70b9\u662f\u5177\u6709\u5f3a\u5927\u7684\u706b\u529b\u548c\u575a\u56fa\u7684\u88c5\u7532\uff0c\u4f46\u662f\uff0c\u673a\u52a8\u6027\u56e0\u6b64\u4e0b\u964d\u4e86\u4e0d\u5c11\u3002"};
        // Stage index i uses preview animation stageFrames[i].
        stageFrames = new int[]{1, 2, 3, 4, 5, 6, 7};
        stageBriefings = new String[]{"\u6839\u636e\u6211\u4eec\u7684\u60c5\u62a5\u4eba\u5458\u53cd\u9988\u7684\u4fe1\u606f\uff0c\u6211\u4eec\u53d1\u73b0\u4e86\u5728\u5317\u6781\u5708\u51bb\u571f\u5e26\u91cc\uff0c\u592a\u9633\u6591\u7684\u6210\u5458\u6b63\u5728\u5efa\u7acb\u4e00\u5ea7\u5927\u672c\u8425\uff0c\u5984\u56fe\u63d0\u53d6\u5317\u6781\u6d77\u5e8a\u4e0a\u7684\u4e30\u5bcc\u77ff\u85cf\uff0c\u8fd9\u7b14\u8d22\u5bcc\u53ef\u4ee5\u8ba9\u4ed6\u4eec\u7684\u5b9e\u529b\u58ee\u5927\u8bb8\u591a\u3002\u4f60\u8981\u4e0d\u60dc\u4e00\u5207\u4ee3\u4ef7\u53bb\u963b\u6b62\u4ed6\u4eec\uff0c\u51fa\u53d1\u5427\uff0c\u5b69\u5b50...",
                "\u505a\u5f97\u597d\uff0c\u5b69\u5b50\uff0c\u4e0a\u6b21\u7684\u8868\u73b0\u8db3\u4ee5\u8bc1\u660e\u4f60\u662f\u4e00\u4e2a\u975e\u5e38\u4f18\u79c0\u7684\u98de\u884c\u5458\u3002\u4e0d\u8fc7\u6211\u4eec\u7684\u6218\u6597\u8fd8\u6ca1\u6709\u7ed3\u675f\uff0c\u73b0\u5728\u6709\u4e00\u4e2a\u7a81\u53d1\u4e8b\u4ef6\u8981\u6211\u4eec\u8d76\u5feb\u53bb\u6218\u6597\uff0c\u5728\u897f\u4f2f\u5229\u4e9a\u6211\u4eec\u7684\u4e00\u4e2a\u6218\u6597\u5c0f\u7ec4\u9677\u5165\u4e86\u654c\u4eba\u7684\u56f4\u56f0\uff0c\u4f60\u5fc5\u987b\u8981\u628a\u4ed6\u4eec\u8425\u6551\u51fa\u6765\u3002",
                "\u88ab\u8425\u6551\u7684\u6218\u58eb\u4eec\u975e\u5e38\u611f\u6fc0\u4f60\uff0c\u4ed6\u4eec\u90fd\u5728\u60ca\u53f9\u4f60\u9ad8\u8d85\u7684\u98de\u884c\u6280\u5de7\u548c\u51b7\u9759\u7684\u5934\u8111\u3002\u4e0d\u8fc7\u522b\u81ea\u6ee1\uff0c\u8fd9\u56de\uff0c\u4f60\u5c06\u53bb\u963f\u62c9\u65af\u52a0\u6267\u884c\u4e00\u4e2a\u91cd\u8981\u7684\u4efb\u52a1\u3002\u592a\u9633\u6591\u7684\u532a\u5f92\u5728\u90a3\u91cc\u56e4\u79ef\u4e86\u5927\u91cf\u7684\u6bd2\u54c1\uff0c\u6211\u4eec\u4e00\u5b9a\u8981\u963b\u6b62\u8fd9\u4e9b\u6bd2\u54c1\u6d41\u5165\u90a3\u4e9b\u7eb8\u9189\u91d1\u8ff7\u7684\u8d4c\u5f92\u624b\u4e2d\u3002",
                "\u7d2f\u4e86\u5417\uff1f\u8fde\u7eed\u7684\u4f5c\u6218\u786e\u5b9e\u662f\u5f88\u8f9b\u82e6\u7684\uff0c\u4e0d\u8fc7\uff0c\u4f3c\u4e4e\u4f60\u4e00\u76f4\u90fd\u5904\u4e8e\u7cbe\u795e\u9971\u6ee1\u7684\u72b6\u6001\u4e2d\u3002\u90a3\u4e48\uff0c\u8fd9\u6b21\u4f60\u5c06\u6295\u5165\u5230\u5145\u6ee1\u5371\u673a\u7684\u4e2d\u4e1c\u53bb\u89e3\u9664\u592a\u9633\u6591\u5984\u56fe\u5f15\u8d77\u7684\u6218\u706b\uff0c\u4e2d\u4e1c\u4eba\u6c11\u5df2\u7ecf\u7ecf\u5386\u4e86\u592a\u591a\u7684\u8840\u6cea\uff0c\u4e0d\u80fd\u518d\u8ba9\u4ed6\u4eec\u53d7\u82e6\u4e86\uff01",
                "\u4f60\u662f\u6211\u4eec\u4e2d\u6700\u68d2\u7684\u4e00\u4e2a\u4e86\uff01\u8fd9\u4e48\u591a\u7684\u8270\u5de8\u4efb\u52a1\uff0c\u4f60\u7adf\u7136\u5168\u90e8\u5b8c\u7f8e\u7684\u505a\u5230\u4e86\uff0c\u7b80\u76f4\u5c31\u662f\u7cbe\u82f1\u4e2d\u7684\u7cbe\u82f1......\u4ec0\u4e48\uff1f\u8b66\u62a5\uff1f\u5b69\u5b50\uff0c\u770b\u6765\u8fd9\u6b21\u53c8\u8981\u4f60\u51fa\u573a\u4e86\uff0c\u6211\u4eec\u7684\u6218\u58eb\u4eec\u90fd\u6709\u4efb\u52a1\u5728\u5916\uff0c\u8fd9\u6b21\u4e0d\u5f97\u4e0d\u518d\u6b21\u53d6\u6d88\u4f60\u7684\u5047\u671f\u4e86\uff0c\u4f60\u8981\u53bb\u7684\u5730\u65b9\uff0c\u662f\u9177\u70ed\u7684\u6492\u54c8\u62c9\u6c99\u6f20\uff0c\u6050\u6016\u5206\u5b50\u60f3\u8981\u88ad\u51fb\u6211\u4eec\u7684\u592a\u9633\u80fd\u7814\u7a76\u6240\uff0c\u963b\u6b62\u4ed6\u4eec\uff01",
                "\u6218\u6597\u4ecd\u672a\u7ed3\u675f\uff0c\u592a\u9633\u6591\u7684\u6b8b\u4f59\u6050\u6016\u5206\u5b50\u6b63\u5411\u5df4\u897f\u897f\u90e8\u8fb9\u5883\u7684\u4e00\u4e2a\u79d8\u5bc6\u57fa\u5730\u96c6\u7ed3\uff0c\u8fd9\u662f\u5f7b\u5e95\u6467\u6bc1\u592a\u9633\u6591\u6050\u6016\u7ec4\u7ec7\u7684\u6700\u4f73\u65f6\u673a\uff0c\u7ee7\u7eed\u53bb\u6218\u6597\u5427\uff0c\u5b69\u5b50\uff0c\u6211\u4eec\u4ee5\u4f60\u4e3a\u8363\uff01",
                ""};
        // Starts at 0 so the first battle load begins at step 0.
        loadStep = 0;
        controlHelp = new String[][]{{"\u65b9\u5411\u952e/2,4,6,8\u952e\uff1a", "\u63a7\u5236\u89d2\u8272\u79fb\u52a8",
                "\u957f\u6309\u786e\u5b9a\u62165\u952e\uff1a", "\u84c4\u529b\u653b\u51fb",
                "\u786e\u5b9a\u952e\u62165\u952e\uff1a\u786e\u5b9a",
                "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355/\u8fd4\u56de"},
                {"\u65b9\u5411\u952e\uff1a", "\u63a7\u5236\u89d2\u8272\u79fb\u52a8",
                "\u957f\u6309\u786e\u5b9a\u952e\uff1a", "\u84c4\u529b\u653b\u51fb",
                "\u786e\u5b9a\u952e\uff1a\u786e\u5b9a",
                "\u89e6\u6478\u5c4f\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355/\u8fd4\u56de"},
                {"\u65b9\u5411\u952e\uff1a", "\u63a7\u5236\u89d2\u8272\u79fb\u52a8",
                "\u957f\u6309\u786e\u5b9a\u952e\uff1a", "\u84c4\u529b\u653b\u51fb",
                "\u786e\u5b9a\u952e\uff1a\u786e\u5b9a",
                "\u89e6\u6478\u5c4f\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355/\u8fd4\u56de"},
                {"2,4,6,8\u952e\uff1a", "\u63a7\u5236\u89d2\u8272\u79fb\u52a8", "\u957f\u63095\u952e\uff1a",
                "\u84c4\u529b\u653b\u51fb", "5\u952e\uff1a\u786e\u5b9a",
                "\u89e6\u6478\u5c4f\u5de6\u4e0b\u65b9\uff1a\u83dc\u5355/\u8fd4\u56de"}};
        // Default control set until the constructor calls selectControlSet.
        controlSet = 0;
        contactInfo = new String[]{"\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1", "\u516c\u53f8\u4e3b\u9875\uff1a",
                "www.studio.example", "\u7535\u5b50\u90ae\u4ef6\uff1a", "service@studio.example",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "4000000000"};
        totalScore = 0;
    }

    /**
     * Anchor 40 is BOTTOM|RIGHT, so the icon's bottom-right corner sits on the buffer's
     * bottom-right corner.
     */
    private static void drawBackIcon() {
        gfx.drawImage(backIcon, GameCanvas2.width, GameCanvas2.height, 40);
    }

    /**
     * The drawRegion transform for a part mirrored horizontally, vertically or both, which is a
     * half turn.
     */
    public static int flipTransform(boolean flipH, boolean flipV) {
        if (!flipH && !flipV) {
            return Sprite.TRANS_NONE;
        }
        if (flipH && !flipV) {
            return Sprite.TRANS_MIRROR;
        }
        // A horizontal mirror followed by a half turn leaves a vertical mirror, which is why the
        // vertical-only case uses TRANS_MIRROR_ROT180.
        if (!flipH && flipV) {
            return Sprite.TRANS_MIRROR_ROT180;
        }
        if (flipH && flipV) {
            return Sprite.TRANS_ROT180;
        }
        return Sprite.TRANS_NONE;
    }

    /**
     * Draws through the shared gfx, so it is valid only while a frame is being rendered.
     */
    public static void drawSpriteRegion(Image image, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        gfx.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, anchor);
    }

    public GameCanvas3() {
        super(1, false);
        this.setFullScreenMode(true);
        Music.loadTrack();
        random = new Random();
        // Starts on the startup load screen; setScreen also clears advance, firstFrame and held
        // keys.
        this.setScreen(0);
        // The buffer uses the unrotated size; paint() swaps the sides when it turns the image.
        this.backBuffer = Image.createImage(GameCanvas2.width, GameCanvas2.height);
        this.backGraphics = this.backBuffer.getGraphics();
        backIcon = GameCanvas3.loadImage("/back_icon.png");
        backMenuIcon = GameCanvas3.loadImage("/back_menu.png");
        // Sets drawX/drawY/drawAnchor and the intro message for this mode before the first paint.
        this.showOrientationHint();
        GameCanvas3.selectControlSet();
    }

    /**
     * Most screen changes pass through here. Clearing firstFrame makes a loading screen show its
     * text before loading. Clearing held keys stops a key that is still down during the change
     * from counting as held on the new screen. pressedKeys is not cleared, but the new screen
     * first runs on the next frame after latchKeys, so the press that caused the change is not
     * seen again.
     */
    private void setScreen(int screen) {
        this.state = screen;
        this.advance = false;
        this.firstFrame = false;
        GameCanvas3.clearHeldKeys();
    }

    /**
     * Music plays only when the player chose sound and the canvas is shown; called after any
     * change to either flag.
     */
    public static void updateMusic() {
        Music.setPlaying(soundOn && visible);
    }

    private static void setDrawState(int dx, int dy, int anchor) {
        drawX = dx;
        drawY = dy;
        drawAnchor = anchor;
    }

    private static void setMessage(String text, int msgY, int offset) {
        message = text;
        // Centers the text, then shifts it by offset; for example, width 240 and a text 100 wide
        // with offset 40 give messageX = 70 + 40 = 110.
        messageX = (GameCanvas2.width - GameCanvas2.currentFont.stringWidth(message)) / 2 + offset;
        messageY = msgY;
    }

    private void showOrientationHint() {
        // Modes not listed keep the static defaults: buffer at 0,0 with anchor 0 and a
        // single-space message.
        switch (GameCanvas2.mode) {
            case 1: 
            case 2: 
            case 101: 
            case 102: 
            case 103: 
            case 104: 
            case 105: 
            case 301: 
            case 302: 
            case 303: {
                // Anchor 3 is HCENTER|VCENTER, so the turned buffer is centered on point 120,160
                // of the display; the message goes 15 px from the top.
                GameCanvas3.setDrawState(120, 160, 3);
                GameCanvas3.setMessage("\u8bf7\u628a\u624b\u673a\u65cb\u8f6c\u8fc7\u6765\u6b63\u5e38\u6e38\u620f", 15, 0);
                break;
            }
            case 3: 
            case 106: 
            case 107: 
            case 304: 
            case 305: {
                // Message at y 5, shifted 40 px right of center; the buffer is drawn from the
                // display's top-left corner.
                GameCanvas3.setMessage("\u65cb\u8f6c\u624b\u673a\u5c4f\u5e55", 5, 40);
                GameCanvas3.setDrawState(0, 0, 0);
                break;
            }
        }
    }

    /**
     * The buffer is drawn with transform TRANS_ROT90, so on the display it is height wide and
     * width tall. The clip and the black fill use the swapped sizes to match.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas2.height, GameCanvas2.width);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas2.height, GameCanvas2.width);
        graphics.drawRegion(this.backBuffer, 0, 0, GameCanvas2.width, GameCanvas2.height, Sprite.TRANS_ROT90, drawX, drawY, drawAnchor);
    }

    private void renderState(Graphics canvasGraphics) {
        // While GameCanvas.checkIntegrity0() returns true, nothing is drawn for the frame.
        if (GameCanvas.checkIntegrity0()) {
            return;
        }
        // Every helper draws into the back buffer this frame because gfx is pointed at it here.
        gfx = canvasGraphics;
        gfx.setFont(GameCanvas2.currentFont);
        switch (this.state) {
            case 0: {
                this.runStartupLoad();
                break;
            }
            case 1: {
                this.runIntro();
                break;
            }
            case 2: {
                this.runSoundOption();
                break;
            }
            case 3: {
                this.runTitleLoad();
                break;
            }
            case 4: {
                this.runTitle();
                break;
            }
            case 5: {
                this.runHeroIntro();
                break;
            }
            case 6: {
                this.runHeroSelect();
                break;
            }
            case 7: {
                this.runStageLoad();
                break;
            }
            case 8: {
                this.runStageSelect();
                break;
            }
            case 9: {
                this.runBattleLoad();
                break;
            }
            case 10: {
                // Set to 0 on each battle frame so that the next trip through state 9 loads from
                // step 0.
                loadStep = 0;
                this.runBattle();
                break;
            }
            case 11: {
                this.runPauseMenu();
                break;
            }
            
            case 13: {
                this.runResultScreen();
                break;
            }
            case 14: {
                this.runClearScreen();
                break;
            }
            case 16: {
                this.runSoundToggle();
                break;
            }
            case 17: {
                this.runHelpScreen();
                break;
            }
            case 18: {
                this.runContactScreen();
                break;
            }
        }
        // Scrolling text and drawNumber leave narrow clips; restoring the full clip lets the next
        // frame start clean.
        gfx.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
    }

    private void runStartupLoad() {
        // Loaded on both calls of this screen. The tiled screens after it draw backdrop directly,
        // so this screen has to run first.
        backdrop = GameCanvas3.loadImage("/backdrop.png");
        GameCanvas3.drawLoadingText();
        // The first call returns here so the loading text reaches the display before the slower
        // loads of the second call.
        if (!this.firstFrame) {
            this.firstFrame = true;
            return;
        }
        // First of the three intro images; runIntro replaces it with the other two in turn.
        overlay = GameCanvas3.loadImage("/net.png");
        // The player, the enemy and pickup pools and GameCanvas.init are set up once here and
        // reused by every later battle.
        player = new Player2();
        Enemy.initPool();
        GameCanvas.init();
        Pickup.initPool();
        this.setScreen(1);
        GameCanvas3.clearHeldKeys();
    }

    private void runIntro() {
        // Counting starts before the switch. The first image counts from 1 and the later ones from
        // 0 (set to -1 below), so each shows about 20 frames, about 2 s at the 100 ms frame.
        ++introTimer;
        switch (introState) {
            case 0: {
                // Any key skips ahead: setting the timer to 20 passes the test below on this same
                // frame.
                if (GameCanvas3.anyPressed()) {
                    introTimer = 20;
                }
                if (introTimer < 20) break;
                // -1 so that next frame's increment gives 0 for the new image.
                introTimer = -1;
                introState = 1;
                overlay = GameCanvas3.loadImage("/sp.png");
                break;
            }
            case 1: {
                if (GameCanvas3.anyPressed()) {
                    introTimer = 20;
                }
                if (introTimer < 20) break;
                introTimer = -1;
                introState = 2;
                overlay = GameCanvas3.loadImage("/cp.png");
                break;
            }
            case 2: {
                if (GameCanvas3.anyPressed()) {
                    introTimer = 20;
                }
                if (introTimer < 20) break;
                introTimer = -1;
                introState = 0;
                // After the third image the screen ends at the bottom of this call.
                this.advance = true;
                break;
            }
        }
        GameCanvas3.fillScreen(0xFFFFFF);
        gfx.setColor(255);
        gfx.drawString(message, messageX, messageY, 0);
        // Anchor 3 centers the image; on 320-wide buffers it sits 10 px lower.
        gfx.drawImage(overlay, GameCanvas2.centerX, GameCanvas2.centerY + (GameCanvas2.width == 320 ? 10 : 0), 3);
        if (this.advance) {
            // Drops the last intro image before leaving the screen.
            overlay = null;
            this.setScreen(2);
        }
        GameCanvas3.clearHeldKeys();
    }

    private void runSoundOption() {
        int tile = 0;
        // Tiles the backdrop left to right, width / imageWidth + 1 copies; for example, width 240
        // and an image 100 wide give 3 copies covering 0 to 300. The other tiled screens use the
        // same loop.
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.setColor(0xFFFFFF);
        gfx.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", GameCanvas2.centerX, GameCanvas2.centerY, 33);
        gfx.drawString("\u662f", GameCanvas2.centerX, GameCanvas2.centerY + 10 + GameCanvas2.fontHeight, 33);
        gfx.drawString("\u5426", GameCanvas2.centerX, GameCanvas2.centerY + 10 + GameCanvas2.fontHeight * 2, 33);
        // The chosen line stays white and the other is redrawn gray over it: cursor 0 grays the
        // second line and cursor 1 grays the first.
        if (this.soundCursor == 0) {
            gfx.setColor(0xAAAAAA);
            gfx.drawString("\u5426", GameCanvas2.centerX, GameCanvas2.centerY + 10 + GameCanvas2.fontHeight * 2, 33);
        } else if (this.soundCursor == 1) {
            gfx.setColor(0xAAAAAA);
            gfx.drawString("\u662f", GameCanvas2.centerX, GameCanvas2.centerY + 10 + GameCanvas2.fontHeight, 33);
        }
        // 33283 is 1|2|512|32768, the four up/down bits, so any of them flips between the two
        // choices.
        if (GameCanvas3.isPressed(33283)) {
            ++this.soundCursor;
            this.soundCursor %= 2;
        }
        // 4112 is 16|4096, the confirm bits from mapped code 5 or KEY_NUM5. The first choice turns
        // sound on.
        if (GameCanvas3.isPressed(4112)) {
            soundOn = this.soundCursor == 0;
            this.setScreen(3);
        } else if (GameCanvas3.isPressed(32)) {
            soundOn = false;
            this.setScreen(3);
        }
        GameCanvas3.clearHeldKeys();
    }

    /**
     * Same two-call pattern as runStartupLoad: the loading text shows first, and the sheets load
     * on the next frame.
     */
    private void runTitleLoad() {
        GameCanvas3.drawLoadingText();
        if (!this.firstFrame) {
            this.firstFrame = true;
            return;
        }
        // loadingSprite is kept for drawLoading during later battle loads.
        titleSprite = new SpriteSheet("/title.66");
        this.loadingSprite = new SpriteSheet("/man.66");
        this.titleStep = 0;
        this.menuIndex = 0;
        this.animTick = 0;
        this.activeMenu = titleMenu;
        // Applies the sound choice now that the title music can start.
        GameCanvas3.updateMusic();
        this.setScreen(4);
        GameCanvas3.clearHeldKeys();
    }

    private void runTitle() {
        GameCanvas3.fillScreen(0);
        // Layer 0 loops 4 frames and layer 1 loops 11, both from animTick.
        int phaseFrame = this.animTick % 4;
        titleSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, titleSprite.getFrame(0, phaseFrame));
        titleSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, titleSprite.getFrame(1, this.animTick % 11));
        switch (this.titleStep) {
            case 0: {
                titleSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, titleSprite.getFrame(2, this.animTick % 2));
                gfx.setColor(65280);
                // The prompt shows on 2 of every 4 frames, so it blinks.
                if (this.animTick % 4 < 2) {
                    gfx.drawString("\u8bf7\u6309\u786e\u5b9a\u952e\uff0f\uff15\u952e", GameCanvas2.centerX, GameCanvas2.height - 32, 33);
                }
                ++this.animTick;
                if (!GameCanvas3.isPressed(4112)) break;
                this.titleStep = 1;
                this.animTick = 0;
                break;
            }
            case 1: {
                // Plays animation 3 once, using animTick as its frame; isPastEnd with the raised
                // tick ends the step on the last frame.
                titleSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, titleSprite.getFrame(3, this.animTick));
                if (!titleSprite.isPastEnd(3, ++this.animTick)) break;
                this.titleStep = 2;
                this.animTick = 0;
                break;
            }
            case 2: {
                // The highlighted entry's animation loops over 3 frames.
                titleSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, titleSprite.getFrame(this.activeMenu[this.menuIndex], this.animTick % 3));
                ++this.animTick;
                // 8200 is 8|8192 and moves to the next entry; 2052 (4|2048) moves back. Both wrap,
                // so index 5 plus one gives 0 and index 0 minus one gives 5.
                if (GameCanvas3.isPressed(8200)) {
                    ++this.menuIndex;
                    this.menuIndex = this.menuIndex > this.activeMenu.length - 1 ? 0 : this.menuIndex;
                }
                if (GameCanvas3.isPressed(2052)) {
                    --this.menuIndex;
                    this.menuIndex = this.menuIndex < 0 ? this.activeMenu.length - 1 : this.menuIndex;
                }
                if (!GameCanvas3.isPressed(4112)) break;
                // The action is chosen by the entry's id, not by its position in the list.
                switch (this.activeMenu[this.menuIndex]) {
                    case 4: {
                        titleSprite = null;
                        this.setScreen(5);
                        break;
                    }
                    case 5: {
                        break;
                    }
                    case 6: {
                        this.setScreen(16);
                        break;
                    }
                    case 7: {
                        this.setScreen(17);
                        break;
                    }
                    case 8: {
                        this.setScreen(18);
                        break;
                    }
                    // Starts a battle from the saved stage, skipping the hero and stage screens;
                    // loadProgress leaves the stage at 0 when nothing is saved.
                    case 9: {
                        titleSprite = null;
                        currentStage = 0;
                        this.loadProgress();
                        player.reset();
                        this.setScreen(9);
                        break;
                    }
                    case 10: {
                        // The loop in run() ends at its next check.
                        running = false;
                    }
                }
                break;
            }
        }
    }

    private void runHeroIntro() {
        GameCanvas3.drawLoadingText();
        if (!this.firstFrame) {
            this.firstFrame = true;
            return;
        }
        // Same two-call pattern as runStartupLoad; both selections start at index 0 each time the
        // screen is entered.
        this.scrollOffset = 0;
        this.frameTick = 0;
        this.heroIndex = 0;
        this.modeIndex = 0;
        this.heroSprite = new SpriteSheet("/hero_choose.66");
        this.setScreen(6);
    }

    private void runHeroSelect() {
        GameCanvas3.fillScreen(0);
        int bob = this.animTick % 4;
        int spin = this.frameTick % 8;
        // Layers from back to front: background loop, hero, mode animation over 8 frames, the
        // frameTable overlay (skipped in modes 106 and 107), then the portrait.
        this.heroSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.heroSprite.getFrame(0, bob));
        this.heroSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.heroSprite.getFrame(heroIds[this.heroIndex], 0));
        this.heroSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.heroSprite.getFrame(modeIds[this.modeIndex], spin));
        if (GameCanvas2.mode != 106 && GameCanvas2.mode != 107) {
            this.heroSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.heroSprite.getFrame(frameTable[this.modeIndex][this.heroIndex], 0));
        }
        this.heroSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.heroSprite.getFrame(portraitIds[this.modeIndex], 0));
        GameCanvas3.drawBackIcon();
        ++this.frameTick;
        // Wrap width is 236 px on 320-wide buffers and 160 px otherwise.
        String[] lines = GameCanvas3.wrapText(heroDescriptions[this.modeIndex == 2 ? this.modeIndex : (this.modeIndex == 0 ? 1 : 0)], GameCanvas2.width == 320 ? 236 : 160);
        gfx.setColor(0xFFFFFF);
        if (GameCanvas2.width == 320) {
            // The text window is 236x64 at (72,160). Lines start at its bottom edge (y 224) and
            // climb 1 px per frame. Once the offset passes lines * fontHeight + 64, the whole text
            // has left the top and it restarts; for example, 4 lines of 16 px restart after 129
            // frames.
            gfx.setClip(72, 160, 236, 64);
            for (int line = 0; line < lines.length; ++line) {
                gfx.drawString(lines[line], 72, 224 + line * GameCanvas2.fontHeight - this.scrollOffset, 20);
            }
            ++this.scrollOffset;
            if (this.scrollOffset > lines.length * GameCanvas2.fontHeight + 64) {
                this.scrollOffset = 0;
            }
        } else {
            // A 160x50 window at (45,120); the text starts at y 130, inside the window, and
            // restarts after lines * fontHeight + 10 px.
            gfx.setClip(45, 120, 160, 50);
            for (int line = 0; line < lines.length; ++line) {
                gfx.drawString(lines[line], 45, 130 + line * GameCanvas2.fontHeight - this.scrollOffset, 20);
            }
            ++this.scrollOffset;
            if (this.scrollOffset > lines.length * GameCanvas2.fontHeight + 10) {
                this.scrollOffset = 0;
            }
        }
        // 513 (1|512) and 32770 (2|32768) step the mode with wrap; the offset resets so the new
        // text starts from its first position.
        if (GameCanvas3.isPressed(513)) {
            --this.modeIndex;
            this.modeIndex = this.modeIndex < 0 ? modeIds.length - 1 : this.modeIndex;
            this.scrollOffset = 0;
        }
        if (GameCanvas3.isPressed(32770)) {
            ++this.modeIndex;
            this.modeIndex = this.modeIndex > modeIds.length - 1 ? 0 : this.modeIndex;
            this.scrollOffset = 0;
        }
        // 2052 and 8200 step the hero with wrap over heroIds.
        if (GameCanvas3.isPressed(2052)) {
            --this.heroIndex;
            this.heroIndex = this.heroIndex < 0 ? heroIds.length - 1 : this.heroIndex;
        }
        if (GameCanvas3.isPressed(8200)) {
            ++this.heroIndex;
            this.heroIndex = this.heroIndex > heroIds.length - 1 ? 0 : this.heroIndex;
        }
        if (GameCanvas3.isPressed(4112)) {
            // Maps modeIndex to Player2.levelIndex as 0 to 0, 1 to 2 and 2 to 1.
            Player2.levelIndex = this.modeIndex == 0 ? this.modeIndex : (this.modeIndex == 1 ? 2 : 1);
            this.advance = true;
        }
        // Back goes to state 3, which reloads the title sheets because the title's sheet was
        // dropped on leaving it.
        if (GameCanvas3.isPressed(32)) {
            this.heroSprite = null;
            this.setScreen(3);
        }
        // Confirm is handled in the same frame: a new game always starts at stage 0.
        if (this.advance) {
            currentStage = 0;
            this.heroSprite = null;
            this.setScreen(7);
        }
    }

    private void runStageLoad() {
        GameCanvas3.drawLoadingText();
        if (!this.firstFrame) {
            this.firstFrame = true;
            return;
        }
        // Same two-call pattern as runStartupLoad; the preview shows the stage that is about to be
        // played.
        this.scrollOffset = 0;
        this.stageTick = 0;
        this.previewStage = currentStage;
        this.stageSprite = new SpriteSheet("/stage_select.66");
        this.setScreen(8);
    }

    private void runStageSelect() {
        try {
            GameCanvas3.clearScreen();
            this.stageSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.stageSprite.getFrame(0, 0));
            this.stageSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.stageSprite.getFrame(stageFrames[this.previewStage], this.stageTick % 3));
        }
        catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            // a stage without a preview frame is simply not drawn
        }
        // Drives the 3-frame loop of the preview animation.
        ++this.stageTick;
        if (GameCanvas2.width == 320) {
            String[] lines = GameCanvas3.wrapText(stageBriefings[currentStage], 236);
            gfx.setColor(0xFFFFFF);
            // A 236x64 window at (72,178). Lines start at its bottom (y 242), climb 1 px per frame
            // and restart after lines * fontHeight + 64 px, as on the hero screen.
            gfx.setClip(72, 178, 236, 64);
            int line = 0;
            while (line < lines.length) {
                gfx.drawString(lines[line], 72, 242 + line * GameCanvas2.fontHeight - this.scrollOffset, 20);
                ++line;
            }
            ++this.scrollOffset;
            if (this.scrollOffset > lines.length * GameCanvas2.fontHeight + 64) {
                this.scrollOffset = 0;
            }
        } else {
            String[] lines = GameCanvas3.wrapText(stageBriefings[currentStage], 160);
            gfx.setColor(0xFFFFFF);
            // A 160x35 window at (45,135), with text starting at y 145 and restarting after lines
            // * fontHeight + 10 px.
            gfx.setClip(45, 135, 160, 35);
            int line = 0;
            while (line < lines.length) {
                gfx.drawString(lines[line], 45, 145 + line * GameCanvas2.fontHeight - this.scrollOffset, 20);
                ++line;
            }
            ++this.scrollOffset;
            if (this.scrollOffset > lines.length * GameCanvas2.fontHeight + 10) {
                this.scrollOffset = 0;
            }
        }
        // This screen has no back action; confirm is its only way out.
        if (GameCanvas3.isPressed(4112)) {
            this.advance = true;
        }
        if (this.advance) {
            // Drops the preview sheet and resets the player before the battle load.
            this.stageSprite = null;
            player.reset();
            this.setScreen(9);
        }
    }

    private void drawLoading(int progress, int total) {
        // Bar position scales the step to the buffer width: step 7 of 21 on a 240-wide buffer puts
        // the sprite at x 80.
        int barWidth = progress * GameCanvas2.width / total;
        // Drawn mirrored, switching between frames 0 and 1 on each step.
        this.loadingSprite.paint(barWidth, GameCanvas2.centerY + 20, true, false, progress % 2);
        // The clip is restored before the text; anchor 17 is TOP|HCENTER.
        GameCanvas3.resetClip();
        gfx.setColor(65280);
        gfx.drawString("\u8d44\u6599\u8bfb\u53d6\u4e2d...", GameCanvas2.centerX, GameCanvas2.centerY + 20, 17);
    }

    private void runBattleLoad() {
        // Same tiling as runSoundOption, so each load step redraws a fresh background.
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        // One step per frame from 0 to 21, about 2.2 s in all. Steps with no case only advance the
        // progress sprite, which spreads the loads over the bar.
        switch (loadStep) {
            case 0: {
                switch (currentStage) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: {
                        // Both values are measured from the buffer's bottom; a height of 320 gives
                        // 310 and 120. Stages outside 0 to 5 keep the previous values.
                        hudTop = GameCanvas2.height - 10;
                        airSpawnY = GameCanvas2.height - 200;
                        this.drawLoading(loadStep, 21);
                        break;
                    }
                    default: {
                        this.drawLoading(loadStep, 21);
                    }
                }
                // Step 0 has already drawn its progress, so it returns instead of drawing twice
                // below.
                ++loadStep;
                return;
            }
            case 1: {
                // Digit strip used by drawNumber on the result screens.
                digitImage = GameCanvas3.loadImage("/num.png");
                break;
            }
            case 3: {
                // Built per stage. drawBackground skips scrolling while level is null.
                level = new Stage(currentStage);
                break;
            }
            case 5: {
                // Clears bullets left over from the previous battle.
                GameCanvas.resetBullets();
                break;
            }
            case 7: {
                player.loadSprite();
                break;
            }
            case 9: {
                GameCanvas3.loadBattleImages();
                break;
            }
            case 11: {
                Enemy.loadSprites();
                break;
            }
            case 13: {
                player.resetState();
                break;
            }
            case 15: {
                // One boss per stage, built from currentStage.
                boss = new BossSprite(currentStage);
                break;
            }
            case 18: {
                // Resets the wave script. It runs before step 21, so the first battle frame starts
                // at the schedule's first entry.
                Enemy.deactivateAll();
                this.spawnTick = 0;
                cursor = 0;
                phase = 0;
                break;
            }
            case 19: {
                hudSprite = new SpriteSheet("/ui.66");
                break;
            }
            case 21: {
                // After the switch this frame still draws progress and raises loadStep to 22; the
                // battle frame then sets it back to 0.
                this.setScreen(10);
            }
        }
        // Draws at x = step * width / 21, so step 21 reaches the right edge.
        this.drawLoading(loadStep, 21);
        ++loadStep;
    }

    /**
     * Images for the result screens, the pause menu and the battle overlays. loadImage returns
     * null for any that fails, and callers draw them as returned.
     */
    private static void loadBattleImages() {
        nextImage = GameCanvas3.loadImage("/next.png");
        finishImage = GameCanvas3.loadImage("/finish.png");
        throughImage = GameCanvas3.loadImage("/through.png");
        menuBackground = GameCanvas3.loadImage("/game_menu_show.png");
        menuItems = new Image[4];
        // Loads game_menu_0 to game_menu_3, one per pause-menu item.
        for (int i = 0; i < menuItems.length; ++i) {
            GameCanvas3.menuItems[i] = GameCanvas3.loadImage(new StringBuffer().append("/game_menu_").append(i).append(".png").toString());
        }
        lostImage = GameCanvas3.loadImage("/lost.png");
        missionImage = GameCanvas3.loadImage("/mission.png");
        warningImage = GameCanvas3.loadImage("/warning.png");
    }

    private void runBattle() {
        // Advances the battle one frame, then draws the health and bomb gauges over it.
        --this.pauseCountdown;
        this.updateBattle(true);
        this.drawHud();
    }

    /**
     * Advances the battle only when advanceFrame is true. With false, as called from the pause
     * menu, everything is still drawn but nothing moves, spawns or counts.
     */
    private void updateBattle(boolean advanceFrame) {
        if (GameCanvas.checkIntegrity1()) {
            return;
        }
        // While the player is down, phase is forced to 3 and phaseTimer to 0 on every frame, so
        // resultCountdown times the wait instead.
        if (!player.alive) {
            phase = 3;
            this.phaseTimer = 0;
        }
        if (advanceFrame) {
            // Back opens the pause menu at its first item; the rest of this frame still runs.
            if (GameCanvas3.isPressed(32)) {
                this.menuState = 0;
                this.menuCursor = 0;
                this.setScreen(11);
            }
            player.update();
            switch (phase) {
                case 0: {
                    // One schedule entry every 20 frames, about 2 s at the target frame time.
                    ++this.spawnTick;
                    if (this.spawnTick == 20) {
                        this.spawnTick = 0;
                        this.runStoryScript();
                    }
                    Enemy.updateAll();
                    break;
                }
                case 1: {
                    boss.update();
                    // Boss death moves on to phase 2 and restarts phaseTimer for the delay.
                    if (!boss.isDead()) break;
                    phase = 2;
                    this.phaseTimer = 0;
                    break;
                }
                case 2: {
                    // 20 frames after the boss dies, the boss and enemy sprites are dropped. Stage
                    // 5 goes to state 14 and any other stage to 13. The state is set directly, not
                    // through setScreen, so advance, firstFrame and held keys stay as they are.
                    if (this.phaseTimer == 20) {
                        boss = null;
                        Enemy.unloadSprites();
                        if (currentStage == 5) {
                            this.state = 14;
                            break;
                        }
                        this.state = 13;
                    }
                    break;
                }
                case 3: {
                    // After 20 frames the stage loads again through state 7 with the same
                    // currentStage.
                    --this.resultCountdown;
                    if (this.resultCountdown > 0) break;
                    this.setScreen(7);
                    this.resultCountdown = 20;
                    break;
                }
                case 4: {
                    // The warning lasts 30 frames before the boss fight starts.
                    if (this.phaseTimer != 30) break;
                    phase = 1;
                    this.phaseTimer = 0;
                }
            }
            // Bullets, pickups and phaseTimer also move only on advancing frames, so the pause
            // view stays still.
            GameCanvas.updateBullets();
            Pickup.moveAll();
            this.spawnRandomPickup();
            ++this.phaseTimer;
        }
        // Draw order from back to front: background, bomb flash, enemies or boss, player, enemy
        // bullets, player bullets, pickups, warning.
        this.drawBackground(advanceFrame);
        GameCanvas3.drawScreenFlash();
        switch (phase) {
            case 0: {
                // Enemies are drawn in phase 0 and the boss in phase 1; phase 2 draws neither.
                Enemy.drawAll(advanceFrame);
                break;
            }
            case 1: {
                if (boss != null) {
                    boss.animate(advanceFrame);
                }
            }
        }
        if (player != null) {
            player.draw(advanceFrame);
        }
        GameCanvas.paintEnemyBullets(advanceFrame);
        GameCanvas.paintPlayerBullets(advanceFrame);
        Pickup.drawAll(advanceFrame);
        // Anchor 3 centers the warning for the whole of phase 4.
        if (phase == 4) {
            GameCanvas3.resetClip();
            gfx.drawImage(warningImage, GameCanvas2.centerX, GameCanvas2.centerY, 3);
        }
        gfx.setColor(0xFF0000);
    }

    private void drawBackground(boolean scrolling) {
        // Indexed by stage: stages 2, 3 and 4 get set colors and stages 0, 1 and 5 stay 0 (black).
        // The array has 6 entries, so the stage must be 0 to 5.
        int[] bgColors = new int[6];
        bgColors[2] = 9079434;
        bgColors[3] = 13819610;
        bgColors[4] = 11635300;
        GameCanvas3.fillScreen(bgColors[currentStage]);
        // The level scrolls in every phase whenever it exists; scrolling passes on the advance
        // flag.
        switch (phase) {
            case 1: 
            case 2: {
                if (level == null) break;
                level.scroll(scrolling);
                break;
            }
            case 0: {
                if (level == null) break;
                level.scroll(scrolling);
                break;
            }
            case 3: {
                if (level != null) {
                    level.scroll(scrolling);
                }
                // missionImage goes top-left at x 48 and lostImage top-right (anchor 24,
                // TOP|RIGHT) at width - 48, both 130 px above the bottom.
                gfx.drawImage(missionImage, 48, GameCanvas2.height - 130, 0);
                gfx.drawImage(lostImage, GameCanvas2.width - 48, GameCanvas2.height - 130, 24);
                break;
            }
            case 4: {
                if (level == null) break;
                level.scroll(scrolling);
            }
        }
    }

    private static void drawScreenFlash() {
        // bombTimer -1 means no flash; from 20 upward nothing is drawn either.
        if (player.bombTimer == -1) {
            return;
        }
        if (player.bombTimer < 4) {
            // Timer 0 to 3 switches the whole screen black on even values and white on odd ones.
            if ((player.bombTimer & 1) == 0) {
                GameCanvas3.fillScreen(0);
            } else {
                GameCanvas3.fillScreen(0xFFFFFF);
            }
        } else if (player.bombTimer < 10) {
            gfx.setColor(0xFFFFFF);
            // Timer 4 to 9 draws a white line from the left edge across the middle; its length is
            // width * (t - 3) / 6, so t 4 gives width / 6 and t 9 the full width.
            gfx.drawLine(0, GameCanvas2.centerY, GameCanvas2.width * (player.bombTimer - 3) / 6, GameCanvas2.centerY);
        } else if (player.bombTimer < 20) {
            // Timer 10 to 19 fills a white band around the middle that is t * (centerY / 19) each
            // way; with centerY 160 the step is 8, and t 19 gives 152 px each way.
            int step = GameCanvas2.centerY / 19;
            int extent = player.bombTimer * step;
            gfx.setColor(0xFFFFFF);
            gfx.fillRect(0, GameCanvas2.centerY - extent, GameCanvas2.width, extent * 2);
        }
    }

    /**
     * Drops the battle images, the level and the HUD sheet. digitImage, nextImage and backdrop
     * stay. menuItems must already be loaded, which load step 9 does.
     */
    private void releaseBattleImages() {
        lostImage = null;
        missionImage = null;
        warningImage = null;
        int i = 0;
        while (i < menuItems.length) {
            menuItems[i] = null;
            ++i;
        }
        throughImage = null;
        menuBackground = null;
        finishImage = null;
        level = null;
        this.hudSprite = null;
    }

    private void drawHud() {
        // The health frame is health * 10 / 100, so health 100 gives 10, 116 gives 11 and 55 gives
        // 5; negative values are held at frame 0.
        int healthBar = player.health * 10 / 100;
        if (healthBar < 0) {
            healthBar = 0;
        }
        this.hudSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.hudSprite.getFrame(0, healthBar));
        // A full charge shows a gauge that switches between two frames on each frame, using
        // phaseTimer's low bit.
        if (player.isBombCharged()) {
            this.hudSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.hudSprite.getFrame(2, this.phaseTimer & 1));
        } else {
            // Bomb frame is charge * 10 / 50, so 50 gives 10 and 25 gives 5.
            int bombBar = player.bombCharge * 10 / 50;
            if (bombBar < 0) {
                bombBar = 0;
            }
            this.hudSprite.paint(GameCanvas2.centerX, GameCanvas2.centerY, false, false, this.hudSprite.getFrame(1, bombBar));
        }
    }

    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        int i;
        int leading = 0;
        // Takes the last six decimal digits; 1,234,567 shows as 234567.
        int[] digits = new int[]{value / 100000 % 10, value / 10000 % 10, value / 1000 % 10, value / 100 % 10, value / 10 % 10, value % 10};
        i = 0;
        // Skips leading zeros but always keeps the last digit: 305 gives leading 3 and prints 3,
        // 0, 5, and 0 prints a single 0.
        while (i < digits.length) {
            if (digits[i] != 0 || i == digits.length - 1) {
                leading = i;
                break;
            }
            ++i;
        }
        i = 0;
        while (i < digits.length - leading) {
            // Each digit is a 5x7 cell of the strip, placed at a 7 px pitch. Shifting the strip
            // left by digit * 5 brings that digit under the clip; digit 5 in cell 2 draws the
            // strip at x + 14 - 25.
            graphics.setClip(x + i * 7, y, 5, 7);
            graphics.drawImage(digitImage, x + i * 7 - digits[i + leading] * 5, y, 20);
            ++i;
        }
        // Restores the full clip that the digit cells narrowed.
        GameCanvas3.resetClip();
    }

    private void spawnRandomPickup() {
        // Spawns at phaseTimer 120, 240 and so on. phaseTimer restarts on each phase change, so a
        // phase shorter than 120 frames gets no pickup.
        if (this.phaseTimer % 120 == 0 && this.phaseTimer != 0) {
            // nextInt may be negative, so % 5 gives -4 to 4 and Math.abs brings it to 0 to 4.
            int lane = Math.abs(random.nextInt() % 5);
            Pickup.spawn(lane, GameCanvas2.centerX, -20, 0, 5);
        }
    }

    private void runPauseMenu() {
        // Subtraction binds tighter than the shift, so this is (height - menuHeight) / 2, which
        // centers the menu vertically; 320 and 200 give 60.
        int top = GameCanvas2.height - menuBackground.getHeight() >> 1;
        switch (this.menuState) {
            case 0: {
                // 513 moves up and 32770 down, wrapping over the four items; with else-if, one
                // move happens per frame.
                if (GameCanvas3.isPressed(513)) {
                    --this.menuCursor;
                    this.menuCursor = this.menuCursor < 0 ? menuItems.length - 1 : this.menuCursor;
                } else if (GameCanvas3.isPressed(32770)) {
                    ++this.menuCursor;
                    this.menuCursor = this.menuCursor > menuItems.length - 1 ? 0 : this.menuCursor;
                }
                // Draws the battle without advancing it, so the frozen scene shows behind the
                // menu.
                this.updateBattle(false);
                gfx.drawImage(menuBackground, GameCanvas2.centerX, top, 17);
                // The highlighted item is drawn 20 px per row below top + 16.
                gfx.drawImage(menuItems[this.menuCursor], GameCanvas2.centerX, top + 16 + 20 * this.menuCursor, 17);
                if (GameCanvas3.isPressed(4112)) {
                    switch (this.menuCursor) {
                        case 0: {
                            this.setScreen(10);
                            break;
                        }
                        case 1: {
                            this.menuState = 1;
                            break;
                        }
                        case 2: {
                            this.menuState = 2;
                            break;
                        }
                        // Quitting frees the battle images, saves currentStage so the title's
                        // first entry resumes there, clears bullets and returns to the title load.
                        case 3: {
                            this.pauseCountdown = 20;
                            this.releaseBattleImages();
                            this.saveProgress();
                            GameCanvas.resetBullets();
                            this.menuCursor = 0;
                            this.setScreen(3);
                        }
                    }
                    break;
                }
                // Back resumes the battle like the first item.
                if (!GameCanvas3.isPressed(32)) break;
                this.setScreen(10);
                break;
            }
            case 1: {
                // Back leaves either sub-screen for the list, with the cursor on the first item.
                if (GameCanvas3.isPressed(32)) {
                    this.menuState = 0;
                    this.menuCursor = 0;
                }
                this.drawControlHelp();
                break;
            }
            case 2: {
                if (GameCanvas3.isPressed(32)) {
                    this.menuState = 0;
                    this.menuCursor = 0;
                }
                this.drawSoundToggle();
                break;
            }
        }
        GameCanvas3.clearHeldKeys();
    }

    private void runSoundToggle() {
        // Back returns to the title, which is still in its menu step.
        if (GameCanvas3.isPressed(32)) {
            this.setScreen(4);
        }
        this.drawSoundToggle();
        GameCanvas3.clearHeldKeys();
    }

    private void drawSoundToggle() {
        // Confirm flips sound and applies it at once.
        if (GameCanvas3.isPressed(4112)) {
            soundOn = !soundOn;
            GameCanvas3.updateMusic();
        }
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.setColor(0xFFFFFF);
        // Full clip so the text and icon are not cut by a clip left from another screen.
        gfx.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        // Anchor 33 is BOTTOM|HCENTER, so the text sits just above the center.
        gfx.drawString(new StringBuffer().append("\u58f0\u97f3\uff1a").append(soundOn ? "\u5f00" : "\u5173").toString(), GameCanvas2.centerX, GameCanvas2.centerY, 33);
        gfx.drawImage(backMenuIcon, GameCanvas2.width, GameCanvas2.height, 40);
        GameCanvas3.clearHeldKeys();
    }

    private void runHelpScreen() {
        // Back returns to the title menu.
        if (GameCanvas3.isPressed(32)) {
            this.setScreen(4);
        }
        this.drawControlHelp();
        GameCanvas3.clearHeldKeys();
    }

    /**
     * Mode 102 gives set 1, 103 and 105 give 2, 303 gives 3, and any other mode gives 0.
     */
    private static void selectControlSet() {
        switch (GameCanvas2.mode) {
            case 102: {
                controlSet = 1;
                break;
            }
            case 103: 
            case 105: {
                controlSet = 2;
                break;
            }
            case 303: {
                controlSet = 3;
                break;
            }
            default: {
                controlSet = 0;
            }
        }
    }

    private void drawControlHelp() {
        // While GameCanvas.checkIntegrity0() returns true, nothing is drawn and held keys are not
        // cleared here.
        if (GameCanvas.checkIntegrity0()) {
            return;
        }
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.setColor(0xFFFFFF);
        // Page switching is on only when a row has more than 7 lines; each row shown has 6, so
        // page 0 is drawn.
        if (7 < controlHelp[controlSet].length) {
            if (GameCanvas3.isPressed(32770)) {
                this.helpPage = 1;
            }
            if (GameCanvas3.isPressed(513)) {
                this.helpPage = 0;
            }
        }
        // Text starts at y 45 on 320-wide buffers and at y 15 otherwise.
        int startY = GameCanvas2.width == 320 ? 45 : 15;
        switch (this.helpPage) {
            case 0: {
                int line = 0;
                // Up to 7 lines at 30 px spacing, bottom-centered; 6 lines from 15 give baselines
                // 15 to 165.
                while (line < (7 < controlHelp[controlSet].length ? 7 : controlHelp[controlSet].length)) {
                    gfx.drawString(controlHelp[controlSet][line], GameCanvas2.centerX, startY + 30 * line, 33);
                    ++line;
                }
                break;
            }
            case 1: {
                int line = 6;
                while (line < controlHelp[controlSet].length) {
                    gfx.drawString(controlHelp[controlSet][line], GameCanvas2.centerX, startY + 30 * (line - 7 + 1), 33);
                    ++line;
                }
            }
        }
        gfx.drawImage(backMenuIcon, GameCanvas2.width, GameCanvas2.height, 40);
        GameCanvas3.clearHeldKeys();
    }

    private void runContactScreen() {
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.setColor(0xFFFFFF);
        // Starts at y 25 in modes 106 and 107 and at 55 otherwise; the 7 lines at 25 px spacing
        // then end at 175 or 205.
        int startY = GameCanvas2.mode != 107 && GameCanvas2.mode != 106 ? 55 : 25;
        int line = 0;
        while (line < contactInfo.length) {
            gfx.drawString(contactInfo[line], GameCanvas2.centerX, startY + 25 * line, 33);
            ++line;
        }
        gfx.drawImage(backMenuIcon, GameCanvas2.width, GameCanvas2.height, 40);
        // Back returns to the title menu.
        if (GameCanvas3.isPressed(32)) {
            this.setScreen(4);
        }
        GameCanvas3.clearHeldKeys();
    }

    private void runResultScreen() {
        // Checked before drawing: the stage moves up and the stage load follows, and this frame's
        // drawing still shows the result.
        if (GameCanvas3.isPressed(4112)) {
            ++currentStage;
            this.setScreen(7);
        }
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.drawImage(finishImage, 41, 57, 0);
        // Rows: stage score at y 83, a zero at y 117, the bonus at y 100 and the total at y 134.
        GameCanvas3.drawNumber(gfx, player.score, 75, 83);
        GameCanvas3.drawNumber(gfx, 0, 75, 117);
        // The 1000 bonus needs health of exactly 116; score 2350 with it gives a total of 3350.
        if (player.health == 116) {
            GameCanvas3.drawNumber(gfx, 1000, 75, 100);
            totalScore = player.score + 1000;
            GameCanvas3.drawNumber(gfx, totalScore, 75, 134);
        } else {
            GameCanvas3.drawNumber(gfx, 0, 75, 100);
            totalScore = player.score;
            GameCanvas3.drawNumber(gfx, totalScore, 75, 134);
        }
        // nextImage sits against the right edge, centered vertically.
        gfx.drawImage(nextImage, GameCanvas2.width - nextImage.getWidth(), (GameCanvas2.height - nextImage.getHeight()) / 2, 0);
        GameCanvas3.clearHeldKeys();
    }

    private void runClearScreen() {
        // Confirm returns to the title load; unlike the result screen, this one leaves totalScore
        // and currentStage unchanged.
        if (GameCanvas3.isPressed(4112)) {
            this.setScreen(3);
        }
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.drawImage(throughImage, GameCanvas2.centerX, 27, 3);
        gfx.drawImage(finishImage, 41, 57, 0);
        GameCanvas3.drawNumber(gfx, player.score, 75, 83);
        GameCanvas3.drawNumber(gfx, 0, 75, 117);
        if (player.health == 116) {
            GameCanvas3.drawNumber(gfx, 1000, 75, 100);
            GameCanvas3.drawNumber(gfx, player.score + 1000, 75, 134);
        } else {
            GameCanvas3.drawNumber(gfx, 0, 75, 100);
            GameCanvas3.drawNumber(gfx, player.score, 75, 134);
        }
        gfx.drawImage(nextImage, GameCanvas2.width - nextImage.getWidth(), (GameCanvas2.height - nextImage.getHeight()) / 2, 0);
        GameCanvas3.clearHeldKeys();
    }

    private static void drawLoadingText() {
        int tile = 0;
        while (tile < GameCanvas2.width / backdrop.getWidth() + 1) {
            gfx.drawImage(backdrop, backdrop.getWidth() * tile, 0, 0);
            ++tile;
        }
        gfx.setColor(0xFFFFFF);
        // Anchor 40 puts the text's bottom-right corner 4 px in from the buffer corner.
        gfx.drawString("\u8f7d\u5165\u4e2d\u2026\u2026", GameCanvas2.width - 4, GameCanvas2.height - 4, 40);
    }

    public final synchronized void pointerPressed(int x, int y) {
        // Ignored on loading screens (0, 3, 5, 7, 9). A touch within 60 px of the left edge and 40
        // px of the bottom sets bit 32, the same bit as the back key.
        if (this.state != 3 && this.state != 0 && this.state != 5 && this.state != 7 && this.state != 9) {
            if (x < 60 && y > GameCanvas2.height - 40) {
                pendingPressed |= 0x20;
            }
        }
    }

    public final synchronized void pointerReleased(int x, int y) {
        // Same region and states as pointerPressed, so a touch release clears the held back bit.
        if (this.state != 3 && this.state != 0 && this.state != 5 && this.state != 7 && this.state != 9) {
            if (x < 60 && y > GameCanvas2.height - 40) {
                pendingReleased |= 0x20;
            }
        }
    }

    /**
     * Key events are only queued here, under the canvas's lock; latchKeys applies them at the
     * start of the next frame, under the same lock.
     */
    public final synchronized void keyPressed(int keyCode) {
        int mapped;
        // While GameCanvas.checkIntegrity1() returns true, presses are dropped but releases are
        // still queued.
        if (GameCanvas.checkIntegrity1()) {
            return;
        }
        // Loading screens drop key events; setScreen's clear of held keys covers a release missed
        // there.
        if (this.state != 3 && this.state != 0 && this.state != 5 && this.state != 7 && this.state != 9) {
            // The code goes through Math.abs, then mapKeyCode, then mapKeyBits: KEY_NUM2 (50)
            // becomes KEY_NUM4 and then 128 << 4 = 2048, a bit of the 2052 mask.
            mapped = GameCanvas3.mapKeyCode(Math.abs(keyCode));
            pendingPressed |= GameCanvas3.mapKeyBits(mapped);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        int mapped;
        if (this.state != 3 && this.state != 0 && this.state != 5 && this.state != 7 && this.state != 9) {
            mapped = GameCanvas3.mapKeyCode(Math.abs(keyCode));
            pendingReleased |= GameCanvas3.mapKeyBits(mapped);
        }
    }

    private static int mapKeyCode(int code) {
        // Swaps codes 1 to 4 as 1 to 3, 2 to 4, 3 to 2 and 4 to 1. Each keypad group maps to
        // another digit: {KEY_NUM2, 116, 121} to KEY_NUM4, {KEY_NUM8, 98, 118} to KEY_NUM6,
        // {KEY_NUM4, 100, 102} to KEY_NUM8, {KEY_NUM6, 106, 107} to KEY_NUM2. Other codes pass
        // through.
        switch (code) {
            case 1: {
                code = 3;
                break;
            }
            case 2: {
                code = 4;
                break;
            }
            case 3: {
                code = 2;
                break;
            }
            case 4: {
                code = 1;
                break;
            }
            case KEY_NUM2: 
            case 116: 
            case 121: {
                code = KEY_NUM4;
                break;
            }
            case KEY_NUM8: 
            case 98: 
            case 118: {
                code = KEY_NUM6;
                break;
            }
            case KEY_NUM4: 
            case 100: 
            case 102: {
                code = KEY_NUM8;
                break;
            }
            case KEY_NUM6: 
            case 106: 
            case 107: {
                code = KEY_NUM2;
            }
        }
        return code;
    }

    private void runStoryScript() {
        int[] schedule;
        // The schedule is rebuilt on each call and picked by stage; stages 0 and 1 also depend on
        // the mode. Each call passes one entry to Enemy.spawnWave, zero entries included.
        switch (currentStage) {
            case 5: {
                // 51 entries, so stage 5's waves last 51 calls, about 102 s at 20 frames per call.
                schedule = new int[51];
                schedule[0] = 49;
                schedule[2] = 33;
                schedule[5] = 1;
                schedule[7] = 33;
                schedule[10] = 49;
                schedule[13] = 17;
                schedule[16] = 1;
                schedule[19] = 33;
                schedule[21] = 1;
                schedule[23] = 81;
                schedule[26] = 33;
                schedule[30] = 1;
                schedule[33] = 49;
                schedule[36] = 33;
                schedule[38] = 1;
                schedule[41] = 49;
                schedule[43] = 81;
                schedule[46] = 33;
                break;
            }
            case 1: {
                // Stage 1 has 42 entries in mode 3, 47 in modes 304, 305, 106 and 107 (with three
                // later entries added), and 34 otherwise.
                if (GameCanvas2.mode == 3) {
                    schedule = new int[42];
                    schedule[0] = 65;
                    schedule[2] = 49;
                    schedule[4] = 33;
                    schedule[6] = 49;
                    schedule[9] = 65;
                    schedule[12] = 17;
                    schedule[14] = 81;
                    schedule[16] = 49;
                    schedule[18] = 1;
                    schedule[20] = 33;
                    schedule[22] = 65;
                    schedule[24] = 81;
                    schedule[26] = 49;
                    schedule[29] = 33;
                    schedule[32] = 65;
                    schedule[35] = 81;
                    schedule[37] = 33;
                    break;
                }
                if (GameCanvas2.mode == 304 || GameCanvas2.mode == 305) {
                    schedule = new int[47];
                    schedule[0] = 65;
                    schedule[2] = 49;
                    schedule[4] = 33;
                    schedule[6] = 49;
                    schedule[9] = 65;
                    schedule[12] = 17;
                    schedule[14] = 81;
                    schedule[16] = 49;
                    schedule[18] = 1;
                    schedule[20] = 33;
                    schedule[22] = 65;
                    schedule[24] = 81;
                    schedule[26] = 49;
                    schedule[29] = 33;
                    schedule[36] = 30;
                    schedule[39] = 31;
                    schedule[42] = 146;
                    break;
                }
                if (GameCanvas2.mode == 107 || GameCanvas2.mode == 106) {
                    schedule = new int[47];
                    schedule[0] = 65;
                    schedule[2] = 49;
                    schedule[4] = 33;
                    schedule[6] = 49;
                    schedule[9] = 65;
                    schedule[12] = 17;
                    schedule[14] = 81;
                    schedule[16] = 49;
                    schedule[18] = 1;
                    schedule[20] = 33;
                    schedule[22] = 65;
                    schedule[24] = 81;
                    schedule[26] = 49;
                    schedule[29] = 33;
                    schedule[36] = 30;
                    schedule[39] = 31;
                    schedule[42] = 146;
                    break;
                }
                schedule = new int[34];
                schedule[0] = 65;
                schedule[2] = 49;
                schedule[4] = 33;
                schedule[6] = 49;
                schedule[9] = 65;
                schedule[12] = 17;
                schedule[14] = 81;
                schedule[16] = 49;
                schedule[18] = 1;
                schedule[20] = 33;
                schedule[22] = 65;
                schedule[24] = 81;
                schedule[26] = 49;
                schedule[29] = 33;
                break;
            }
            case 2: {
                schedule = new int[42];
                schedule[0] = 65;
                schedule[3] = 81;
                schedule[6] = 33;
                schedule[9] = 1;
                schedule[12] = 65;
                schedule[17] = 17;
                schedule[20] = 65;
                schedule[23] = 1;
                schedule[25] = 65;
                schedule[28] = 81;
                schedule[30] = 17;
                schedule[33] = 33;
                schedule[35] = 65;
                schedule[37] = 1;
                break;
            }
            case 3: {
                schedule = new int[35];
                schedule[0] = 33;
                schedule[3] = 17;
                schedule[5] = 81;
                schedule[7] = 17;
                schedule[10] = 33;
                schedule[12] = 17;
                schedule[14] = 65;
                schedule[17] = 81;
                schedule[19] = 49;
                schedule[21] = 33;
                schedule[23] = 17;
                schedule[25] = 1;
                schedule[28] = 65;
                schedule[30] = 33;
                break;
            }
            case 4: {
                schedule = new int[41];
                schedule[0] = 17;
                schedule[2] = 33;
                schedule[5] = 33;
                schedule[7] = 17;
                schedule[10] = 49;
                schedule[13] = 81;
                schedule[16] = 33;
                schedule[19] = 17;
                schedule[21] = 49;
                schedule[23] = 65;
                schedule[26] = 81;
                schedule[30] = 33;
                schedule[33] = 17;
                schedule[36] = 33;
                break;
            }
            case 0: {
                // Stage 0 has 54 entries in mode 3 and 39 in every other mode; the three 39-entry
                // arrays are identical.
                if (GameCanvas2.mode == 3) {
                    schedule = new int[54];
                    schedule[0] = 33;
                    schedule[2] = 66;
                    schedule[4] = 33;
                    schedule[6] = 65;
                    schedule[8] = 17;
                    schedule[10] = 81;
                    schedule[13] = 33;
                    schedule[16] = 17;
                    schedule[18] = 65;
                    schedule[20] = 33;
                    schedule[23] = 17;
                    schedule[26] = 81;
                    schedule[29] = 65;
                    schedule[32] = 81;
                    schedule[34] = 33;
                    schedule[38] = 17;
                    schedule[41] = 81;
                    schedule[44] = 65;
                    schedule[47] = 81;
                    schedule[49] = 33;
                    break;
                }
                if (GameCanvas2.mode == 304 || GameCanvas2.mode == 305) {
                    schedule = new int[39];
                    schedule[0] = 33;
                    schedule[2] = 66;
                    schedule[4] = 33;
                    schedule[6] = 65;
                    schedule[8] = 17;
                    schedule[10] = 81;
                    schedule[13] = 33;
                    schedule[16] = 17;
                    schedule[18] = 65;
                    schedule[20] = 33;
                    schedule[23] = 17;
                    schedule[26] = 81;
                    schedule[29] = 65;
                    schedule[32] = 81;
                    schedule[34] = 33;
                    break;
                }
                if (GameCanvas2.mode == 107 || GameCanvas2.mode == 106) {
                    schedule = new int[39];
                    schedule[0] = 33;
                    schedule[2] = 66;
                    schedule[4] = 33;
                    schedule[6] = 65;
                    schedule[8] = 17;
                    schedule[10] = 81;
                    schedule[13] = 33;
                    schedule[16] = 17;
                    schedule[18] = 65;
                    schedule[20] = 33;
                    schedule[23] = 17;
                    schedule[26] = 81;
                    schedule[29] = 65;
                    schedule[32] = 81;
                    schedule[34] = 33;
                    break;
                }
                schedule = new int[39];
                schedule[0] = 33;
                schedule[2] = 66;
                schedule[4] = 33;
                schedule[6] = 65;
                schedule[8] = 17;
                schedule[10] = 81;
                schedule[13] = 33;
                schedule[16] = 17;
                schedule[18] = 65;
                schedule[20] = 33;
                schedule[23] = 17;
                schedule[26] = 81;
                schedule[29] = 65;
                schedule[32] = 81;
                schedule[34] = 33;
                break;
            }
            // Stages without a schedule spawn no waves and never reach the warning phase.
            default: {
                schedule = null;
            }
        }
        if (schedule != null) {
            Enemy.spawnWave(schedule[cursor]);
            // With 34 entries, the call at cursor 33 spawns the last entry and switches to the
            // 30-frame warning; cursor then stays at 33 until load step 18 resets it.
            if (cursor >= schedule.length - 1) {
                phase = 4;
                this.phaseTimer = 0;
            } else {
                ++cursor;
            }
        }
    }

    public final void run() {
        // While GameCanvas.checkIntegrity1() returns true, run() returns before the loop and no
        // frames are drawn.
        if (GameCanvas.checkIntegrity1()) {
            return;
        }
        // Target frame time: at most 10 frames per second. A frame that runs longer is not made
        // up; the next one starts at once.
        long frameMillis = 100L;
        while (running) {
            long frameStart = GameCanvas.currentTime();
            // Takes the same lock as the key and pointer handlers, so no event is lost between
            // copying and clearing the pending masks.
            synchronized (this) {
                GameCanvas3.latchKeys();
            }
            // Draws the frame into the back buffer, then asks for paint() to copy it to the
            // display.
            this.renderState(this.backGraphics);
            this.repaint();
            long frameEnd = GameCanvas.currentTime();
            long elapsed = frameEnd - frameStart;
            if (elapsed < frameMillis) {
                try {
                    Thread.sleep(frameMillis - elapsed);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached after running is cleared from the title menu.
        GameMidlet.exit();
    }

    public final void hideNotify() {
        super.hideNotify();
        visible = false;
        GameCanvas3.updateMusic();
        // A battle hidden by the system switches to the pause menu. The state is set directly, so
        // menuState and menuCursor keep their earlier values.
        if (this.state == 10) {
            this.state = 11;
        }
        GameCanvas3.clearHeldKeys();
    }

    public final void showNotify() {
        super.showNotify();
        visible = true;
        // Music resumes if sound is on; a battle that was paused stays in the pause menu.
        GameCanvas3.updateMusic();
    }

    private static Image loadImage(String path) {
        // Returns null when the image cannot be created and prints the path with the exception;
        // callers pass the result on as it is.
        Image image = null;
        try {
            image = Image.createImage(path);
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("initImage ### ").append(path).append("  &&  ").append(e.toString()).toString());
        }
        return image;
    }

    private static String[] wrapText(String text, int width) {
        int length = text.length();
        // Splits by character count, not pixel width. Width 160 with a 12 px character gives 13
        // per line, so 30 characters give lines [0,13), [13,26) and [26,30). Empty text gives an
        // empty array.
        int charsPerLine = width / GameCanvas2.fontCharWidth;
        int remainder = length % charsPerLine;
        int lineCount = remainder == 0 ? length / charsPerLine : length / charsPerLine + 1;
        String[] lines = new String[lineCount];
        int i = 0;
        while (i < lineCount) {
            try {
                // Only the last line may be shorter, taking the remainder.
                if (i == lineCount - 1 && remainder != 0) {
                    lines[i] = text.substring(i * charsPerLine, i * charsPerLine + remainder);
                } else {
                    lines[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
                }
            }
            catch (Exception e) {
                // A failed substring leaves that line null and prints the counts.
                System.out.println(new StringBuffer().append(remainder).append(" ").append(i).append(" ").append(lineCount).toString());
            }
            ++i;
        }
        return lines;
    }

    private static void resetClip() {
        gfx.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
    }

    private static void clearScreen() {
        gfx.setColor(0);
        gfx.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
    }

    private static void fillScreen(int color) {
        gfx.setColor(color);
        gfx.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
    }

    private static final int mapKeyBits(int code) {
        byte key;
        int flag;
        // Mode-specific keys are checked first. The byte cast wraps codes above 127, so 200
        // becomes -56 and matches no case, giving 0.
        if ((flag = GameCanvas3.specialKeyFlag(key = (byte)Math.abs(code))) != 0) {
            return flag;
        }
        // Codes 1 to 6 give bits 1 to 32. KEY_NUM0 to KEY_NUM9 give 128 << (key - 48), from 128 up
        // to 65536. KEY_STAR gives 131072 and KEY_POUND 262144. Any other code gives no bit.
        switch (key) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 8;
            }
            case 5: {
                return 16;
            }
            case 6: {
                return 32;
            }
            case KEY_NUM0: 
            case KEY_NUM1: 
            case KEY_NUM2: 
            case KEY_NUM3: 
            case KEY_NUM4: 
            case KEY_NUM5: 
            case KEY_NUM6: 
            case KEY_NUM7: 
            case KEY_NUM8: 
            case KEY_NUM9: {
                return 128 << key - KEY_NUM0;
            }
            case KEY_POUND: {
                return 262144;
            }
            case KEY_STAR: {
                return 131072;
            }
        }
        return 0;
    }

    private static final int specialKeyFlag(int key) {
        int flag = 0;
        // In modes 101 and 104, key 21 counts as back (32); in modes 106 and 107, key 22 does.
        // Other modes have no special key.
        switch (GameCanvas2.mode) {
            case 101: 
            case 104: {
                if (key != 21) break;
                flag = 32;
                break;
            }
            case 106: 
            case 107: {
                if (key != 22) break;
                flag = 32;
            }
        }
        return flag;
    }

    private static void latchKeys() {
        // A press becomes visible to isPressed for exactly one frame, while heldKeys keeps it. A
        // press and release queued in the same frame show as pressed that frame but leave heldKeys
        // clear.
        GameCanvas3.pressedKeys = pendingPressed;
        GameCanvas3.releasedKeys = pendingReleased;
        GameCanvas3.heldKeys |= GameCanvas3.pressedKeys;
        GameCanvas3.heldKeys &= ~GameCanvas3.releasedKeys;
        GameCanvas3.pendingPressed = 0;
        GameCanvas3.pendingReleased = 0;
    }

    private static boolean isPressed(int mask) {
        // True only on the frame right after the key's press was latched.
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True from the frame a key is pressed until its release, or until clearHeldKeys clears all
     * held keys.
     */
    public static final boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyPressed() {
        // True when any key bit was pressed this frame, whatever the key.
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    public static void clearHeldKeys() {
        // Clears only the held bits; presses latched this frame still answer isPressed.
        heldKeys = 0;
    }

    private void saveProgress() {
        try {
            // Keeps one record in the store named Save, created if missing: record 1 is
            // overwritten when any record exists, otherwise it is added. Failures are printed and
            // the game goes on.
            RecordStore store = RecordStore.openRecordStore("Save", true);
            this.saveData[0] = (byte)currentStage;
            if (store.getNumRecords() > 0) {
                store.setRecord(1, this.saveData, 0, this.saveData.length);
            } else {
                store.addRecord(this.saveData, 0, this.saveData.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadProgress() {
        try {
            // Copies byte 0 of record 1 into saveData when present. With an empty store, saveData
            // keeps its value, which is 0 on first use. A failure before the assignment leaves
            // currentStage unchanged.
            RecordStore store = RecordStore.openRecordStore("Save", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                if (record != null && record.length > 0) {
                    this.saveData[0] = record[0];
                }
            }
            currentStage = this.saveData[0];
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
