/*
 * Plays each job of the game through the real MIDlet in headless MicroEmulator, with Phone
 * pressing keys, running screen commands and reading the menu canvas's fields by reflection. Most
 * tests build a Phone, which launches the MIDlet and waits for the main menu; two launch it by
 * hand so they can watch the splash screen or pause the host first. Every wait goes through
 * Phone.waitFor, which polls every 10 ms and fails after ten seconds, because the MIDlet reacts on
 * its own threads. The @After hook ends the MIDlet each test started, if it is still the current
 * one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/** One test for each job of ../shared/JOBS.md, played through the real MIDlet. */
public class JobsTest {

    /**
     * The main page as Phone.page reports it: the heading first, then the items in cursor order.
     */
    static final String[] MAIN = {"HSBX Main Menu", "Start", "Options", "Exit"};

    /**
     * Set by each test so that quit can end its MIDlet.
     */
    Phone phone;

    @After
    public void quit() {
        // Stays null when a test fails before creating its Phone, for example during
        // launchToSplash, so this guard keeps a NullPointerException from hiding the real failure.
        if (phone != null) {
            phone.exit();
        }
    }

    /** Starts the MIDlet in the host and waits for its splash screen. */
    private static HSBXMIDlet launchToSplash() {
        // Passes no --propertiesjad, unlike Phone(), and returns as soon as the splash shows, so
        // the caller can check or pause the MIDlet before the menu appears.
        Headless.main(new String[] {"--usesystemclassloader", "HSBXMIDlet"});
        HSBXMIDlet midlet = (HSBXMIDlet) MIDletBridge.getCurrentMIDlet();
        Phone.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas);
        return midlet;
    }

    @Test
    public void launchShowsSplashThenMainMenuByItself() {
        HSBXMIDlet midlet = launchToSplash();
        // Phone(midlet) only wraps the running MIDlet and does not wait, so waitForMenu proves
        // that the splash gives way to the menu with no key pressed.
        phone = new Phone(midlet);
        phone.waitForMenu();
        assertArrayEquals(MAIN, phone.page());
        assertEquals("Start", phone.selected());
    }

    @Test
    public void menuNavigationWrapsEntersAndReturns() {
        phone = new Phone();
        // commandLabels puts a space after every label, which gives the trailing blank.
        assertEquals("Select Exit ", phone.commandLabels());
        // UP from Start wraps round to Exit, and the next DOWN wraps back to Start.
        phone.move(Phone.UP, "Exit");
        phone.move(Phone.DOWN, "Start");
        phone.move(Phone.DOWN, "Options");
        // RIGHT enters the selected item as Fire does, and LEFT later climbs back to the parent
        // page.
        phone.menuKey(Phone.RIGHT, "Options");
        assertArrayEquals(new String[] {"Options", "High Scores", "Sound", "Help", "About"}, phone.page());
        assertEquals("Select Back ", phone.commandLabels());
        // Fire on the page's first item opens Times, the page that High Scores leads to in
        // highScoresListTheFourBestTimesInOrder.
        phone.press(Phone.FIRE);
        phone.waitPage("Times");
        phone.command("Back");
        phone.waitPage("Options");
        phone.menuKey(Phone.LEFT, "HSBX Main Menu");
        assertEquals("Select Exit ", phone.commandLabels());
        phone.move(Phone.UP, "Start");
        phone.command("Select");
        phone.waitPage("Play");
        // Keypad 5 enters a page like Fire, and keypad 4 goes back like LEFT.
        phone.menuKey(Canvas.KEY_NUM5, "Gentle Slope");
        assertArrayEquals(new String[] {"Gentle Slope", "Freestyle Board", "Normal Board", "Downhill Board"}, phone.page());
        phone.menuKey(Canvas.KEY_NUM4, "Play");
    }

    @Test
    public void lockedCourseShowsNotAvailable() {
        phone = new Phone();
        phone.open("Start", "Play");
        // choose presses DOWN at most eight times until the cursor rests on the named item, then
        // presses Fire.
        phone.choose("Scenic Descent");
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals("Not Available", phone.title());
        // Compared with the MIDlet's own text table, so the expected text is not copied into the
        // test.
        assertEquals(HSBXMIDlet.labels[44], phone.text());
        phone.command("Ok");
        phone.waitPage("Play");
        // The cursor is still on the locked course after Ok, so Fire shows the same form again.
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.current() instanceof Form);
        phone.command("Back");
        // Only the canvas is checked here, not which page it shows.
        Phone.waitFor(() -> phone.current() == phone.midlet.menuCanvas);
    }

    @Test
    public void downhillBoardRacesTheCourseFileAndDoesNotRepeatHeldMoves() throws Exception {
        phone = new Phone();
        GameScreen game = phone.race("Gentle Slope", "Downhill Board");
        assertEquals(0, game.level);
        // 5 lanes of 90 steps, stored lane after lane: step S of lane L is byte L*90+S, so step 10
        // of lane 2 is byte 190.
        byte[] course = new byte[450];
        new DataInputStream(GameScreen.class.getResourceAsStream("/hssbl.0")).readFully(course);
        for (int lane = 0; lane < 5; lane++) {
            // Each lane is its own field, tracks0 to tracks4, read by name.
            byte[] track = (byte[]) Phone.get(game, "tracks" + lane);
            for (int step = 0; step < 90; step++) {
                assertEquals(course[lane * 90 + step], track[step]);
            }
        }
        // The rider starts in lane 2, and LEFT takes it to 3; after 600 ms it is still in lane 3,
        // so holding the key did not repeat the move, unlike normalBoardRepeatsAHeldLaneMove.
        phone.hold(Phone.LEFT);
        Phone.waitFor(() -> game.board.player.lane == 3);
        Phone.sleep(600);
        assertEquals(3, game.board.player.lane);
        phone.release(Phone.LEFT);
        // Each DOWN press raises the phase by one, from 1 up to 3 on this board.
        for (int phase = 1; phase <= 3; phase++) {
            // Waits for the rider's state to drop below 2 before each press, as the steering steps
            // do.
            Phone.waitFor(() -> game.board.player.state < 2);
            phone.press(Phone.DOWN);
            // The lambda needs an effectively final copy of the loop counter.
            int next = phase;
            Phone.waitFor(() -> game.board.phase == next);
        }
    }

    @Test
    public void racingSteersJumpsDriftsCountsFlagsAndCrashesOnRocks() {
        phone = new Phone();
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Rider rider = game.board.player;
        phone.press(Phone.LEFT);
        Phone.waitFor(() -> rider.lane == 3 && rider.state < 2);
        phone.press(Phone.RIGHT);
        Phone.waitFor(() -> rider.lane == 2 && rider.state < 2);
        // Three obstacles arrive together: type 2 in lanes 4 and 0 on either side of the rider,
        // and type 4 in its own lane 2. The waits expect one hit with feedback 2, then state 5,
        // then feedback 1, and no crash.
        game.board.spawnObstacle(4, (byte) 2);
        game.board.spawnObstacle(2, (byte) 4);
        game.board.spawnObstacle(0, (byte) 2);
        Phone.waitFor(() -> rider.hits == 1 && (Integer) Phone.get(game.board, "feedback") == 2);
        Phone.waitFor(() -> rider.state == 5);
        Phone.waitFor(() -> (Integer) Phone.get(game.board, "feedback") == 1);
        assertEquals(1, rider.hits);
        Phone.waitFor(() -> rider.state < 2);
        assertEquals(0, rider.crashes);
        // A type 1 obstacle in the rider's lane is what brings the crash count to 1.
        game.board.spawnObstacle(2, (byte) 1);
        Phone.waitFor(() -> rider.crashes == 1);
        assertTrue(game.secondsElapsed >= 5);
    }

    @Test
    public void raceUnderTargetSavesTheNamedBestTimeAndOpensTheNextCourse() {
        phone = new Phone();
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        // finish spawns type 5 in all five lanes, so the race ends without riding the whole
        // course.
        Phone.finish(game);
        String result = phone.result();
        // With no hits the fouls stay at 0.000s, and the first course's target is 54.000s.
        assertTrue(result, result.startsWith("Level finished.\nTarget : 54.000s\nFouls  : 0.000s\nTime   : "));
        assertTrue(result, result.endsWith("\nCongratulations!\n"));
        Phone.waitFor(() -> phone.current() instanceof Form && phone.commandLabels().equals("OK "));
        assertTrue(phone.text().endsWith("\nNew high score!\n"));
        // Set directly on the field, as the player's typing would set it.
        phone.midlet.nameField.setString("Ann");
        phone.command("OK");
        Phone.waitFor(() -> phone.current() instanceof Form && phone.commandLabels().equals("Ok "));
        assertEquals(HSBXMIDlet.labels[22], phone.text());
        // A max level of 1 means the second course is now open; loadScores(0) then reads the table
        // back, which proves that the name and time were saved.
        assertEquals(1, GameScreen.readMaxLevel());
        game.loadScores(0);
        assertEquals("Ann", game.playerNames[0].toString());
        // Times are kept in milliseconds, so the saved best time must be under the 54000 ms
        // target.
        assertTrue(game.scores[0] < 54000);
        phone.command("Ok");
        phone.waitPage("Play");
    }

    @Test
    public void inGameMenuContinuesWithoutCountingThePause() {
        phone = new Phone();
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        phone.press(Phone.SOFT1);
        Phone.waitFor(() -> phone.current() instanceof List);
        List menu = (List) phone.current();
        assertEquals("HSBX Game Menu", menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals("Continue Restart Main menu Exit", menu.getString(0) + " " + menu.getString(1) + " " + menu.getString(2) + " " + menu.getString(3));
        assertEquals("Back ", phone.commandLabels());
        // Continue moves startTime forward by the length of the pause, so 1000 ms of waiting in
        // the menu shows up as a shift of at least 1000.
        long started = game.startTime;
        Phone.sleep(1000);
        phone.select("Continue");
        Phone.waitFor(() -> phone.current() == game && game.running);
        assertTrue(game.startTime - started >= 1000);
        // -7 is the second soft key's code (FullCanvas.KEY_SOFTKEY2), which also opens the game
        // menu.
        phone.press(-7);
        Phone.waitFor(() -> phone.current() instanceof List);
        phone.select("Main menu");
        phone.waitPage(MAIN[0]);
        assertArrayEquals(MAIN, phone.page());
    }

    @Test
    public void highScoresListTheFourBestTimesInOrder() {
        phone = new Phone();
        // Milliseconds appear in the form with three decimals: 40000 shows as 40.000.
        phone.record(0, 40000, "Ann");
        phone.record(0, 45000, "Bob");
        phone.record(0, 47000, "Cid");
        phone.record(0, 49000, "Dan");
        phone.open("Options", "Options");
        phone.open("High Scores", "Times");
        phone.choose("Gentle Slope");
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals("Gentle Slope", phone.title());
        assertEquals("40.000 : Ann\n45.000 : Bob\n47.000 : Cid\n49.000 : Dan\n", phone.text());
    }

    @Test
    public void soundToggleIsKeptAcrossRunsAndPlaysRaceMusic() {
        phone = new Phone();
        phone.open("Options", "Options");
        // Sound starts off, and choosing the item switches it on.
        assertEquals(" : OFF", phone.value("Sound"));
        phone.choose("Sound");
        Phone.waitFor(() -> " : ON".equals(phone.value("Sound")));
        assertTrue(SoundSettings.isSoundOn());
        // restart keeps the record stores, so the ON read back after it comes from storage and not
        // from memory.
        phone.restart();
        phone.open("Options", "Options");
        assertEquals(" : ON", phone.value("Sound"));
        phone.menuKey(Phone.LEFT, "HSBX Main Menu");
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        // The Sound class only keeps the state that play and stop leave, so SOUND_PLAYING shows
        // that the race called play and did not stop it.
        assertEquals(Sound.SOUND_PLAYING, game.musicSound.getState());
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        phone = new Phone();
        phone.open("Options", "Options");
        phone.choose("Help");
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals("Help", phone.title());
        assertEquals(HSBXMIDlet.labels[38], phone.text());
        phone.command("Back");
        phone.waitPage("Options");
        phone.choose("About");
        Phone.waitFor(() -> phone.current() instanceof Form && "About".equals(phone.title()));
        assertEquals("Heikki Sorsa Boardercross v1.0(Nokia7650)\n\u00A92002 Example Games.", phone.text());
    }

    @Test
    public void exitFromTheMainMenuEndsTheMIDlet() {
        phone = new Phone();
        phone.choose("Exit");
        // Exit is the third item, two DOWN presses below Start, and choosing it ends the MIDlet,
        // so the host's current MIDlet changes.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void hostPauseStopsTheRaceAndReturnShowsTheGameMenu() throws Exception {
        HSBXMIDlet midlet = launchToSplash();
        // Pausing and resuming during the splash must not stop the menu from arriving.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        phone = new Phone(midlet);
        phone.waitForMenu();
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        // The pause is checked at once, so the host's pause call itself has stopped the race.
        // Resuming then shows the game menu, not the race.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertFalse(game.running);
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        Phone.waitFor(() -> phone.current() instanceof List);
        assertEquals("HSBX Game Menu", phone.title());
    }

    @Test
    public void openedCoursesAndBestTimesComeBackAfterARestart() {
        phone = new Phone();
        // The level and the score go to the record stores; once restarted, the second course opens
        // instead of the Not Available form that lockedCourseShowsNotAvailable shows.
        phone.game().saveLevel(1);
        phone.record(1, 60000, "Eve");
        phone.restart();
        phone.open("Start", "Play");
        phone.open("Scenic Descent", "Scenic Descent");
        // Reads the table back from storage into the new MIDlet's game.
        phone.game().loadScores(1);
        assertEquals(60000, phone.game().scores[0]);
        assertEquals("Eve", phone.game().playerNames[0].toString());
    }
}
