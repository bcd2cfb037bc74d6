import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What a rider meets on the track: obstacles in its lane, and flags passed beside it. */
public class ObstacleTrackTest {

    ObstacleTrack track = new ObstacleTrack();

    /** Rides the rider in its lane past everything spawned and returns what it met there. */
    int ride(Rider rider) {
        // Matching goes by drawn position, so posX is set to the lane's x.
        rider.posX = GameView.xPositions[rider.lane];
        int met = 0;
        // Stops at the first nonzero result or after 100 frames, giving 0 if nothing met the
        // rider.
        for (int frame = 0; frame < 100 && met == 0; frame++) {
            met = track.matchObstacle(rider);
            track.scroll(0);
        }
        return met;
    }

    /** Rides the rider past a flag in another lane and returns 1 for a tick, 2 for a cross. */
    int pass(Rider rider, int flagLane, int flag) {
        track.addObstacle(flagLane, (byte) flag);
        rider.posX = GameView.xPositions[rider.lane];
        int result = 0;
        for (int frame = 0; frame < 100 && result == 0; frame++) {
            result = track.resolveCollision(rider);
            track.scroll(0);
        }
        return result;
    }

    @Test
    public void obstaclesMeetOnlyTheRiderInTheirLane() {
        Rider rider = new Rider();
        track.addObstacle(2, (byte) 1);
        assertEquals(1, ride(rider));
        track.clear();
        track.addObstacle(3, (byte) 1);
        assertEquals(0, ride(rider));
        // the first slot, as the others, meets the rider where it is drawn, here just after a lane change
        track.clear();
        track.addObstacle(2, (byte) 1);
        // Slot 0 is moved near lane 1's x. A lane 2 obstacle there still meets a rider drawn at
        // lane 1's x.
        track.posX[2][0] = 34;
        rider.posX = GameView.xPositions[1];
        assertEquals(1, track.matchObstacle(rider));
    }

    @Test
    public void flagsTickOnTheirSideAndCrossOnTheOther() {
        Rider rider = new Rider();
        // For a rider in lane 2, type 2 ticks in lane 1 and crosses in lane 3. Type 3 is the
        // reverse. A type 1 rock beside the rider gives 0.
        assertEquals(1, pass(rider, 1, 2));
        assertEquals(2, pass(rider, 3, 2));
        assertEquals(1, pass(rider, 3, 3));
        assertEquals(2, pass(rider, 1, 3));
        track.clear();
        track.addObstacle(1, (byte) 1);
        assertEquals(0, pass(rider, 2, 1));
    }

    @Test
    public void startLineFillsEveryLaneAndAFullLaneTakesNoMore() {
        // Type 7 given for one lane fills slot 0 of all five.
        track.addObstacle(0, (byte) 7);
        for (int lane = 0; lane < 5; lane++) {
            assertEquals(7, track.type[lane][0]);
        }
        // A lane holds 3 entries: slot 0 the start line, then two type 1. The type 2 is dropped,
        // so slot 2 stays 1.
        track.addObstacle(4, (byte) 1);
        track.addObstacle(4, (byte) 1);
        track.addObstacle(4, (byte) 2);
        assertEquals(1, track.type[4][2]);
    }
}
