import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.mockito.MockedStatic;

/**
 * Test host: MicroEmulator in-process and headless, and the game begun behind the protected splash
 * (shared/jobs.md): started set to 1 and the two integrity checks answering false on this thread.
 */
abstract class GameHarness {
    /** Raw key codes as the phone sends them; the game turns them a quarter (mapKeyCode). */
    static final int UP = -4, DOWN = -3, LEFT = -1, RIGHT = -2, FIRE = -5, BACK = -6;

    static boolean hostReady;
    MockedStatic<GameCanvas> protection;
    GameMidlet midlet;
    GameCanvas3 game;

    @BeforeAll
    static void startHost() {
        if (hostReady) return;
        hostReady = true;
        // initGame's own game thread is not behind the test's mock: the protection stops it at its
        // first check, on the decoded splash strings it does not have. Everything else is reported.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StackTraceElement[] trace = e.getStackTrace();
            if (!(e instanceof NullPointerException && trace.length > 0 && trace[0].getMethodName().equals("hashString"))) {
                e.printStackTrace();
            }
        });
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        new Common(context).initParams(new java.util.ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** The splash has run: GameCanvas hands over to the game as its finishGame does. */
    @BeforeEach
    void behindTheSplash() throws Exception {
        set(GameCanvas.class, "started", 1);
        protection = mockStatic(GameCanvas.class, CALLS_REAL_METHODS);
        protection.when(GameCanvas::checkIntegrity0).thenReturn(false);
        protection.when(GameCanvas::checkIntegrity1).thenReturn(false);
        GameCanvas3.running = true;
        Player2.levelIndex = 0;
        GameCanvas3.loadStep = 0;
        boot();
    }

    /** A new MIDlet joined as GameCanvas.finishGame joins it; the test drives the frames. */
    void boot() throws Exception {
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.restartGame();
        midlet.resumeGame();
        game = (GameCanvas3) get(midlet, "gameLoop");
        waitFor(() -> game.isShown() && GameCanvas3.visible);
    }

    @AfterEach
    void closeProtection() {
        protection.close();
    }

    /** Waits for what the host does on its own event thread. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        org.junit.jupiter.api.Assertions.assertTrue(condition.getAsBoolean());
    }

    /** One frame of run(): latch the keys, then render the current screen into the back buffer. */
    void frame() throws Exception {
        latchKeys();
        call(GameCanvas3.class, game, "renderState", get(game, "backGraphics"));
    }

    static void latchKeys() throws Exception {
        call(GameCanvas3.class, null, "latchKeys");
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    /** A key pressed for one frame and released before the next. */
    void tap(int key) throws Exception {
        game.keyPressed(key);
        frame();
        game.keyReleased(key);
    }

    /** Loading, then the intro overlays cut short: the sound question. */
    void toSoundQuestion() throws Exception {
        frames(2);
        while (game.state == 1) tap(FIRE);
    }

    /** From the title load (state 3) past the prompt to the menu. */
    void toMenu() throws Exception {
        frames(2);
        tap(FIRE);
        frame();
    }

    /** Sound off, then the title menu on its first entry. */
    void toTitleMenu() throws Exception {
        toSoundQuestion();
        tap(BACK);
        toMenu();
    }

    /** New game with the first hero and mode: the briefing of stage 0. */
    void toBriefing() throws Exception {
        toTitleMenu();
        tap(RIGHT);
        tap(FIRE);
        frames(2);
        tap(FIRE);
        frames(2);
    }

    /** Confirm at the briefing, then the 22 loading frames. */
    void toBattle() throws Exception {
        toBriefing();
        tap(FIRE);
        frames(22);
    }

    /** Runs the schedule to its last entry, the warning and the boss, kills it: 20 frames on, the battle ends. */
    void winStage(int lastEntry) throws Exception {
        set(game, "cursor", lastEntry);
        set(game, "spawnTick", 19);
        frames(31);
        GameCanvas3.boss.takeDamage((Integer) get(GameCanvas3.boss, "health"));
        frames(22);
    }

    static int active(Object[] pool) throws Exception {
        int n = 0;
        for (Object o : pool) if ((Boolean) get(o, "active")) n++;
        return n;
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
