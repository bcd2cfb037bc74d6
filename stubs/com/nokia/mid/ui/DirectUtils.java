/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no
 * registry serves: hands out a DirectGraphics that draws through the given
 * Graphics. The game only draws unmanipulated images (manipulation 0).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Manipulation is ignored, unlike Nokia's flips and rotations.
                g.drawImage(img, x, y, anchor);
            }
        };
    }
}
