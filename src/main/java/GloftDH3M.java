/*
 * Connects the MIDlet lifecycle to one GameCanvas: the first startApp builds it, shows it and runs
 * it on a new thread, pauseApp calls its hideNotify, and destroyApp shuts the game down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDH3M extends MIDlet {

    public static GloftDH3M instance;

    public static GameCanvas gameCanvas;

    public GloftDH3M() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are created only once.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            GameCanvas.midlet = this;
            Display.getDisplay(this).setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
            return;
        }

        if (Display.getDisplay(this).getCurrent() != gameCanvas) {
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.shutdown();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        instance = null;
    }
}
