/*
 * Checks single race rules on the real MIDlet through Phone. Each test forces its situation by
 * spawning obstacles or writing fields of the running game, instead of waiting for the course file
 * to bring it. Assertions read the rider's state, hits and crashes, the board's phase, the result
 * alert, the forms that follow it and the stored maximum level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The rules a race rests on, played on the first course, whose first obstacles come after a quiet start. */
public class RaceRulesTest {

    /**
     * JUnit builds a new instance for every test, so each test launches its own MIDlet to the main
     * menu.
     */
    Phone phone = new Phone();

    @After
    public void quit() {
        phone.exit();
    }

    @Test
    public void airborneRiderClearsARockButNotAFlagInItsLane() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Rider rider = game.board.player;
        // UP is pressed once the obstacle's x drops below 60, so the obstacle meets the rider
        // while it is in state 5: the slot's hit flag is set, yet no crash follows. A type 3
        // obstacle in the same lane then adds both a crash and a hit.
        game.board.spawnObstacle(2, (byte) 1);
        Phone.waitFor(() -> game.board.track.posX[2][0] < 60);
        phone.press(Phone.UP);
        Phone.waitFor(() -> game.board.track.hit[2][0]);
        assertEquals(5, rider.state);
        Phone.waitFor(() -> rider.state < 2);
        assertEquals(0, rider.crashes);
        game.board.spawnObstacle(2, (byte) 3);
        Phone.waitFor(() -> rider.crashes == 1);
        assertEquals(1, rider.hits);
    }

    @Test
    public void quickTrickLandsAndLateTrickCrashes() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Rider rider = game.board.player;
        // LEFT pressed soon after the UP press gives state 13, which ends below state 2. After 700
        // ms, RIGHT gives state 14, which ends in state 7.
        phone.press(Phone.UP);
        Phone.waitFor(() -> rider.state == 5);
        phone.press(Phone.LEFT);
        Phone.waitFor(() -> rider.state == 13);
        Phone.waitFor(() -> rider.state != 13);
        assertTrue(rider.state < 2);
        phone.press(Phone.UP);
        Phone.waitFor(() -> rider.state == 5);
        Phone.sleep(700);
        phone.press(Phone.RIGHT);
        Phone.waitFor(() -> rider.state == 14);
        Phone.waitFor(() -> rider.state != 14);
        assertEquals(7, rider.state);
    }

    @Test
    public void speedUpStopsAtNormalTopPhaseAndLaneCombosSlowDown() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Rider rider = game.board.player;
        // Three DOWN presses leave this board at phase 2, where the downhill board reaches 3.
        for (int crouch = 1; crouch <= 3; crouch++) {
            phone.press(Phone.DOWN);
            Phone.waitFor(() -> rider.state == 2);
            Phone.waitFor(() -> rider.state < 2);
        }
        assertEquals(2, game.board.phase);
        // Phase stays 2 through five alternating lane moves, and the sixth drops it to 1.
        for (int move = 1; move <= 6; move++) {
            assertEquals(2, game.board.phase);
            phone.press(move % 2 == 1 ? Phone.LEFT : Phone.RIGHT);
            int lane = move % 2 == 1 ? 3 : 2;
            Phone.waitFor(() -> rider.lane == lane && rider.state < 2);
        }
        assertEquals(1, game.board.phase);
    }

    @Test
    public void normalBoardRepeatsAHeldLaneMove() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        // The rider starts in lane 2, so one RIGHT gives lane 1, and reaching lane 0 needs the
        // held key to repeat the move.
        phone.hold(Phone.RIGHT);
        Phone.waitFor(() -> game.board.player.lane == 0);
        phone.release(Phone.RIGHT);
    }

    @Test
    public void winningAnOlderCourseOpensNoNewOne() {
        // The second course is already open, so winning the first course again must leave the
        // stored level at 1.
        phone.game().saveLevel(1);
        phone.restart();
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Phone.finish(game);
        phone.result();
        Phone.waitFor(() -> phone.current() instanceof Form && phone.commandLabels().equals("OK "));
        phone.command("OK");
        Phone.waitFor(() -> phone.current() == phone.midlet.menuCanvas);
        assertEquals(1, GameScreen.readMaxLevel());
    }

    @Test
    public void timeUnderAHundredMillisecondsShowsThreeDigits() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        Phone.finish(game);
        Phone.waitFor(() -> game.board.player.state == 9);
        // Written after the board reaches state 9 and before the alert is read. The 5 leftover
        // milliseconds are padded to 005, giving 53.005.
        game.finishTime = 53005;
        String result = phone.result();
        assertTrue(result, result.contains("\nTime   : 53.005s\n"));
        Phone.waitFor(() -> phone.current() instanceof Form && phone.commandLabels().equals("OK "));
        assertEquals("Time : 53.005\nNew high score!\n", phone.text());
    }

    @Test
    public void foulsPastTheTargetFailTheRace() {
        GameScreen game = phone.race("Gentle Slope", "Normal Board");
        // Obstacles go into the four other lanes every 100 ms until there are at least 45 hits.
        // Their fouls then push the total past the target, so the race fails and no course opens.
        while (game.board.player.hits < 45) {
            game.board.spawnObstacle(0, (byte) 3);
            game.board.spawnObstacle(1, (byte) 3);
            game.board.spawnObstacle(3, (byte) 2);
            game.board.spawnObstacle(4, (byte) 2);
            Phone.sleep(100);
        }
        Phone.finish(game);
        assertTrue(phone.result().endsWith("\nBetter luck next time!\n"));
        Phone.waitFor(() -> phone.current() == phone.midlet.menuCanvas);
        assertEquals(0, GameScreen.readMaxLevel());
    }

    @Test
    public void lastCourseWonWithoutABestTimeShowsTheGameWonForm() {
        // Opens the last course and fills its table with four times, 4000 down to 1000 ms. No real
        // run beats them, so the win sets no best time and shows the completion form instead of
        // the name form.
        phone.game().saveLevel(5);
        for (int time = 4000; time >= 1000; time -= 1000) {
            phone.record(5, time, "Pro");
        }
        GameScreen game = phone.race("Widowmaker", "Normal Board");
        Phone.finish(game);
        assertTrue(phone.result().endsWith("\nCongratulations!\n"));
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals("\nYou have completed all levels of Heikki Sorsa Boardercross!\n", phone.text());
    }
}
