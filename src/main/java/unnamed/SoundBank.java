package unnamed;

/**
 * The battle's map objects: mines, crates, health crates, oil drums, stuck dynamite and the
 * mission objects. Despite the name it plays no sound. Kinds: 0 mine and 6 proximity mine (a
 * worm close by starts the fuse), 1 weapon crate (also the parachute drop of tryDrop), 2 health
 * crate, 4 oil drum, 5 and 8 mission objects with health, 7 crystal (collected by walking over),
 * 9 power generator (only dynamite destroys it), 10 stuck dynamite (goes off when
 * GameView.timerDeadline passes, the same moment Gun's checkTimeout pans to it). Positions are
 * world pixels of the object's bottom centre, the anchor drawWorldSprite uses.
 */
public final class SoundBank
{
    // [slot][0] kind, [1] x, [2] y, [3] health (0 gone), [4] fuse in ticks (0 none), [5] 1 falling
    // under a parachute, 2 stuck where a shot attached it
    public int[][] objects = new int[64][6];
    public int objectCount;
    /**
     * Picked up per kind; missions read it through collected.
     */
    public int[] pickedUp = new int[11];
    /**
     * The object tryDrop dropped, which followedX and followedY report while GameView follows it in state 5.
     */
    public int followed;
    public boolean dropping;
    public int scan;
    public int other;
    public int frame;

    /**
     * Removes every object and clears the pick-up counts.
     */
    public final void reset() {
        this.objectCount = 0;
        this.followed = 0;
        this.dropping = false;
        for (this.scan = 0; this.scan < this.pickedUp.length; ++this.scan) {
            this.pickedUp[this.scan] = 0;
        }
    }

    /**
     * Returns the new slot, or -1 when all 64 are taken. Health 1 only marks the object present.
     */
    private int add(final int kind, final int x, final int y, final int health, final int flags) {
        if (this.objectCount >= this.objects.length) {
            return -1;
        }
        this.objects[this.objectCount][0] = kind;
        this.objects[this.objectCount][1] = x;
        this.objects[this.objectCount][2] = y;
        this.objects[this.objectCount][3] = health;
        this.objects[this.objectCount][4] = 0;
        this.objects[this.objectCount][5] = flags;
        return this.objectCount++;
    }

    /**
     * Places an object of the kind on the ground at a random spot: the first land pixel down a
     * random column, above the water, more than 24 px from the live worms and the way down to
     * where they come to rest (for 1000 tries) and from the other objects (for the first 100
     * tries).
     */
    private int place(final int kind, final int health) {
        int tries = 0;
        while (true) {
            final int x = 16 + WormsCanvas.randomBelow(480);
            int y = 0;
            while (!WormManager.isSolid(x, y) && y < 256) {
                ++y;
            }
            --y;
            ++tries;
            if (y <= 0 || y >= GameView.waterLine) {
                continue;
            }
            boolean free = true;
            for (this.other = 0; this.other < this.objectCount && tries < 100; ++this.other) {
                if (this.objects[this.other][3] > 0 && Math.abs(this.objects[this.other][1] - x) < 24 && Math.abs(this.objects[this.other][2] - y) < 24) {
                    free = false;
                }
            }
            if (tries < 1000) {
                for (int t = 0; t < WormsCanvas.wormManager.teamCount; ++t) {
                    for (int w = 0; w < WormsCanvas.wormManager.wormsPerTeam; ++w) {
                        // Where the worm comes to rest: it may still fall down its column, and
                        // would take or set off what lies beside its way.
                        int restY = WormsCanvas.wormManager.wormGrid[t][w][1];
                        while (restY < 255 && !WormManager.isSolid(WormsCanvas.wormManager.wormGrid[t][w][0], restY + 1)) {
                            ++restY;
                        }
                        if (WormsCanvas.wormManager.wormGrid[t][w][4] > 0 && Math.abs(WormsCanvas.wormManager.wormGrid[t][w][0] - x) < 24
                                && y > WormsCanvas.wormManager.wormGrid[t][w][1] - 24 && y < restY + 24) {
                            free = false;
                        }
                    }
                }
            }
            if (free) {
                return this.add(kind, x, y, health, 0);
            }
        }
    }

    /**
     * GameView's level setup: one object on the ground at a random free spot.
     */
    public final void spawn(final int kind) {
        this.place(kind, 1);
    }

    /**
     * A mission object with health; the handle is what healthOf, healthTensOf and setHealth take.
     */
    public final int create(final int type, final int health) {
        return this.place(type, health);
    }

