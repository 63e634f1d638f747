package unnamed;

public final class WormManager {
    /**
     * Per-worm record, indexed [team][worm][field]: 4 teams, 16 slots each, 20 fields per worm.
     * The fields, as the code uses them: 0 x; 1 y; 2 facing (1 for left, 0 for right, also used as
     * the draw flip); 3 animation frame; 4 energy; 5 and 6 x and y velocity in pixels per tick; 7
     * animation table; 8 frame count of that table; 9 state; 10 per-state counter; 11 weapon; 12
     * display countdown for pending damage; 13 pending energy change; 14 bubble timer; 15 packed
     * bubble data; 16 unused; 17 and 18 teleport target; 19 cleared on landing.
     */
    public int[][][] wormGrid = new int[4][16][20];
    public int[] wormCount = new int[4];
    public boolean[] aiTeam = new boolean[4];
    public boolean[] teamDefeated = new boolean[4];
    /**
     * Static, so shared by every instance; its values are listed at the AI switch in tickWorms.
     */
    public static int aiState = 0;
    /**
     * Maps each team to the animation set used to pick its sprites. setTeamIndex replaces the
     * team's own number.
     */
    public static int[] teamIndex = new int[4];
    public static int gravity = 2;

    /**
     * Cleared during the mortality sweep so input stops reaching the worms; advanceTurn sets it
     * again.
     */
    public static boolean keyboardControl = true;

    /**
     * Turns on the debug prints in tickWorms.
     */
    public static final boolean debug = false;

    public int dx;

    public int aimX;
    public int aimY;
    public int velX;
    public int velY;
    public int fixedX;
    public int fixedY;
    public boolean launched = false;

    /**
     * One-sided blast used by state 15 on its eighth tick. It hits worms within `radius` pixels of
     * (cx, cy), but only on one side: mode 0 hits to the right (dx > 0) and mode 1 to the left,
     * matching the facing value passed in. The active worm is never hit. For radius 24, radiusSq
     * is 576 and damage is 12 plus WormsCanvas.randomBelow(5).
     */
    private void blastArea(int cx, int cy, int mode, int radius) {
        radiusSq = (radius * radius);
        outerRadiusSq = ((radius + (radius >> 1)) * (radius + (radius >> 1)));
        teamIter = 0;

        blastScore = 0;
        while (teamIter < teamCount) {
            wormIter = 0;
            while (wormIter < wormsPerTeam) {
                if (((wormIter != activeWorm) || (teamIter != activeTeam))) {
                    centerDistSq = (((wormGrid[teamIter][wormIter][0] - cx) * (wormGrid[teamIter][wormIter][0] - cx))
                            + ((wormGrid[teamIter][wormIter][1] - cy) * (wormGrid[teamIter][wormIter][1] - cy)));
                    if (centerDistSq <= radiusSq) {
                        dx = wormGrid[teamIter][wormIter][0] - cx;
                        if (((mode == 0 && dx > 0) || (mode == 1 && dx < 0))) {
                            if (wormGrid[teamIter][wormIter][0] < cx) {
                                wormGrid[teamIter][wormIter][5] = -2 - WormsCanvas.randomBelow(4);
                            } else {
                                wormGrid[teamIter][wormIter][5] = 2 + WormsCanvas.randomBelow(4);
                            }

                            wormGrid[teamIter][wormIter][6] = -12 - WormsCanvas.randomBelow(4);
                            wormGrid[teamIter][wormIter][9] = 4;

                            if (wormGrid[teamIter][wormIter][4] >= 0) {
                                blastDamage = (radius >> 1) + WormsCanvas.randomBelow(5);
                                wormGrid[teamIter][wormIter][13] -= blastDamage;
                                if (wormGrid[teamIter][wormIter][13] < -100) {
                                    wormGrid[teamIter][wormIter][13] = -100 + WormsCanvas.randomBelow(5);
                                }

                                if (teamIter != activeTeam) {
                                    blastScore += blastDamage;
                                } else {
                                    blastScore -= blastDamage;
                                }
                            }

                            if (WormsCanvas.randomBelow(100) > 50) {
                                showBubble(teamIter, wormIter, WormsCanvas.randomBelow(1));
                            }
                        }
                    }
                }

                wormIter += 1;
            }

            teamIter += 1;
        }

        teamScore[activeTeam] += (blastScore * 94761);
    }

    /**
     * Puts the active worm in state 13 and stores the aim point and a 16.16 fixed-point velocity.
     * launched stays false until the fire key is pressed in state 13.
     */
    public final void startRope(int newAimX, int newAimY, int newVelX, int newVelY) {
        wormGrid[activeTeam][activeWorm][9] = 13;
        aimX = newAimX;
        aimY = newAimY;
        velX = newVelX;
        velY = newVelY;
        launched = false;
    }

    /**
     * Most states call this every tick. Switching tables keeps the current frame unless it lies
     * beyond the new table's frame count.
     */
    private void setSprite(int team, int worm, int frameTable) {
        wormGrid[team][worm][7] = frameTable;
        wormGrid[team][worm][8] = WormsCanvas.spriteLoader.sprites[frameTable].getRawFrameCount();

        if (wormGrid[team][worm][3] > wormGrid[team][worm][8]) {
            wormGrid[team][worm][3] = 0;
        }
    }

    /**
     * Loops the animation. Frames stand still while the game is paused.
     */
    private void advanceFrame(int team, int worm) {
        if (!WormsCanvas.paused) {
            wormGrid[team][worm][3] += 1;
            if (wormGrid[team][worm][3] >= wormGrid[team][worm][8]) {
                wormGrid[team][worm][3] = 0;
            }
        }
    }

    /**
     * Plays once and holds: the frame index stops at the frame count instead of wrapping to 0.
     */
    private void advanceFrameOnce(int team, int worm) {
        if (!WormsCanvas.paused) {
            wormGrid[team][worm][3] += 1;
            if (wormGrid[team][worm][3] >= wormGrid[team][worm][8]) {
                wormGrid[team][worm][3] = wormGrid[team][worm][8];
            }
        }
    }

    /**
     * Plays the animation forward and back. The sign of field 10 is the direction: at the last
     * frame it turns negative and the frames run back down, and at frame 0 it turns positive
     * again.
     */
    private void pingPongFrame(int team, int worm) {
        try {
            if (WormsCanvas.paused) {
                return;
            }

            if (wormGrid[team][worm][10] < 0) {
                wormGrid[team][worm][3] -= 1;
                if (wormGrid[team][worm][3] < 0) {
                    wormGrid[team][worm][3] = 0;
                    wormGrid[team][worm][10] = 100;
                }
                return;
            }

            wormGrid[team][worm][3] += 1;
            if (wormGrid[team][worm][3] < wormGrid[team][worm][8]) {
                return;
            }

            wormGrid[team][worm][3] = wormGrid[team][worm][8] - 1;
            wormGrid[team][worm][10] = -100;
        } catch (Exception e) {
            System.out.println("Pingpong failure.");
            e.printStackTrace();
        }
    }

    /**
     * Clears the team, then places size worms at startEnergy. Worms past the eighth are refused by
     * addWorm.
     */
    public final void initTeam(int team, int size, boolean isHumanTeam, int startEnergy) {
        System.out.println("Initialising team: " + team + " of size: " + size);

        resetTeam(team);

        teamSize[team] = size;
        wormCount[team] = 0;
        teamScore[team] = 0;

        aiTeam[team] = !isHumanTeam;
        teamDefeated[team] = false;
        teamIndex[team] = team;

        loopIndex = 0;
        while (loopIndex < size) {
            placeWorm(team, startEnergy);
            loopIndex += 1;
        }
    }

    public final void resetTeam(int team) {
        wormCount[team] = 0;
        aiTeam[team] = false;
        teamDefeated[team] = false;
        teamScore[team] = 0;
        teamIndex[team] = team;

        // Only slots 0..7 are cleared, the same limit addWorm enforces.
        loopIndex = 0;
        while (loopIndex < 8) {
            wormGrid[team][loopIndex][4] = -100000; // Make sure worm is not active
            wormGrid[team][loopIndex][12] = 0; // Kill pending damage
            wormGrid[team][loopIndex][13] = 0; // Kill pending damage
            loopIndex += 1;
        }
    }

    public static void setTeamIndex(int team, int spriteIndex) {
        teamIndex[team] = spriteIndex;
    }

