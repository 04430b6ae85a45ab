/*
 * Splash screen that shows a logo decoded from the start of a.png, centred on white. paint reloads
 * the logo on every call, and if the resource is missing or cannot be decoded it draws nothing.
 */
package Pribeza;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {
    Image logo = null;

    private void loadLogo() {
        InputStream is;
        if ((is = this.getClass().getResourceAsStream("a.png")) == null) {
            return;
        }
        try {
            // the logo is the first 1430 bytes of a.png
            byte[] header = new byte[1430];
            new DataInputStream(is).readFully(header);
            is.close();
            logo = Image.createImage(header, 0, 1430);
        } catch (Exception e) {
        }
    }

    protected final void paint(Graphics g) {
        loadLogo();
        if (logo == null) {
            return;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The logo is centred vertically by starting it half its height above the middle with a
        // TOP anchor.
        g.drawImage(logo, getWidth() / 2, getHeight() / 2 - logo.getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
    }
}
