/*
 * MIDlet lifecycle wrapper: the first startApp hands control to a GameCanvas, and later calls
 * redisplay the GameCanvas3 loop canvas. Pause and resume toggle GameCanvas3 visibility and music
 * only while GameCanvas2.mode is 101–107. initGame builds the loop canvas and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private static Display display;
    private GameCanvas3 gameLoop;
    private Thread gameThread;
    public static int launchCount = 0;

    public void startApp() {
        // launchCount tells the first launch apart from a resume after pauseApp; it is only ever
        // incremented here.
        if (launchCount == 0) {
            GameCanvas gc = new GameCanvas(this);
            gc.start2();
            launchCount++;
        } else {
            resumeDisplay();
        }
    }

    public void pauseApp() {
        switch (GameCanvas2.mode) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
                GameCanvas3.visible = false;
                GameCanvas3.updateMusic();
                // Only state 10 is moved to 11; any other state is left unchanged.
                if (this.gameLoop.state == 10) {
                    this.gameLoop.state = 11;
                }
                GameCanvas3.clearHeldKeys();
                break;
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Relies on instance, which only initGame assigns.
     */
    public static void exit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void initGame() {
        instance = this;
        display = Display.getDisplay(this);
        this.gameLoop = new GameCanvas3();
        this.gameThread = new Thread(this.gameLoop);
        this.gameThread.start();
    }

    public void resumeDisplay() {
        // display and gameLoop are set only in initGame, so it must have run before this call or
        // before pauseApp.
        display.setCurrent(this.gameLoop);
        switch (GameCanvas2.mode) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
                GameCanvas3.visible = true;
                GameCanvas3.updateMusic();
                break;
        }
    }

    public void restartGame() {
        initGame();
    }

    public void resumeGame() {
        resumeDisplay();
    }
}
