import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The real MIDlet in headless MicroEmulator, driven by key presses and screen commands as a player drives it. */
class Phone {

    /**
     * Key codes as the host sends them. SOFT1 and FIRE equal FullCanvas soft keys 1 and 3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    HSBXMIDlet midlet;

    /** Starts the MIDlet as the host does and waits for the main menu. */
    Phone() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "HSBXMIDlet"});
        midlet = (HSBXMIDlet) MIDletBridge.getCurrentMIDlet();
        waitForMenu();
    }

    void waitForMenu() {
        // menuCanvas is tested first because get throws on a null target.
        waitFor(() -> midlet.menuCanvas != null && current() == midlet.menuCanvas && menuReady());
    }

    /**
     * This does not wait, so the caller decides which screen to wait for.
     */
    Phone(HSBXMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Quits the MIDlet and starts it again in the same host, whose record stores stay. */
    void restart() {
        exit();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (HSBXMIDlet) MIDletBridge.getCurrentMIDlet();
        waitForMenu();
    }

    void exit() {
        // A MIDlet that has already ended or been replaced is not destroyed again.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.notifyDestroyed();
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key; the release goes where the press went, even if the MIDlet has gone since. */
    void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    void hold(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    /** Runs a command of the current screen as its soft key would. */
    void command(String label) {
        Displayable screen = current();
        Command found = null;
        // If two commands share a label, the last one found wins.
        for (Object c : commands(screen)) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                found = command;
            }
        }
        assertTrue("no command " + label + " on " + screen.getTitle(), found != null);
        commandAction(found, screen);
    }

    /** Runs a screen command on the event thread, in turn with key and show events, as MIDP delivers it, and waits for it. */
    void commandAction(Command command, Displayable screen) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            display().commandAction(command, screen);
            done.set(true);
        });
        // Returns only once the command has run, not just been queued.
        waitFor(done::get);
    }

    static java.util.Vector commands(Displayable screen) {
        try {
            // Displayable keeps its commands private, so this relies on the emulator's getCommands
            // method returning a Vector of Command.
            java.lang.reflect.Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (java.util.Vector) method.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The labels of the current screen's commands. */
    String commandLabels() {
        StringBuilder labels = new StringBuilder();
        for (Object c : commands(current())) {
            labels.append(((Command) c).getLabel()).append(' ');
        }
        return labels.toString();
    }

    /** Picks an entry of the current list as the player does with the select key. */
    void select(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The selection is set before SELECT_COMMAND so the handler reads it. With no
                // match the selection stays as it was.
                list.setSelectedIndex(i, true);
            }
        }
        commandAction(List.SELECT_COMMAND, list);
    }

    GameScreen game() {
        return (GameScreen) get(midlet, "game");
    }

    /** Puts the finish line in every lane, as the course file does at its end. */
    static void finish(GameScreen game) {
        for (int lane = 0; lane < 5; lane++) {
            // Obstacle type 5 is the finish line.
            game.board.spawnObstacle(lane, (byte) 5);
        }
    }

    /** Waits for the race result alert and returns its text. */
    String result() {
        waitFor(() -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** Records a time with a name the way a finished race and the name form do. */
    void record(int level, int time, String name) {
        GameScreen game = game();
        game.loadScores(level);
        game.insertScore(time);
        // insertScore sets insertIndex. The name buffer is reused, so it is emptied first.
        game.playerNames[game.insertIndex].setLength(0);
        game.playerNames[game.insertIndex].append(name);
        game.saveScores(level);
    }

    String title() {
        return ((Screen) current()).getTitle();
    }

    /** The text a form shows. */
    String text() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Only StringItems count. Other items add no text.
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    // the menu canvas: what page it shows and which item the cursor is on

    boolean menuReady() {
        // State 0 means no scroll is running.
        return (Integer) get(midlet.menuCanvas, "state") == 0;
    }

    String[] page() {
        // Each page lists indexes into itemNames. Its entry 0 is the heading.
        byte[] items = ((byte[][]) get(midlet.menuCanvas, "pageItems"))[(Integer) get(midlet.menuCanvas, "currentPage")];
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = ((String[]) get(midlet.menuCanvas, "itemNames"))[items[i]];
        }
        return names;
    }

    String heading() {
        return page()[0];
    }

    String selected() {
        // The per-page cursor index counts from the page's first entry, the heading.
        return page()[((int[]) get(midlet.menuCanvas, "selectedIndex"))[(Integer) get(midlet.menuCanvas, "currentPage")]];
    }

    /** The value text an item shows beside its name. */
    String value(String name) {
        String[] names = (String[]) get(midlet.menuCanvas, "itemNames");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return ((String[]) get(midlet.menuCanvas, "itemValues"))[i];
            }
        }
        return null;
    }

    /** Waits until the menu has settled on the page with the heading given. */
    void waitPage(String heading) {
        waitFor(() -> current() == midlet.menuCanvas && menuReady() && heading().equals(heading));
    }

    /** Presses a menu key and waits for the page it leads to. */
    void menuKey(int key, String heading) {
        press(key);
        waitPage(heading);
    }

    /** Chooses an item that opens a page and waits for that page. */
    void open(String item, String heading) {
        choose(item);
        waitPage(heading);
    }

    /** Moves the cursor down to the item named and presses Fire on it. */
    void choose(String name) {
        // Moves down only, up to 8 presses, so items above are reached only by wrapping.
        for (int i = 0; i < 8 && !selected().equals(name); i++) {
            String before = selected();
            press(DOWN);
            // Waits for the cursor to move first, so settle starts after the scroll has begun.
            waitFor(() -> !selected().equals(before));
            settle();
        }
        press(FIRE);
    }

    /** Moves the cursor with a key and waits until it rests on the item named. */
    void move(int key, String name) {
        press(key);
        waitFor(() -> selected().equals(name));
        settle();
    }

    /** The cursor moves before the menu starts its scroll, which ignores keys until it ends. */
    void settle() {
        // Without the pause, menuReady could read state 0 from before the scroll began.
        sleep(50);
        waitFor(this::menuReady);
    }

    /** Walks the menu from the main page: Start, a course and a board, and waits for the race to start. */
    GameScreen race(String course, String board) {
        open("Start", "Play");
        open(course, course);
        choose(board);
        waitFor(() -> current() instanceof GameScreen);
        GameScreen game = (GameScreen) current();
        // gameState 1 is the running race, so the obstacles spawned later meet a moving rider.
        waitFor(() -> game.board.gameState == 1);
        return game;
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 10 s. Polls every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        // Searches superclasses too. A field in a subclass hides one of the same name above it.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
