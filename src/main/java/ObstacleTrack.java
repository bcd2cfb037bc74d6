/**
 * Holds obstacles on five rows, one per rider lane, with three slots per row, stored as parallel
 * arrays indexed [row][slot]. addObstacle places a new obstacle at a row's start point near the
 * right edge, scroll slides every active one up and to the left and deactivates it off-screen,
 * matchObstacle reports what the rider runs into in its own row, and resolveCollision scores type
 * 2 and 3 obstacles in the other rows. The hit array lets each placed obstacle be scored at most
 * once until its slot is refilled.
 */
public class ObstacleTrack {

    /**
     * Start point of each row; rows lie 10 pixels apart vertically and 3 pixels further left each
     * time, the same offsets as the rider's lane positions.
     */
    public static final int[] rowStartX = {173, 170, 167, 164, 161};
    public static final int[] rowStartY = {150, 160, 170, 180, 190};
    /**
     * Obstacle type per slot: 0 is empty, 2 and 3 are the types resolveCollision scores, 5 is the
     * finish and 7 the start line; GameView.checkHits handles the rest.
     */
    public int[][] type;
    public int[][] posX;
    public int[][] posY;
    public boolean[][] active;
    /**
     * Set when matchObstacle or resolveCollision scores a slot; reset only when the slot is filled
     * again or cleared.
     */
    public boolean[][] hit;

    public ObstacleTrack() {
        this.type = new int[5][3];
        this.posX = new int[5][3];
        this.posY = new int[5][3];
        this.active = new boolean[5][3];
        this.hit = new boolean[5][3];
        this.clear();

        System.gc();
    }

    /**
     * Empties all 15 slots; the constructor calls it, and GameView.reset calls it between runs.
     */
    public void clear() {
        for (int row = 0; row < 5; ++row) {
            this.type[row][0] = 0;
            this.posX[row][0] = 0;
            this.posY[row][0] = 0;
            this.active[row][0] = false;
            this.hit[row][0] = false;
            this.type[row][1] = 0;
            this.posX[row][1] = 0;
            this.posY[row][1] = 0;
            this.active[row][1] = false;
            this.hit[row][1] = false;
            this.type[row][2] = 0;
            this.posX[row][2] = 0;
            this.posY[row][2] = 0;
            this.active[row][2] = false;
            this.hit[row][2] = false;
        }

    }

    /**
     * Scans the rider's own row in slot order 0, 1, 2 and returns the type of the first active,
     * unscored obstacle whose 10-pixel span holds the rider's front edge, posX + 26, marking it
     * scored; 0 means nothing was reached. Example: a rider at x 8 has its front at 34, which
     * matches obstacles at x 24 to 33, since 34 > x and 34 <= x + 10.
     */
    public int matchObstacle(Rider rider) {
        if (!this.active[rider.lane][0] && !this.active[rider.lane][1] &&
                !this.active[rider.lane][2]) {
            return 0;
        } else {
            if (this.active[rider.lane][0]) {
                if (rider.posX + 26 > this.posX[rider.lane][0] &&
                        rider.posX + 26 <= this.posX[rider.lane][0] + 10 &&
                        !this.hit[rider.lane][0]) {
                    this.hit[rider.lane][0] = true;
                    return this.type[rider.lane][0];
                }
            }

            if (this.active[rider.lane][1]) {
                if (rider.posX + 26 > this.posX[rider.lane][1] &&
                        rider.posX + 26 <= this.posX[rider.lane][1] + 10 &&
                        !this.hit[rider.lane][1]) {
                    this.hit[rider.lane][1] = true;
                    return this.type[rider.lane][1];
                }
            }

            if (this.active[rider.lane][2]) {
                if (rider.posX + 26 > this.posX[rider.lane][2] &&
                        rider.posX + 26 <= this.posX[rider.lane][2] + 10 &&
                        !this.hit[rider.lane][2]) {
                    this.hit[rider.lane][2] = true;
                    return this.type[rider.lane][2];
                }
            }

            return 0;
        }
    }

