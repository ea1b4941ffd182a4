/*
 * Runs the MIDlet lifecycle: the first startApp builds and initializes the single GameScreen, and
 * every start, including the first, calls showNotify on it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPLS2 extends MIDlet {

    static GameScreen scr = null;
    public static GloftPLS2 instance;


    public GloftPLS2() {
        instance = this;
    }

    public final void startApp() {
        if(scr == null)
        {
            scr = new GameScreen(this, Display.getDisplay(this));
            scr.initGame();
        }
        scr.showNotify();
    }

    public final void pauseApp() {
        // The screen is hidden before the platform is told the MIDlet is paused.
        scr.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if(scr != null)
            GameScreen.resetState();
    }

}
