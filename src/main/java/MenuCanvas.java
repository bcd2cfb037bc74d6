/*
 * Shows a paged menu whose items, flags and positions are built once by load() from an int table
 * and kept in parallel arrays indexed by item number. A background thread started by start() runs
 * a small state machine: fade-in slides each item from off-screen to its home position, fade-out
 * slides items away, and scroll applies a pending vertical offset. Keys are acted on only in the
 * running state; they move the selection, cycle an item's value, or change page through the
 * MenuProvider, which can veto both. A page change starts a fade-out, paint() notices when every
 * item has left the canvas and calls startPageTransition(), and that switches the page and starts
 * the fade-in. load() must run before any paint or key event, since the page and item arrays stay
 * null until then.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * itemFlags[i][0] = Number of Values, -1 is Title
 * itemFlags[i][1] = Current Value
 * 					 0 - (n - 1) = true value, dynamically loaded, >= n = reset value
 * itemFlags[i][2] = Alignment
 * 					 1 = Left
 *	 				 2 = Center
 *	 				 4 = Right
 * itemFlags[i][3] = Print Value
 * 					 0 = No Value
 *					 1 = Alpha (Left or Above)
 * 					 2 = Alpha (Right or Below)
 *					 4 = Title (Left or Above)
 * itemFlags[i][4] = Print Image
 * 					 0 = No Image
 *					 1 = Image (Left or Above)
 * 					 2 = Image (Right or Below)
 * itemFlags[i][5] = Slide X
 * itemFlags[i][6] = Slide Y
 * itemFlags[i][7] = Slide X Delay
 * itemFlags[i][8] = Slide Y Delay
 * itemFlags[i][9] = Page opened by this item
 * itemFlags[i][10] = Menu to Return To
 */
class MenuCanvas extends Canvas implements Runnable {

	/**
	 * run() keeps looping only while state is below STATE_PAUSED, so PAUSED and EXIT must stay the
	 * two highest values.
	 */
	private static final int STATE_RUNNING = 0;
	private static final int STATE_FADE_IN = 1;
	private static final int STATE_FADE_OUT = 2;
	private static final int STATE_SCROLL = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_EXIT = 5;

	/**
	 * Written by key handlers, paint() and the lifecycle methods, and read by the animation
	 * thread.
	 */
	private int state = STATE_RUNNING;
	
	private Thread thread = null;

	private MenuProvider provider;
	/**
	 * Created only when the platform does not double-buffer; paint() draws into it and then copies
	 * it to the screen.
	 */
	private Image backBuffer;
	/**
	 * Rendered once by the provider at canvas size, and drawn first on every paint.
	 */
	private Image background;
	/**
	 * When null, paint() draws a rectangle around the selected item instead.
	 */
	private Image cursorImage;

	private int normalColor;
	private int focusColor;
	private int disabledColor;
	private int headerColor;

	/* Current page that is being viewed */
	private int currentPage;

	/* Next page to display after transition effect */
	private int targetPage;

	/* Index of the currently selected item, for each page */
	private int[] selectedIndex;
	
	/* 2D array of menuItems per page */
	private byte[][] pageItems;
	
	/* Item Flags */
	private byte[][] itemFlags;

	/*
	 * Item Position
	 * 
	 * [0] = X
	 * [1] = Y
	 * [2] = Width
	 * [3] = Scroll X
	 * [4] = Scroll Y
	 */
	private int[][] itemPositions;
	
	/* Strings for name, value text, image */
	private String[] itemNames;
	/**
	 * Current value text and image for each item; both are null for items whose value count is
	 * zero or less.
	 */
	private String[] itemValues;
	private Image[] itemImages;
	
	/* Vars for scrolling the page */
	private int scrollY;
	/**
	 * True when the page is taller than the canvas; scrollY then follows the selection, otherwise
	 * it centres the whole page.
	 */
	private boolean scrollable;
	
	/**
	 * Holds the start offset given to scrollTo() until run() handles STATE_SCROLL and replaces it
	 * with pendingScroll; paint() reads it for the cursor on non-scrollable pages.
	 */
	private int scrollTarget;
	private int pendingScroll;
	
	/**
	 * Animation ticks since the current fade began; an item starts sliding once frame is greater
	 * than its delay flag.
	 */
	private int frame;

	/**
	 * State restored by start() after a pause, so an interrupted fade carries on.
	 */
	private int savedState = STATE_RUNNING;

	/**
	 * Page holding the items whose parent is -1; load() puts it last, at numPages - 1.
	 */
	private int rootPage;
	
	/* Drawing Stuff */
	private Font font;
	private Font headerFont;
	private int fontHeight;
	private int headerFontHeight;

