import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas, makes it current and starts its
 * thread. GameCanvas.run() ends the MIDlet through destroyApp(true) when the game loop stops.
 */
public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    private GameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // The canvas is still current after a pause; setting it again would queue a hide.
            canvas.resume();
        }
    }

    protected void pauseApp() {
        GameCanvas.suspend();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
