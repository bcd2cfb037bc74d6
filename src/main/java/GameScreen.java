/*
 * Runs one race on a full-screen canvas and stores progress and high scores. startLevel resets
 * state and loads a 90-step obstacle schedule for each of five lanes from a resource. A thread
 * started by startLoop then polls the clock about every sleepMs milliseconds. On each pass it
 * moves the board's game and player states through timed transitions, spawns the scheduled
 * obstacles at an interval chosen by the board's phase, and repaints. Key presses change the
 * player state, the lane and a combo counter that can lower the phase. When the board reports the
 * finish, evaluateResult compares the time plus hit penalties with the level's limit. The record
 * store "HSBXdb" holds the unlocked level in record 1 and four ranked score records per level from
 * record 4*level+2; pause and resume shift startTime so that paused time is not counted.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game screen: runs the game loop, handles input and stores levels and high scores.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {

    /**
     * Step delays (ms), indexed by the board's phase.
     */
    public static final long[] speedDelays = { 850L, 800L, 750L, 700L };

    /**
     * Maximum time limit per level (ms).
     */
    public static final int[] timeLimits = { 54000, 73000, 82000, 81000, 81000, 81000 };
    
    /** Sound data */
    public static final byte[] musicData = { 2, 74, 58, 64, 4, 0, 21, 28, -53, 69, 
            -104, 65, 5, -104, 65, 21, -44, 97, -128, 0 };
    public static final byte[] moveData = { 2, 74, 58, 64, 4, 0, 15, 28, -59, 17, 
        -94, -56, -48, -115, 0, 0 };
    public static final byte[] tickData = { 2, 74, 58, 64, 4, 0, 15, 28, -59, -111, 
        -95, 26, 40, -115, 0, 0 };
    /**
     * Played once by evaluateResult on a win, and only when soundOn is set.
     */
    public static final byte[] successData = { 2, 74, 58, 64, 4, 0, 35, 28, -60, 17, 
        -95, 106, 26, -94, 72, -48, -75, 13, 80, -115, 11, 80, -43, 20, 70, 5, 
        -96, 106, 0, 0 };
    /**
     * Played once by evaluateResult on a loss, and only when soundOn is set.
     */
    public static final byte[] failData = { 2, 74, 58, 64, 4, 0, 35, 28, -59, 26, 
        -95, 106, 17, -94, 77, 80, -75, 8, -48, -43, 11, 80, -115, 16, 106, 5, 
        -96, 70, 0, 0 };
    
    // Game state flags
    
    public boolean soundOn;
    /**
     * Set by the key that increases the lane and cleared by any key release; while it stays set
     * and the player is in state 4, run repeats the lane increase.
     */
    public boolean incHeld;
    /**
     * Mirror of incHeld for the key that decreases the lane; run repeats that move while the
     * player is in state 3.
     */
    public boolean decHeld;
    /**
     * When true, the timed end of the DOWN action in run may raise the phase to 3 instead of
     * stopping at 2.
     */
    public boolean downhillBoard;
    /**
     * Must be true for run to repeat a lane move while a key is held; the constructor sets it
     * false.
     */
    public boolean canRepeat;
    
    // Utility variables
    public long lastMoveTime;
    /**
     * Index of the next schedule step handed to applyEvents; it grows by one per obstacle step and
     * is zeroed by resetState.
     */
    public int stepCount;
    
    // High score fields
    public StringBuffer[] playerNames;     // Ranked player names
    /**
     * Times kept in ascending order, so a lower value ranks higher; insertScore relies on this
     * order when it shifts entries down.
     */
    public int[] scores;                   // Ranked score values
    /**
     * Rank 0..3 given to the latest insertScore; 10 means no pending insert, and saveScores then
     * rewrites no records.
     */
    public int insertIndex;                // Position to insert current score
    
    // Level progression fields
    public int unlockedLevels; // Max level unlocked by the player

    // Threading & display
    private Thread gameThread;
    /**
     * Must be set through setDisplay before showMenu or commandAction runs, since both switch
     * screens through it.
     */
    private Display display;
    private List menu;
    /**
     * Shares raceSuspended, paused and menuCanvas with this screen; pause, resume and showNotify
     * read and write these flags.
     */
    private HSBXMIDlet midlet;
    
    // Game components & logic
    public GameView board;
    /**
     * Started once when the race is restarted from the menu, and stopped by stopLoop if it is
     * still playing.
     */
    public Sound musicSound;
    public Sound moveSound;
    public Sound tickSound;
    public Sound successSound;
    public Sound failSound;
    
    // Game state indicators
    public boolean running;
    /**
     * While true, run recomputes secondsElapsed; it is cleared when a result state is reached so
     * the count freezes.
     */
    public boolean timing;
    /**
     * Set by evaluateResult on a win at the highest unlocked level below 5, and handed to
     * midlet.showRaceResult.
     */
    private boolean unlockNext;
    /**
     * True while the in-game menu is showing; showNotify uses it so that it does not reopen the
     * menu on top of itself.
     */
    public boolean inMenu;
    /**
     * Set when a result is evaluated and cleared by startLevel.
     */
    private boolean resultShown;
    /**
     * Read once in the constructor; paint clears exactly this area.
     */
    public final int height;
    public final int width;
    
    // Timing
    public int level;                 // Current level number
    /**
     * The constructor replaces this with 50, so the loop sleeps about 50 ms per pass.
     */
    public int sleepMs = 1;           // Sleep interval in ms
    /**
     * startLevel places this 2400 ms in the future, so elapsed is negative until the race begins;
     * resume moves it forward by the paused time.
     */
    public long startTime;
    /**
     * Value of elapsed at the last obstacle step; the next step waits until elapsed passes it plus
     * speedDelays[phase].
     */
    public long lastStepTime;
    /**
     * Value of elapsed at the last tree placement; trees are placed again once 6000 ms have passed
     * since then.
     */
    public long lastRefresh;
    /**
     * Milliseconds since startTime, recomputed on every pass of run.
     */
    public long elapsed;
    /**
     * Clock time at which pause stopped the loop; resume uses it to shift startTime.
     */
    public long pausedAt = 0;
    /**
     * Whole seconds of elapsed while timing is on; -1 until the first computation.
     */
    public int secondsElapsed;
    /**
     * Time of the second key press during a hold (states 6, 13, 14); run compares it with
     * holdStart + 600.
     */
    public long pressTime;
    /**
     * Time the player entered hold state 5; run ends the hold 1000 ms later.
     */
    public long holdStart;
    /**
     * Time the DOWN action (state 2) began; run raises the phase 1500 ms later.
     */
    public long actionTime;
    /**
     * Timestamp that drives the chain of states 7, 8 and 11, each of which lasts a fixed time in
     * run.
     */
    public long resultTime;
    /**
     * Time the board signalled the finish; the result states 9 and 10 stay for 1500 ms after it.
     */
    public long winTime;
    /**
     * Set to 7 on every lane move and counted down once per loop pass in states 3 and 4; a held
     * key can repeat the move only at 0, about 7 passes of 50 ms later.
     */
    public int repeatCooldown;
    /**
     * Race time in ms from startTime to the finish, measured by evaluateResult.
     */
    public long finishTime;
    
    // Combo meter & penalty tracking
    public int comboCount;          // Counts down moves; at zero lowers the board's phase
    // Per-lane obstacle events for each step of the level
    private byte[] tracks0;
    /**
     * Like tracks0, each array holds one byte per step for one lane, where 0 means no obstacle and
     * any other value is passed to spawnObstacle.
     */
    private byte[] tracks1;
    private byte[] tracks2;
    private byte[] tracks3;
    private byte[] tracks4;
    /**
     * Attached to the in-game menu; commandAction treats it like Continue.
     */
    public Command backCommand;
    
    /**
     * Constructs the game screen, reads the unlocked level and creates the sounds.
     */
    public GameScreen(HSBXMIDlet midlet) {
        // Reset here and again by resetState, so a new race never starts with a pending unlock.
        unlockNext = false;

        // Retrieve stored progression data and screen dimensions
        unlockedLevels = readMaxLevel();
        // Taken from the FullCanvas, so the game draws over the whole screen.
        width = this.getWidth();
        height = this.getHeight();

        this.midlet = midlet;
        backCommand = new Command("Back", Command.BACK, 1);

        // Overrides the field initializer and sets the loop's sleep time per pass.
        sleepMs = 50;
        level = 0;
        repeatCooldown = 0;
        pressTime = 0L;
        stepCount = 0;

        // The sound preference is read once here; changes made later elsewhere do not reach this
        // screen.
        soundOn = SoundSettings.isSoundOn();
        timing = false;
        incHeld = false;
        decHeld = false;
        inMenu = false;
        downhillBoard = false;
        canRepeat = false;
        lastMoveTime = 0L;
        // -1 marks that no second has been counted yet; run sets it once timing is on.
        secondsElapsed = -1;
        // Created after width and height are set, because the board is sized from them.
        board = new GameView(this, this.width, this.height);

        // Initialize sequence event arrays

        tracks0 = new byte[90];
        // 90 entries per lane, matching the 450-byte level resource split into five blocks.
        tracks1 = new byte[90];
        tracks2 = new byte[90];
        tracks3 = new byte[90];
        tracks4 = new byte[90];

        // High score buffers
        scores = new int[4];
        // Four ranks per level, matching the four score records stored for each level.
        playerNames = new StringBuffer[4];
        // 10 lies outside 0..3, so saveScores skips every rank until insertScore picks a position.
        insertIndex = 10;
        // The buffers are reused for every level; loadScores and insertScore edit them in place
        // rather than replacing them.
        playerNames[0] = new StringBuffer(10);
        playerNames[1] = new StringBuffer(10);
        playerNames[2] = new StringBuffer(10);
        playerNames[3] = new StringBuffer(10);

        // Each Sound is built once from its tone data and replayed as needed.
        musicSound = new Sound(musicData, Sound.FORMAT_TONE);
        moveSound = new Sound(moveData, Sound.FORMAT_TONE);
        tickSound = new Sound(tickData, Sound.FORMAT_TONE);
        successSound = new Sound(successData, Sound.FORMAT_TONE);
        failSound = new Sound(failData, Sound.FORMAT_TONE);

        // Requests a collection after the large allocations above.
        System.gc();
    }

    /**
     * Prepare and initialize a new level for gameplay.
     *
     * @param level the numeric level index to start.
     */
    public void startLevel(int level) {
        // resetState sets level to 0, so the requested level is assigned after it.
        resetState();
        this.level = level;
        // If the resource cannot be read, loadLevel returns without touching the lane arrays, so
        // they keep their previous contents.
        loadLevel(level);
        // Both step timers restart at zero so that the first step and the first tree refresh are
        // measured from the race start.
        lastStepTime = 0L;
        lastRefresh = 0L;
        secondsElapsed = -1;
        if (board != null) {
            board.reset();
            // run holds the board in gameState 4 until column 0 of every lane is inactive, so this
            // start line must clear before obstacles move.
            board.spawnStartLine();
        }
        // Timing stays off during the 2400 ms lead-in; run turns it on when startTime passes.
        timing = false;
        running = true;
        inMenu = false;
        resultShown = false;

        // For example, a start at clock time 100000 gives startTime 102400, and run moves
        // gameState from 0 to 4 only after that moment.
        startTime = 2400L + System.currentTimeMillis();
        // Uses this.level, which is only correct once the assignment above has run.
        board.loadBackground(this.level);
    }

    /**
     * Reset all internal state to default before starting new game level.
     */
    public void resetState() {
        repeatCooldown = 0;
        unlockNext = false;
        // Callers that start a level must set level again after this call, as startLevel does.
        level = 0;
        comboCount = 0;
        finishTime = 0L;
        winTime = 0L;
        resultTime = 0L;
        actionTime = 0L;
        holdStart = 0L;
        pressTime = 0L;
        stepCount = 0;
        incHeld = false;
        decHeld = false;
        lastMoveTime = 0L;
        // Clearing this lets pause() suspend the next race; pause does nothing while the flag is
        // already set.
        midlet.raceSuspended = false;
        inMenu = false;
        // Releasing splashscreen reference if still exist
        if (midlet.splashScreen != null) {
            midlet.splashScreen.splashImage = null;
            midlet.splashScreen = null;
            System.gc();
        }
    }

    /**
     * Stores the display instance for menu switching.
     *
     * @param display use this to render canvas.
     */
    final public void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Load event arrays from a resource file.
     *
     * @param level identifier for the level to load.
     */
    public void loadLevel(int level) {
        // Must run after the constructor has allocated the five lane arrays, which it fills from
        // the level resource.
        InputStream in = null;
        DataInputStream din = null;
        try {
            // binary level file "/hssbl.<level>"
            byte data[] = new byte[450];
            in = this.getClass().getResourceAsStream(new StringBuffer().append("/hssbl.").append(level).toString());
            din = new DataInputStream(in);
            // Needs exactly 450 bytes; a shorter resource throws EOFException, and a missing one
            // gives a null stream whose read throws a RuntimeException; either way the method
            // returns before any copy.
            din.readFully(data);
            // The resource holds five 90-byte blocks in lane order, so byte 95, for example, lands
            // in tracks1[5].
            for (int i=0; i<90; i++) {
                tracks0[i] = data[i];
            }
            for (int i=90; i<180; i++) {
                tracks1[i-90] = data[i];
            }
            for (int i=180; i<270; i++) {
                tracks2[i-180] = data[i];
            }
            for (int i=270; i<360; i++) {
                tracks3[i-270] = data[i];
            }
            for (int i=360; i<450; i++) {
                tracks4[i-360] = data[i];
            }
            data = null;
            
            din = null;
            in = null;
            
            System.gc();
        } catch (EOFException eofe) {
            return;
        } catch (IOException e) {
            return;
        } catch (RuntimeException e) { 
            return; 
        } catch (OutOfMemoryError ex) {
            return;
        }
    }
    
    /**
     * Open or create the record store for level and score persistance.
     *
     * @return opened RecordStore instance.
     */
    public static RecordStore openRecords() {
        RecordStore rs = null;
        try {
            // The second argument creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore("HSBXdb", true);
        } catch (Exception ex) {
            // Returns null when the store cannot be opened; readMaxLevel checks for this.
            return null;
        }
        try {
        // A new store is seeded with 25 records: record 1 holds max level 0, then four per level
        // 0..5, each holding the level number, a time equal to timeLimits[level] and a name.
        if (rs.getNumRecords() == 0) {
            // initial dummy data
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(0);
            // In a new store the first added record gets ID 1, which is the ID readMaxLevel and
            // saveLevel use.
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // maxlevel
            // The same stream pair is reused; reset empties the buffer so the next record starts
            // from byte 0.
            baos.reset();
            dos.writeInt(0);
            dos.writeInt(timeLimits[0]);
            dos.writeUTF("Rider"); 
            dos.flush();
            // The same bytes are added four times, so every rank of a level starts as an identical
            // entry.
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level0 (4 scores)
            }
            baos.reset();
            dos.writeInt(1);
            dos.writeInt(timeLimits[1]);
            dos.writeUTF("Rider"); 
            dos.flush();
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level1 (4 scores)
            }
            baos.reset();
            dos.writeInt(2);
            dos.writeInt(timeLimits[2]);
            dos.writeUTF("Rider");
            dos.flush();
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level2 (4 scores)
            }
            baos.reset();
            dos.writeInt(3);
            dos.writeInt(timeLimits[3]);
            dos.writeUTF("XYZ");
            dos.flush();
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level3 (4 scores)
            }
            baos.reset();
            dos.writeInt(4);
            dos.writeInt(timeLimits[4]);
            dos.writeUTF("XYZ");
            dos.flush();
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level4 (4 scores)
            }
            baos.reset();
            dos.writeInt(5);
            dos.writeInt(timeLimits[5]);
            dos.writeUTF("XYZ");
            dos.flush();
            for (int i = 0; i < 4; ++i) {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length); // level5 (4 scores)
            }
            dos = null;
            baos = null;
        } } catch (IOException ioE) {
            return null;
        } catch (RecordStoreNotOpenException ronoE) {
            return null;
        } catch (RecordStoreException rsE) {
            return null;
        } catch (OutOfMemoryError ooE) {
            return null;
        }
        return rs;
    }

    /**
     * Close the record store safely.
     *
     * @param records instance to close.
     * @return true when store was closed, otherwise false.
     */
    public static boolean closeRecords(RecordStore records) {
        try {
            records.closeRecordStore();
        } catch (RecordStoreException ex) {
            // On failure the caller gets false; readMaxLevel then reports level 0.
            records = null;
            return false;
        }
        return true;
    }

    /**
     * Read the maximum unlocked level from RecordStore.
     *
     * @return highest level index accessible to the player.
     */
    public static int readMaxLevel() {
        RecordStore records = openRecords();
        DataInputStream in = null;
        ByteArrayInputStream bytin = null;
        // Record 1 holds the unlocked level, as seeded by openRecords and rewritten by saveLevel.
        int index = 1;  // level number index
        int maxLevel = 0;    // will have levels numbers 0->5
        if (records == null) {
            return 0;
        }
        try {
            // read first record with level data
            byte[] rawdata = records.getRecord(index);
            bytin = new ByteArrayInputStream(rawdata);
            in = new DataInputStream(bytin);
            // The record holds a single int written by writeInt.
            maxLevel = in.readInt();
        } catch (IOException ioE) {
            return 0;
        } catch (RecordStoreException rsE) {
            // The store is closed before returning 0 only on this error path.
            closeRecords(records);
            return 0;
        } catch (OutOfMemoryError ooE) {
            return 0;
        }

        // A failed close also gives 0, even if the read succeeded.
        if (!closeRecords(records)) {
            return 0;
        }
        in = null;
        bytin = null;
        // Keeps the value inside 0..5, the range of timeLimits; a stored 7 becomes 5 and -2
        // becomes 0.
        if (maxLevel > 5) maxLevel = 5;
        if (maxLevel < 0) maxLevel = 0;
        return maxLevel;
    }
    
    /**
     * Read the high scores for the specified level.
     *
     * @param level index whose scores should be loaded.
     */
    public void loadScores(int level) {
        RecordStore records = openRecords();
        DataInputStream in = null;
        ByteArrayInputStream bytin = null;
        // Skips record 1 and the four records of each earlier level; level 2, for example, reads
        // records 10 to 13.
        int index = 4 * level + 2;   // count skip level index to read the needed level scores
        // Names are cleared first so none carry over from another level; if reading stops early,
        // the remaining ranks keep empty names and their previous score values.
        playerNames[0].delete(0,playerNames[0].length());
        playerNames[1].delete(0,playerNames[1].length());
        playerNames[2].delete(0,playerNames[2].length());
        playerNames[3].delete(0,playerNames[3].length());
        try {
            // read rank raw with level score data
            byte[] rawdata = records.getRecord(index++);
            bytin = new ByteArrayInputStream(rawdata);
            in = new DataInputStream(bytin);
            // #1 rank
            if (in.readInt() != level) {
                return;
            }
            scores[0] = in.readInt();
            playerNames[0].append(in.readUTF());
            // index was post-incremented above, so this reads the next rank's record.
            rawdata = records.getRecord(index++);
            bytin = new ByteArrayInputStream(rawdata);
            in = new DataInputStream(bytin);
            // #2 rank
            if (in.readInt() != level) {
                return;
            }
            scores[1] = in.readInt();
            playerNames[1].append(in.readUTF());
            rawdata = records.getRecord(index++);
            bytin = new ByteArrayInputStream(rawdata);
            in = new DataInputStream(bytin);
            // #3 rank
            if (in.readInt() != level) {
                return;
            }
            scores[2] = in.readInt();
            playerNames[2].append(in.readUTF());
            rawdata = records.getRecord(index);
            bytin = new ByteArrayInputStream(rawdata);
            in = new DataInputStream(bytin);
            // #4 rank
            if (in.readInt() != level) {
                return;
            }
            scores[3] = in.readInt();
            playerNames[3].append(in.readUTF());
        } catch (IOException ioE) {
            return;
        } catch (RecordStoreException rsE) {
            return;
        } catch (OutOfMemoryError ooE) {
        }
        // The store is closed only when all four ranks were read or memory ran out.
        if (!closeRecords(records)) {
            return;
        }
        in = null;
        bytin = null;
        records = null;
    }

    /**
     * Compare the current score to stored entries and insert if needed.
     *
     * @param playerTime completion time in milliseconds.
     */
    public void insertScore(int playerTime) {
        // Lower times rank higher and the comparisons are strict, so a time equal to an entry does
        // not push it out. For example, with scores {40000, 45000, 50000, 54000} and playerTime
        // 47000, the third branch runs: insertIndex becomes 2, scores become {40000, 45000, 47000,
        // 50000}, and 54000 drops off. A time no better than any entry leaves insertIndex
        // unchanged.
        if (playerTime < scores[0]) {
            insertIndex = 0;
            scores[3] = scores[2];
            scores[2] = scores[1];
            scores[1] = scores[0];
            scores[0] = playerTime;
            // Names are copied by content into the reused buffers; the slot at the new rank is
            // left empty so that a name can be filled in later.
            playerNames[3].setLength(0);
            playerNames[3].append(playerNames[2].toString());
            playerNames[2].setLength(0);
            playerNames[2].append(playerNames[1].toString());
            playerNames[1].setLength(0);
            playerNames[1].append(playerNames[0].toString());
            playerNames[0].setLength(0);
        } else if (playerTime < scores[1]) {
            insertIndex = 1;
            scores[3] = scores[2];
            scores[2] = scores[1];
            scores[1] = playerTime;
            playerNames[3].setLength(0);
            playerNames[3].append(playerNames[2].toString());
            playerNames[2].setLength(0);
            playerNames[2].append(playerNames[1].toString());
            playerNames[1].setLength(0);
        } else if (playerTime < scores[2]) {
            insertIndex = 2;
            scores[3] = scores[2];
            scores[2] = playerTime;
            playerNames[3].setLength(0);
            playerNames[3].append(playerNames[2].toString());
            playerNames[2].setLength(0);
        } else if (playerTime < scores[3]) {
            insertIndex = 3;
            scores[3] = playerTime;
            playerNames[3].setLength(0);
        }
    }

    /**
     * Save updated score entries back into RecordStore.
     *
     * @param level index whose scores should be persisted.
     */
    public void saveScores(int level) {
        // Only ranks at or after insertIndex changed, so only those records are rewritten;
        // insertIndex 1, for example, writes records index+1 through index+3.
        RecordStore records = openRecords();
        int index = 4 * level + 2;
        try {
            ByteArrayOutputStream bytout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytout);

            // Write #1 score if applicable
            if (insertIndex < 1) {
                // Writes the same layout that openRecords seeds: level, time, then a UTF name.
                out.writeInt(level);
                out.writeInt(scores[0]);
                out.writeUTF(playerNames[0].toString());
                out.flush();
                records.setRecord(index, bytout.toByteArray(), 0,
                        bytout.toByteArray().length);
                // The buffer is emptied so the next record holds only its own bytes.
                bytout.reset();
            }

            // Write #2 score if applicable
            if (insertIndex < 2) {
                out.writeInt(level);
                out.writeInt(scores[1]);
                out.writeUTF(playerNames[1].toString());
                out.flush();
                records.setRecord(index + 1, bytout.toByteArray(), 0,
                        bytout.toByteArray().length);
                bytout.reset();
            }

            // Write #3 score if applicable
            if (insertIndex < 3) {
                out.writeInt(level);
                out.writeInt(scores[2]);
                out.writeUTF(playerNames[2].toString());
                out.flush();
                records.setRecord(index + 2, bytout.toByteArray(), 0,
                        bytout.toByteArray().length);
                bytout.reset();
            }

            // Write #4 score if applicable
            if (insertIndex < 4) {
                out.writeInt(level);
                out.writeInt(scores[3]);
                out.writeUTF(playerNames[3].toString());
                out.flush();
                records.setRecord(index + 3, bytout.toByteArray(), 0,
                        bytout.toByteArray().length);
                bytout.reset();
            }
        } catch (IOException ioE) {
            return;
        } catch (RecordStoreNotOpenException ronoE) {
            return;
        } catch (RecordStoreException rsE) {
            return;
        } catch (OutOfMemoryError ooE) {
        }
        // no pending insert position
        insertIndex = 10;
        if (!closeRecords(records)) {
            return;
        }
        records = null;
    }

    /**
     * Persist the provided level index into the record store.
     *
     * @param level index to save.
     */
    public void saveLevel(int level) {
        // Rewrites record 1 with the given level; readMaxLevel clamps it to 0..5 when it is read
        // back.
        RecordStore records = openRecords();
        int index = 1;  // level number index
        try {
            ByteArrayOutputStream bytout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytout);
            out.writeInt(level); // the level index unlocked so far
            out.flush();
            records.setRecord(index, bytout.toByteArray(), 0,
                        bytout.toByteArray().length);
            bytout.reset();
        } catch (IOException ioE) {
            return;
        } catch (RecordStoreNotOpenException ronoE) {
            return;
        } catch (RecordStoreException rsE) {
            return;
        } catch (OutOfMemoryError ooE) {
        }
        if (!closeRecords(records)) {
            return;
        }
        records = null;
    }

    /**
     * Starts the game loop thread.
     */
    final public void startLoop() {
        // A new thread is started only when none is running, which keeps two loops from updating
        // the board at once.
        if (gameThread == null || !gameThread.isAlive()) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.NORM_PRIORITY);
            gameThread.start();
        }
        // The flags are set while holding the lock that pause, resume and stopLoop also use.
        synchronized(this) {
            running = true;
            timing = true;
        }
    }

    /**
     * Paints the entire game scene.
     */
    final public void paint(Graphics g) {
        // The Nokia DirectGraphics wrapper is what the board draws with.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0x00FFFFFF);
        // Clears the whole canvas to white before the board paints over it.
        g.fillRect(0, 0, width, height);
        g.setColor(0x00000000);
        board.paint(dg);
    }

    /**
     * Stops the music and the game loop thread.
     */
    final public void stopLoop() {
        // Clearing running ends the loop in run after its current pass.
        synchronized(this) {
            running = false;
            timing = false;
            // The music is stopped only when sound is enabled and it is still playing.
            if (soundOn && musicSound.getState() == Sound.SOUND_PLAYING)
                musicSound.stop();
        }
    }

    /**
     * Main loop executed by the game thread.
     */
    final public void run() {
        // Each pass reads the clock once into now, moves any states whose delays have passed, then
        // steps obstacles, updates the board, checks the finish and repaints.
        while(running) {
            long now = System.currentTimeMillis();
            
            // Waiting for the start time
            if (board.gameState == 0 && now > startTime) {
                timing = true;
                lastStepTime = 0L;
                board.gameState = 4;
            }
            
            // Wait until the first column of every lane is empty
            if ((board.gameState == 4)) {
                boolean startCleared = true;
                for (int j = 0; j < 5; j++) { 
                    if (board.track.active[j][0] == true) { startCleared = false; }
                }
                if (startCleared) { // path cleared
                    board.gameState = 1;
                }
            }
            
            // Player state is reset after the hold timeout
            if ((board.player.state == 5) || (board.player.state == 6) || 
                    board.player.state == 13 || (board.player.state == 14)) {
                if (now > (holdStart + 1000)) {
                    // Combo cycle: from -1 the counter goes to 4, then counts down to 0, and the
                    // next event lowers the phase and sets it back to -1, so six counted events
                    // lower the phase once.
                    if (board.player.state == 5) {
                        if (comboCount > 0) {
                            --comboCount;
                        } else if (comboCount == -1) {
                            comboCount = 4;
                        } else if (comboCount == 0) {
                            if (board.phase > 0) { --board.phase; }
                            comboCount = -1;
                        }
                        board.player.state = 0;
                        holdStart = 0L;
                    } else {
                        if ((pressTime > (holdStart + 600))) {
                            board.player.state = 7;
                            resultTime = System.currentTimeMillis();
                        } else {
                            board.player.state = 0;
                        }
                        holdStart = 0L;
                    }
                }
            }
            if (board.player.state == 2) {
                // The DOWN action raises the phase 1500 ms after it starts, up to 2 or, with
                // downhillBoard, up to 3; this keeps phase a valid index into speedDelays.
                if (now > (actionTime + 1500)) {
                    board.player.state = 0;
                    if (downhillBoard) {
                        if (board.phase < 3) {
                            ++board.phase; 
                        }
                    } else {
                        if (board.phase < 2) { 
                            ++board.phase; 
                        }
                    }
                    actionTime = System.currentTimeMillis();
                }
            }
            // States 7, 8 and 11 follow each other after 500, 1000 and 1000 ms. State 8 resets the
            // phase to 0, and state 11 returns control to gameState 1.
            if (board.player.state == 7) {
                if (now > (resultTime + 500)) {
                    board.gameState = 2;
                    board.player.state = 8;
                    resultTime = System.currentTimeMillis();
                }
            }
            if (board.player.state == 8) {
                if (now > (resultTime + 1000)) {
                    board.player.state = 11;
                    resultTime = System.currentTimeMillis();
                    board.phase = 0;
                }
            }
            if (board.player.state == 11) {
                if (now > (resultTime + 1000)) {
                    board.player.state = 0;
                    board.gameState = 1;
                }
            }
            
            // Player moving between lanes, repeating while the key is held
            if ((board.player.state == 3) || (board.player.state == 4)) {
                // When the cooldown reaches 0, a still-held key moves one more lane if canRepeat
                // is set and at least 250 ms have passed since the last move. A released key
                // returns the player to state 0. A key held at the edge lane leaves the state
                // unchanged.
                if (repeatCooldown <= 0) {
                    if ((board.player.state == 4) && incHeld) {
                        if (board.player.lane < 4 && canRepeat) {
                            if (now > lastMoveTime + 250) {
                                repeatCooldown = 7;
                                ++board.player.lane;
                                lastMoveTime = System.currentTimeMillis();
                            }
                        }
                    } else if ((board.player.state == 3) && decHeld) {
                        if (board.player.lane > 0 && canRepeat) {
                            if (now > lastMoveTime + 250) {
                                repeatCooldown = 7;
                                --board.player.lane;
                                lastMoveTime = System.currentTimeMillis();
                            }
                        }
                    }
                    else {
                        board.player.state = 0;
                    }
                }
                // Both branches decrement, so the counter runs down to 0 and stops there.
                if (repeatCooldown > 1) {
                    --repeatCooldown;
                } else if (repeatCooldown > 0){
                    --repeatCooldown;
                }
            }
            
            // Handle win/loss screen
            if ((board.player.state == 9) || (board.player.state == 10)) {
                this.timing = false;
                if (now > winTime + 1500) {
                    board.player.state = 12;
                    this.stopLoop(); // GameOver
                    midlet.showRaceResult(unlockNext);
                }
            }
            
            // Compute elapsed time
            elapsed = now - startTime;
            
            
            // Move obstacles when its time to do so
            if ((elapsed > (lastStepTime + speedDelays[board.phase])) && board.gameState == 1) {
                lastStepTime = elapsed;
                
                // The flag flips on every step.
                board.player.alternateFrame = !board.player.alternateFrame;
                // The post-increment passes the current index, so the first step applies schedule
                // entry 0.
                this.applyEvents(stepCount++);
            }
            
            // Refresh trees time to time
            if ((elapsed > (lastRefresh + 6000)) && board.gameState == 1) {
                lastRefresh = elapsed;
                // No trees are placed until at least one obstacle step has set lastStepTime.
                if (lastStepTime != 0L) { board.placeTrees(); }
            }
            
            // Update seconds shown
            if (this.timing) {
                // Whole seconds; an elapsed value of 12750, for example, gives 12.
                secondsElapsed = (int)(elapsed / 1000);
            }
            
            board.update();
            
            // Evaluate the result when the board signals it
            if (board.checkHits()) {
                // The finish moment is stamped before evaluation so that the result states can be
                // timed from it.
                winTime = System.currentTimeMillis();
                this.evaluateResult();
            }
            this.repaint();
            
            try {
                // Sleeping between passes sets the polling rate; an interruption only ends the
                // sleep early.
                Thread.sleep(sleepMs);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Applies scheduled obstacles for the given time step.
     *
     * @param tick current tick counter used as an index.
     */
    private void applyEvents(int tick) {
        // Ticks outside 0..89 are ignored, so steps after the end of the schedule spawn nothing.
        if (tick < 0 || tick > 89) return;
        try {
            // Each lane's byte for this step is passed on only when it is nonzero.
            if (tracks0[tick] != 0) { board.spawnObstacle(0, tracks0[tick]); }
            if (tracks1[tick] != 0) { board.spawnObstacle(1, tracks1[tick]); }
            if (tracks2[tick] != 0) { board.spawnObstacle(2, tracks2[tick]); }
            if (tracks3[tick] != 0) { board.spawnObstacle(3, tracks3[tick]); } 
            if (tracks4[tick] != 0) { board.spawnObstacle(4, tracks4[tick]); }
        } catch (RuntimeException rex) { }
    }

    /**
     * Decides win or loss from the race time and hits.
     */
    protected void evaluateResult() {
        // Measured from startTime, so the 2400 ms lead-in is not counted and resume has already
        // removed paused time.
        finishTime = System.currentTimeMillis() - startTime;
        midlet.raceSuspended = false;
        inMenu = false;
        resultShown = true;
        // Each hit adds 1000 ms. On level 0 (limit 54000), a finish at 50500 with 3 hits gives
        // 53500 and wins; with 4 hits it gives 54500 and loses.
        if (finishTime + (1000 * board.player.hits) <= timeLimits[level]) {  // player win
            if (soundOn) successSound.play(1);
            board.player.state = 9;
            // Unlocking happens only when the race was at the highest unlocked level and that
            // level is below 5.
            if (level == this.unlockedLevels && unlockedLevels < 5) {
                unlockNext = true; // passed to the midlet with the race result
            }
        } else { // player lose 
            if (soundOn) failSound.play(1);
            board.player.state = 10;
        }
    }

    protected void onIdle() {
    }

    /**
     * Pause the game when the canvas is hidden.
     */
    synchronized public void pause() {
        // The guard keeps repeated hide events from overwriting pausedAt or stopping the loop
        // twice.
        if (!midlet.raceSuspended) {
            midlet.raceSuspended = true;
            midlet.menuCanvas.pause();
            this.stopLoop();
            // resume uses this timestamp to shift startTime.
            pausedAt = System.currentTimeMillis();
        }
    }

    /**
     * Resume the game when the canvas becomes visible again.
     */
    synchronized public void resume() {
        if (midlet.raceSuspended) {
            midlet.raceSuspended = false;
            // A pause from 10000 to 13000, for example, moves startTime forward by 3000 so that
            // elapsed continues from where it stopped.
            startTime = startTime + (System.currentTimeMillis() - pausedAt);
            startLoop();
        }
        // The menu canvas is resumed on every call, whether or not the race was suspended.
        midlet.menuCanvas.resume();
    }

    /**
     * Handles the canvas being hidden by the OS.
     */
    protected void hideNotify() {
        // MIDP calls this when another screen, such as the in-game menu, replaces the canvas, so
        // opening the menu also pauses the race.
        this.pause();
    }

    /**
     * Handles the canvas being restored into view.
     */
    protected void showNotify() {
        // When a suspended race becomes visible again, the menu is offered first, unless it is
        // already open. If the midlet's paused flag is set, it is cleared and the menu is shown
        // even when inMenu is already set.
        if (midlet.raceSuspended && !inMenu && !midlet.paused) {
            inMenu = true;
            this.showMenu();
        } else if (midlet.raceSuspended && midlet.paused) {
            inMenu = true;
            midlet.paused = false;
            this.showMenu();
        } else {
            midlet.menuCanvas.resume();
        }
    }

    /**
     * Handle key presses when available.
     *
     * @param keyCode platform-specific key code value.
     */
    protected void keyPressed(int keyCode) {
        switch(keyCode) {
        // Both soft keys open the in-game menu; the switch of screens hides the canvas and so
        // pauses the race.
        case KEY_SOFTKEY2:
        case KEY_SOFTKEY1:
            inMenu = true;
            this.showMenu();
            break;
        // ignored keys
        case KEY_SOFTKEY3: case KEY_NUM0: case KEY_NUM1:
        case KEY_NUM3: case KEY_NUM7:
            break;
        // number keys
        case KEY_NUM2: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6:
        case KEY_NUM8:
            handleKey(keyCode);
            break;
        default:
            // Other keys are mapped to game actions, so the arrow keys reach the Canvas.UP, LEFT,
            // DOWN and RIGHT cases.
            int action = getGameAction(keyCode);
            handleKey(action);
            break;
        }
    }

    /**
     * Reset held keys when released.
     *
     * @param i key code value.
     */
    protected void keyReleased(int i) {
        // Any release clears both held flags, whichever key was released.
        incHeld = false;
        decHeld = false;
    }

    /**
     * Handles player input from keys.
     *
     * @param act Action code corresponding to UP, DOWN, etc.
     */
    private final void handleKey(int act) {
        switch(act) {
        case Canvas.UP:
        case KEY_NUM2:
            // Keys act only while the board is in gameState 1; in any other state the key is
            // ignored.
            if (board.gameState == 1) {
                // A key pressed during the DOWN action (state 2) cancels it before run can raise
                // the phase.
                if (board.player.state == 2) { // cancel
                    board.player.state = 0;
                } else if (board.player.state == 5) {
                    // A second press during a hold records pressTime; run later compares it with
                    // holdStart + 600 to pick state 7 or 0.
                    board.player.state = 6;
                    ++board.player.score;
                    pressTime = System.currentTimeMillis(); // to check out hold afterwards
                } else if ((board.player.state == 0) 
                        || (board.player.state == 1)) {
                    board.player.state = 5;
                    holdStart = System.currentTimeMillis();
                }
                incHeld = false;
                decHeld = false;
            }
            break;
        case Canvas.LEFT:
        case KEY_NUM4:
            if (board.gameState == 1) {
                if (board.player.state == 2) { // cancel
                    board.player.state = 0;
                } else if (board.player.state == 5) {
                    board.player.state = 13;
                    ++board.player.score;
                    pressTime = System.currentTimeMillis(); // to check out hold afterwards
                } else if (board.player.lane < 4) {
                    // The move applies only from state 0 or 1. The lane rises toward 4, and the
                    // same combo cycle as in run is counted.
                    if ((board.player.state == 0) 
                        || (board.player.state == 1)) {
                        // set player state
                        board.player.state = 4;
                        // start the refresh time
                        repeatCooldown = 7;
                        // update position
                        ++board.player.lane;
                        lastMoveTime = System.currentTimeMillis();
                        // combo handling
                        if (comboCount > 0) {
                            --comboCount;
                        } else if (comboCount == -1) {
                            comboCount = 4;
                        } else if (comboCount == 0) {
                            if (board.phase > 0) { --board.phase; }
                            comboCount = -1;
                        }
                    }
                }
                // Set even when no move happened, so a held key can still repeat once the player
                // is in state 4.
                incHeld = true;
                decHeld = false;
            }
            break;
        case Canvas.DOWN:
        case KEY_NUM8: 
            if (board.gameState == 1) {
                if (board.player.state == 2) { // cancel
                    board.player.state = 0;
                } else if ((board.player.state == 0) 
                        || (board.player.state == 1)) {
                    // The DOWN action resets the combo to -1 and starts the 1500 ms timer after
                    // which run raises the phase.
                    board.player.state = 2;
                    comboCount = -1;
                    actionTime = System.currentTimeMillis();
                }
                incHeld = false;
                decHeld = false;
            }
            break;
        case Canvas.RIGHT:
        case KEY_NUM6: 
            if (board.gameState == 1) {
                if (board.player.state == 2) { // cancel
                    board.player.state = 0;
                } else if (board.player.state == 5) {
                    board.player.state = 14;
                    ++board.player.score;
                    pressTime = System.currentTimeMillis(); // to check out hold afterwards
                } else if (board.player.lane > 0) {
                    // Mirror of the lane increase: the lane falls toward 0 and the combo cycle is
                    // counted the same way.
                    if ((board.player.state == 0) 
                        || (board.player.state == 1)) {
                        // set player state
                        board.player.state = 3;
                        // start the refresh time
                        repeatCooldown = 7;
                        // update position
                        --board.player.lane;
                        lastMoveTime = System.currentTimeMillis();
                        // combo handling
                        if (comboCount > 0) {
                            --comboCount;
                        } else if (comboCount == -1) {
                            comboCount = 4;
                        } else if (comboCount == 0) {
                            if (board.phase > 0) { --board.phase; }
                            comboCount = -1;
                        }
                    }
                }
                incHeld = false;
                decHeld = true;
            }                  
            break;
        }
    }

    /**
     * Create and display the in-game menu.
     */
    final public void showMenu() {
        // The list is built once on first use and reused for every later opening.
        if (menu == null) {
            menu = new List("HSBX Game Menu", List.IMPLICIT);
            menu.append("Continue", null);
            menu.append("Restart", null);
            menu.append("Main menu", null);
            menu.append("Exit", null);
            menu.addCommand(this.backCommand);
            menu.setCommandListener(this);
        }
        // Clearing the current selection and then selecting index 0 makes Continue the highlighted
        // item every time the menu opens.
        menu.setSelectedIndex(menu.getSelectedIndex(), false);
        menu.setSelectedIndex(0, true);
        // Showing the list hides the canvas, which triggers hideNotify and so pauses the race.
        display.setCurrent(menu);
    }

    // Handles the in-game menu
    public void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            // Items are matched by position: Continue, Restart, Main menu, Exit.
            switch (((List)displayable).getSelectedIndex()) {
                case 0:
                    inMenu = false;
                    // resume shifts startTime past the time the menu was open and restarts the
                    // loop thread.
                    this.resume();
                    this.display.setCurrent(this);
                    break;
                case 1:
                    inMenu = false;
                    // Clearing the suspended flag first lets pause act again during the restarted
                    // race.
                    midlet.raceSuspended = false;
                    // The level is passed as an argument, so resetState's reset of the field to 0
                    // does not lose it.
                    this.startLevel(this.level);
                    if (soundOn) {
                        musicSound.play(1);
                    }
                    System.gc();
                    // startLevel has already set running, and startLoop starts a new thread if the
                    // old one has ended.
                    this.startLoop();
                    this.display.setCurrent(this);
                    break;
                case 2:
                    inMenu = false;
                    midlet.raceSuspended = false;
                    midlet.showLevelMenu();
                    break;
                case 3:
                    inMenu = false;
                    midlet.raceSuspended = false;
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        } else if (command == this.backCommand) {
            inMenu = false;
            this.resume();
            display.setCurrent(this);
        }
    }
}
