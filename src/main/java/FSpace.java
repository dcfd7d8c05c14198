import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Main MIDlet
 *
 */
public class FSpace extends MIDlet {

    //The only instant of this class
    public static FSpace instance = null;

    //The GamCanvas to be shown
    public static MainCanvas canvas = new MainCanvas();

    /**
     * Create the instant
     */
    public FSpace() {
        // quit() reaches the MIDlet only through this field, so it needs this constructor to have
        // run first.
        instance = this;
    }

    /**
     * Initiate and show the GameCanvas
     */
    public final void startApp() {
        canvas.startThread();
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Do nothing
     */
    public final void pauseApp() {
    }

    /**
     * Do nothing
     */
    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Exit
     */
    public static final void quit() {
        // instance is cleared afterwards, so a second quit() throws NullPointerException.
        instance.notifyDestroyed();
        instance = null;
    }
}
