/*
 * Callbacks the menu canvas uses for item names, value texts and images, the cursor and the
 * background, and to allow page entry (-1 meaning the root) or react to value changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

interface MenuProvider {

	boolean canEnter(int itemIndex);

	boolean handleValueChange(byte itemIndex, byte oldValue, byte newValue);

	String getItemName(int itemIndex);
	String getValueText(int itemIndex, int value);

	Image getValueImage(int itemIndex, int value);
	Image getCursorImage();

	void drawBackground(Graphics g, int width, int height);
}
