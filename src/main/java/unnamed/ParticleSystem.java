/*
 * Keeps a fixed pool of 512 particles and up to 128 particle types, with positions, velocities,
 * sizes and colours held in 16.16 fixed point. addType registers a type whose size and colour
 * change linearly with age. spawn claims the first free slot, update ages and moves each live
 * particle according to its type's flags, and render draws live particles of one layer relative to
 * the sprite loader's view. update and render scan only the first count slots, so the count passed
 * must cover every slot that spawn has used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    /**
     * Pool size, fixed at 512 to match the particle and active arrays.
     */
    public int maxParticles;
    // Per particle: 0/1 position and 16/17 previous position (16.16 fixed point), 2 type, 3 lifetime, 4 age,
    // 6/7 velocity, 18 tag, 19 layer, 20/21 extra data
    public int[][] particles;
    public boolean[] active;
    /**
     * Scan cursor shared by reset, spawnParticle, update and render; each of them resets it first,
     * so its value carries nothing between calls.
     */
    public int index;
    // Per type: 0 motion flags, 5 size and 14 its step per tick, 11-13 colour and 8-10 its steps, 15 shape
    public int[][] types;
    /**
     * Id of the last type added. It starts at 127, so the first addType returns 128 and type ids
     * never fall below 128, which render requires.
     */
    public int typeCount;
    /**
     * Scratch values recomputed for each particle in render.
     */
    public int particleSize;
    public int particleColor;
    /**
     * Copied from spriteLoader's view at the start of each render and subtracted from world
     * positions.
     */
    public int cameraX;
    public int cameraY;

    public ParticleSystem() {
        this.maxParticles = 512;
        this.particles = new int[512][22];
        this.active = new boolean[512];
        this.types = new int[256][16];
        this.typeCount = 127;
    }

    /**
     * Marks every slot free; old particle data stays in place until spawn overwrites it.
     */
    public final void reset() {
        this.index = 0;
        while (this.index < this.maxParticles) {
            this.active[this.index] = false;
            ++this.index;
        }
    }

    public final int addType(final int flags, final int shape, final int startSize, final int endSize, final int startRed, final int startGreen, final int startBlue, final int endRed, final int endGreen, final int endBlue, final int lifetime) {
        if (this.typeCount < 255) {
            ++this.typeCount;
            this.types[this.typeCount][0] = flags;
            // Per-tick steps are the change shifted into 16.16 and divided by lifetime plus one.
            // For example, size 2 to 10 over lifetime 7 gives (8 << 16) / 8 = 65536, one pixel per
            // tick. The lifetime given here only shapes the steps; each particle's own lifetime
            // comes from spawn.
            this.types[this.typeCount][14] = (endSize - startSize << 16) / (lifetime + 1);
            this.types[this.typeCount][15] = shape;
            this.types[this.typeCount][5] = startSize << 16;
            // Colour steps work the same way: red 255 to 0 over lifetime 254 gives (-255 << 16) /
            // 255 = -65536, one unit of red per tick.
            this.types[this.typeCount][8] = (endRed - startRed << 16) / (lifetime + 1);
            this.types[this.typeCount][9] = (endGreen - startGreen << 16) / (lifetime + 1);
            this.types[this.typeCount][10] = (endBlue - startBlue << 16) / (lifetime + 1);
            this.types[this.typeCount][11] = startRed << 16;
            this.types[this.typeCount][12] = startGreen << 16;
            this.types[this.typeCount][13] = startBlue << 16;
            return this.typeCount;
        }
        // Signals that all 128 type ids are taken.
        return -1;
    }

    public final void spawn(final int type, final int x, final int y, final int velocityX, final int velocityY, final int lifetime, final int layer) {
        this.spawnOnLayer(type, x, y, velocityX, velocityY, lifetime, 0, layer);
    }

    private void spawnOnLayer(final int type, final int x, final int y, final int velocityX, final int velocityY, final int lifetime, final int tag, final int layer) {
        this.spawnParticle(type, x, y, velocityX, velocityY, lifetime, tag, layer, 0, 0);
    }

    /**
     * Searches from slot 0 for the first free slot, and spawns nothing if none is found. Position
     * is given in whole pixels and shifted to 16.16, while velocity is taken as already 16.16, so
     * 65536 moves one pixel per tick. The previous position starts equal to the current one, so
     * line shapes draw a single point on the first frame. Any exception inside drops the spawn.
     */
    private void spawnParticle(final int type, final int x, final int y, final int velocityX, final int velocityY, final int lifetime, final int tag, final int layer, final int explodeCount, final int explodeDuration) {
        try {
            this.index = 0;
            while (this.active[this.index] && this.index < this.maxParticles) {
                ++this.index;
            }
            if (this.index < this.maxParticles) {
                this.active[this.index] = true;
                this.particles[this.index][0] = x << 16;
                this.particles[this.index][1] = y << 16;
                this.particles[this.index][16] = x << 16;
                this.particles[this.index][17] = y << 16;
                this.particles[this.index][2] = type;
                this.particles[this.index][3] = lifetime;
                this.particles[this.index][4] = 0;
                this.particles[this.index][6] = velocityX;
                this.particles[this.index][7] = velocityY;
                this.particles[this.index][18] = tag;
                this.particles[this.index][19] = layer;
                this.particles[this.index][20] = explodeCount;
                this.particles[this.index][21] = explodeDuration;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Saves the position as the previous one before moving, which is what shapes 2 and 3 draw as a
     * trail. A particle spawned with lifetime 3 survives three updates and is freed on the fourth,
     * but it still moves on that tick.
     */
    public final void update(final int count) {
        this.index = 0;
        while (this.index < count) {
            if (this.active[this.index]) {
                this.particles[this.index][16] = this.particles[this.index][0];
                this.particles[this.index][17] = this.particles[this.index][1];
                this.particles[this.index][4]++;
                if (this.particles[this.index][4] > this.particles[this.index][3]) {
                    this.active[this.index] = false;
                }
                if ((this.types[this.particles[this.index][2]][0] & 0x1) > 0) {
                    this.particles[this.index][0] += this.particles[this.index][6];
                }
                if ((this.types[this.particles[this.index][2]][0] & 0x2) > 0) {
                    this.particles[this.index][1] += this.particles[this.index][7];
                }
                // Flag 4 adds half a pixel per tick to the y velocity on every update, giving a
                // steady pull toward larger y, which is down the screen.
                if ((this.types[this.particles[this.index][2]][0] & 0x4) > 0) {
                    this.particles[this.index][7] += 32768;
                }
            }
            ++this.index;
        }
    }

    public final void render(final Graphics graphics, final int count, final int layer) {
        this.cameraX = WormsCanvas.spriteLoader.viewLeft;
        this.cameraY = WormsCanvas.spriteLoader.viewTop;
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        this.index = 0;
        while (this.index < count) {
            // Only type ids 128 and up are drawn, which are the ids addType hands out.
            if (this.active[this.index] && this.particles[this.index][19] == layer && this.particles[this.index][2] >= 128) {
                // Size is the start size plus the step times age, shifted back to whole pixels.
                this.particleSize = this.types[this.particles[this.index][2]][5] + this.types[this.particles[this.index][2]][14] * this.particles[this.index][4] >> 16;
                // Each channel is start plus step times age, shifted back, then packed as
                // 0xRRGGBB. For example, red starting at 255 with step -65536 at age 55 gives 200.
                this.particleColor = (this.types[this.particles[this.index][2]][11] + this.types[this.particles[this.index][2]][8] * this.particles[this.index][4] >> 16 << 16) + (this.types[this.particles[this.index][2]][12] + this.types[this.particles[this.index][2]][9] * this.particles[this.index][4] >> 16 << 8) + (this.types[this.particles[this.index][2]][13] + this.types[this.particles[this.index][2]][10] * this.particles[this.index][4] >> 16);
                // Only orientation 0 has drawing code, so other orientations draw no particles.
                switch (GameView.orientation) {
                case 0: {
                    switch (this.types[this.particles[this.index][2]][15]) {
                    case 0: {
                        graphics.setColor(this.particleColor);
                        // Shape 0 is a filled circle and shape 1 a filled square, each with
                        // diameter or side equal to size and centred on the position by
                        // subtracting half the size.
                        graphics.fillArc((this.particles[this.index][0] >> 16) - this.cameraX - (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY - (this.particleSize >> 1), this.particleSize, this.particleSize, 0, 360);
                        break;
                    }
                    case 1: {
                        graphics.setColor(this.particleColor);
                        graphics.fillRect((this.particles[this.index][0] >> 16) - this.cameraX - (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY - (this.particleSize >> 1), this.particleSize, this.particleSize);
                        break;
                    }
                    case 2: {
                        graphics.setColor(this.particleColor);
                        // Shapes 2 and 3 both draw the segment from the previous position to the
                        // current one.
                        graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX, (this.particles[this.index][1] >> 16) - this.cameraY, (this.particles[this.index][16] >> 16) - this.cameraX, (this.particles[this.index][17] >> 16) - this.cameraY);
                        break;
                    }
                    case 3: {
                        graphics.setColor(this.particleColor);
                        graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX, (this.particles[this.index][1] >> 16) - this.cameraY, (this.particles[this.index][16] >> 16) - this.cameraX, (this.particles[this.index][17] >> 16) - this.cameraY);
                        break;
                    }
                    case 4: {
                        graphics.setColor(this.particleColor);
                        // Alternate between a plus and a cross shape depending on the x position
                        if ((this.particles[this.index][0] >> 16 & 0x1) == 0x0) {
                            graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX - (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY, (this.particles[this.index][0] >> 16) - this.cameraX + (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY);
                            graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX, (this.particles[this.index][1] >> 16) - this.cameraY - (this.particleSize >> 1), (this.particles[this.index][0] >> 16) - this.cameraX, (this.particles[this.index][1] >> 16) - this.cameraY + (this.particleSize >> 1));
                            break;
                        }
                        // On an odd x pixel, the shape is the two diagonals of the size-by-size
                        // square instead of a plus.
                        graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX - (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY - (this.particleSize >> 1), (this.particles[this.index][0] >> 16) - this.cameraX + (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY + (this.particleSize >> 1));
                        graphics.drawLine((this.particles[this.index][0] >> 16) - this.cameraX + (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY - (this.particleSize >> 1), (this.particles[this.index][0] >> 16) - this.cameraX - (this.particleSize >> 1), (this.particles[this.index][1] >> 16) - this.cameraY + (this.particleSize >> 1));
                        break;
                    }
                    }
                    break;
                }
                }
            }
            ++this.index;
        }
    }

    static {
        final int[][][] array = {{{5, 5}, {-8, -5}, {5, -7}, {0, 4}}, {{5, 0}, {-5, -1}, {-1, -8}, {3, 4}}, {{10, 10}, {-15, -10}, {10, -15}, {0, 8}}};
    }
}