    /**
     * Places amount objects of the type, for a mission to collect.
     */
    public final void scatter(final int type, final int amount) {
        for (this.scan = 0; this.scan < amount; ++this.scan) {
            this.place(type, 1);
        }
    }

    /**
     * Gun: a sticky shot attached at (x, y) leaves an object of the kind there, which then stays
     * put (0 mine from type 22, 6 proximity mine from type 20, 10 dynamite from type 6).
     */
    public final void attach(final int kind, final int x, final int y) {
        this.add(kind, x, y, 1, 2);
    }

    /**
     * Starts a drop event: an object of the kind floats down under a parachute from the top of a
     * random column. Returns false while the previous drop is still falling or when no slot is
     * free. The landing ends the event through GameView.endDropEvent.
     */
    public final boolean tryDrop(final int kind) {
        if (this.dropping) {
            return false;
        }
        final int slot = this.add(kind, 16 + WormsCanvas.randomBelow(480), 0, 1, 1);
        if (slot < 0) {
            return false;
        }
        this.followed = slot;
        this.dropping = true;
        return true;
    }

    public final int followedX() {
        return this.objects[this.followed][1];
    }

    public final int followedY() {
        return this.objects[this.followed][2];
    }

    public final int healthOf(final int handle) {
        return this.objects[handle][3];
    }

    /**
     * Sets the object's health; missions 2 and 6 write their objective score here, so 100 wins.
     */
    public final void setHealth(final int handle, final int value) {
        this.objects[handle][3] = value;
    }

    /**
     * The object's health in tens, the only stat an object keeps, so the stat id is
     * not used. MissionHandler scores 10 per unit (missions 2 and 6) and writes that score back
     * with setHealth, which is what healthOf reads.
     */
    public final int healthTensOf(final int handle, final int stat) {
        return this.objects[handle][3] / 10;
    }

    public final int collected(final int type) {
        return this.pickedUp[type];
    }