    /**
     * rangeSq is compared with a squared distance, so 100 means 10 pixels from the active worm.
     */
    public final boolean isWithinRange(int x, int y, int rangeSq) {
        relX = x - wormGrid[activeTeam][activeWorm][0];
        relY = y - wormGrid[activeTeam][activeWorm][1];

        if (rangeSq >= (relX * relX) + (relY * relY)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the AI flag and adds wormsPerTeam more worms to the team, each at 100 energy; addWorm
     * refuses any beyond the eighth.
     */
    public final void setTeamAi(int team, boolean active) {
        aiTeam[team] = active;
        teamDefeated[team] = false;

        wormScanCounter = 0;

        while (wormScanCounter < wormsPerTeam) {
            spawnWorm(team);
            wormScanCounter += 1;
        }
    }

    private int spawnWorm(int team) {
        return placeWorm(team, 100);
    }

    /**
     * Picks a spawn spot by retrying random columns until one passes every check, then adds the
     * worm. There is no retry limit, so the loop runs until some spot passes.
     */
    private int placeWorm(int team, int startEnergy) {
        spawned = false;

        System.out.println("Spawning worm from team: " + team);
        teamDefeated[team] = false;

        while (!spawned) {
            spawnX = WormsCanvas.randomBelow(510) + 1;

            if (GameView.heights[spawnX] <= 0) {
                continue;
            }

            scanY = 0;
            // Scans down while all three neighbouring columns are open, capped at row 200. The
            // step back below leaves scanY one row above where the scan stopped.
            while ((!isSolid(spawnX + 1, scanY))
                    && (scanY < 200)
                    && (!isSolid(spawnX - 1, scanY))
                    && (scanY < 200)
                    && (!isSolid(spawnX, scanY))
                    && (scanY < 200)) {
                scanY += 1;
            }

            scanY -= 1;

            // Starting from the squared diagonal of the 512 by 256 map means an empty map passes
            // the proximity check.
            minDistSq = (511 * 511) + (255 * 255);
            // Rejects spots at the top edge and at row 191 or below.
            if (((scanY <= 0) || (scanY >= 191))) {
                continue;
            }

            // Take into account other worms
            System.out.println("Proximity scanning!");
            try {
                scanTeamIdx = 0;

                while (scanTeamIdx < teamCount) {
                    scanWormIdx = 0;

                    while (scanWormIdx < wormsPerTeam) {
                        if (wormGrid[scanTeamIdx][scanWormIdx][4] > 0) {
                            deltaX = spawnX - wormGrid[scanTeamIdx][scanWormIdx][0];
                            deltaY = scanY - wormGrid[scanTeamIdx][scanWormIdx][1];
                            distSq = ((deltaX * deltaX) + (deltaY * deltaY));
                            if (distSq < minDistSq) {
                                minDistSq = distSq;
                            }
                        }

                        scanWormIdx += 1;
                    }

                    scanTeamIdx += 1;
                }
            } catch (Exception e) {
                System.out.println("Proximity failure at worm: " + scanWormIdx + ", " + scanTeamIdx);
                e.printStackTrace();
            }

            // A squared distance of 256 is 16 pixels: a new worm must be at least that far from
            // every living worm.
            if (minDistSq < 256) {
                System.out.println("Aborting spawn.");
                continue;
            }

            System.out.println("Spawning worm!");
            spawnY = scanY;
            spawned = true;
        }

        return addWorm(spawnX, spawnY, team, startEnergy);
    }

    /**
     * Fills the team's next free slot, up to 8, and returns (team << 4) | slot; team 2, slot 3
     * gives 35. Returns -1 once the team already has 8 worms.
     */
    private int addWorm(int xPos, int yPos, int team, int startEnergy) {
        if (wormCount[team] < 8) {
            newWormCode = (team << 4) | wormCount[team];

            wormGrid[team][wormCount[team]][0] = xPos;
            wormGrid[team][wormCount[team]][1] = yPos;
            wormGrid[team][wormCount[team]][2] = WormsCanvas.randomBelow(1);
            wormGrid[team][wormCount[team]][3] = 0;
            // A slot keeps the last battle's record: a worm knocked flying when that battle was
            // left would hand its speed to the new worm.
            wormGrid[team][wormCount[team]][5] = 0;
            wormGrid[team][wormCount[team]][6] = 0;
            wormGrid[team][wormCount[team]][9] = 0;
            // Energy above 0 means alive. Energy 0 is a worm emptied by the mortality sweep but
            // not yet removed. -100000 marks an empty slot, a grave or a worm lost off the map.
            // Hit tests, drawing and team counts use >= 0; turn selection and the AI and human
            // counts use > 0.
            wormGrid[team][wormCount[team]][4] = startEnergy;
            wormGrid[team][wormCount[team]][13] = 0;
            wormGrid[team][wormCount[team]][12] = 0;

            // New worms hold weapon 2, the same weapon advanceTurn hands out at the start of every
            // turn.
            wormGrid[team][wormCount[team]][11] = 2;

            // -1 in field 14 means no bubble is showing.
            wormGrid[team][wormCount[team]][14] = -1;
            wormGrid[team][wormCount[team]][15] = 0;

            setSprite(team, wormCount[team], WormsCanvas.wormMoveFrames[teamIndex[team]]);

            wormCount[team] += 1;
            return newWormCode;
        }

        return -1;
    }

    /**
     * Returns 0 at once when team 0 is defeated. Otherwise it counts worms with energy above 0 on
     * every non-AI team.
     */
    public final int countHumanWorms() {
        if (teamDefeated[0]) {
            return 0;
        }

        aliveCount = 0;

        teamIter = 0;
        while (teamIter < teamCount) {
            wormIter = 0;

            if ((aiTeam[teamIter] == false)) {
                while (wormIter < wormsPerTeam) {
                    if (wormGrid[teamIter][wormIter][4] > 0) {
                        aliveCount += 1;
                    }

                    wormIter += 1;
                }
            }

            teamIter += 1;
        }

        return aliveCount;
    }

    public final int countAliveTeams() {
        aliveCount = 0;

        teamIter = 0;
        while (teamIter < teamCount) {
            teamHasWorm = false;

            if (!teamDefeated[teamIter]) {
                wormIter = 0;

                while (wormIter < wormsPerTeam) {
                    if (wormGrid[teamIter][wormIter][4] > 0) {
                        teamHasWorm = true;
                    }

                    wormIter += 1;
                }
            }

            if (teamHasWorm) {
                aliveCount += 1;
            }

            teamIter += 1;
        }

        return aliveCount;
    }

    public final void startTunnel(int dx, int dy) {
        startTunnelAt(activeWorm, activeTeam, dx, dy);
    }

    /**
     * State 16 moves in 16.16 fixed point. dx and dy are added every third tick, and traceLine is
     * probed 16 steps ahead.
     */
    private void startTunnelAt(int worm, int team, int dx, int dy) {
        wormGrid[team][worm][9] = 16;
        tunnelX = wormGrid[team][worm][0] << 16;
        tunnelY = wormGrid[team][worm][1] << 16;
        dirX = dx;
        dirY = dy;
        travelled = 0;
    }

    private void startAstroPunch() {
        startAstroPunchAt(activeWorm, activeTeam);
    }

    private void startAstroPunchAt(int worm, int team) {
        wormGrid[team][worm][9] = 15;
        ticks = 0;
    }

    public final void startJetpack() {
        startJetpackAt(activeWorm, activeTeam);
    }

    /**
     * Enters state 14. The worm is lifted 32 pixels, or only as far as the first solid pixel on
     * the way, and an 8-second timeout is armed for tickWorms and drawWorms.
     */
    private void startJetpackAt(int w, int t) {
        wormGrid[t][w][9] = 14;
        if ((WormsCanvas.gun.traceLine(
                wormGrid[t][w][0],
                wormGrid[t][w][1],
                wormGrid[t][w][0],
                wormGrid[t][w][1] - 32))) {
            wormGrid[t][w][0] = WormsCanvas.gun.hitX;
            wormGrid[t][w][1] = WormsCanvas.gun.hitY;
        } else {
            wormGrid[t][w][1] -= 32;
        }

        lastX = wormGrid[t][w][0];
        lastY = wormGrid[t][w][1];
        System.currentTimeMillis();
        timeoutMillis = System.currentTimeMillis() + (8 * 1000);
    }

    public final int countAiWorms() {
        aliveCount = 0;

        teamIter = 0;
        while (teamIter < teamCount) {
            wormIter = 0;

            if (aiTeam[teamIter]) {
                while (wormIter < wormsPerTeam) {
                    if (wormGrid[teamIter][wormIter][4] > 0) {
                        aliveCount += 1;
                    }

                    wormIter += 1;
                }
            }

            teamIter += 1;
        }

        return aliveCount;
    }

    public int absDx;

    public int absDy;

    public boolean hitActive;

    public int mortalityCounter;
    public int mortalitySweepState;

    /**
     * Damages and knocks back every worm near (x, y), adds the result to the active team's score,
     * then carves the landscape. Each worm is tested at its position and at a point 12 pixels
     * above it; whichever is closer decides the band. Damage is only queued in field 13, so the
     * mortality sweep shows and applies it later.
     */
    public final void explodeAt(int x, int y, int radius) {
        // For radius 16, the inner band is radiusSq 256 (16 pixels). The outer band is
        // outerRadiusSq 576 (24 pixels, 1.5 times the radius).
        radiusSq = (radius * radius);
        outerRadiusSq = ((radius + (radius >> 1)) * (radius + (radius >> 1)));
        teamIter = 0;

        blastScore = 0;
        hitActive = false;
        while (teamIter < teamCount) {
            wormIter = 0;
            while (wormIter < wormsPerTeam) {
                absDx = Math.abs(wormGrid[teamIter][wormIter][0] - x);
                absDy = Math.abs(wormGrid[teamIter][wormIter][1] - y);

                // Cheap box test first. Only worms within 4 radii on both axes (64 pixels for
                // radius 16) get the distance math.
                if (absDx < (radius << 2) && absDy < (radius << 2)) {
                    centerDistSq = (((wormGrid[teamIter][wormIter][0] - x) * (wormGrid[teamIter][wormIter][0] - x))
                            + ((wormGrid[teamIter][wormIter][1] - y) * (wormGrid[teamIter][wormIter][1] - y)));
                    headDistSq = (((wormGrid[teamIter][wormIter][0] - x) * (wormGrid[teamIter][wormIter][0] - x))
                            + (((wormGrid[teamIter][wormIter][1] - 12) - y) * ((wormGrid[teamIter][wormIter][1] - 12) - y)));
                    // Both points outside the inner circle means the worm is in the outer band at
                    // most. Inner-band hits go to the else branch.
                    if (centerDistSq > radiusSq && headDistSq > radiusSq) {
                        // Outer ring: weaker knockback and damage
                        if ((centerDistSq <= outerRadiusSq) || (headDistSq <= outerRadiusSq)) {
                            if (wormGrid[teamIter][wormIter][0] < x) {
                                wormGrid[teamIter][wormIter][5] = -2 - WormsCanvas.randomBelow(1);
                            } else {
                                wormGrid[teamIter][wormIter][5] = 2 + WormsCanvas.randomBelow(1);
                            }
                            wormGrid[teamIter][wormIter][6] = -8 - WormsCanvas.randomBelow(4);
                            wormGrid[teamIter][wormIter][9] = 4;

                            if ((teamIter == activeTeam) && (wormIter == activeWorm)) {
                                hitActive = true;
                            }

                            // Energy >= 0 skips removed slots, which carry -100000; they get
                            // knocked about but never take damage.
                            if (wormGrid[teamIter][wormIter][4] >= 0) {
                                // Outer-band damage is half the radius plus WormsCanvas.randomBelow(5). For
                                // radius 16 that is 8 plus the random part.
                                blastDamage = WormsCanvas.randomBelow(5) + (radius >> 1);
                                wormGrid[teamIter][wormIter][13] -= blastDamage;
                                // The pending change is floored near -100, so several hits in one
                                // turn cannot stack far past a full energy bar.
                                if (wormGrid[teamIter][wormIter][13] < -100) {
                                    wormGrid[teamIter][wormIter][13] = -100 + WormsCanvas.randomBelow(5);
                                }

                                // Hits on the active team's own worms count against its blast
                                // score.
                                if (teamIter != activeTeam) {
                                    blastScore += blastDamage;
                                } else {
                                    blastScore -= blastDamage;
                                }
                            }
                        }
                    } else {
                        if (wormGrid[teamIter][wormIter][0] < x) {
                            wormGrid[teamIter][wormIter][5] = -2 - WormsCanvas.randomBelow(4);
                        } else {
                            wormGrid[teamIter][wormIter][5] = 2 + WormsCanvas.randomBelow(4);
                        }

                        wormGrid[teamIter][wormIter][6] = -12 - WormsCanvas.randomBelow(4);
                        wormGrid[teamIter][wormIter][9] = 4;

                        if ((teamIter == activeTeam) && (wormIter == activeWorm)) {
                            hitActive = true;
                        }
                        if (wormGrid[teamIter][wormIter][4] >= 0) {
                            // Inner-band damage is twice the radius plus WormsCanvas.randomBelow(5). That is
                            // 32 plus the random part for radius 16, the size used when a dying
                            // worm explodes.
                            blastDamage = (radius << 1) + WormsCanvas.randomBelow(5);
                            wormGrid[teamIter][wormIter][13] -= blastDamage;
                            if (wormGrid[teamIter][wormIter][13] < -100) {
                                wormGrid[teamIter][wormIter][13] = -100 + WormsCanvas.randomBelow(5);
                            }

                            if (teamIter != activeTeam) {
                                blastScore += blastDamage;
                            } else {
                                blastScore -= blastDamage;
                            }
                        }

                        if (WormsCanvas.randomBelow(100) > 50) {
                            showBubble(teamIter, wormIter, WormsCanvas.randomBelow(1));
                        }
                    }
                }

                wormIter += 1;
            }

            System.out.println("Team: " + teamIter);
            System.out.println("      blast score: " + blastScore);
            System.out.println("      score: " + teamScore[teamIter]);
            teamIter += 1;
        }

        teamScore[activeTeam] += (blastScore * 94761);

        GameView.craterAt(x, y, radius);

        // A hit on the active worm in either band ends its turn, through the mortality sweep after
        // 16 ticks.
        if ((hitActive)) {
            WormsCanvas.battleScreen.gameState = 1;
            mortalityCounter = 16;
            WormsCanvas.battleScreen.panToDelayed(wormGrid[activeTeam & 15][activeWorm & 15][0], wormGrid[activeTeam & 15][activeWorm & 15][1], 16);
        }

    }

    public boolean anyHit = false;
    public int searchTeam;
    public int searchWorm;
    public int hitTeam;
    public int hitWorm;
    public int hitX;
    public int hitY;
    public int deathHoldTicks = 0;
    public int loopIndex;
    public int relX;
    public int relY;
    public int wormScanCounter;
    public int spawnX;
    public int spawnY;
    public int scanY;
    public int scanTeamIdx;
    public int scanWormIdx;
    public boolean spawned = false;
    public int minDistSq;
    public static int[] teamScore = new int[8];
    public int deltaX;
    public int deltaY;
    public int distSq;
    public int newWormCode;
    public int aliveCount;
    public boolean teamHasWorm;
    public int wormIter = 0, teamIter = 0;
    public int dirX;
    public int dirY;
    public int tunnelX;
    public int tunnelY;
    public int travelled = 0;
    public int ticks = 0;
    public int lastX;
    public int lastY;
    public long timeoutMillis;
    public int blastScore = 0;
    public int blastDamage = 0;
    public int radiusSq;
    public int centerDistSq;
    public int headDistSq;
    public int outerRadiusSq;

    /**
     * Runs the end-of-turn damage sweep. While mortalityCounter is above 1 it only counts down,
     * with keyboard control held off. At 1 the state machine takes over. State 1 finds the next
     * worm with a pending change. State 2 waits for the camera and then applies the change. State
     * 3 lets a dying worm play out. The turn only advances from state 1, once no worm has a
     * pending change left.
     */
    private void updateMortality() {
        if (mortalityCounter == 0) {
            return;
        }

        keyboardControl = false;
        if (mortalityCounter > 1) {
            mortalityCounter -= 1;
            mortalitySweepState = 1;
            return;
        }

        switch (mortalitySweepState) {
            case 1:
                // searchTeam and searchWorm are fields. The early return below leaves them on the
                // worm that was found, and state 2 reads them on later ticks.
                anyHit = false;
                for (searchTeam = 0; searchTeam < teamCount; searchTeam += 1) {
                    for (searchWorm = 0; searchWorm < wormsPerTeam; searchWorm += 1) {
                        if (wormGrid[searchTeam][searchWorm][13] != 0) {
                            anyHit = true;
                            // Restarts the 16-tick countdown. State 2 counts it down, and
                            // drawWorms uses it to lift the pending number.
                            wormGrid[searchTeam][searchWorm][12] = 16;

                            hitX = wormGrid[searchTeam][searchWorm][0];
                            hitY = wormGrid[searchTeam][searchWorm][1];

                            hitTeam = searchTeam;
                            hitWorm = searchWorm;

                            WormsCanvas.battleScreen.panTo(hitX, hitY, 20);

                            mortalitySweepState = 2;

                            if (WormsCanvas.randomBelow(100) > 50) {
                                showBubble(searchTeam, searchWorm, WormsCanvas.randomBelow(5));
                            }
                            return;
                        }
                    }
                }

                if (!anyHit) {

                    // With no pending changes left, the turn is handed on. Clearing the counter
                    // stops further sweeps until something sets it again.
                    advanceTurn();
                    WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 24);

                    mortalityCounter = 0;
                    return;
                }

                break;
            case 2:
                if (WormsCanvas.battleScreen.gameState != 3) {
                    mortalitySweepState = 3;
                }

                // The countdown only runs while the view is within 4 pixels of the hit worm
                // horizontally, so the change lands on screen.
                if (Math.abs(WormsCanvas.spriteLoader.cameraX - hitX) < 4
                        && Math.abs(WormsCanvas.spriteLoader.cameraX - hitX) < 4) {

                    wormGrid[searchTeam][searchWorm][12] -= 1;

                    if (wormGrid[searchTeam][searchWorm][12] == 0) {
                        // The pending change is applied once and cleared, then energy is clamped
                        // to 0..100. For example, 30 energy with -45 pending ends at 0.
                        wormGrid[searchTeam][searchWorm][4] += wormGrid[searchTeam][searchWorm][13];
                        wormGrid[searchTeam][searchWorm][13] = 0;

                        if (wormGrid[searchTeam][searchWorm][4] > 100) {
                            wormGrid[searchTeam][searchWorm][4] = 100;
                        }

                        if (wormGrid[searchTeam][searchWorm][4] < 0) {
                            wormGrid[searchTeam][searchWorm][4] = 0;
                        }

                        // Energy 0 sends the worm into state 7 with its counter reset. Sweep state
                        // 3 then holds the sweep for 20 ticks.
                        if (wormGrid[searchTeam][searchWorm][4] == 0) {
                            mortalitySweepState = 3;
                            showBubble(searchTeam, searchWorm, 3);

                            wormGrid[hitTeam][hitWorm][10] = 0;
                            wormGrid[hitTeam][hitWorm][9] = 7;
                            WormsCanvas.battleScreen.panTo(hitX, hitY, 20);
                            deathHoldTicks = 20;
                            return;
                        } else {
                            // Back to state 1 to look for the next worm with a pending change.
                            mortalitySweepState = 1;
                            return;
                        }
                    }
                }

                break;
            case 3:
                deathHoldTicks -= 1;
                if (deathHoldTicks < 1) {
                    mortalitySweepState = 1;
                    // After the hold, the slot gets the -100000 sentinel, so it drops out of every
                    // alive count.
                    wormGrid[hitTeam][hitWorm][4] = -100000;
                }
                break;
            default:
                break;
        }
    }

    public final int getTeamSize(int team) {
        return teamSize[team];
    }

    /**
     * Starts a speech bubble only if none is showing and the worm is alive. Field 15 packs the
     * icon frame val in the low 16 bits and the duration, 32 plus WormsCanvas.randomBelow(64) ticks, in the
     * high bits. Errors from a bad index are swallowed.
     */
    private void showBubble(int team, int worm, int val) {
        try {
            if ((wormGrid[team][worm][14] < 0 && wormGrid[team][worm][4] > 0)) {
                wormGrid[team][worm][14] = 0;
                wormGrid[team][worm][15] = val + ((32 + WormsCanvas.randomBelow(64)) << 16);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Queues an energy change with the 16-tick display. It is ignored if it would push energy
     * above 100, for example +30 on a worm at 80.
     */
    public final void queueDamage(int team, int worm, int dmg) {
        if ((dmg + wormGrid[team][worm][4]) > 100) {
            return;
        }

        wormGrid[team][worm][12] = 16;
        wormGrid[team][worm][13] += dmg;
    }

    /**
     * Path for pending changes outside a sweep: field 12 counts down, and the change is applied
     * when it reaches 1. It does nothing while a sweep runs, so the two paths never both act in
     * the same tick. A result above 100 is set to 100.
     */
    private void applyPendingDamage(int team, int worm) {
        if (mortalityCounter != 0) {
            return;
        }

        if (wormGrid[team][worm][12] > 0) {
            wormGrid[team][worm][12] -= 1;
            if (wormGrid[team][worm][12] == 1) {

                if ((wormGrid[team][worm][13] + wormGrid[team][worm][4]) > 100) {
                    wormGrid[team][worm][4] = 100;
                    return;
                }

                wormGrid[team][worm][4] += wormGrid[team][worm][13];
                wormGrid[team][worm][13] = 0;
            }
        }
    }

    /**
     * Counts field 14 up from 0, and resets it to -1 once it passes the duration held in the high
     * half of field 15.
     */
    private void tickBubble(int team, int worm) {

        if (wormGrid[team][worm][14] >= 0) {
            wormGrid[team][worm][14] += 1;
            if (wormGrid[team][worm][14] > (wormGrid[team][worm][15] >> 16)) {
                wormGrid[team][worm][14] = -1;
            }
        }
    }

    /**
     * Puts the active worm in state 11 with field 10 set to 1, so pingPongFrame starts forward.
     * The destination waits in fields 17 and 18.
     */
    public final void startTeleport(int x, int y) {
        wormGrid[activeTeam][activeWorm][9] = 11;
        wormGrid[activeTeam][activeWorm][10] = 1;
        wormGrid[activeTeam][activeWorm][3] = 0;
        wormGrid[activeTeam][activeWorm][17] = x;
        wormGrid[activeTeam][activeWorm][18] = y;
        wormGrid[activeTeam][activeWorm][11] = 2;
    }

    public int jumpVelX;
    public int jumpVelY;
    public int jumpX;
    public int jumpY;
    public int jumpPrevX;
    public int jumpPrevY;
    public int jumpNextX;
    public int jumpNextY;
    public int jumpSteps = 0;
    public boolean jumpDone = false;

    /**
     * Dry-runs a jump without moving anything. It starts 10 pixels above the worm being ticked,
     * with x speed 4 (negated when mode > 0, so leftward) and y speed -16, the same speeds as the
     * jump key, and adds gravity each step. It returns true if the path lands on ground or on
     * another worm within 500 steps, and false if it drops below GameView.waterLine.
     */
    private boolean findJumpPath(int t, int w, int mode) {
        // Grab worm coordinates
        jumpX = wormGrid[tickTeam][tickWorm][0];
        jumpY = wormGrid[tickTeam][tickWorm][1] - 10;

        // Check direction and assign direction modifier
        if (mode > 0) {
            jumpVelX = -4;
        } else {
            jumpVelX = 4;
        }
        jumpVelY = -16;

        jumpDone = false;

        jumpSteps = 0;

        while (!jumpDone) {
            jumpSteps += 1;
            if (jumpSteps > 500) {
                return false;
            }

            jumpPrevX = jumpX;
            jumpPrevY = jumpY;

            jumpVelY += gravity;

            jumpNextX = jumpPrevX + jumpVelX;
            jumpNextY = jumpPrevY + jumpVelY;

            // If we fall below the bottom of the level, give up.
            if (jumpNextY > GameView.waterLine) {
                return false;
            }

            // Stop at the first collision with the landscape.
            if ((WormsCanvas.gun.traceLine(jumpPrevX, jumpPrevY, jumpNextX, jumpNextY))) {
                jumpVelX = 0;
                jumpVelY = 0;

                jumpDone = true;

                jumpX = WormsCanvas.gun.hitX;
                jumpY = WormsCanvas.gun.hitY;

                if (findWormAt(t, w, jumpNextX, jumpNextY) >= 0) {
                    jumpX = nextX;
                    jumpY = hitTop + 4;
                }
            } else {
                if (jumpVelY > 0) {
                    // Check against other worms
                    if (findWormAt(t, w, jumpNextX, jumpNextY) >= 0) {
                        jumpX = nextX;
                        jumpY = hitTop + 4;

                        jumpVelX = 0;
                        jumpVelY = 0;

                        jumpDone = true;
                    } else {
                        jumpX = jumpNextX;
                        jumpY = jumpNextY;
                    }
                } else {
                    jumpX = jumpNextX;
                    jumpY = jumpNextY;
                }
            }
        }

        return true;
    }

    public int tickTeam, tickWorm;
    public int tickStage;

    public int slopeLeft;
    public int slopeRight;
    public int slideMax = 8;
    public int slideCount;
    public int tickX;
    public int tickY;
    public int nextX;
    public int nextY;

    // Ticks all the worms
    public final void tickWorms() {
        try {
            if (mortalityCounter > 0) {
                updateMortality();
            }
        } catch (Exception e) {
            System.out.println("Mortality/parachute management failure for worm: " + activeTeam + ", " + activeWorm);
            e.printStackTrace();
        }

        if (debug) {
            System.out.println("Mortality sweep counter: " + mortalityCounter);
            System.out.println("Mortality sweep state: " + mortalitySweepState);
            System.out.println("Ticking worms");
        }

        tickTeam = 0;
        while (tickTeam < teamCount) {
            tickWorm = 0;
            while (tickWorm < wormsPerTeam) {
                if ((activeTeam == tickTeam)) {
                    if (debug) {
                        System.out.println("WORM DEBUG ---------------------------------------------------");
                        System.out.println("  current worm: " + activeTeam + ", " + activeWorm);
                        System.out.println("  current worm state:" + wormGrid[activeTeam][activeWorm][9]);
                        System.out.println("  keyboard controls: " + keyboardControl);
                        System.out.println("  AI_flag[current_team]: " + aiTeam[activeTeam]);
                        System.out.println("  processing worm: " + tickTeam + ", " + tickWorm);
                        System.out.println("  processing worm state:" + wormGrid[tickTeam][tickWorm][9]);
                        System.out.println("  AI_flag[currently_processing_team]: " + aiTeam[tickTeam]);
                        System.out.println("WORM DEBUG ENDS ---------------------------------------------------");
                    }
                }

                // The reticule flag is shared by all worms. If it is on while the active worm is
                // not aiming, it is cleared along with every key.
                if ((reticuleOn)) {
                    if (wormGrid[activeTeam][activeWorm][9] != 3) {
                        System.out.println("Reticule on and worm not aiming. Correcting possible bad state.");
                        wormGrid[activeTeam][activeWorm][9] = 0;
                        aiState = 0;
                        reticuleOn = false;

                        keyboardControl = true;

                        WormsCanvas.battleScreen.keyUp = false;
                        WormsCanvas.battleScreen.keyDown = false;
                        WormsCanvas.battleScreen.keyLeft = false;
                        WormsCanvas.battleScreen.keyRight = false;
                        WormsCanvas.battleScreen.keyFire = false;
                        WormsCanvas.battleScreen.keySelect = false;
                        WormsCanvas.battleScreen.keyCancel = false;
                    }
                }

                try {
                    tickStage = 0;

                    // Tick bubble
                    tickBubble(tickTeam, tickWorm);

                    // Worms in states 14 and 16 move themselves, so they skip the physics step
                    if ((!(wormGrid[tickTeam][tickWorm][9] == 14 || wormGrid[tickTeam][tickWorm][9] == 16))) {
                        tickX = wormGrid[tickTeam][tickWorm][0];
                        tickY = wormGrid[tickTeam][tickWorm][1];

                        // When the worm's own pixel is solid but an open pixel lies 1 or 2 pixels
                        // away, the worm is moved into it: downward while its y velocity is
                        // negative, upward otherwise.
                        if ((isSolid(tickX, tickY))) {
                            if (wormGrid[tickTeam][tickWorm][6] < 0) {
                                if (!isSolid(tickX, tickY + 1)) {
                                    tickY += 1;
                                } else if (!isSolid(tickX, tickY + 2)) {
                                    tickY += 2;
                                }
                            } else if (!isSolid(tickX, tickY - 1)) {
                                tickY -= 1;
                            } else if (!isSolid(tickX, tickY - 2)) {
                                tickY -= 2;
                            }

                        }

                        // With gravity 2, a y velocity of -1 would become 1; that value is bumped
                        // to 2.
                        wormGrid[tickTeam][tickWorm][6] += gravity;
                        if (wormGrid[tickTeam][tickWorm][6] == 1) {
                            wormGrid[tickTeam][tickWorm][6] = 2;
                        }

                        nextX = tickX + wormGrid[tickTeam][tickWorm][5];
                        nextY = tickY + wormGrid[tickTeam][tickWorm][6];

                        tickStage = 1;

                        // Pending damage counts down here, but never for a worm that is already a
                        // grave.
                        if (wormGrid[tickTeam][tickWorm][9] != 8) {
                            applyPendingDamage(tickTeam, tickWorm);
                        }

                        // Falling below GameView.waterLine removes the worm at once. If it is the active
                        // worm, the turn ends through the mortality sweep.
                        if ((nextY > GameView.waterLine) && wormGrid[tickTeam][tickWorm][9] != 8) {
                            wormGrid[tickTeam][tickWorm][9] = 8;
                            wormGrid[tickTeam][tickWorm][3] = 0;
                            wormGrid[tickTeam][tickWorm][4] = -100000;
                            wormGrid[tickTeam][tickWorm][13] = 0;
                            wormGrid[tickTeam][tickWorm][12] = 0;

                            wormGrid[tickTeam][tickWorm][14] = -1;
                            wormGrid[tickTeam][tickWorm][15] = 0;

                            if ((tickTeam == activeTeam) && tickWorm == activeWorm) {
                                mortalityCounter = 16;
                                WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 16);
                            }
                        }

                        tickStage = 2;

                        if ((WormsCanvas.gun.traceLine(tickX, tickY, nextX, nextY))) {
                            // Landing faster than 24 pixels per tick queues the landing speed as
                            // damage: 26 gives -26. A hit on the active worm also ends its turn.
                            if (wormGrid[tickTeam][tickWorm][6] > 24 && wormGrid[tickTeam][tickWorm][4] > 0) {
                                wormGrid[tickTeam][tickWorm][13] -= wormGrid[tickTeam][tickWorm][6];

                                if (tickTeam == activeTeam && tickWorm == activeWorm) {
                                    WormsCanvas.battleScreen.gameState = 1;
                                    mortalityCounter = 16;
                                    WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 16);
                                }
                            }

                            wormGrid[tickTeam][tickWorm][5] = 0;
                            wormGrid[tickTeam][tickWorm][6] = 0;

                            isSolid(WormsCanvas.gun.hitX, WormsCanvas.gun.hitY);

                            wormGrid[tickTeam][tickWorm][0] = WormsCanvas.gun.hitX;
                            wormGrid[tickTeam][tickWorm][1] = WormsCanvas.gun.hitY;
                            wormGrid[tickTeam][tickWorm][19] = 0;

                            // Landing in another worm's box puts this worm on top: at the box top
                            // plus 4, which is 16 pixels above the other worm's y.
                            if (findWormAt(tickTeam, tickWorm, nextX, nextY) >= 0) {
                                wormGrid[tickTeam][tickWorm][0] = nextX;
                                wormGrid[tickTeam][tickWorm][1] = hitTop + 4;

                            }
                        } else if (wormGrid[tickTeam][tickWorm][6] > 0) {
                            // Reached only while moving down, so a rising worm passes through
                            // others.
                            if (findWormAt(tickTeam, tickWorm, nextX, nextY) >= 0) {
                                wormGrid[tickTeam][tickWorm][0] = nextX;
                                wormGrid[tickTeam][tickWorm][1] = hitTop + 4;

                                wormGrid[tickTeam][tickWorm][5] = 0;
                                wormGrid[tickTeam][tickWorm][6] = 0;
                            } else {
                                wormGrid[tickTeam][tickWorm][0] = nextX;
                                wormGrid[tickTeam][tickWorm][1] = nextY;
                            }
                        } else {
                            wormGrid[tickTeam][tickWorm][0] = nextX;
                            wormGrid[tickTeam][tickWorm][1] = nextY;
                        }
                    }

                    tickStage = 3;

                    // Field 9 states handled here: 0 idle and walking, 1 jump, 3 aiming, 4 knocked
                    // back, 5 sliding after a knockback, 7 dying, 8 grave, 10 victory, 11
                    // teleport, 12 backflip, 13 launch, 14 timed hover, 15 the state set by
                    // startAstroPunchAt, and 16 tunnelling. Any other value does nothing.
                    switch (wormGrid[tickTeam][tickWorm][9]) {
                        case 0:
                            if (cooldown > 0) {
                                cooldown -= 1;
                            }

                            setSprite(tickTeam, tickWorm, WormsCanvas.wormMoveFrames[teamIndex[tickTeam]]);

                            if ((tickTeam == activeTeam) && (tickWorm == activeWorm)) {
                                if (keyboardControl) {
                                    if ((aiTeam[tickTeam])) {
                                        System.out.println("Entering AI state.");
                                        WormsCanvas.battleScreen.keyUp = false;
                                        WormsCanvas.battleScreen.keyDown = false;
                                        WormsCanvas.battleScreen.keyLeft = false;
                                        WormsCanvas.battleScreen.keyRight = false;
                                        WormsCanvas.battleScreen.keyFire = false;
                                        WormsCanvas.battleScreen.keySelect = false;
                                        WormsCanvas.battleScreen.keyCancel = false;

                                        // AI turn machine for the active worm of an AI team. State
                                        // 0 chooses between thinking (5) and jumping (4). State 5
                                        // tries one power per tick in search of a clear shot.
                                        // State 1 turns the aim in updateAiAim, state 2 holds fire
                                        // until the charge is reached, and state 3 releases the
                                        // keys and returns to 0.
                                        switch (aiState) {
                                            case 0:
                                                System.out.println("Initial AI state");

                                                // A WormsCanvas.randomBelow(100) result above 10 starts
                                                // thinking; anything else makes the worm jump.
                                                if ((WormsCanvas.randomBelow(100) > 10)) {
                                                    System.out.println("Starting to think...");
                                                    aiState = 5;
                                                    // Worm thinking states

                                                    baseAngle = 3072;
                                                    // The search starts at the rest angle 3072 with
                                                    // power 25. Each tick adds powerStep 20; reaching
                                                    // 200 wraps power back to 25 and widens angleOffset
                                                    // by angleStep 32.
                                                    angleOffset = 0;
                                                    angleStep = 32;
                                                    aiPower = 25;

                                                    powerStep = 20;
                                                    // strikeRange is compared with a squared distance in
                                                    // isStrikeSafe, so 128 means about 11 pixels.
                                                    strikeRange = 128;

                                                    System.out.println("Initiating thought.");

                                                    showBubble(tickTeam, tickWorm, WormsCanvas.randomBelow(5));

                                                    WormsCanvas.battleScreen.keyUp = false;
                                                    WormsCanvas.battleScreen.keyDown = false;
                                                    WormsCanvas.battleScreen.keyLeft = false;
                                                    WormsCanvas.battleScreen.keyRight = false;
                                                    WormsCanvas.battleScreen.keyFire = false;
                                                    WormsCanvas.battleScreen.keySelect = false;
                                                    WormsCanvas.battleScreen.keyCancel = false;

                                                    System.out.println("Selecting weapon.");
                                                    wormGrid[tickTeam][tickWorm][11] = WormsCanvas.randomBelow(10) + 1;

                                                    // Randomly select weapon.
                                                    // Weapons the AI does not use, and weapons without ammo,
                                                    // fall back to weapon 2.
                                                    if (wormGrid[tickTeam][tickWorm][11] == 17) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if ((Gun.inventory[tickTeam][wormGrid[tickTeam][tickWorm][11]][0] == 0)) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 7) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 3) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 9) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 20) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 6) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 10) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 4) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 22) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }

                                                    if (wormGrid[tickTeam][tickWorm][11] == 5) {
                                                        wormGrid[tickTeam][tickWorm][11] = 2;
                                                    }
                                                } else {
                                                    System.out.println("Starting to jump...");
                                                    aiState = 4;
                                                }
                                                break;
                                            case 4:
                                                System.out.println("Checking jump.");

                                                // Enemies within a squared distance of 10 (about 3
                                                // pixels) are ignored. With no enemy found, the worm
                                                // tries a left jump (mode 1) first.
                                                if (!findNearestEnemy(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], tickTeam, 10)) {
                                                    if ((findJumpPath(tickTeam, tickWorm, 1))) {
                                                        wormGrid[tickTeam][tickWorm][2] = 1;
                                                        WormsCanvas.battleScreen.keySelect = true;
                                                    } else if ((findJumpPath(tickTeam, tickWorm, 0))) {
                                                        wormGrid[tickTeam][tickWorm][2] = 0;
                                                        WormsCanvas.battleScreen.keySelect = true;
                                                    }
                                                } else {
                                                    // With the enemy to the right, a right jump (mode 0)
                                                    // is tried first, then a left one.
                                                    if (wormGrid[tickTeam][tickWorm][0] - targetX < 0) {
                                                        if ((findJumpPath(tickTeam, tickWorm, 0))) {
                                                            wormGrid[tickTeam][tickWorm][2] = 0;
                                                            WormsCanvas.battleScreen.keySelect = true;
                                                        } else if ((findJumpPath(tickTeam, tickWorm, 1))) {
                                                            wormGrid[tickTeam][tickWorm][2] = 1;
                                                            WormsCanvas.battleScreen.keySelect = true;
                                                        }
                                                    } else {
                                                        if ((findJumpPath(tickTeam, tickWorm, 1))) {
                                                            wormGrid[tickTeam][tickWorm][2] = 1;
                                                            WormsCanvas.battleScreen.keySelect = true;
                                                        } else if ((findJumpPath(tickTeam, tickWorm, 0))) {
                                                            wormGrid[tickTeam][tickWorm][2] = 0;
                                                            WormsCanvas.battleScreen.keySelect = true;
                                                        }
                                                    }
                                                }
                                                aiState = 0;
                                                break;
                                            case 2:
                                            case 3:
                                                break;
                                            case 5:
                                                showBubble(tickTeam, tickWorm, WormsCanvas.randomBelow(5));

                                                // With step 20, the powers tried for each offset are
                                                // 25 and then 45, 65 and so on up to 185, before the
                                                // wrap.
                                                aiPower += powerStep;
                                                if (aiPower >= 200) {
                                                    angleOffset += angleStep;
                                                    aiPower = 25;
                                                }

                                                // An offset above 2000, after 63 widenings of 32,
                                                // ends the search, and the worm tries a jump
                                                // instead.
                                                if ((angleOffset > 2000)) {
                                                    System.out.println("Finished AI pass.");

                                                    System.out.println("Terminating turn.");

                                                    aiState = 4;
                                                    break;
                                                }

                                                // Cycle through angles +/- the angle offset
                                                if (((WormsCanvas.gun.simulate(
                                                        wormGrid[activeTeam][activeWorm & 15][0],
                                                        wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                        (baseAngle + angleOffset) & 0xfff,
                                                        aiPower,
                                                        wormGrid[activeTeam][activeWorm & 15][11]))
                                                        && isStrikeSafe(WormsCanvas.gun.pendingX, WormsCanvas.gun.pendingY, tickTeam, strikeRange))) {
                                                    System.out.println("Striking at: " + strikeX + ", " + strikeY);

                                                    requiredAngle = (baseAngle + angleOffset) & 0xfff;
                                                    requiredPower = aiPower;

                                                    // The starting aim is set just past the target on
                                                    // the facing side: 2048 facing left, 4095 facing
                                                    // right. updateAiAim can then hold Up and snap to
                                                    // requiredAngle once the turn passes it.
                                                    if (requiredAngle < 3072) {
                                                        aimAngle = 2048;
                                                        wormGrid[tickTeam][tickWorm][2] = 1;
                                                    } else {
                                                        aimAngle = 4095;
                                                        wormGrid[tickTeam][tickWorm][2] = 0;
                                                    }

                                                    aiState = 1;
                                                    // keyUp makes the state-0 input code below switch
                                                    // the worm to aiming (state 3).
                                                    WormsCanvas.battleScreen.keyUp = true;
                                                } else if (((WormsCanvas.gun.simulate(
                                                        wormGrid[activeTeam][activeWorm & 15][0],
                                                        wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                        (baseAngle - angleOffset) & 0xfff,
                                                        aiPower,
                                                        wormGrid[activeTeam][activeWorm & 15][11]))
                                                        && isStrikeSafe(WormsCanvas.gun.pendingX, WormsCanvas.gun.pendingY, tickTeam, strikeRange))) {

                                                    System.out.println("Striking at: " + strikeX + ", " + strikeY);

                                                    requiredAngle = (baseAngle - angleOffset) & 0xfff;
                                                    requiredPower = aiPower;

                                                    if (requiredAngle < 3072) {
                                                        aimAngle = 2048;
                                                        wormGrid[tickTeam][tickWorm][2] = 1;
                                                    } else {
                                                        aimAngle = 4095;
                                                        wormGrid[tickTeam][tickWorm][2] = 0;
                                                    }

                                                    aiState = 1;
                                                    WormsCanvas.battleScreen.keyUp = true;
                                                } else if ((wormGrid[tickTeam][tickWorm][11] != 1) && (wormGrid[tickTeam][tickWorm][11] != 21)) {
                                                    // Weapons 1 and 21 skip the half-step angles.
                                                    if (((WormsCanvas.gun.simulate(
                                                            wormGrid[activeTeam][activeWorm & 15][0],
                                                            wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                            (baseAngle - angleOffset - (angleStep >> 1)) & 0xfff,
                                                            aiPower,
                                                            wormGrid[activeTeam][activeWorm & 15][11]))
                                                            && isStrikeSafe(WormsCanvas.gun.pendingX, WormsCanvas.gun.pendingY, tickTeam, strikeRange))) {
                                                        System.out.println("Striking at: " + strikeX + ", " + strikeY);

                                                        requiredAngle = (baseAngle - angleOffset - (angleStep >> 1)) & 0xfff;
                                                        requiredPower = aiPower;

                                                        if (requiredAngle < 3072) {
                                                            aimAngle = 2048;
                                                            wormGrid[tickTeam][tickWorm][2] = 1;
                                                        } else {
                                                            aimAngle = 4095;
                                                            wormGrid[tickTeam][tickWorm][2] = 0;
                                                        }

                                                        aiState = 1;
                                                        WormsCanvas.battleScreen.keyUp = true;
                                                    } else if (((WormsCanvas.gun.simulate(
                                                            wormGrid[activeTeam][activeWorm & 15][0],
                                                            wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                            (baseAngle + angleOffset + (angleStep >> 1)) & 0xfff,
                                                            aiPower,
                                                            wormGrid[activeTeam][activeWorm & 15][11]))
                                                            && isStrikeSafe(WormsCanvas.gun.pendingX, WormsCanvas.gun.pendingY, tickTeam, strikeRange))) {
                                                        System.out.println("Striking at: " + strikeX + ", " + strikeY);

                                                        requiredAngle = (baseAngle + angleOffset + (angleStep >> 1)) & 0xfff;
                                                        requiredPower = aiPower;

                                                        if (requiredAngle < 3072) {
                                                            aimAngle = 2048;
                                                            wormGrid[tickTeam][tickWorm][2] = 1;
                                                        } else {
                                                            aimAngle = 4095;
                                                            wormGrid[tickTeam][tickWorm][2] = 0;
                                                        }

                                                        aiState = 1;
                                                        WormsCanvas.battleScreen.keyUp = true;
                                                    }
                                                }

                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    if (tickTeam == activeTeam && tickWorm == activeWorm && keyboardControl
                                            && (!aiTeam[tickTeam]
                                            && WormsCanvas.consumeSoftRight())) {

                                        if (WormsCanvas.battleScreen.gameState != 2) {
                                            WormsCanvas.battleScreen.gameState = 1;
                                            WormsCanvas.gun.openMenu();
                                        }
                                    }

                                    // While the weapon menu is open, the rest of the state-0 input
                                    // is skipped.
                                    if (Gun.isMenuOpen()) {
                                        if (Gun.isItemPicked()) {
                                            wormGrid[tickTeam][tickWorm][11] = WormsCanvas.gun.takeSelectedItem();
                                        }
                                        break;
                                    }

                                    // Up or Down switches the worm to aiming.
                                    if ((WormsCanvas.battleScreen.keyUp) || (WormsCanvas.battleScreen.keyDown)) {
                                        wormGrid[tickTeam][tickWorm][9] = 3;
                                    }

                                    if (WormsCanvas.battleScreen.keyLeft) {
                                        aimAngle = 2048;
                                        advanceFrame(tickTeam, tickWorm);
                                        wormGrid[tickTeam][tickWorm][2] = 1;

                                        // Walking moves one pixel and climbs steps of up to 4
                                        // pixels. If none of the five rows from nextY up to nextY
                                        // - 4 is open, walking does not move the worm.
                                        nextX -= 1;
                                        if ((!isSolid(nextX, nextY))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY;
                                        } else if ((!isSolid(nextX, nextY - 1))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 1;
                                        } else if ((!isSolid(nextX, nextY - 2))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 2;
                                        } else if ((!isSolid(nextX, nextY - 3))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 3;
                                        } else if ((!isSolid(nextX, nextY - 4))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 4;
                                        }
                                    }

                                    if ((WormsCanvas.battleScreen.keyRight)) {
                                        aimAngle = 0;
                                        advanceFrame(tickTeam, tickWorm);
                                        nextX += 1;

                                        wormGrid[tickTeam][tickWorm][2] = 0;

                                        if ((!isSolid(nextX, nextY))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY;
                                        } else if ((!isSolid(nextX, nextY - 1))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 1;
                                        } else if ((!isSolid(nextX, nextY - 2))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 2;
                                        } else if ((!isSolid(nextX, nextY - 3))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 3;
                                        } else if ((!isSolid(nextX, nextY - 4))) {
                                            wormGrid[tickTeam][tickWorm][0] = nextX;
                                            wormGrid[tickTeam][tickWorm][1] = nextY - 4;
                                        }
                                    }

                                    if (WormsCanvas.battleScreen.keyFire) {
                                        // From state 0, weapons 12, 20 and 6 fire at once at angle
                                        // 3072 with power 0. Weapon 4 starts state 15, 15 ends the
                                        // turn after a short 3-tick delay, and 16 marks the active
                                        // team defeated.
                                        if (wormGrid[tickTeam][tickWorm][11] == 12) {
                                            WormsCanvas.battleScreen.followProjectile();
                                            WormsCanvas.gun.launch(
                                                    wormGrid[activeTeam][activeWorm & 15][11],
                                                    wormGrid[activeTeam][activeWorm & 15][0],
                                                    wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                    3072,
                                                    0);
                                        }

                                        if (wormGrid[tickTeam][tickWorm][11] == 4) {
                                            startAstroPunch();
                                        }
                                        if (wormGrid[tickTeam][tickWorm][11] == 15) {
                                            // -500 is far below any energy, so the sweep clamps
                                            // the worm to 0 and it dies.
                                            wormGrid[tickTeam][tickWorm][13] = -500;
                                            WormsCanvas.battleScreen.gameState = 1;
                                            mortalityCounter = 3;
                                        }
                                        if (wormGrid[tickTeam][tickWorm][11] == 16) {
                                            teamDefeated[activeTeam] = true;
                                            WormsCanvas.battleScreen.gameState = 1;
                                            mortalityCounter = 8;
                                            WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 16);
                                        }

                                        if (wormGrid[tickTeam][tickWorm][11] == 20) {
                                            WormsCanvas.battleScreen.followProjectile();
                                            WormsCanvas.gun.launch(
                                                    wormGrid[activeTeam][activeWorm & 15][11],
                                                    wormGrid[activeTeam][activeWorm & 15][0],
                                                    wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                    3072,
                                                    0);

                                            wormGrid[tickTeam][tickWorm][9] = 0;
                                        }

                                        if (wormGrid[tickTeam][tickWorm][11] == 6) {
                                            WormsCanvas.battleScreen.followProjectile();
                                            WormsCanvas.gun.launch(
                                                    wormGrid[activeTeam][activeWorm & 15][11],
                                                    wormGrid[activeTeam][activeWorm & 15][0],
                                                    wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                    3072,
                                                    0);

                                            wormGrid[tickTeam][tickWorm][9] = 0;
                                        }
                                    }

