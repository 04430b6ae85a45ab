package Pribeza;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives it on the host's event thread,
 * where the host also delivers keys, commands and paints.
 */
final class Phone {
    final Pribeza_2 midlet;
    final AppController engine;
    final MenuCanvas menu;
    final DigitEntryCanvas reader;

    Phone() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Pribeza.Pribeza_2"});
        midlet = (Pribeza_2) MIDletBridge.getCurrentMIDlet();
        engine = midlet.engine;
        menu = engine.menuCanvas;
        reader = engine.readerCanvas;
        run(() -> { });
    }

    /**
     * Runs the action on the event thread, lets the screen changes it queued take effect, and
     * paints the current canvas as the host would, so that a failing paint fails the test.
     */
    void run(Runnable action) {
        onEventThread(action);
        for (int i = 0; i < 3; i++) {
            onEventThread(() -> { });
        }
        onEventThread(() -> paint(current()));
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Paints a canvas of the program into a screen-sized image and returns that image. */
    Image paint(Displayable canvas) {
        Image screen = Image.createImage(engine.screenWidth, engine.screenHeight);
        Graphics g = screen.getGraphics();
        if (canvas instanceof MenuCanvas) {
            ((MenuCanvas) canvas).paint(g);
        } else if (canvas instanceof DigitEntryCanvas) {
            ((DigitEntryCanvas) canvas).paint(g);
        } else if (canvas instanceof SplashCanvas) {
            ((SplashCanvas) canvas).paint(g);
        }
        return screen;
    }

    /** Opens the menu's row at this index (a main-menu item or a list entry) the way Select does. */
    void open(int item) {
        run(() -> {
            menu.selected = (byte) item;
            menu.commandAction(menu.selectCommand, menu);
        });
    }

    void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
