/*
 * Renders and advances one run: background, up to two trees, a five-row obstacle track, the rider,
 * a tick or cross marker and a three-digit timer. The owning GameScreen calls update to move
 * things according to gameState, checkHits to apply what the rider reaches, and paint to draw the
 * frame. Trees and obstacles follow one motion rule, stepping by dxTable and dyTable at index
 * phase, so all scenery slides up and to the left together while the rider keeps a fixed position
 * per lane. The constructor loads every image except background, which only loadBackground sets.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView {

    /**
     * Scroll step per update, indexed by phase 0 to 3; x moves twice as far as y, so phase 2
     * shifts objects 6 pixels left and 3 up.
     */
    public static final int[] dxTable = new int[]{-2, -4, -6, -8};
    public static final int[] dyTable = new int[]{-1, -2, -3, -4};
    /**
     * Rider position per lane 0 to 4, paired with yPositions at the same index; each lane is 10
     * pixels below and 3 pixels left of the previous one, and the starting lane 2 gives (8, 60).
     */
    public static final int[] xPositions = new int[]{14, 11, 8, 5, 2};
    public static final int[] yPositions = new int[]{40, 50, 60, 70, 80};
    /**
     * Maps rider.state 0 to 14 to a boarderImages index; states 3 and 12 reuse frame 0, and state
     * 4 reuses frame 1.
     */
    public static int[] stateImageIndex = {0, 1, 2, 0, 1, 3, 4, 5, 6, 7, 8, 9, 0, 10, 11};
    /**
     * Maps obstacle type 0 to 7 to an obstacleImages index; the start line, type 7, shares image 4
     * with the finish, type 5.
     */
    public static int[] obstacleImageIndex = {0, 0, 1, 2, 3, 4, 0, 4};
    private Image[] obstacleImages;
    private Image[] treeImages;
    private Image[] boarderImages;
    private Image[] digitImages;
    private Image arrowImage;
    private Image background;
    private Image tickImage;
    private Image crossImage;
    public Rider player;
    /**
     * Two tree slots, with one index per tree across these four arrays; placeTrees fills them, and
     * moveTrees scrolls and hides them.
     */
    public int[] treeX;
    public int[] treeY;
    public boolean[] treeVisible;
    public int[] treeImageIndex;
    public int phase;
    /**
     * Marker that paint shows: 0 none, 1 tick, 2 cross; checkHits clears it once feedbackUntil has
     * passed.
     */
    private int feedback;
    public int gameState;
    private GameScreen game;
    public ObstacleTrack track;
    public final int width;
    public final int height;
    private long feedbackUntil;

    public GameView(GameScreen gameScreen, int canvasWidth, int canvasHeight) {
        this.game = gameScreen;
        this.width = canvasWidth;
        this.height = canvasHeight;
        this.player = new Rider();
        this.treeX = new int[2];
        this.treeY = new int[2];
        this.treeVisible = new boolean[2];
        this.treeImageIndex = new int[2];
        this.obstacleImages = new Image[5];
        this.treeImages = new Image[2];
        this.boarderImages = new Image[12];
        this.digitImages = new Image[10];


        this.loadImages();

        this.track = new ObstacleTrack();
        this.gameState = 0;
        this.phase = 0;
        this.treeVisible[0] = false;
        this.treeVisible[1] = false;
        this.feedback = 0;

        System.gc();
    }

    /**
     * Prepares a new run in gameState 0: the rider's counters and lane are reset, the rider is
     * placed from the lane tables, the marker is cleared and every obstacle slot is emptied.
     */
    public void reset() {
        this.gameState = 0;
        this.placeTrees();
        this.phase = 0;
        if (this.player != null) {
            this.player.reset();
            this.player.posX = xPositions[this.player.lane];
            this.player.posY = yPositions[this.player.lane];
        }
        this.treeVisible[0] = false;
        this.treeVisible[1] = false;
        this.feedback = 0;
        if (this.track != null) {
            this.track.clear();
        }
    }

    /**
     * Courses 0 and 1 share the first background, 2 and 3 the second, and 4 and 5 the third; any
     * other number, or a load failure, keeps the previous background.
     */
    public final void loadBackground(int courseNumber) {
        try {

            switch (courseNumber) {
                case 0:
                case 1:
                    this.background = Image.createImage("/newBackground1.png");
                    break;
                case 2:
                case 3:
                    this.background = Image.createImage("/newBackground2.png");
                    break;
                case 4:
                case 5:
                    this.background = Image.createImage("/newBackground3.png");
                default:
            }

        } catch (NullPointerException nullPtrError) {
            nullPtrError.printStackTrace();
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }

    }

    /**
     * Draws back to front, so obstacles cover trees and the rider covers obstacles; the marker,
     * the timer and the optional arrow go on top.
     */
    public final void paint(DirectGraphics g) {
        //paint background
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT, 0);

        //paint trees
        if (this.treeVisible[0]) {
            g.drawImage(this.treeImages[this.treeImageIndex[0]], this.treeX[0], this.treeY[0],
                    Graphics.TOP | Graphics.LEFT, 0);
        }

        if (this.treeVisible[1]) {
            g.drawImage(this.treeImages[this.treeImageIndex[1]], this.treeX[1], this.treeY[1],
                    Graphics.TOP | Graphics.LEFT, 0);
        }

        int row;

        int y1;
        int y2;
        int y3;
        y3 = 0;
        y2 = 0;
        y1 = 0;
        // For each slot, the type picks a vertical lift so that taller sprites rise above posY: 32
        // pixels for types 2 and 3, 14 for type 4, 13 for type 1 and 8 for types 5 and 7. Other
        // types keep the value last set in that slot's variable.
        for (row = 0; row < 5; ++row) {
            switch (this.track.type[row][0]) {
                case 1:
                    y3 = -13;
                    break;
                case 2:
                case 3:
                    y3 = -32;
                    break;
                case 4:
                    y3 = -14;
                    break;
                case 5:
                    y3 = -8;
                    break;
                case 7:
                    y3 = -8;
                default:
            }

            switch (this.track.type[row][1]) {
                case 1:
                    y2 = -13;
                    break;
                case 2:
                case 3:
                    y2 = -32;
                    break;
                case 4:
                    y2 = -14;
                    break;
                case 5:
                    y2 = -8;
                    break;
                case 7:
                    y2 = -8;
                default:
            }

            switch (this.track.type[row][2]) {
                case 1:
                    y1 = -13;
                    break;
                case 2:
                case 3:
                    y1 = -32;
                    break;
                case 4:
                    y1 = -14;
                    break;
                case 5:
                    y1 = -8;
                    break;
                case 7:
                    y1 = -8;
                default:
            }

            // Slot 0 goes through obstacleImageIndex because it is the only slot that can hold
            // type 7; slots 1 and 2 use the type minus one, which picks the same image for types 1
            // to 5.
            if (this.track.active[row][0]) {
                g.drawImage(
                        this.obstacleImages[obstacleImageIndex[this.track.type[row][0]]],
                        this.track.posX[row][0], this.track.posY[row][0] + y3,
                        Graphics.TOP | Graphics.LEFT, 0);
            }

            if (this.track.active[row][1]) {
                g.drawImage(this.obstacleImages[this.track.type[row][1] - 1],
                        this.track.posX[row][1], this.track.posY[row][1] + y2,
                        Graphics.TOP | Graphics.LEFT, 0);
            }

            if (this.track.active[row][2]) {
                g.drawImage(this.obstacleImages[this.track.type[row][2] - 1],
                        this.track.posX[row][2], this.track.posY[row][2] + y1,
                        Graphics.TOP | Graphics.LEFT, 0);
            }
        }

        g.drawImage(this.boarderImages[stateImageIndex[this.player.state]],
                this.player.posX, this.player.posY, Graphics.TOP | Graphics.LEFT, 0);

        if (this.feedback == 1) {
            g.drawImage(this.tickImage, 1, 148, Graphics.TOP | Graphics.LEFT, 0);
        } else if (this.feedback == 2) {
            g.drawImage(this.crossImage, 1, 148, Graphics.TOP | Graphics.LEFT, 0);
        }

        // Three digits are drawn at x 1, 7 and 13: for 127 they are 127 / 100 = 1, then 27 / 10 =
        // 2, then 7; the ten digit images cover values 0 to 999.
        g.drawImage(this.digitImages[this.game.secondsElapsed / 100], 1, 166,
                Graphics.TOP | Graphics.LEFT, 0);
        y2 = this.game.secondsElapsed % 100;
        g.drawImage(this.digitImages[y2 / 10], 7, 166, Graphics.TOP
                | Graphics.LEFT, 0);
        y1 = y2 % 10;
        if (y1 < 0) {
            y1 = 0;
        }

        g.drawImage(this.digitImages[y1 % 10], 13, 166, Graphics.TOP
                | Graphics.LEFT, 0);
        if (this.game.timing) {
            g.drawImage(this.arrowImage, this.width - 11, this.height - 7,
                    Graphics.TOP | Graphics.LEFT, 0);
        }

    }

    public final synchronized void update() {
        // States 1 and 4 scroll the scenery and move the rider, 2 moves only the rider, 3 only
        // scrolls, and 0 or any other value does nothing.
        switch (this.gameState) {
            case 1:
            case 4:
                this.moveTrees();
                this.updatePlayer();
                break;
            case 2:
                this.updatePlayer();
                break;
            case 3:
                this.moveTrees();
            default:
        }

    }

    public void spawnStartLine() {
        this.track.addObstacle(0, (byte) 7);
    }

    /**
     * Goes to the first free slot of that lane; if all three slots are active, the obstacle is
     * dropped.
     */
    public void spawnObstacle(int lane, byte type) {
        this.track.addObstacle(lane, type);
    }

    /**
     * Each tree appears on its own about half the time, because nextInt is negative for half of
     * all int values; the same test picks its image. Both trees start near the right edge, tree 0
     * at (173, 87) and tree 1 at (196, 98).
     */
    public void placeTrees() {
        Random spawnRandom = new Random();

        if (spawnRandom.nextInt()<0) {
            this.treeVisible[0] = true;

            this.treeX[0] = 173;
            this.treeY[0] = 87;
            this.treeImageIndex[0] = spawnRandom.nextInt()<0 ? 0 : 1;
        } else {
            this.treeVisible[0] = false;
        }

        if (spawnRandom.nextInt()<0) {
            this.treeVisible[1] = true;
            this.treeX[1] = 196;
            this.treeY[1] = 98;
            this.treeImageIndex[1] = spawnRandom.nextInt()<0 ? 0 : 1;
        } else {
            this.treeVisible[1] = false;
        }

        spawnRandom = null;
    }

    /**
     * A tree hides once its 24-pixel width has passed the left edge; at phase 0 a tree starting at
     * x 173 hides after 99 updates (173 - 198 + 24 = -1). The track then scrolls by the same step.
     */
    private void moveTrees() {
        if (this.treeVisible[0]) {
            this.treeX[0] += dxTable[this.phase];
            this.treeY[0] += dyTable[this.phase];
            if (this.treeX[0] + 24 < 0) {
                this.treeVisible[0] = false;
            }
        }

        if (this.treeVisible[1]) {
            this.treeX[1] += dxTable[this.phase];
            this.treeY[1] += dyTable[this.phase];
            if (this.treeX[1] + 24 < 0) {
                this.treeVisible[1] = false;
            }
        }

        this.track.scroll(this.phase);
    }

    /**
     * The position is rebuilt from the lane on every call, so a lane change shows on the next
     * update and any earlier offset is dropped; in states 0 and 1 the frame follows
     * alternateFrame.
     */
    private void updatePlayer() {
        // when riding
        if (this.player.state == 0 || this.player.state == 1) {
            if (this.player.alternateFrame) {
                this.player.state = 1;
            } else {
                this.player.state = 0;
            }
        }

        this.player.posX = xPositions[this.player.lane];
        this.player.posY = yPositions[this.player.lane];

        // states 3 and 4 shift the rider vertically
        if (this.player.state == 3) {

            // With lane 2 and a repeatCooldown of 5, the rider sits at y 65 in state 3 and at y 55
            // in state 4.
            this.player.posY += this.game.repeatCooldown;
        } else if (this.player.state == 4) {

            this.player.posY -= this.game.repeatCooldown;
        }

    }

    /**
     * Acts only in gameState 1 and returns true only when the rider reaches a type 5 obstacle,
     * which also sets gameState to 3. The obstacle ahead in the rider's own row is applied first;
     * then resolveCollision scores obstacles in the other rows.
     */
    public boolean checkHits() {
        if (this.gameState != 1) {
            return false;
        } else {
            int type = this.track.matchObstacle(this.player);
            boolean finished = false;

            // Type 1 crashes the rider into state 7 unless it is in state 5, 6, 13 or 14; type 4
            // sets state 5 and stamps holdStart; any type without a case, such as 2, 3 or 6,
            // crashes the rider and also counts a hit.
            switch (type) {
                case 0:
                case 7:
                    break;
                case 1:
                    if (this.player.state != 5 && this.player.state != 6 &&
                            this.player.state != 13 && this.player.state != 14) {
                        this.player.state = 7;
                        this.player.crashes++;
                        this.game.resultTime = System.currentTimeMillis();
                    }
                    break;
                case 4:
                    this.player.state = 5;
                    this.game.holdStart = System.currentTimeMillis();
                    break;
                case 5:
                    finished = true;
                    this.gameState = 3;
                    break;
                default:
                    this.player.state = 7;
                    this.player.crashes++;
                    this.player.hits++;
                    this.game.resultTime = System.currentTimeMillis();
            }

            if (finished) {
                return true;
            }

            // Expired markers are cleared before scoring, so a new result always gets a full 800
            // ms.
            if (this.feedback != 0 && this.feedbackUntil < System.currentTimeMillis()) {
                this.feedback = 0;
            }

            int result = this.track.resolveCollision(this.player);

            if (result == 0) {
                return false;
            }

            // Result 2 shows the cross and counts a hit, while result 1 shows the tick; each plays
            // its sound only when sound is on.
            if (result == 2) {
                if (game.soundOn) {
                    game.tickSound.play(1);
                }
                this.feedback = 2;
                this.feedbackUntil = System.currentTimeMillis() + 800L;
                ++this.player.hits;
            } else if (result == 1) {
                if (game.soundOn) {
                    game.moveSound.play(1);
                }
                this.feedback = 1;
                this.feedbackUntil = System.currentTimeMillis() + 800L;
            }

            return false;
        }
    }

    /**
     * All loads share one try block, so a failure leaves the failing entry and every later one
     * null. The tick image depends on the locale: exactly "ja" selects tickj.png, and anything
     * else, including no locale, selects ticke.png.
     */
    public final void loadImages() {
        String locale = System.getProperty("microedition.locale");

        try {
            this.crossImage = Image.createImage("/cross.png");

            if (locale != null && locale.equals("ja")) {
                this.tickImage = Image.createImage("/tickj.png");
            } else {
                this.tickImage = Image.createImage("/ticke.png");
            }

            this.obstacleImages[0] = Image.createImage("/n_rock.png");
            this.obstacleImages[1] = Image.createImage("/n_flagwhite.png");
            this.obstacleImages[2] = Image.createImage("/n_flagblack.png");
            this.obstacleImages[3] = Image.createImage("/n_drift.png");
            this.obstacleImages[4] = Image.createImage("/n_finish.png");
            this.treeImages[0] = Image.createImage("/n_tree1.png");
            this.treeImages[1] = Image.createImage("/n_tree2.png");
            this.boarderImages[0] = Image.createImage("/n_boarder1.png");
            this.boarderImages[1] = Image.createImage("/n_boarder2.png");
            this.boarderImages[2] = Image.createImage("/n_boardercrouch.png");
            this.boarderImages[3] = Image.createImage("/n_boarderjump.png");
            this.boarderImages[4] = Image.createImage("/n_boardernosegrab.png");
            this.boarderImages[5] = Image.createImage("/n_boarderfall1.png");
            this.boarderImages[6] = Image.createImage("/n_boarderfall2.png");
            this.boarderImages[7] = Image.createImage("/n_boarderwin.png");
            this.boarderImages[8] = Image.createImage("/n_boarderlose.png");
            this.boarderImages[9] = Image.createImage("/n_boardergetup.png");
            this.boarderImages[10] = Image.createImage("/n_boardertailgrab.png");
            this.boarderImages[11] = Image.createImage("/n_boarderindy.png");
            this.digitImages[0] = Image.createImage("/n_0.png");
            this.digitImages[1] = Image.createImage("/n_1.png");
            this.digitImages[2] = Image.createImage("/n_2.png");
            this.digitImages[3] = Image.createImage("/n_3.png");
            this.digitImages[4] = Image.createImage("/n_4.png");
            this.digitImages[5] = Image.createImage("/n_5.png");
            this.digitImages[6] = Image.createImage("/n_6.png");
            this.digitImages[7] = Image.createImage("/n_7.png");
            this.digitImages[8] = Image.createImage("/n_8.png");
            this.digitImages[9] = Image.createImage("/n_9.png");
            this.arrowImage = Image.createImage("/arrow.png");
        } catch (NullPointerException nullPtrError) {
            nullPtrError.printStackTrace();
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }

    }
}
