/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics,
 * which no registry serves: only the image drawing that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
