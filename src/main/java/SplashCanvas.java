/*
 * Shows a full-screen splash image on white until a key is pressed, then hands control to the
 * MIDlet's startGame, exiting instead if the splash is hidden first.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends FullCanvas {

    public Image splashImage;
    public HSBXMIDlet midlet;
    boolean launched = false;
    boolean pressed = false;

    public SplashCanvas(HSBXMIDlet midlet) {
        this.midlet = midlet;
        try {
            splashImage = Image.createImage("/n_splash.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pressed flag makes only the first key count; repainting and servicing the repaint before
     * startGame puts "Please Wait" on screen first.
     */
    protected void keyPressed(int keyCode) {
        if (!pressed) {
            pressed = true;
            repaint();
            serviceRepaints();
            launched = true;
            midlet.startGame();
        }

    }

    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        g.setColor(0);
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0);
        if (pressed) {
            g.drawString("Please Wait", 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    protected void hideNotify() {
        // Hiding the splash before a key has launched the game ends the application.
        if (!launched) {
            midlet.notifyDestroyed();
        }
    }
}