                                    // Jump and backflip share a 32-tick cooldown that only counts
                                    // down in state 0. A jump goes toward the facing side at x
                                    // speed 4 and a backflip away from it; both start with y speed
                                    // -16.
                                    if (((WormsCanvas.battleScreen.keySelect) && (cooldown == 0))) {
                                        if (wormGrid[tickTeam][tickWorm][2] > 0) {
                                            wormGrid[tickTeam][tickWorm][5] = -4;
                                        } else {
                                            wormGrid[tickTeam][tickWorm][5] = 4;
                                        }

                                        wormGrid[tickTeam][tickWorm][6] = -16;
                                        // needsReset brings back the idle sprite after landing,
                                        // once the x velocity is 0 and fire is not held.
                                        needsReset = true;
                                        wormGrid[tickTeam][tickWorm][9] = 1;
                                        cooldown = 32;

                                        // The first upward step is applied here and stopped at a
                                        // ceiling, so the worm never begins the jump inside rock.
                                        if ((WormsCanvas.gun.traceLine(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1] + wormGrid[tickTeam][tickWorm][6]))) {
                                            wormGrid[tickTeam][tickWorm][0] = WormsCanvas.gun.hitX;
                                            wormGrid[tickTeam][tickWorm][1] = WormsCanvas.gun.hitY;
                                        } else {
                                            wormGrid[tickTeam][tickWorm][1] += wormGrid[tickTeam][tickWorm][6];
                                        }
                                    }

                                    if (WormsCanvas.battleScreen.keyCancel) {
                                        if (cooldown == 0) {
                                            if (wormGrid[tickTeam][tickWorm][2] > 0) {
                                                wormGrid[tickTeam][tickWorm][5] = 4;
                                            } else {
                                                wormGrid[tickTeam][tickWorm][5] = -4;
                                            }

                                            wormGrid[tickTeam][tickWorm][6] = -16;
                                            needsReset = true;
                                            wormGrid[tickTeam][tickWorm][9] = 12;
                                            cooldown = 32;

                                            if ((WormsCanvas.gun.traceLine(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1] + wormGrid[tickTeam][tickWorm][6]))) {
                                                wormGrid[tickTeam][tickWorm][0] = WormsCanvas.gun.hitX;
                                                wormGrid[tickTeam][tickWorm][1] = WormsCanvas.gun.hitY;
                                            } else {
                                                wormGrid[tickTeam][tickWorm][1] += wormGrid[tickTeam][tickWorm][6];
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (WormsCanvas.randomBelow(10000) > 9995) {
                                    showBubble(tickTeam, tickWorm, WormsCanvas.randomBelow(4));
                                }
                            }

                            break;
                        case 1:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormJumpFrames[teamIndex[tickTeam]]);

                            if (((wormGrid[tickTeam][tickWorm][5] == 0) && (wormGrid[tickTeam][tickWorm][6] == 0))) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                wormGrid[tickTeam][tickWorm][10] = 0;
                            }

                            break;
                        case 2:
                            break;
                        case 3:
                            if ((tickTeam == activeTeam)) {
                                if ((tickWorm == activeWorm)) {
                                    if ((aimAngle > 1024) && (aimAngle < 3072)) {
                                        wormGrid[tickTeam][tickWorm][2] = 1;
                                    } else {
                                        wormGrid[tickTeam][tickWorm][2] = 0;
                                    }

                                    switch (wormGrid[tickTeam][tickWorm][11]) {
                                        case 1:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.timeFragFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 2:
                                        case 18:
                                        case 19:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.wormRocketAimFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 3:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.laserRifleFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 7:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.robosheepFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 8:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.clusterFragFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 14:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.wormMoveFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 21:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.timeFragFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        case 22:
                                            setSprite(tickTeam, tickWorm, WormsCanvas.wormRocketAimFrames[teamIndex[tickTeam]]);
                                            reticuleOn = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    // While charging, charge follows the controller's power each
                                    // tick. Otherwise the meter is reset and the aim keys are
                                    // read.
                                    if ((chargingWeapon)) {
                                        charge = WormsCanvas.battleScreen.chargeTime;
                                    } else {
                                        chargingWeapon = false;
                                        WormsCanvas.battleScreen.stopCharge();
                                        charge = 0;

                                        if ((tickTeam == activeTeam)) {
                                            if ((tickWorm == activeWorm)) {
                                                if (keyboardControl) {
                                                    if ((aiTeam[tickTeam])) {
                                                        WormsCanvas.battleScreen.keyUp = false;
                                                        WormsCanvas.battleScreen.keyDown = false;
                                                        WormsCanvas.battleScreen.keyLeft = false;
                                                        WormsCanvas.battleScreen.keyRight = false;
                                                        WormsCanvas.battleScreen.keyFire = false;
                                                        WormsCanvas.battleScreen.keySelect = false;
                                                        WormsCanvas.battleScreen.keyCancel = false;

                                                        updateAiAim();
                                                    } else if (WormsCanvas.consumeSoftRight()) {
                                                        if (WormsCanvas.battleScreen.gameState != 2) {
                                                            wormGrid[tickTeam][tickWorm][9] = 0;
                                                            WormsCanvas.battleScreen.gameState = 1;

                                                            WormsCanvas.gun.openMenu();
                                                        }
                                                    }

                                                    if (Gun.isMenuOpen()) {
                                                        if (Gun.isItemPicked()) {
                                                            wormGrid[tickTeam][tickWorm][11] = WormsCanvas.gun.takeSelectedItem();
                                                        }
                                                    } else {
                                                        // Facing left, Up raises the angle and caps it at
                                                        // 3071, and Down lowers it and stops at 1025. Facing
                                                        // right, the values 1024..3072 are skipped, so the
                                                        // right-hand arc runs 3073..4095 and then 0..1023
                                                        // across the wrap.
                                                        if (WormsCanvas.battleScreen.keyUp) {
                                                            if (wormGrid[tickTeam][tickWorm][2] == 1) {
                                                                aimAngle += 32;
                                                                aimAngle &= 0xfff;

                                                                if (aimAngle >= 3072) {
                                                                    aimAngle = 3071;
                                                                }
                                                            } else {
                                                                aimAngle -= 32;
                                                                aimAngle &= 0xfff;

                                                                if (aimAngle <= 3072 && aimAngle >= 1024) {
                                                                    aimAngle = 3073;
                                                                }
                                                            }

                                                            aimAngle &= 0xfff;
                                                            // Maps the aim arc onto frames 0..17: the angle
                                                            // minus 1024 is masked to 12 bits, divided by 228
                                                            // and taken from 17. For example, 3072 gives 2048 /
                                                            // 228 = 8, so frame 9. 1025 gives frame 17, and 1023
                                                            // wraps to 4095, giving frame 0.
                                                            wormGrid[tickTeam][tickWorm][3] = 17 - (((aimAngle - 1024) & 0xfff) / 228);
                                                        }

                                                        if (WormsCanvas.battleScreen.keyDown) {
                                                            if (wormGrid[tickTeam][tickWorm][2] == 0) {
                                                                aimAngle += 32;
                                                                aimAngle &= 0xfff;

                                                                if (aimAngle <= 3072 && aimAngle >= 1024) {
                                                                    aimAngle = 1023;
                                                                }
                                                            } else {
                                                                aimAngle -= 32;
                                                                aimAngle &= 0xfff;

                                                                if (aimAngle <= 1024) {
                                                                    aimAngle = 1025;
                                                                }
                                                            }
                                                            aimAngle &= 0xfff;

                                                            wormGrid[tickTeam][tickWorm][3] = 17 - (((aimAngle - 1024) & 0xfff) / 228);
                                                        }

                                                        if (((WormsCanvas.battleScreen.keyLeft) || (WormsCanvas.battleScreen.keyRight))) {
                                                            wormGrid[tickTeam][tickWorm][9] = 0;
                                                            reticuleOn = false;
                                                            aimAngle = 3072;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        reticuleX = GameView.cosTable[aimAngle] >> 11;
                                        reticuleY = GameView.sinTable[aimAngle] >> 11;
                                    }

                                    if (keyboardControl) {
                                        if (aiTeam[tickTeam]) {
                                            updateAiAim();
                                        }

                                        // Pressing fire starts the power meter, and the shot goes
                                        // out on release or when charge reaches exactly 200.
                                        // Weapon 14 instead fires on the press with charge 0.
                                        if ((WormsCanvas.battleScreen.keyFire)
                                                && !chargingWeapon) {

                                            chargingWeapon = true;
                                            WormsCanvas.battleScreen.startCharge();
                                            charge = 0;

                                            if ((wormGrid[tickTeam][tickWorm][11] == 14)) {
                                                WormsCanvas.battleScreen.followProjectile();
                                                WormsCanvas.gun.launch(
                                                        wormGrid[activeTeam][activeWorm & 15][11],
                                                        wormGrid[activeTeam][activeWorm & 15][0],
                                                        wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                        aimAngle,
                                                        charge);

                                                reticuleOn = false;
                                                aimAngle = 3072;
                                                charge = 0;

                                                chargingWeapon = false;
                                                WormsCanvas.battleScreen.markReleased();
                                            }
                                        }

                                        if (((!WormsCanvas.battleScreen.keyFire) && chargingWeapon) || (charge == 200)) {

                                            chargingWeapon = false;
                                            WormsCanvas.battleScreen.markReleased();
                                            WormsCanvas.battleScreen.followProjectile();
                                            WormsCanvas.gun.launch(
                                                    wormGrid[activeTeam][activeWorm & 15][11],
                                                    wormGrid[activeTeam][activeWorm & 15][0],
                                                    wormGrid[activeTeam][activeWorm & 15][1] - 16,
                                                    aimAngle,
                                                    charge);

                                            wormGrid[tickTeam][tickWorm][9] = 0;
                                            reticuleOn = false;
                                            aimAngle = 3072;
                                            charge = 0;

                                            setSprite(tickTeam, tickWorm, WormsCanvas.wormMoveFrames[teamIndex[tickTeam]]);
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormBigHitFrames[teamIndex[tickTeam]]);
                            advanceFrame(tickTeam, tickWorm);

                            if (tickTeam == activeTeam && tickWorm == activeWorm) {
                                aiState = 0;
                            }

                            if ((((wormGrid[tickTeam][tickWorm][5] == 0) && (wormGrid[tickTeam][tickWorm][6] == 0)))) {
                                wormGrid[tickTeam][tickWorm][9] = 5;

                                if (tickTeam == activeTeam && tickWorm == activeWorm) {
                                    aiState = 0;
                                }

                                wormGrid[tickTeam][tickWorm][10] = 0;
                            }

                            break;
                        case 5:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormMoveFrames[teamIndex[tickTeam]]);
                            wormGrid[tickTeam][tickWorm][3] = 1;

                            if (tickTeam == activeTeam && tickWorm == activeWorm) {
                                aiState = 0;
                            }

                            // Field 10 caps the slide at 33 ticks, after which the worm walks
                            // again.
                            wormGrid[tickTeam][tickWorm][10] += 1;
                            if (wormGrid[tickTeam][tickWorm][10] > 32) {
                                System.out.println("Sliding watchdog triggered - worm reverting to walking state");
                                wormGrid[tickTeam][tickWorm][9] = 0;
                            }

                            // Check what the sliding state should be
                            slideCount = 0;
                            // slopeLeft and slopeRight count the open pixels straight down from
                            // the worm's row in the columns on either side, up to slideMax 8. The
                            // worm slides 2 pixels toward the side with the higher count.
                            while (slideCount < slideMax && !isSolid(wormGrid[tickTeam][tickWorm][0] - 1, wormGrid[tickTeam][tickWorm][1] + slideCount)) {
                                slideCount += 1;
                            }

                            slopeLeft = slideCount;

                            slideCount = 0;
                            while (slideCount < slideMax && !isSolid(wormGrid[tickTeam][tickWorm][0] + 1, wormGrid[tickTeam][tickWorm][1] + slideCount)) {
                                slideCount += 1;
                            }

                            slopeRight = slideCount;

                            // Equal counts, or ground on both sides, return the worm to idle; it
                            // still moves 2 pixels this tick.
                            if ((slopeLeft == slopeRight)) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                            }

                            if ((((slopeLeft > 0) && (slopeRight > 0)))) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                            }

                            if ((((slopeLeft < 0) && (slopeRight < 0)))) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                            }

                            if (slopeLeft > slopeRight) {
                                // Slide left
                                wormGrid[tickTeam][tickWorm][0] -= 2;
                            } else {
                                // Slide right
                                wormGrid[tickTeam][tickWorm][0] += 2;
                            }

                            break;
                        case 7:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormDeathFrames[teamIndex[tickTeam]]);

                            wormGrid[tickTeam][tickWorm][10] += 1;
                            // The frame is the counter divided by 4, so the explosion comes on the
                            // 12th tick, when the frame reaches 3.
                            wormGrid[tickTeam][tickWorm][3] = wormGrid[tickTeam][tickWorm][10] >> 2;

                            if ((wormGrid[tickTeam][tickWorm][3] > 2)) {
                                wormGrid[tickTeam][tickWorm][9] = 8;
                                wormGrid[tickTeam][tickWorm][3] = 0;
                                wormGrid[tickTeam][tickWorm][4] = -100000;
                                wormGrid[tickTeam][tickWorm][14] = -1;
                                wormGrid[tickTeam][tickWorm][15] = 0;

                                // The worm is marked removed before its own explodeAt, so the
                                // energy >= 0 checks there skip it.
                                WormsCanvas.battleScreen.spawnBlast(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], 32);
                                explodeAt(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], 16);
                                WormsCanvas.spriteLoader.shakeTime = 16;
                                WormsCanvas.battleScreen.gameState = 1;
                                mortalityCounter = 32;
                                WormsCanvas.battleScreen.panToDelayed(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], 32);
                            }
                            break;
                        case 8:
                            setSprite(tickTeam, tickWorm, WormsCanvas.ripFrames);
                            break;
                        case 10:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormWinFrames[teamIndex[tickTeam]]);
                            pingPongFrame(tickTeam, tickWorm);
                            break;
                        case 11: //Teleporting
                            setSprite(tickTeam, tickWorm, WormsCanvas.teleportFrames[teamIndex[tickTeam]]);
                            pingPongFrame(tickTeam, tickWorm);

                            try {
                                // The worm moves to the stored target when the animation reaches
                                // frame 10. The state ends once the animation has run back to
                                // frame 0.
                                if (wormGrid[activeTeam][activeWorm][3] == 10) {
                                    wormGrid[activeTeam][activeWorm][0] = wormGrid[activeTeam][activeWorm][17];
                                    wormGrid[activeTeam][activeWorm][1] = wormGrid[activeTeam][activeWorm][18];
                                }
                            } catch (Exception e) {
                                System.out.println("Teleport failure.");
                                e.printStackTrace();
                            }

                            if (wormGrid[activeTeam][activeWorm][3] == 0) {
                                wormGrid[activeTeam][activeWorm][9] = 0;
                                WormsCanvas.battleScreen.gameState = 1;
                                mortalityCounter = 16;
                                WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 16);
                            }

                            break;
                        case 12:
                            setSprite(tickTeam, tickWorm, WormsCanvas.backflipFrames[teamIndex[tickTeam]]);
                            advanceFrameOnce(tickTeam, tickWorm);

                            if ((((wormGrid[tickTeam][tickWorm][5] == 0) && (wormGrid[tickTeam][tickWorm][6] == 0)))) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                wormGrid[tickTeam][tickWorm][10] = 0;
                            }
                            break;
                        case 13:
                            setSprite(tickTeam, tickWorm, WormsCanvas.wormRopeFrames[teamIndex[tickTeam]]);

                            // LAUNCH!
                            if ((WormsCanvas.battleScreen.keyFire) && (!launched)) {
                                launched = true;

                                // Position switches to 16.16 fixed point so fractional velocities
                                // accumulate. For example, a velX of 98304 moves 1.5 pixels per
                                // tick.
                                fixedX = wormGrid[tickTeam][tickWorm][0] << 16;
                                fixedY = wormGrid[tickTeam][tickWorm][1] << 16;
                            }

                            if (launched) {
                                if ((WormsCanvas.gun.traceLine((fixedX) >> 16, (fixedY) >> 16, (fixedX + velX) >> 16, (fixedY + velY) >> 16))) {
                                    wormGrid[tickTeam][tickWorm][0] = WormsCanvas.gun.hitX;
                                    wormGrid[tickTeam][tickWorm][1] = WormsCanvas.gun.hitY;
                                    launched = false;
                                    wormGrid[tickTeam][tickWorm][9] = 0;
                                } else {
                                    fixedX += velX;
                                    fixedY += velY;

                                    wormGrid[tickTeam][tickWorm][0] = fixedX >> 16;
                                    wormGrid[tickTeam][tickWorm][1] = fixedY >> 16;
                                }
                            }
                            break;
                        case 14:
                            setSprite(tickTeam, tickWorm, WormsCanvas.jetpackFrames[teamIndex[tickTeam]]);

                            lastX = wormGrid[tickTeam][tickWorm][0];
                            lastY = wormGrid[tickTeam][tickWorm][1];
                            // Sinks 1 pixel per tick, so holding Up gives a net rise of 3; the
                            // other keys move 4 pixels.
                            wormGrid[tickTeam][tickWorm][1] += 1;

                            if (WormsCanvas.battleScreen.keyUp) {
                                wormGrid[tickTeam][tickWorm][1] -= 4;
                            }
                            if (WormsCanvas.battleScreen.keyDown) {
                                wormGrid[tickTeam][tickWorm][1] += 4;
                            }
                            if (WormsCanvas.battleScreen.keyLeft) {
                                wormGrid[tickTeam][tickWorm][0] -= 4;
                                wormGrid[tickTeam][tickWorm][2] = 1;
                            }
                            if (WormsCanvas.battleScreen.keyRight) {
                                wormGrid[tickTeam][tickWorm][0] += 4;
                                wormGrid[tickTeam][tickWorm][2] = 0;
                            }

                            WormsCanvas.particles.spawnParticle(GameView.puffType, lastX + (WormsCanvas.randomBelow(8) - 4), lastY + WormsCanvas.randomBelow(8), WormsCanvas.randomBelow(4) - 2 << 15, 262144, 20, 0);
                            WormsCanvas.particles.spawnParticle(GameView.puffType, lastX + (WormsCanvas.randomBelow(8) - 4), lastY + WormsCanvas.randomBelow(8), WormsCanvas.randomBelow(4) - 2 << 15, 262144, 20, 0);

                            // Touching the landscape puts the worm back where it started this tick
                            // and ends the hover and the turn.
                            if ((WormsCanvas.gun.traceLine(lastX, lastY, wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1]))) {
                                wormGrid[tickTeam][tickWorm][0] = lastX;
                                wormGrid[tickTeam][tickWorm][1] = lastY;
                                wormGrid[tickTeam][tickWorm][9] = 0;

                                WormsCanvas.battleScreen.gameState = 1;
                                mortalityCounter = 16;
                                WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 16);
                            }

                            // The timeout also ends the turn, with a longer 32-tick delay before
                            // the sweep.
                            if ((System.currentTimeMillis() > timeoutMillis)) {
                                wormGrid[tickTeam][tickWorm][0] = lastX;
                                wormGrid[tickTeam][tickWorm][1] = lastY;
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                WormsCanvas.battleScreen.gameState = 1;
                                mortalityCounter = 32;
                                WormsCanvas.battleScreen.panToDelayed(getActiveWormX(), getActiveWormY(), 32);
                            }

                            break;
                        case 15:
                            setSprite(tickTeam, tickWorm, WormsCanvas.astroPunchFrames[teamIndex[tickTeam]]);
                            ticks += 1;

                            // The blast happens once, on tick 8. Frame 0 shows before it and frame
                            // 1 after it, and tick 13 returns the worm to idle.
                            if (ticks == 8) {
                                blastArea(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1], wormGrid[tickTeam][tickWorm][2], 24);
                            }

                            if ((ticks > 8)) {
                                wormGrid[tickTeam][tickWorm][3] = 1;
                            } else {
                                wormGrid[tickTeam][tickWorm][3] = 0;
                            }

                            if ((ticks > 12)) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                WormsCanvas.gun.endTurnAt(wormGrid[tickTeam][tickWorm][0], wormGrid[tickTeam][tickWorm][1]);
                            }

                            break;
                        case 16:
                            setSprite(tickTeam, tickWorm, WormsCanvas.excavatorFrames[teamIndex[tickTeam]]);
                            wormGrid[tickTeam][tickWorm][3] += 1;

                            if (wormGrid[tickTeam][tickWorm][3] > 2) {
                                wormGrid[tickTeam][tickWorm][3] = 0;

                                tunnelX += dirX;
                                tunnelY += dirY;

                                // If nothing is solid within the next 16 steps, tunnelling ends.
                                // Otherwise it digs at the current point and places the worm 8
                                // pixels below it.
                                if ((!WormsCanvas.gun.traceLine(tunnelX >> 16, tunnelY >> 16, (tunnelX + (dirX << 4)) >> 16, (tunnelY + (dirY << 4)) >> 16))) {
                                    wormGrid[tickTeam][tickWorm][9] = 0;
                                } else {
                                    GameView.craterAt((tunnelX) >> 16, (tunnelY) >> 16, 10);

                                    wormGrid[tickTeam][tickWorm][0] = tunnelX >> 16;
                                    wormGrid[tickTeam][tickWorm][1] = (tunnelY >> 16) + 8;
                                    travelled += 1;
                                }
                            }

                            // After 97 steps the tunnel stops and the turn goes to the mortality
                            // sweep.
                            if (travelled > 96) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                WormsCanvas.battleScreen.gameState = 1;
                                mortalityCounter = 16;
                                WormsCanvas.battleScreen.panToDelayed(wormGrid[activeTeam & 15][activeWorm & 15][0], wormGrid[activeTeam & 15][activeWorm & 15][1], 16);
                            }

                            // Any direction key ends tunnelling early and hands the turn on.
                            if ((((WormsCanvas.battleScreen.keyUp
                                    || WormsCanvas.battleScreen.keyDown)
                                    || WormsCanvas.battleScreen.keyLeft)
                                    || WormsCanvas.battleScreen.keyRight)) {
                                wormGrid[tickTeam][tickWorm][9] = 0;
                                WormsCanvas.battleScreen.gameState = 1;

                                mortalityCounter = 16;
                                WormsCanvas.battleScreen.panToDelayed(wormGrid[activeTeam & 15][activeWorm & 15][0], wormGrid[activeTeam & 15][activeWorm & 15][1], 16);
                            }

                            break;
                        default:
                            break;
                    }

                    tickStage = 10;

                    // Any negative energy, the -100000 sentinel included, turns the worm into a
                    // grave. Energy 0 is left to the mortality sweep.
                    if (wormGrid[tickTeam][tickWorm][4] < 0) {
                        wormGrid[tickTeam][tickWorm][9] = 8;
                        wormGrid[tickTeam][tickWorm][14] = -1;
                        wormGrid[tickTeam][tickWorm][15] = 0;

                        setSprite(tickTeam, tickWorm, WormsCanvas.ripFrames);
                    }

                    tickX = wormGrid[tickTeam][tickWorm][0];
                    tickY = wormGrid[tickTeam][tickWorm][1];
                    nextX = tickX;
                    nextY = tickY;

                    if ((needsReset
                            && wormGrid[tickTeam][tickWorm][5] == 0)
                            && !WormsCanvas.battleScreen.keyFire) {

                        needsReset = false;
                        setSprite(tickTeam, tickWorm, WormsCanvas.wormMoveFrames[teamIndex[tickTeam]]);
                    }

                    tickWorm += 1;
                } catch (Exception e) {
                    System.out.println("Worm tick failure at debug checkpoint: " + tickStage);
                    System.out.println("Currently processing team, worm: " + tickTeam + ", " + tickWorm);
                    e.printStackTrace();
                }
            }

            tickTeam += 1;
        }
    }

    /**
     * Drives the aiming keys for an AI worm. State 0 clears lastAngle. State 1 holds Up, then
     * snaps aimAngle to requiredAngle once the turn passes it or stops moving, and moves on to 2.
     * State 2 holds fire until the meter is within 2 of requiredPower. State 3 releases everything
     * and returns to 0.
     */
    private void updateAiAim() {
        switch (aiState) {
            case 0:
                lastAngle = 0;
                break;
            case 1:
                // Continues with the turning code below
                break;
            case 2:
                WormsCanvas.battleScreen.keyUp = false;
                WormsCanvas.battleScreen.keyDown = false;
                WormsCanvas.battleScreen.keyLeft = false;
                WormsCanvas.battleScreen.keyRight = false;
                WormsCanvas.battleScreen.keyFire = true;

                // Once within 2 of the searched power, the charge is forced to exactly that power
                // before firing.
                if (charge >= requiredPower - 2) {
                    charge = requiredPower;
                    aiState = 3;

                    System.out.println("AI firing.");
                    System.out.println("Required angle: " + requiredAngle);
                    System.out.println("Required power: " + requiredPower);
                }

                return;
            case 3:
                WormsCanvas.battleScreen.keyUp = false;
                WormsCanvas.battleScreen.keyDown = false;
                WormsCanvas.battleScreen.keyLeft = false;
                WormsCanvas.battleScreen.keyRight = false;
                WormsCanvas.battleScreen.keyFire = false;
                WormsCanvas.battleScreen.keySelect = false;
                WormsCanvas.battleScreen.keyCancel = false;

                aiState = 0;
                return;
            default:
                return;
        }

        WormsCanvas.battleScreen.keyUp = true;
        WormsCanvas.battleScreen.keyDown = false;
        WormsCanvas.battleScreen.keyLeft = false;
        WormsCanvas.battleScreen.keyRight = false;
        WormsCanvas.battleScreen.keyFire = false;
        WormsCanvas.battleScreen.keySelect = false;
        WormsCanvas.battleScreen.keyCancel = false;

        if (requiredAngle < 1024 || requiredAngle > 3072) {
            wormGrid[tickTeam][tickWorm][2] = 0;
        } else {
            wormGrid[tickTeam][tickWorm][2] = 1;
        }

        if ((wormGrid[tickTeam][tickWorm][2] == 0)) {
            if (aimAngle < requiredAngle) {
                aiState = 2;
                aimAngle = requiredAngle;
            }
        } else if (aimAngle > requiredAngle) {
            aiState = 2;
            aimAngle = requiredAngle;
        }

        // If Up stopped changing the angle because it hit an end of the arc, snap anyway so the AI
        // cannot stall in state 1.
        if (lastAngle == aimAngle) {
            aiState = 2;
            aimAngle = requiredAngle;
        }
        lastAngle = aimAngle;
    }
    /**
     * 12-bit angle, 0..4095 after masking with 0xfff, used to index GameView.cosTable and
     * GameView.sinTable. 3072 is the rest value set after every shot. Walking sets 2048 when moving
     * left and 0 when moving right. Values between 1024 and 3072 make the worm face left.
     */
    public int aimAngle;
    public int reticuleX;
    public int reticuleY;
    public boolean reticuleOn = false;

    // Worm thinking states
    public int baseAngle;
    /**
     * Offset from the base angle
     */
    public int angleOffset = 0;
    /**
     * Angle step between AI passes
     */
    public int angleStep = 32;
    public int aiPower;
    public int powerStep = 10;
    public int strikeRange = 256;
    public int activeTeam = 0;
    public int activeWorm = 0;
    public int cooldown = 0;
    public int charge;
    public boolean needsReset = false;
    public boolean chargingWeapon = false;
    public int requiredPower;
    public int requiredAngle;
    public int lastAngle = 0;
    // Turn timer info
    public long lastTime = 0L;
    public long endTime = 0L;
    public long remainingTime = 0L;
    public long lastTickTime = 0L;
    public long pauseThreshold = 1000L;

    public final void startTurnTimer(int seconds) {
        lastTime = System.currentTimeMillis();
        lastTickTime = lastTime;
        endTime = lastTime + (seconds * 1000);
        remainingTime = endTime - lastTime;
    }

    /**
     * A gap of more than pauseThreshold (1000 ms) between calls counts as a pause and is added to
     * endTime. A 3000 ms gap therefore leaves the remaining time unchanged.
     */
    public final void updateTurnTimer() {
        lastTime = System.currentTimeMillis();

        if ((lastTime - lastTickTime) > pauseThreshold) {
            endTime += lastTime - lastTickTime;
        }

        remainingTime = endTime - lastTime;
        lastTickTime = lastTime;
    }

    public final int getSecondsLeft() {
        // Truncates, so 1999 ms reads as 1 second.
        return (int) (remainingTime / 1000L);
    }

    /**
     * Only pixels inside the 512 by 256 map whose GameView.isOpenAt value is 0 are solid; anything
     * off the map counts as open.
     */
    public static boolean isSolid(int x, int y) {
        if (x <= 511 && x >= 0) {
            if (y <= 255 && y >= 0) {
                if (GameView.isOpenAt(x, y) == 0) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return false;
    }

    public final int getWormX(int t, int w) {
        try {
            return wormGrid[t][w][0];
        } catch (Exception e) {
            System.out.println("Get selected worm x error: " + t + ", " + w);
            e.printStackTrace();
            return 0;
        }
    }

    public final int getWormY(int t, int w) {
        try {
            return wormGrid[t][w][1];
        } catch (Exception e) {
            System.out.println("Get selected worm y error: " + t + ", " + w);
            e.printStackTrace();
            return 0;
        }
    }

    public final int getActiveWormX() {
        // & 15 keeps the worm index within the 16 slots.
        return wormGrid[activeTeam][activeWorm & 15][0];
    }

    public final int getActiveWormY() {
        return wormGrid[activeTeam][activeWorm & 15][1];
    }

    public final int getActiveWeapon() {
        try {
            return wormGrid[activeTeam][activeWorm][11];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Every team's worm pointer starts at 0. advanceTurn moves the pointer before reading it, so a
     * team's first turn goes to slot 1 when that worm is alive.
     */
    public final void setupTeams(int numTeams, int numWormsPerTeam, int startEnergyTeam0, int startEnergyTeam1, int startEnergyTeam2, int startEnergyTeam3) {
        chargingWeapon = false;
        mortalityCounter = 0;

        teamCount = numTeams;
        wormsPerTeam = numWormsPerTeam;

        teamSize[0] = numWormsPerTeam;
        teamSize[1] = numWormsPerTeam;
        teamSize[2] = numWormsPerTeam;
        teamSize[3] = numWormsPerTeam;

        teamStrength[0] = startEnergyTeam0;
        teamWormPtr[0] = 0;

        teamStrength[1] = startEnergyTeam1;
        teamWormPtr[1] = 0;

        teamStrength[2] = startEnergyTeam2;
        teamWormPtr[2] = 0;

        teamStrength[3] = startEnergyTeam3;
        teamWormPtr[3] = 0;
    }

    public int teamCount;
    public int wormsPerTeam;
    public int[] teamStrength = new int[4];
    public int[] teamWormPtr = new int[4];

    // Returns (team << 8) + worm for the worm whose box contains the point, or -1
    public final int findWormAt(int skipTeam, int skipWorm, int x, int y) {
        scanTeam = 0;
        while (scanTeam < teamCount) {
            scanWorm = 0;
            while (scanWorm < wormsPerTeam) {
                if (!(skipTeam == scanTeam && skipWorm == scanWorm)) {
                    if (wormGrid[scanTeam][scanWorm][4] >= 0) {
                        hitLeft = wormGrid[scanTeam][scanWorm][0] - 5;
                        hitTop = wormGrid[scanTeam][scanWorm][1] - 20;
                        hitRight = wormGrid[scanTeam][scanWorm][0] + 5;
                        hitBottom = wormGrid[scanTeam][scanWorm][1] + 5;

                        if ((x > hitLeft && x < hitRight && y > hitTop && y < hitBottom)) {
                            return (scanTeam << 8) + scanWorm;
                        }
                    }
                }

                scanWorm += 1;
            }

            scanTeam += 1;
        }

        return -1;
    }
    public int scanTeam;
    public int scanWorm;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;

    public int markerBlink = 64;

    /**
     * Set to 128 by Gun.endTurnAt when a shot ends without a blast; nothing here reads it.
     */
    public int shake;

    /**
     * Does nothing outside campaign mode. A finished mission hands the turn on, where
     * updateTeamStatus ends the game.
     */
    public final void checkMissionEnd() {
        if (WormsCanvas.battleScreen.campaignMode) {
            if (WormsCanvas.campaign.campaignMissionStillActive()) {
                System.out.println("Mission is still running.");
            } else {
                System.out.println("Mission is over.");
                advanceTurn();
            }
        }
    }
    public int teamScan;
    public int wormScan;
    public int[] teamSize = new int[4];
    public int lastAliveTeam;
    public int aliveTeams;
    public boolean stalemate = false;
    public boolean gameOver = false;
    public int winnerTeam = -1;
    public int winnerWorm = -1;

    /**
     * Recounts live worms per team into teamSize. Energy >= 0 counts, so an emptied worm still
     * waiting for the sweep is included. Then it decides the game state: in campaign mode from the
     * mission; otherwise no teams left is a stalemate and one team left wins. winnerWorm becomes
     * the highest of slots 0..3 with energy above 0.
     */
    private void updateTeamStatus() {
        teamSize[0] = 0;
        teamSize[1] = 0;
        teamSize[2] = 0;
        teamSize[3] = 0;

        aliveTeams = 0;

        wormScan = 0;
        winnerTeam = -1;
        stalemate = false;
        gameOver = false;
        teamScan = 0;
        while (teamScan < teamCount) {
            if ((!teamDefeated[teamScan])) {
                wormScan = 0;
                while (wormScan < wormsPerTeam) {
                    if (wormGrid[teamScan][wormScan][4] >= 0) {
                        teamSize[teamScan] = teamSize[teamScan] + 1;
                    }

                    wormScan = wormScan + 1;
                }
            }

            if (teamSize[teamScan] > 0) {
                aliveTeams = aliveTeams + 1;
                lastAliveTeam = teamScan;
            }

            teamScan = teamScan + 1;
        }

        if ((WormsCanvas.battleScreen.campaignMode)) {
            if ((WormsCanvas.campaign.campaignMissionStillActive())) {
                System.out.println("Mission is still running.");
            } else {
                System.out.println("Mission is over.");
                gameOver = true;
                stalemate = true;
                if ((WormsCanvas.campaign.succeeded)) {
                    System.out.println("Player is victorious.");
                    stalemate = false;

                    winnerTeam = lastAliveTeam;
                    if (wormGrid[winnerTeam][0][4] > 0) {
                        winnerWorm = 0;
                    }
                    if (wormGrid[winnerTeam][1][4] > 0) {
                        winnerWorm = 1;
                    }
                    if (wormGrid[winnerTeam][2][4] > 0) {
                        winnerWorm = 2;
                    }
                    if (wormGrid[winnerTeam][3][4] > 0) {
                        winnerWorm = 3;
                    }
                }
            }
        } else {
            if (aliveTeams == 0) {
                System.out.println("STALEMATE!");
                stalemate = true;
                gameOver = true;
            }
            if (aliveTeams == 1) {
                System.out.println("GAME OVER!");
                gameOver = true;

                winnerTeam = lastAliveTeam;

                if (wormGrid[winnerTeam][0][4] > 0) {
                    winnerWorm = 0;
                }
                if (wormGrid[winnerTeam][1][4] > 0) {
                    winnerWorm = 1;
                }
                if (wormGrid[winnerTeam][2][4] > 0) {
                    winnerWorm = 2;
                }
                if (wormGrid[winnerTeam][3][4] > 0) {
                    winnerWorm = 3;
                }
            }
        }
    }

    /**
     * Puts every worm of the team into state 10, each starting at a random frame.
     */
    private void assignVictory(int team) {
        System.out.println("Assigning victory to team: " + team);
        try {
            teamScan = team;

            wormScan = 0;

            while (wormScan < wormsPerTeam) {
                wormGrid[teamScan][wormScan][9] = 10;
                wormGrid[teamScan][wormScan][3] = WormsCanvas.randomBelow(4);

                wormScan += 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public int teamStringIndex;
    public int randomStringIndex;

    public final void refreshHud() {
        teamStringIndex = 7 + activeTeam;
        randomStringIndex = 11 + WormsCanvas.randomBelow(9);
    }
    public int scanRetries = 0;
    public int teamRetries = 0;

    /**
     * Hands the turn on. It closes the menu, idles the current worm, restores keyboard control and
     * recomputes team status. It may then fire a random event instead, and otherwise sets new wind
     * and picks the next worm or ends the game.
     */
    private void advanceTurn() {
        if (Gun.isMenuOpen()) {
            WormsCanvas.gun.openMenu();
        }

        WormsCanvas.battleScreen.stopCharge();

        wormGrid[activeTeam][activeWorm][9] = 0; // Bring worm back to idle state
        keyboardControl = true;

        mortalityCounter = 0;
        chargingWeapon = false;

        updateTeamStatus();

        if (gameOver
                || GameView.spareFlag) {

        } else {
            // Every few turns a random event takes the place of picking the next worm.
            // turnsUntilEvent is reset to 4 plus WormsCanvas.randomBelow(6) when it drops below 0.
            turnsUntilEvent -= 1;

            if (turnsUntilEvent < 0) {
                turnsUntilEvent = 4 + WormsCanvas.randomBelow(6);
                WormsCanvas.battleScreen.startDropEvent();
                return;
            }
        }

        // Wind is WormsCanvas.randomBelow(200) - 100.
        WormsCanvas.battleScreen.setWindForce(WormsCanvas.randomBelow(200) - 100);

        System.out.println("Death scanning!");
        updateTeamStatus();

        if (!gameOver) {
            System.out.println("Game not over - scanning for next worm");
            // Game isn't over, cycle and find next living worm
            scanRetries = 0;
            teamRetries = 0;

            System.out.println("Starting team: " + activeTeam);
            // Neither loop ends on its own condition: activeTeam and the worm pointer wrap to 0
            // before reaching their limits, so exit is only by return or break.
            while (activeTeam < teamCount) {
                activeTeam += 1;
                if (activeTeam >= teamCount) {
                    activeTeam = 0;
                }
                // Defeated teams are skipped, however many follow one another; the game is over
                // before every team is defeated.
                while (teamDefeated[activeTeam]) {
                    activeTeam += 1;
                    if (activeTeam >= teamCount) {
                        activeTeam = 0;
                    }
                }

                System.out.println("Checking team: " + activeTeam);

                // Each team keeps its own worm pointer, so turns rotate through a team's worms in
                // order, skipping those with energy 0 or less.
                while (teamWormPtr[activeTeam] < wormsPerTeam) {
                    teamWormPtr[activeTeam] = teamWormPtr[activeTeam] + 1;

                    if (teamWormPtr[activeTeam] >= wormsPerTeam) {
                        teamWormPtr[activeTeam] = 0;
                    }

                    if (wormGrid[activeTeam][teamWormPtr[activeTeam]][4] > 0) {
                        activeWorm = teamWormPtr[activeTeam];

                        System.out.println("Selected worm: " + activeWorm + " from team: " + activeTeam);
                        System.out.println(" Current worm pointer [" + activeTeam + "]: " + teamWormPtr[activeTeam]);
                        System.out.println(" Mortality status: " + wormGrid[activeTeam][teamWormPtr[activeTeam]][4]);
                        // Every turn starts with weapon 2.
                        wormGrid[activeTeam][activeWorm][11] = 2;
                        refreshHud();
                        WormsCanvas.campaign.updateObjectiveScore();
                        return;
                    }

                    // 100 failed worm checks move the search on to the next team. Ten such moves
                    // end the game as a stalemate.
                    scanRetries += 1;
                    if (scanRetries > 100) {
                        teamRetries += 1;
                        scanRetries = 0;
                        System.out.println("Error - infinite loop detected. Incrementing team");

                        if (teamRetries > 10) {
                            System.out.println("Giving up locating next living team - ending game.");
                            gameOver = true;
                            stalemate = true;
                            WormsCanvas.battleScreen.beginEnding(stalemate, winnerTeam, winnerWorm);
                            return;
                        }

                        break;
                    }
                }
            }
        } else {
            System.out.println("Assigning victory.");
            System.out.println(" stalemate flag: " + stalemate);
            System.out.println(" campaign mode: " + WormsCanvas.battleScreen.campaignMode);

            if (!stalemate) {
                // A custom game's end counts as won whoever is left, so its winner is the last
                // team standing, as outside the campaign.
                if (WormsCanvas.battleScreen.campaignMode && !WormsCanvas.campaign.isCustomGame()) {
                    if (WormsCanvas.campaign.succeeded) {
                        assignVictory(0);

                        winnerTeam = 0;

                        if (wormGrid[0][0][4] > 0) {
                            winnerWorm = 0;
                        } else if (wormGrid[0][1][4] > 0) {
                            winnerWorm = 1;
                        } else if (wormGrid[0][2][4] > 0) {
                            winnerWorm = 2;
                        } else if (wormGrid[0][3][4] > 0) {
                            winnerWorm = 3;
                        }
                    } else {
                        assignVictory(1);

                        winnerTeam = 1;

                        if (wormGrid[1][0][4] > 0) {
                            winnerWorm = 0;
                        } else if (wormGrid[1][1][4] > 0) {
                            winnerWorm = 1;
                        } else if (wormGrid[1][2][4] > 0) {
                            winnerWorm = 2;
                        } else if (wormGrid[1][3][4] > 0) {
                            winnerWorm = 3;
                        }
                    }
                } else {
                    assignVictory(winnerTeam);
                }
            } else {
                if (WormsCanvas.battleScreen.campaignMode) {
                    if (WormsCanvas.campaign.succeeded) {
                        assignVictory(0);

                        winnerTeam = 0;

                        if (wormGrid[0][0][4] > 0) {
                            winnerWorm = 0;
                        } else if (wormGrid[0][1][4] > 0) {
                            winnerWorm = 1;
                        } else if (wormGrid[0][2][4] > 0) {
                            winnerWorm = 2;
                        } else if (wormGrid[0][3][4] > 0) {
                            winnerWorm = 3;
                        }
                    } else {
                        assignVictory(1);

                        winnerTeam = 1;

                        if (wormGrid[1][0][4] > 0) {
                            winnerWorm = 0;
                        } else if (wormGrid[1][1][4] > 0) {
                            winnerWorm = 1;
                        } else if (wormGrid[1][2][4] > 0) {
                            winnerWorm = 2;
                        } else if (wormGrid[1][3][4] > 0) {
                            winnerWorm = 3;
                        }
                    }
                }
            }

            WormsCanvas.battleScreen.beginEnding(stalemate, winnerTeam, winnerWorm);
        }
    }
    public int drawColor;
    public int labelOffset;
    public int drawTeam, drawWorm;
    public int turnsUntilEvent = 2;

    public final void drawWorms() {
        // Team
        drawTeam = 0;
        while (drawTeam < teamCount) {
            // Worm
            drawWorm = 0;
            while (drawWorm < wormCount[drawTeam]) {
                if ((teamDefeated[drawTeam])) {
                    WormsCanvas.spriteLoader.drawWorldSprite(
                            WormsCanvas.surrenderFlagImage,
                            wormGrid[drawTeam][drawWorm][0], // x
                            wormGrid[drawTeam][drawWorm][1] - 12, // y
                            0,
                            0);
                }

                // While aiming, weapons 2 and 19 are drawn without the facing flip.
                if ((reticuleOn)) {
                    if (wormGrid[drawTeam][drawWorm][11] == 2 || wormGrid[drawTeam][drawWorm][11] == 19) {
                        WormsCanvas.spriteLoader.drawWorldSprite(
                                wormGrid[drawTeam][drawWorm][7], // Which group of animation frames we are assigned
                                wormGrid[drawTeam][drawWorm][0], // x
                                wormGrid[drawTeam][drawWorm][1], // y
                                wormGrid[drawTeam][drawWorm][3], // Which frame within the animation we are using now
                                0);
                    } else {
                        WormsCanvas.spriteLoader.drawWorldSprite(
                                wormGrid[drawTeam][drawWorm][7], // Which group of animation frames we are assigned
                                wormGrid[drawTeam][drawWorm][0], // x
                                wormGrid[drawTeam][drawWorm][1], // y
                                wormGrid[drawTeam][drawWorm][3], // Which frame within the animation we are using now
                                wormGrid[drawTeam][drawWorm][2]); // Flip
                    }
                } else {
                    // The launch state draws a rope three pixels thick: six offset lines from 12
                    // pixels above the worm to the aim point.
                    if (wormGrid[drawTeam][drawWorm][9] == 13) {
                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0] + 1, // x1
                                wormGrid[drawTeam][drawWorm][1] - 12,
                                aimX + 1,
                                aimY,
                                0x804000);

                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0] - 1,
                                wormGrid[drawTeam][drawWorm][1] - 12,
                                aimX - 1,
                                aimY,
                                0x804000);

                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0],
                                wormGrid[drawTeam][drawWorm][1] - 12 + 1,
                                aimX,
                                aimY + 1,
                                0x804000);

                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0],
                                wormGrid[drawTeam][drawWorm][1] - 12 - 1,
                                aimX,
                                aimY - 1,
                                0x804000);

                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0] + 1,
                                wormGrid[drawTeam][drawWorm][1] - 12 - 1,
                                aimX + 1,
                                aimY - 1,
                                0x804000);

                        WormsCanvas.spriteLoader.drawWorldLine(
                                wormGrid[drawTeam][drawWorm][0] - 1,
                                wormGrid[drawTeam][drawWorm][1] - 12 + 1,
                                aimX - 1,
                                aimY + 1,
                                0x804000);
                    }

                    WormsCanvas.spriteLoader.drawWorldSprite(
                            wormGrid[drawTeam][drawWorm][7], // Which group of animation frames we are assigned
                            wormGrid[drawTeam][drawWorm][0], // x
                            wormGrid[drawTeam][drawWorm][1], // y
                            wormGrid[drawTeam][drawWorm][3], // Which frame within the animation we are using now
                            wormGrid[drawTeam][drawWorm][2]); // Flip
                }

                drawWorm += 1;
            }

            drawTeam += 1;
        }

        if ((reticuleOn)) {
            WormsCanvas.spriteLoader.drawWorldSprite(
                    WormsCanvas.crosshairFrames,
                    wormGrid[activeTeam][activeWorm & 15][0] + reticuleX,
                    wormGrid[activeTeam][activeWorm & 15][1] + reticuleY,
                    0,
                    0);
        }

        drawTeam = 0;
        while (drawTeam < teamCount) {
            // Worm
            drawWorm = 0;
            while (drawWorm < wormCount[drawTeam]) {
                // markerBlink drops by one each frame the marker is drawn. The marker bobs 0..7
                // pixels as it falls and disappears once it reaches 0.
                if (drawTeam == activeTeam && activeWorm == drawWorm && markerBlink > 0) {
                    WormsCanvas.spriteLoader.drawWorldSprite(
                            WormsCanvas.arrowFrames,
                            wormGrid[drawTeam][drawWorm][0],
                            wormGrid[drawTeam][drawWorm][1] - 24 - ((16 - markerBlink) & 7),
                            0,
                            0);

                    switch (drawTeam) {
                        case 0:
                            drawColor = WormsCanvas.styleRed;
                            break;
                        case 1:
                            drawColor = WormsCanvas.styleGreen;
                            break;
                        case 2:
                            drawColor = WormsCanvas.styleYellow;
                            break;
                        case 3:
                            drawColor = WormsCanvas.styleWhite;
                            break;
                        default:
                            break;
                    }

                    if (Gun.menuState == 0) {
                        WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, teamStringIndex, 8, 12, 20, drawColor);
                        WormsCanvas.renderer.drawText(SpriteLoader.overlayGraphics, randomStringIndex, 8, 26, 20, drawColor);
                    }

                    markerBlink -= 1;
                }

                if (wormGrid[drawTeam][drawWorm][14] > 0) {
                    if (wormGrid[drawTeam][drawWorm][2] == 0) {
                        labelOffset = 26;
                    } else {
                        labelOffset = 16;
                    }

                    // For the first 16 ticks the bubble plays opening frames 0..3 (timer >> 2).
                    // After that it holds frame 3 and draws the icon from the low half of field
                    // 15.
                    if (wormGrid[drawTeam][drawWorm][14] < 16) {
                        WormsCanvas.spriteLoader.drawWorldSprite(
                                WormsCanvas.thoughtBalloon,
                                wormGrid[drawTeam][drawWorm][0] + labelOffset,
                                wormGrid[drawTeam][drawWorm][1] - 16,
                                wormGrid[drawTeam][drawWorm][14] >> 2,
                                0);
                    } else {
                        WormsCanvas.spriteLoader.drawWorldSprite(
                                WormsCanvas.thoughtBalloon,
                                wormGrid[drawTeam][drawWorm][0] + labelOffset,
                                wormGrid[drawTeam][drawWorm][1] - 16,
                                3,
                                0);

                        switch (GameView.orientation) {
                            case 0:
                                WormsCanvas.spriteLoader.drawWorldSprite(
                                        WormsCanvas.thoughtIcons,
                                        wormGrid[drawTeam][drawWorm][0] + labelOffset,
                                        wormGrid[drawTeam][drawWorm][1] - 25,
                                        wormGrid[drawTeam][drawWorm][15] & 0xffff,
                                        0);
                                break;
                            case 1:
                            case 2:
                                WormsCanvas.spriteLoader.drawWorldSprite(
                                        WormsCanvas.thoughtIcons,
                                        wormGrid[drawTeam][drawWorm][0] + labelOffset + 4,
                                        wormGrid[drawTeam][drawWorm][1] - 25,
                                        wormGrid[drawTeam][drawWorm][15] & 0xffff,
                                        0);
                                break;
                            default:
                                break;
                        }
                    }
                }

                switch (drawTeam) {
                    case 0:
                        drawColor = WormsCanvas.styleRed;
                        break;
                    case 1:
                        drawColor = WormsCanvas.styleGreen;
                        break;
                    case 2:
                        drawColor = WormsCanvas.styleYellow;
                        break;
                    case 3:
                        drawColor = WormsCanvas.styleWhite;
                        break;
                    default:
                        break;
                }
                // During hover, the seconds left before the timeout are shown beside the worm.
                if (wormGrid[drawTeam][drawWorm][9] == 14) {
                    WormsCanvas.spriteLoader.drawWorldNumber(
                            (int) ((timeoutMillis - System.currentTimeMillis()) / 1000L),
                            wormGrid[drawTeam][drawWorm][0] + 16,
                            wormGrid[drawTeam][drawWorm][1] - 8,
                            WormsCanvas.styleRed);
                }

                if (wormGrid[drawTeam][drawWorm][4] >= 0) {
                    WormsCanvas.spriteLoader.drawWorldNumber(
                            wormGrid[drawTeam][drawWorm][4],
                            wormGrid[drawTeam][drawWorm][0],
                            wormGrid[drawTeam][drawWorm][1] - 24,
                            drawColor);
                }

                // The pending change floats upward as field 12 counts down: at 16 it sits at the
                // worm's y, and at 1 it is 45 pixels above.
                if (wormGrid[drawTeam][drawWorm][12] > 0) {
                    WormsCanvas.spriteLoader.drawWorldNumber(
                            wormGrid[drawTeam][drawWorm][13],
                            wormGrid[drawTeam][drawWorm][0],
                            wormGrid[drawTeam][drawWorm][1] - (48 - (wormGrid[drawTeam][drawWorm][12] * 3)),
                            WormsCanvas.styleYellow);
                }

                drawWorm += 1;
            }

            drawTeam += 1;
        }
    }
    public int targetX;
    public int strikeX;
    public int strikeY;
    public boolean targetFound;

    /**
     * Finds the closest enemy with energy >= 0 whose squared distance exceeds minRange, and
     * records only its x in targetX. minDistSq starts at the squared diagonal of the 512 by 256
     * map, so any worm on the map can win.
     */
    private boolean findNearestEnemy(int x, int y, int team, int minRange) {
        minDistSq = (511 * 511) + (255 * 255);
        targetFound = false;

        try {
            scanTeamIdx = 0;

            while (scanTeamIdx < teamCount) {
                if (!(scanTeamIdx == team)) {
                    scanWormIdx = 0;
                    while (scanWormIdx < wormsPerTeam) {
                        if (wormGrid[scanTeamIdx][scanWormIdx][4] >= 0) {
                            deltaX = x - wormGrid[scanTeamIdx][scanWormIdx][0];
                            deltaY = y - wormGrid[scanTeamIdx][scanWormIdx][1];
                            distSq = ((deltaX * deltaX) + (deltaY * deltaY));
                            if (distSq < minDistSq && distSq > minRange) {
                                minDistSq = distSq;
                                targetFound = true;
                                targetX = wormGrid[scanTeamIdx][scanWormIdx][0];
                            }
                        }

                        scanWormIdx += 1;
                    }
                }

                scanTeamIdx += 1;
            }
        } catch (Exception e) {
            System.out.println("Proximity targetting failure at worm: " + scanWormIdx + ", " + scanTeamIdx);
            e.printStackTrace();
        }

        return targetFound;
    }

    /**
     * Counts living worms whose squared distance from (x, y) is below radius, split into enemies
     * and members of the given team, the shooter included. Returns true only when enemies
     * outnumber teammates. radius is a squared distance, so 128 is about 11 pixels.
     */
    private boolean isStrikeSafe(int x, int y, int team, int radius) {
        targetFound = false;
        friendlyCount = 0;
        hostileCount = 0;

        try {
            scanTeamIdx = 0;

            while (scanTeamIdx < teamCount) {
                if (!(scanTeamIdx == team)) {
                    scanWormIdx = 0;
                    while (scanWormIdx < wormsPerTeam) {
                        if (wormGrid[scanTeamIdx][scanWormIdx][4] >= 0) {
                            deltaX = x - wormGrid[scanTeamIdx][scanWormIdx][0];
                            deltaY = y - wormGrid[scanTeamIdx][scanWormIdx][1];
                            distSq = ((deltaX * deltaX) + (deltaY * deltaY));
                            if (distSq < radius) {
                                targetFound = true;
                                hostileCount += 1;
                            }
                        }

                        scanWormIdx += 1;
                    }
                } else {
                    scanWormIdx = 0;
                    while (scanWormIdx < wormsPerTeam) {
                        if (wormGrid[scanTeamIdx][scanWormIdx][4] >= 0) {
                            deltaX = x - wormGrid[scanTeamIdx][scanWormIdx][0];
                            deltaY = y - wormGrid[scanTeamIdx][scanWormIdx][1];
                            distSq = ((deltaX * deltaX) + (deltaY * deltaY));
                            if (distSq < radius) {
                                friendlyCount += 1;
                            }
                        }

                        scanWormIdx += 1;
                    }
                }

                scanTeamIdx += 1;
            }
        } catch (Exception e) {
            System.out.println("Proximity strike targetting failure at worm: " + scanWormIdx + ", " + scanTeamIdx);
            e.printStackTrace();
        }

        if ((hostileCount > friendlyCount)) {
            System.out.println("Located hostiles: " + hostileCount);
            System.out.println("Located friendlies: " + friendlyCount);
            System.out.println("Hostiles outweigh friendlies. It's a hell of a war.");
            System.out.println("Firing...");
            return targetFound;
        } else {
            return false;
        }
    }
    public int hostileCount;
    public int friendlyCount;

}