	/**
	 * getWidth() and getHeight() are read here, so the background and back buffer match the canvas
	 * size at construction time.
	 */
	MenuCanvas(MenuProvider provider, int normalColor, int focusColor, int disabledColor, int headerColor) {
		this.provider = provider;
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fontHeight = font.getHeight();
		
		headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		headerFontHeight = headerFont.getHeight();
		
		this.normalColor = normalColor;
		this.focusColor = focusColor;
		this.disabledColor = disabledColor;
		this.headerColor = headerColor;

		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(getWidth(), getHeight());
		} else {
			backBuffer = null;
		}

		background = Image.createImage(this.getWidth(), this.getHeight());
		this.provider.drawBackground(background.getGraphics(), this.getWidth(), this.getHeight());
		
		cursorImage = this.provider.getCursorImage();
	}
	
	/**
	 * Does nothing when already paused or exiting, so savedState is never overwritten with
	 * STATE_PAUSED; setting PAUSED makes run() leave its loop.
	 */
	public final void pause() {
		if (state != STATE_EXIT && state != STATE_PAUSED) {
			savedState = state;
			state = STATE_PAUSED;
		}
	}
	
	/**
	 * run() ends at its next loop check, and resume() will not restart a stopped canvas.
	 */
	public final void stop() {
		state = STATE_EXIT;
	}

	/**
	 * Drops every reference; after this the canvas cannot be painted or receive keys, because
	 * those paths index the nulled arrays.
	 */
	public final void release() {
		state = STATE_EXIT;
		thread = null;
		backBuffer = null;
		background = null;
		cursorImage = null;
		provider = null;
		pageItems = null;
		itemFlags = null;
		itemNames = null;
		itemValues = null;
		itemImages = null;
		itemPositions = null;
		selectedIndex = null;
	}

	public final void resume() {
		if (state == STATE_PAUSED) {
			start();
		}
	}

	/**
	 * Pausing and resuming follow the canvas's visibility.
	 */
	protected void hideNotify() {
		pause();
	}

	protected void showNotify() {
		resume();
	}

	/**
	 * State is restored before the new thread starts, because a thread that saw STATE_PAUSED on
	 * its first check would leave run() at once.
	 */
	public final void start() {
		boolean startThread = false;
		
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			thread.setPriority(Thread.NORM_PRIORITY);
			startThread = true;
		}
		
		if (state == STATE_PAUSED) {
			state = savedState;
		} else {
			state = STATE_RUNNING;
		}
		
		if (startThread) {
			thread.start();
		}
	}

	/**
	 * Polls about once per millisecond; STATE_RUNNING does nothing except sleep, and the loop ends
	 * when state reaches PAUSED or EXIT.
	 */
	public void run() {
		while(state < STATE_PAUSED) {
			switch(state) {
			case STATE_RUNNING:
				break;
				
			case STATE_FADE_IN:
				// Stays true only if every item on the page reaches its home position in both axes
				// during this tick.
				boolean finished = true;
				
				for(int i = 0; i < pageItems[currentPage].length; i++) {
					int itemIndex = pageItems[currentPage][i];
					
					/* Try to get items on-screen by specified frame */
					if(itemPositions[itemIndex][3] != itemPositions[itemIndex][0]
						&& itemFlags[itemIndex][7] < frame) {
						// Adds the speed and clamps any overshoot to home; for example, starting
						// at 240 with speed -20 and home 10, the item passes 220, 200 … 20, then 0
						// is clamped to 10.
						itemPositions[itemIndex][3] += itemFlags[itemIndex][5];
							
						if (itemFlags[itemIndex][5] < 0) {
							/* Going towards the left */
							if (itemPositions[itemIndex][3] < itemPositions[itemIndex][0]) {
								itemPositions[itemIndex][3] = itemPositions[itemIndex][0];
							}
						} else if (itemFlags[itemIndex][5] > 0) {
							/* Going towards the right */
							if (itemPositions[itemIndex][3] > itemPositions[itemIndex][0]) {
								itemPositions[itemIndex][3] = itemPositions[itemIndex][0];
							}
						} else {
							// A zero speed snaps straight home.
							itemPositions[itemIndex][3] = itemPositions[itemIndex][0];
						}
					}

					if(itemPositions[itemIndex][4] != itemPositions[itemIndex][1]
						&& itemFlags[itemIndex][8] < frame) {
						itemPositions[itemIndex][4] += itemFlags[itemIndex][6];
							
						if (itemFlags[itemIndex][6] < 0) {
							/* Going up */
							if (itemPositions[itemIndex][4] < itemPositions[itemIndex][1]) {
								itemPositions[itemIndex][4] = itemPositions[itemIndex][1];
							}
						} else if (itemFlags[itemIndex][6] > 0) {
							/* Going towards the bottom */
							if (itemPositions[itemIndex][4] > itemPositions[itemIndex][1]) {
								itemPositions[itemIndex][4] = itemPositions[itemIndex][1];
							}
						} else {
							itemPositions[itemIndex][4] = itemPositions[itemIndex][1];
						}
					}

					if(itemPositions[itemIndex][3] != itemPositions[itemIndex][0]
						|| itemPositions[itemIndex][4] != itemPositions[itemIndex][1]) {
						finished = false;
					}
				}
				
				// Returning to RUNNING re-enables keys and makes paint() use home positions
				// instead of slide positions.
				if (finished) {
					state = STATE_RUNNING;
				}
				
				frame++;
				repaint();
				break;
				
			// Items move back the way they came by subtracting their speed, with no bound; paint()
			// decides when they are all off-screen and switches the page.
			case STATE_FADE_OUT:
				for(int i = 0; i < pageItems[currentPage].length; i++) {
					int itemIndex = pageItems[currentPage][i];
					
					if(itemFlags[itemIndex][7] < frame) {
						itemPositions[itemIndex][3] -= itemFlags[itemIndex][5];
					}

					if(itemFlags[itemIndex][8] < frame) {
						itemPositions[itemIndex][4] -= itemFlags[itemIndex][6];
					}
				}
				
				frame++;
				repaint();
				break;
				
			// The scroll is applied in one step; the from value given to scrollTo() only affects
			// where a frame painted before this point draws the cursor.
			case STATE_SCROLL:
				scrollTarget = pendingScroll;
				state = STATE_RUNNING;
				
				if (scrollable) {
					scrollY = scrollTarget;
				}
				
				repaint();
				break;
			}
			
			try {
				// Short sleep so the loop does not spin; an interruption is ignored and the loop
				// continues.
				Thread.sleep(1);
			} catch(InterruptedException e) {
				// Do Nothing.
			}
		}
	}

	private final void scrollTo(int from, int to) {
		state = STATE_SCROLL;
		pendingScroll = to;
		scrollTarget = from;
	}
	
	public final void goToRoot() {
		changePage(rootPage);
	}

	/**
	 * A negative page means there is nothing to open, and false is returned; cycleValue() relies
	 * on that to fall back to changing the value. Entry to the root is checked with canEnter(-1);
	 * any other page is checked with the selected item's index.
	 */
	private final boolean changePage(int page) {
		if (page >= 0) {
			if (page == rootPage) {
				if (!provider.canEnter(-1)) {
					return false;
				}
			} else if (!provider.canEnter(pageItems[currentPage][selectedIndex[currentPage]])) {
				return false;
			}
			
			targetPage = page;
			
			/*
			 * Launch Fade-Out
			 */
			boolean hasFade = true;
			
			for (int i = 0; i < pageItems[currentPage].length; i++) {
				int itemIndex = pageItems[currentPage][i];
				
				/* Fix the items on the current page so they're still */
				itemPositions[itemIndex][3] = itemPositions[itemIndex][0];
				itemPositions[itemIndex][4] = itemPositions[itemIndex][1];

				/* A single non-sliding item skips the fade-out */
				if (itemFlags[itemIndex][5] == 0 && itemFlags[itemIndex][6] == 0) {
					hasFade = false;
				}
			}
			
			
			// Resetting frame makes each item's delay count from the start of this fade.
			frame = 0;
			if (hasFade) {
				state = STATE_FADE_OUT;
			} else {
				// Without a fade-out, the page is switched and the fade-in begins immediately.
				startPageTransition();
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Switches to targetPage, sets the vertical scroll, places each item off-screen on the side
	 * its slide speed comes from, and starts the fade-in.
	 */
	private final boolean startPageTransition() {
		if (targetPage >= 0) {
			currentPage = targetPage;
			
			// Page height is the last item's top plus one line; with items at 0, 22 and 44 and
			// fontHeight 20 it is 64, so a 320-pixel canvas gives scrollY (320 - 64) >> 1 = 128.
			int pageHeight = itemPositions[pageItems[currentPage][pageItems[currentPage].length - 1]][1] + fontHeight;
			if (pageHeight > getHeight()) {
				scrollable = true;
				// Centres the selected line: with height 160, fontHeight 20 and selection 10,
				// scrollY = 70 - 10 * 22 = -150, so an item whose top is 220 is drawn at 70.
				scrollY = (getHeight() - fontHeight) >> 1;
				scrollY -= selectedIndex[currentPage] * (fontHeight + 2);
			} else {
				scrollable = false;
				scrollY = (getHeight() - pageHeight) >> 1;
			}
			
			for (int i = 0; i < pageItems[currentPage].length; i++) {
				int itemIndex = pageItems[currentPage][i];
	
				// A leftward speed starts the item at the right edge, a rightward speed starts it
				// one name width left of the canvas, and zero leaves it at home.
				if (itemFlags[itemIndex][5] < 0) {
					itemPositions[itemIndex][3] = getWidth();
				} else if (itemFlags[itemIndex][5] > 0) {
					itemPositions[itemIndex][3] = -itemPositions[itemIndex][2];
				} else {
					itemPositions[itemIndex][3] = itemPositions[itemIndex][0];
				}
	
				// Vertical positions are page-relative; scrollY is added only when painting.
				if (itemFlags[itemIndex][6] < 0) {
					itemPositions[itemIndex][4] = getHeight();
				} else if (itemFlags[itemIndex][6] > 0) {
					itemPositions[itemIndex][4] = -fontHeight;
				} else {
					itemPositions[itemIndex][4] = itemPositions[itemIndex][1];
				}
			}
			
			state = STATE_FADE_IN;
			frame = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Same permission check and scroll setup as a page change, but with no animation; load() uses
	 * it to show the root page.
	 */
	private final void jumpToPage(int page) {
		if (page == rootPage) {
			if (!provider.canEnter(-1)) {
				return;
			}
		} else if (!provider.canEnter(pageItems[currentPage][selectedIndex[currentPage]])) {
			return;
		}
		
		currentPage = page;

		int pageHeight = itemPositions[pageItems[currentPage][pageItems[currentPage].length - 1]][1] + fontHeight;
		if (pageHeight > getHeight()) {
			scrollable = true;
			scrollY = (getHeight() - fontHeight) >> 1;
			scrollY -= selectedIndex[currentPage] * (fontHeight + 2);
		} else {
			scrollable = false;
			scrollY = (getHeight() - pageHeight) >> 1;
		}
		
		state = STATE_RUNNING;
		
		repaint();
	}

	/**
	 * The raw key code is tried first, then its game action; while not running, handleKey()
	 * reports the key as handled, so nothing falls through.
	 */
	protected final void keyPressed(int keyCode) {
		if (!handleKey(keyCode)) {
			handleKey(getGameAction(keyCode));
		}
	}

	/**
	 * Repeats use the same path, so holding a direction key keeps moving the selection.
	 */
	protected final void keyRepeated(int keyCode) {
		if (!handleKey(keyCode)) {
			handleKey(getGameAction(keyCode));
		}
	}
	
	/**
	 * The item's own page is tried first; the value is cycled only if that fails, wrapping at the
	 * count, so with 3 values it goes 0, 1, 2, 0.
	 */
	public final void cycleValue() {
		int selectedItem = pageItems[currentPage][selectedIndex[currentPage]];
		
		if (!changePage(itemFlags[selectedItem][9])) {
			if (itemFlags[selectedItem][0] > 0) {
				byte oldValue = itemFlags[selectedItem][1];
				
				itemFlags[selectedItem][1]++;
				if (itemFlags[selectedItem][1] >= itemFlags[selectedItem][0]) {
					itemFlags[selectedItem][1] = 0;
				}

				// A true result from the provider returns to the parent page instead of refreshing
				// the cached text and image.
				if (provider.handleValueChange((byte) selectedItem, oldValue, itemFlags[selectedItem][1])) {
					changePage(itemFlags[selectedItem][10]);
				} else if (oldValue != itemFlags[selectedItem][1]) {
					itemValues[selectedItem] = provider.getValueText(selectedItem, itemFlags[selectedItem][1]);
					itemImages[selectedItem] = provider.getValueImage(selectedItem, itemFlags[selectedItem][1]);

					repaint();
				}
			}
		}
	}
	
	/**
	 * Uses the selected item's parent page; root items store -1 there, so on the root page nothing
	 * happens.
	 */
	public final void goBack() {
		changePage(itemFlags[pageItems[currentPage][selectedIndex[currentPage]]][10]);
	}

	/**
	 * Steps in the given direction with wrap-around, skipping headers and disabled items (count of
	 * zero or less), and tries at most one full lap; it returns false and changes nothing when no
	 * other selectable item exists.
	 */
	public final boolean moveSelection(int direction) {
		int oldScrollIndex = selectedIndex[currentPage];
		int newScrollIndex = selectedIndex[currentPage] + direction;

		for (int i = 0; i < pageItems[currentPage].length; i++) {

			/* Wrap */
			if (newScrollIndex < 0) {
				newScrollIndex = pageItems[currentPage].length - 1;
			}
			if (newScrollIndex >= pageItems[currentPage].length) {
				newScrollIndex = 0;
			}

			/* Get the first selectable item */
			if (itemFlags[pageItems[currentPage][newScrollIndex]][0] > 0) {
				selectedIndex[currentPage] = newScrollIndex;
				break;
			}

			newScrollIndex += direction;
		}

		// A move in the pressed direction goes through scrollTo(); a wrap-around, such as going up
		// from the first selectable item to the last, adjusts scrollY directly.
		if (selectedIndex[currentPage] != oldScrollIndex) {
			if (selectedIndex[currentPage] < oldScrollIndex && direction < 0
					|| selectedIndex[currentPage] > oldScrollIndex && direction > 0) {

				if (scrollable) {				
					// Shifts scroll by the old top minus the new top, keeping the new selection
					// where the old one was drawn; moving from top 22 to 44 lowers scrollY by 22.
					scrollTo(scrollY
							, scrollY + (itemPositions[pageItems[currentPage][oldScrollIndex]][1]
									   - itemPositions[pageItems[currentPage][selectedIndex[currentPage]]][1]));
				} else {
					// On a fixed page scrollY does not change; from and to are item tops used only
					// for the cursor's position.
					scrollTo(itemPositions[pageItems[currentPage][oldScrollIndex]][1]
							, itemPositions[pageItems[currentPage][selectedIndex[currentPage]]][1]);
				}
			} else {
				if (scrollable) {
					scrollY -= itemPositions[pageItems[currentPage][selectedIndex[currentPage]]][1]
							 - itemPositions[pageItems[currentPage][oldScrollIndex]][1];
				}
			}

			repaint();
			
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true while not running, so all input is swallowed during fades and scrolls; it
	 * returns false only for keys that are not mapped.
	 */
	protected final boolean handleKey(int code) {
		boolean handled = true;
		
		if (state != STATE_RUNNING) {
			return handled;
		}
		
		switch (code) {

		case KEY_NUM2:
		case UP:
			moveSelection(-1);
			break;

		case KEY_NUM8:
		case DOWN:
			moveSelection(1);
			break;

		case KEY_NUM4:
		case LEFT:
			goBack();
			break;
		
		case KEY_NUM5:
		case KEY_NUM6:
		case RIGHT:
		case FIRE:
			cycleValue();
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled;
	}
	
	/**
	 * The result is a * b / 128 rounded down, with the product cut to int before the final shift;
	 * load() uses it to scale an item's x by the canvas width, so 64 and 240 give 120.
	 */
	private final int fixedMul(long a, long b) {
		return (int)(((((a << 11) >> 11) << 4) * (b << 11)) >> 11) >> 11;
	}

	/**
	 * Besides drawing, this ends a fade-out: when no item of the current page overlaps the canvas,
	 * it calls startPageTransition(), so the page swap waits for the repaint that run() requests
	 * each tick.
	 */
	public void paint(Graphics screen) {
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		int cursorW = 0;
		int cursorH = 0;
		int imageSize = 0;
		int alphaSize = 0;
		boolean outsideDrawingArea = true;

		Graphics g = screen;
		
		// Drawing goes to the back buffer when one exists, and is copied to the screen at the end.
		if (backBuffer != null) {
			g = backBuffer.getGraphics();
		}

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		g.setFont(font);

		for (int i = 0; i < pageItems[currentPage].length; i++) {
			int itemIndex = pageItems[currentPage][i];

			if (itemFlags[itemIndex][0] == 0) {
				/* Item is disabled */
				g.setColor(disabledColor);
			} else if (itemFlags[itemIndex][0] == -1) {
				/* Item is header */
				g.setColor(headerColor);
			} else {
				// Only the selected item gets the focus colour, and only while the menu is
				// running.
				if (i != selectedIndex[currentPage] || state != STATE_RUNNING) {
					/* Normal Color */
					g.setColor(normalColor);
				} else {
					/* Focus Color */
					g.setColor(focusColor);
				}
			}

			// During fades the slide coordinates replace the home position.
			if(state == STATE_FADE_IN || state == STATE_FADE_OUT) {
				x = itemPositions[itemIndex][3];
				y = itemPositions[itemIndex][4];
			} else {
				x = itemPositions[itemIndex][0];
				y = itemPositions[itemIndex][1];
			}
			
			// Total width covers the name plus the value text and the image, each with a 1-pixel
			// gap.
			w = itemPositions[itemIndex][2]; /* Total width of item */
			h = fontHeight; /* Total Height of item */
			
			if (itemValues[itemIndex] != null) {
				/* Make room for value */
				alphaSize = font.stringWidth(itemValues[itemIndex]);
				w += alphaSize + 1;
			}
			
			if (itemImages[itemIndex] != null) {
				/* Make room for image */
				imageSize = itemImages[itemIndex].getWidth();
				w += imageSize + 1;
			}
			
			/* Adjust x to align it properly */
			switch (itemFlags[itemIndex][2]) {
			case 1: /* Left */
				break;
				
			case 2: /* Center */
				x -= itemPositions[itemIndex][2] >> 1;

				if (itemValues[itemIndex] != null) {
					x -= (alphaSize + 1) >> 1;
				}
				if (itemImages[itemIndex] != null) {
					x -= (imageSize + 1) >> 1;
				}
				break;
				
			case 4: /* Right */
				x -= itemPositions[itemIndex][2];

				if (itemValues[itemIndex] != null) {
					x -= alphaSize + 1;
				}
				if (itemImages[itemIndex] != null) {
					x -= imageSize + 1;
				}
				break;
			}

			/* Tracks current drawing position */
			int drawX = x;
			
			if (itemImages[itemIndex] != null && itemFlags[itemIndex][4] == 1) {
				g.drawImage(itemImages[itemIndex], drawX, y + scrollY, Graphics.TOP | Graphics.LEFT);
				drawX += itemImages[itemIndex].getWidth() + 1;
			}
			
			// The value is drawn before the name when flag 3 is 1.
			if (itemValues[itemIndex] != null && itemFlags[itemIndex][3] == 1) {
				/* Draw the Value / Top / Left */
				char[] data = itemValues[itemIndex].toCharArray();

				/* Outline the text if needed */
				if (i == selectedIndex[currentPage] && state == STATE_RUNNING) {
					g.setColor(normalColor);
					g.drawChars(data, 0, data.length, drawX - 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX + 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX, y + scrollY - 1, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX, y + scrollY + 1, Graphics.TOP |  Graphics.LEFT);
					g.setColor(focusColor);
				}
				
				g.drawChars(data, 0, data.length, drawX, y + scrollY, Graphics.TOP |  Graphics.LEFT);
				
				/* Adjust Position */
				drawX += alphaSize + 1;
			}
			
			if (itemValues[itemIndex] != null && itemFlags[itemIndex][3] == 2) {
				/* Draw the Value */
				char[] data = itemValues[itemIndex].toCharArray();
				
				/* Outline the text if needed */
				if (i == selectedIndex[currentPage] && state == STATE_RUNNING) {
					g.setColor(normalColor);
					g.drawChars(data, 0, data.length, drawX - 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX + 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX, y + scrollY - 1, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data, 0, data.length, drawX, y + scrollY + 1, Graphics.TOP |  Graphics.LEFT);
					g.setColor(focusColor);
				}
				
				g.drawChars(data, 0, data.length, drawX, y + scrollY, Graphics.TOP |  Graphics.LEFT);
			}
			
			/* Print Image */
			if (itemImages[itemIndex] != null && itemFlags[itemIndex][4] == 2) {
				g.drawImage(itemImages[itemIndex], drawX, y + scrollY, Graphics.TOP | Graphics.LEFT);
			}

			/* Draw Title */
			if (itemFlags[itemIndex][0] == -1) {
				g.setFont(headerFont);
			}

			char[] data = itemNames[itemIndex].toCharArray();

			/* Outline the text if needed */
			if (i == selectedIndex[currentPage] && state == STATE_RUNNING) {
				g.setColor(normalColor);
				g.drawChars(data, 0, data.length, drawX - 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
				g.drawChars(data, 0, data.length, drawX + 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
				g.drawChars(data, 0, data.length, drawX, y + scrollY - 1, Graphics.TOP |  Graphics.LEFT);
				g.drawChars(data, 0, data.length, drawX, y + scrollY + 1, Graphics.TOP |  Graphics.LEFT);
				g.setColor(focusColor);
			}
			
			g.drawChars(data, 0, data.length, drawX, y + scrollY, Graphics.TOP | Graphics.LEFT);
			
			// Moves past the name so a trailing value or image follows it.
			drawX += itemPositions[itemIndex][2] + 1;
			
			if (itemFlags[itemIndex][0] == -1) {
				g.setFont(font);
			}
			
			// The value is drawn after the name when flag 3 is 4.
			if (itemValues[itemIndex] != null && itemFlags[itemIndex][3] == 4) {
				/* Draw the Value after the title */
				char[] data2 = itemValues[itemIndex].toCharArray();
				
				if (i == selectedIndex[currentPage] && state == STATE_RUNNING) {
					g.setColor(normalColor);
					g.drawChars(data2, 0, data2.length, drawX - 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data2, 0, data2.length, drawX + 1, y + scrollY, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data2, 0, data2.length, drawX, y + scrollY - 1, Graphics.TOP |  Graphics.LEFT);
					g.drawChars(data2, 0, data2.length, drawX, y + scrollY + 1, Graphics.TOP |  Graphics.LEFT);
					g.setColor(focusColor);
				}

				g.drawChars(data2, 0, data2.length, drawX, y + scrollY, Graphics.TOP | Graphics.LEFT);
				
				/* Adjust Position */
				drawX += alphaSize + 1;
			}
			
			/* Print Image */
			if (itemImages[itemIndex] != null && itemFlags[itemIndex][4] == 4) {
				g.drawImage(itemImages[itemIndex], drawX, y + scrollY, Graphics.TOP | Graphics.LEFT);
			}

			// The cursor is hidden while items are sliding.
			if (i == selectedIndex[currentPage] && state != STATE_FADE_IN && state != STATE_FADE_OUT) {
				/* Draw selection box */
				cursorW = w;
				cursorH = h;
				
				g.setColor(normalColor);
				
				// In the scroll state the cursor uses the offset that is about to apply:
				// pendingScroll on scrolling pages, or the old item top in scrollTarget on fixed
				// pages.
				if (state == STATE_SCROLL) {
					if (scrollable) {
						if (cursorImage == null) {
							g.drawRect(x - 1, y - 1 + pendingScroll, cursorW + 2, cursorH + 2);
						} else {
							// The cursor image is right-anchored 4 pixels left of the item and
							// centred on the line.
							g.drawImage(cursorImage, x - 4, y + pendingScroll + (fontHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
						}
					} else {
						if (cursorImage == null) {
							g.drawRect(x - 1, scrollTarget - 1 + scrollY, cursorW + 2, cursorH + 2);
						} else {
							g.drawImage(cursorImage, x - 4, scrollTarget + scrollY + (fontHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
						}
					}
				} else {
					if (cursorImage == null) {
						g.drawRect(x - 1, y - 1 + scrollY, cursorW + 2, cursorH + 2);
					} else {
						g.drawImage(cursorImage, x - 4, y + scrollY + (fontHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
					}
				}
			}
			
			/* 
			 * See if this element is truly off-screen so we can check to change page
			 */
			if (state == STATE_FADE_OUT) {
				// Any item overlapping the canvas, judged by its slide position and total width,
				// keeps the page from switching yet.
				if (y <= getHeight() && y + h >= 0 && x <= getWidth() && x + w >= 0) {
					outsideDrawingArea = false;
				}
			}
		}
		
		// The fade-out ends here once every item is outside the canvas.
		if (outsideDrawingArea && state == STATE_FADE_OUT) {
			startPageTransition();
		}

		if (g != screen) {
			// An anchor of 0 is treated as top-left by the graphics API.
			screen.drawImage(backBuffer, 0, 0, 0);
		}
	}
	
	/**
	 * Each row gives: [0] name id, [1] index of the parent item that opens this row's page (-1 for
	 * root), [2] value count, [3] x in 128ths of the width, and [4]..[10] flags 2..8. Every item
	 * that has children gets a page, numbered in item order, with the root page last. Indexes are
	 * stored in bytes, so they hold only below 128.
	 */
	public final void load(int[][] items) {
		byte[] numPageItems = new byte[items.length];
		byte[] pages = new byte[items.length];
		byte rootPageItems = 0;
		// Starts at 1 to count the root page.
		byte numPages = 1;
		byte currentMenu = 0;

		/*
		 * Get number of items for each page
		 */
		for (int i = 0; i < numPageItems.length; i++) {
			numPageItems[i] = 0;
		}
		
		/* 
		 * Figure out the number of items for each menu
		 */
		for (int i = 0; i < items.length; i++) {
			if (items[i][1] == -1) {
				rootPageItems++;
			} else {
				numPageItems[items[i][1]]++;
			}
		}
		
		/* Get the number of pages */
		for (int i = 0; i < numPageItems.length; i++) {
			if (numPageItems[i] > 0) {
				numPages++;
			}
		}
		
		// For rows A(root), B(parent 0) and C(parent 0), item 0 gets page 0 and the root becomes
		// page 1.
		rootPage = numPages - 1;
		
		/*
		 * Map the menus that contain at least one item
		 */
		for (int i = 0; i < numPageItems.length; i++) {
			if (numPageItems[i] > 0) {
				pages[i] = currentMenu++;
			} else {
				pages[i] = -1;
			}
		}
		
		/*
		 * Now go through and get a list of all
		 * pages mapped by usable page number instead of menu index
		 * pageMap[newPageIndex] = oldMenuIndex
		 */
		byte[] pageMap = new byte[numPages];
		
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] >= 0) {
				pageMap[pages[i]] = (byte) i;
			}
		}
		
		/* Build the page array */
		pageItems = new byte[numPages][];
		
		for (int i = 0; i < pageItems.length; i++) {
			if (i == rootPage) {
				pageItems[i] = new byte[rootPageItems];
			} else {
				pageItems[i] = new byte[numPageItems[pageMap[i]]];
			}
			
			/* By default, set all item indexes to not used */
			for (int j = 0; j < pageItems[i].length; j++) {
				// -1 marks a free slot, which the fill loop below uses to find the next place.
				pageItems[i][j] = -1;
			}
		}
		
		selectedIndex = new int[numPages];
		for (int i = 0; i < numPages; i++) {
			selectedIndex[i] = 0;
		}
		
		itemFlags = new byte[items.length][11];
		itemPositions = new int[items.length][5];
		itemNames = new String[items.length];
		itemValues = new String[items.length];
		itemImages = new Image[items.length];
		
		for (int i = 0; i < items.length; i++) {
			/*
			 * Get all relevent data from the menu
			 * items array
			 */
			itemNames[i] = provider.getItemName(items[i][0]);

			int pageIndex;
			
			if (items[i][1] >= 0) {
				pageIndex = pages[items[i][1]];
			} else {
				pageIndex = rootPage;
			}
			
			/* 
			 * Go through the page array and put the
			 * menuItem somewhere free
			 */
			for (int j = 0; j < pageItems[pageIndex].length; j++) {
				if (pageItems[pageIndex][j] < 0) {
					pageItems[pageIndex][j] = (byte) i;
					break;
				}
			}
			
			// The page this item opens, or -1 when no row names it as parent.
			itemFlags[i][9] = pages[i];
			
			if (pageIndex == rootPage) {
				itemFlags[i][10] = -1;
			} else {
				// The parent page is the page containing the item that opens this one; if that
				// item sits on the root, it is rootPage.
				int parent = items[pageMap[pageIndex]][1];
				
				if (parent < 0) {
					itemFlags[i][10] = (byte) rootPage;
				} else {
					itemFlags[i][10] = pages[parent];
				}
			}
			
			itemFlags[i][0] = (byte) items[i][2];
			// Every value starts at 0; text and image are fetched only for items that have values.
			itemFlags[i][1] = 0;
			
			if (itemFlags[i][0] > 0) {
				itemValues[i] = provider.getValueText(i, itemFlags[i][1]);
				itemImages[i] = provider.getValueImage(i, itemFlags[i][1]);
			} else {
				itemValues[i] = null;
				itemImages[i] = null;
			}
			
			itemFlags[i][2] = (byte) items[i][4];
			itemFlags[i][3] = (byte) items[i][5];
			itemFlags[i][4] = (byte) items[i][6];
			itemFlags[i][5] = (byte) items[i][7];
			itemFlags[i][6] = (byte) items[i][8];
			itemFlags[i][7] = (byte) items[i][9];
			itemFlags[i][8] = (byte) items[i][10];
			
			// Home x is scaled from 128ths of the width.
			itemPositions[i][0] = fixedMul(items[i][3], getWidth());
			
			if (itemFlags[i][0] == -1) {
				itemPositions[i][2] = headerFont.stringWidth(itemNames[i]);
			} else {
				itemPositions[i][2] = font.stringWidth(itemNames[i]);
			}
		}

		/* Position all the items */
		for (int i = 0; i < pageItems.length; i++) {
			// Items are stacked per page from y = 0, each taking one line plus a 2-pixel gap: 0,
			// 22, 44 with fontHeight 20.
			int y = 0;
			int selectIndex = -1;
			
			for (int j = 0; j < pageItems[i].length; j++) {
				int itemIndex = pageItems[i][j];

				itemPositions[itemIndex][1] = y;
				
				if (itemFlags[itemIndex][0] == -1) {
					y += headerFontHeight;
				} else {
					y += fontHeight;
				}
				
				y += 2;
	
				// The initial selection is the first item with a positive value count; pages
				// without one keep 0.
				if (selectIndex < 0 && itemFlags[itemIndex][0] > 0) {
					selectIndex = j;
				}
			}

			if (selectIndex >= 0) {
				selectedIndex[i] = selectIndex;
			}
		}
		
		pageMap = null;
		pages = null;
		numPageItems = null;
		System.gc();
		
		// The root page is shown without animation.
		jumpToPage(rootPage);
	}
}