    /**
     * Returns 0 at once when no active type 2 or 3 obstacle exists anywhere. Otherwise it scans
     * rows other than the rider's lane for the first unscored one that overlaps the rider
     * horizontally, marks it scored and returns 1 or 2 depending on which side of that row the
     * rider is on.
     */
    public int resolveCollision(Rider rider) {
        int row;

        boolean hasFlag = false;

        for (row = 0; row < 5; ++row) {
            if ((this.type[row][0] == 2 || this.type[row][0] == 3) &&
                    this.active[row][0]) {
                hasFlag = true;
            }

            if ((this.type[row][1] == 2 || this.type[row][1] == 3) &&
                    this.active[row][1]) {
                hasFlag = true;
            }

            if ((this.type[row][2] == 2 || this.type[row][2] == 3) &&
                    this.active[row][2]) {
                hasFlag = true;
            }
        }

        if (!hasFlag) {
            return 0;
        } else {
            for (row = 0; row < 5; ++row) {
                if (row != rider.lane) {
                    if (this.type[row][0] == 2 && this.active[row][0] &&
                            !this.hit[row][0]) {
                        // Overlap means the rider's left edge posX or its front edge posX + 26
                        // lies in (x, x + 10]; a rider at x 8 overlaps an obstacle at x 0 by its
                        // left edge and one at x 30 by its front edge.
                        if (rider.posX <= this.posX[row][0] + 10 && rider.posX > this.posX[row][0] ||
                                rider.posX + 26 > this.posX[row][0] && rider.posX + 26 <= this.posX[row][0] + 10) {
                            this.hit[row][0] = true;
                            // For type 2, a rider in lane 3 passing row 1 gives 1, and a rider in
                            // lane 0 gives 2.
                            if (rider.lane > row) {
                                return 1;
                            }

                            return 2;
                        }
                    } else if (this.type[row][0] == 3 && this.active[row][0] &&
                            !this.hit[row][0]) {
                        if (rider.posX <= this.posX[row][0] + 10 && rider.posX > this.posX[row][0] ||
                                rider.posX + 26 > this.posX[row][0] && rider.posX + 26 <= this.posX[row][0] + 10) {
                            this.hit[row][0] = true;
                            // Type 3 is the mirror case: a rider in lane 0 passing row 1 gives 1.
                            if (rider.lane < row) {
                                return 1;
                            }

                            return 2;
                        }
                    }

                    if (this.type[row][1] == 2 && this.active[row][1] &&
                            !this.hit[row][1]) {
                        if (rider.posX <= this.posX[row][1] + 10 && rider.posX > this.posX[row][1] ||
                                rider.posX + 26 > this.posX[row][1] && rider.posX + 26 <= this.posX[row][1] + 10) {
                            this.hit[row][1] = true;
                            if (rider.lane > row) {
                                return 1;
                            }

                            return 2;
                        }
                    } else if (this.type[row][1] == 3 && this.active[row][1] &&
                            !this.hit[row][1]) {
                        if (rider.posX <= this.posX[row][1] + 10 && rider.posX > this.posX[row][1] ||
                                rider.posX + 26 > this.posX[row][1] && rider.posX + 26 <= this.posX[row][1] + 10) {
                            this.hit[row][1] = true;
                            if (rider.lane < row) {
                                return 1;
                            }

                            return 2;
                        }
                    }

                    if (this.type[row][2] == 2 && this.active[row][2] &&
                            !this.hit[row][2]) {
                        if (rider.posX <= this.posX[row][2] + 10 && rider.posX > this.posX[row][2] ||
                                rider.posX + 26 > this.posX[row][2] && rider.posX + 26 <= this.posX[row][2] + 10) {
                            this.hit[row][2] = true;
                            if (rider.lane > row) {
                                return 1;
                            }

                            return 2;
                        }
                    } else if (this.type[row][2] == 3 && this.active[row][2] &&
                            !this.hit[row][2]) {
                        if (rider.posX <= this.posX[row][2] + 10 && rider.posX > this.posX[row][2] ||
                                rider.posX + 26 > this.posX[row][2] && rider.posX + 26 <= this.posX[row][2] + 10) {
                            this.hit[row][2] = true;
                            if (rider.lane < row) {
                                return 1;
                            }

                            return 2;
                        }
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Moves every active obstacle by the same phase step as GameView's trees and deactivates it
     * once its right edge, 10 pixels past posX, is left of x 0. Example: at phase 3, an obstacle
     * starting at x 173 goes off after 23 updates (173 - 184 + 10 = -1).
     */
    public void scroll(int phase) {
        for (int row = 0; row < 5; ++row) {
            if (this.active[row][0]) {
                this.posX[row][0] += GameView.dxTable[phase];
                this.posY[row][0] += GameView.dyTable[phase];
                if (this.posX[row][0] + 10 < 0) {
                    this.active[row][0] = false;
                }
            }

            if (this.active[row][1]) {
                this.posX[row][1] += GameView.dxTable[phase];
                this.posY[row][1] += GameView.dyTable[phase];
                if (this.posX[row][1] + 10 < 0) {
                    this.active[row][1] = false;
                }
            }

            if (this.active[row][2]) {
                this.posX[row][2] += GameView.dxTable[phase];
                this.posY[row][2] += GameView.dyTable[phase];
                if (this.posX[row][2] + 10 < 0) {
                    this.active[row][2] = false;
                }
            }
        }

    }

    /**
     * Acts only when the lane has a free slot; otherwise the call is dropped.
     */
    public void addObstacle(int lane, byte obstacleType) {
        if (!this.active[lane][0] || !this.active[lane][1] ||
                !this.active[lane][2]) {
            // The first free slot is used: 0, then 1, otherwise 2, which must be free because the
            // check above passed.
            int slot = 2;
            if (!this.active[lane][0]) {
                slot = 0;
            } else if (!this.active[lane][1]) {
                slot = 1;
            }

            if (obstacleType != 7) {
                this.type[lane][slot] = obstacleType;
                this.posX[lane][slot] = rowStartX[lane];
                this.posY[lane][slot] = rowStartY[lane];
                this.active[lane][slot] = true;
                this.hit[lane][slot] = false;
            } else {
                // Add the start line
                for (int row = 0; row < 5; ++row) {
                    // Type 7 ignores the chosen lane and slot and overwrites slot 0 of all five
                    // rows, placing each marker relative to the rider's spot in that lane; row 2
                    // gets (8 + 29, 60 + 35) = (37, 95).
                    this.type[row][0] = 7;
                    this.posX[row][0] = GameView.xPositions[row] + 29;
                    this.posY[row][0] = GameView.yPositions[row] + 35;
                    this.active[row][0] = true;
                    this.hit[row][0] = false;
                }
            }
        }

    }
}
