package Pribeza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Pribeza_2 extends MIDlet {
    public AppController engine;


    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again when the MIDlet resumes from a pause; the running screen then stays.
        if (engine != null) {
            return;
        }
        new StartupThread().start();
        SplashCanvas splash = new SplashCanvas();
        Display.getDisplay(this).setCurrent(splash);
        long splashStart = System.currentTimeMillis();
        engine = new AppController(this, splash.getWidth(), splash.getHeight());
        // keep the splash screen up for at least two seconds
        long splashRemaining = splashStart + 2000 - System.currentTimeMillis();

        // Sleep only for whatever part of the two seconds building the controller did not use. An
        // interrupted sleep just ends the splash early.
        if (splashRemaining > 0) {
            try {
                Thread.sleep(splashRemaining);
            } catch (Exception e) {
            }
        }
        engine.state = 0;
        engine.showPage(null);
        // paint reloads the logo on every repaint, so this only frees the current copy.
        splash.logo = null;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // engine is assigned only in startApp, so this expects startApp to have run.
        engine.destroyAll();
        notifyDestroyed();
    }
}