    /**
     * Objects of the type still on the map.
     */
    public final int remaining(final int type) {
        int count = 0;
        for (this.scan = 0; this.scan < this.objectCount; ++this.scan) {
            if (this.objects[this.scan][0] == type && this.objects[this.scan][3] > 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The blast of a mine, drum or dynamite, made the way Gun.detonate makes a shot's: radius 24
     * as Gun's radiusOf gives the mine shots, 32 for dynamite (type 6). Dynamite also destroys
     * the power generators within its radius.
     */
    private void explode(final int slot) {
        final int x = this.objects[slot][1];
        final int y = this.objects[slot][2];
        final int radius = (this.objects[slot][0] == 10) ? 32 : 24;
        this.objects[slot][3] = 0;
        WormsCanvas.battleScreen.spawnBlast(x, y, radius);
        WormsCanvas.spriteLoader.shakeTime = 16;
        WormsCanvas.wormManager.explodeAt(x, y, radius);
        if (this.objects[slot][0] == 10) {
            for (this.other = 0; this.other < this.objectCount; ++this.other) {
                if (this.objects[this.other][0] == 9 && this.objects[this.other][3] > 0 && Math.abs(this.objects[this.other][1] - x) < radius && Math.abs(this.objects[this.other][2] - y) < radius) {
                    this.objects[this.other][3] = 0;
                }
            }
        }
    }

    /**
     * One tick: falling, fuses, worms walking over crates and crystals or next to mines, then the
     * explosions GameView started this tick (blast timer still 6). A blast sets off mines,
     * drums and dynamite on the next tick, takes its radius off the health of objects 5 and 8,
     * and destroys crates and crystals; generators ignore it.
     */
    public final void update() {
        for (this.scan = 0; this.scan < this.objectCount; ++this.scan) {
            final int[] o = this.objects[this.scan];
            if (o[3] <= 0) {
                continue;
            }
            // Unsupported objects fall 1 px per tick; the water takes them.
            if (o[5] != 2) {
                if (!WormManager.isSolid(o[1], o[2] + 1)) {
                    ++o[2];
                    if (o[2] > GameView.waterLine) {
                        o[3] = 0;
                        continue;
                    }
                }
                else if (o[5] == 1) {
                    o[5] = 0;
                }
            }
            if (o[4] > 0) {
                --o[4];
                if (o[4] == 0) {
                    this.explode(this.scan);
                    continue;
                }
            }
            if (o[0] == 10 && GameView.timerDeadline < System.currentTimeMillis()) {
                this.explode(this.scan);
                continue;
            }
            for (int t = 0; t < WormsCanvas.wormManager.teamCount; ++t) {
                for (int w = 0; w < WormsCanvas.wormManager.wormsPerTeam; ++w) {
                    if (o[3] > 0 && WormsCanvas.wormManager.wormGrid[t][w][4] > 0 && Math.abs(WormsCanvas.wormManager.wormGrid[t][w][0] - o[1]) < 16 && Math.abs(WormsCanvas.wormManager.wormGrid[t][w][1] - o[2]) < 16) {
                        switch (o[0]) {
                            case 0:
                            case 6: {
                                if (o[4] == 0) {
                                    o[4] = 32;
                                }
                                break;
                            }
                            case 2: {
                                // queueDamage refuses a heal that would pass 100. Falls through
                                // to the pick-up below.
                                WormsCanvas.wormManager.queueDamage(t, w, 25);
                            }
                            case 1:
                            case 7: {
                                ++this.pickedUp[o[0]];
                                o[3] = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        for (int p = 0; p < WormsCanvas.battleScreen.blastTimers.length; ++p) {
            if (WormsCanvas.battleScreen.blastTimers[p] == 6) {
                final int radius = WormsCanvas.battleScreen.blastRadius[p];
                for (this.scan = 0; this.scan < this.objectCount; ++this.scan) {
                    final int[] o = this.objects[this.scan];
                    if (o[3] > 0 && Math.abs(o[1] - WormsCanvas.battleScreen.blastX[p]) < radius && Math.abs(o[2] - WormsCanvas.battleScreen.blastY[p]) < radius) {
                        switch (o[0]) {
                            case 0:
                            case 4:
                            case 6:
                            case 10: {
                                o[4] = 1;
                                break;
                            }
                            case 5:
                            case 8: {
                                o[3] -= radius;
                                if (o[3] < 0) {
                                    o[3] = 0;
                                }
                                break;
                            }
                            case 9:
                                break;
                            default: {
                                o[3] = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The drop event ends when the dropped object lands or is gone.
        if (this.dropping && (this.objects[this.followed][3] <= 0 || this.objects[this.followed][5] != 1)) {
            this.dropping = false;
            WormsCanvas.battleScreen.endDropEvent();
        }
        ++this.frame;
    }

    /**
     * World coordinates on SpriteLoader's overlay Graphics. A mine with a running fuse blinks
     * between its on and off frames; objects 5 and 8 show their health above them.
     */
    public final void draw() {
        for (this.scan = 0; this.scan < this.objectCount; ++this.scan) {
            final int[] o = this.objects[this.scan];
            if (o[3] <= 0) {
                continue;
            }
            switch (o[0]) {
                case 0: {
                    if (o[4] > 0 && (this.frame & 4) != 0) {
                        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.proxMineOnFrames, o[1], o[2], 0, 0);
                        break;
                    }
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.proxMineOffFrames, o[1], o[2], 0, 0);
                    break;
                }
                case 6: {
                    if (o[4] > 0 && (this.frame & 4) != 0) {
                        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.proxMineOffFrames, o[1], o[2], 0, 0);
                        break;
                    }
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.proxMineOnFrames, o[1], o[2], 0, 0);
                    break;
                }
                case 1: {
                    if (o[5] == 1) {
                        WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.dropCrateFrames, o[1], o[2], this.frame >> 2 & 0x3, 0);
                        break;
                    }
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.crateImage, o[1], o[2], 0, 0);
                    break;
                }
                case 2: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.healthImage, o[1], o[2], 0, 0);
                    break;
                }
                case 4: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.oilDrumImage, o[1], o[2], 0, 0);
                    break;
                }
                case 5: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.fortressImage, o[1], o[2], 0, 0);
                    WormsCanvas.spriteLoader.drawWorldNumber(o[3], o[1], o[2] - 48, WormsCanvas.stylePlain);
                    break;
                }
                case 7: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.annelCrystalImage, o[1], o[2], 0, 0);
                    break;
                }
                case 8: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.saucerPlatformImage, o[1], o[2], 0, 0);
                    WormsCanvas.spriteLoader.drawWorldNumber(o[3], o[1], o[2] - 40, WormsCanvas.stylePlain);
                    break;
                }
                case 9: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.shieldGenImage, o[1], o[2], 0, 0);
                    break;
                }
                case 10: {
                    WormsCanvas.spriteLoader.drawWorldSprite(WormsCanvas.atomPackFrames, o[1], o[2], 0, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
