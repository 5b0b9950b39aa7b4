/**
 * A game object in the actor lists (or one of the four fixed sprites). Position x, y is 8.8 fixed
 * point in the coordinates of its layer (cameraOffsets[layer]); screenX, screenY are the pixel
 * position on the screen, kept in step by update and draw.
 */
public final class Sprite {

    // list links and related sprites
    public Sprite next, prev;
    public Sprite partner;
    /** Item this sprite leaves behind (spawnSprite result), shown when it is defeated. */
    public Sprite drop;
    /** Rope end point of the player, read by drawWorld; nothing sets it. */
    public Sprite target;

    /** The sprite's animation player, and the second one for hit clips drawn by drawOverlay. */
    public DataBlock anim;
    public DataBlock overlay;

    /** Current state (= set of the sprite's animation), -1 = none. */
    public int state = -1;
    /** [0] normal, [1] hurt, [2] landed, [3] knocked out, [4] stage-end state; -1 = none. */
    public short[] states = new short[5];
    public int mode;

    /** 8.8 fixed point, layer coordinates. */
    public int x, y;
    public short screenX, screenY;
    /** The layer row cameraOffsets[layer], or null when layer is not a loaded layer (e.g. 30). */
    public int[] layerInfo;
    public int layer;
    /** x offset (byte 4 of the current frame's first record), set by runScript. */
    public int offset;

    /** Motion per frame in 1/65536 px (x += moveX >> 8); 768000 marks a heavy shot. */
    public int moveX, moveY;
    /** Launch speed per frame in 8.8; timer counts it down and then stops it. */
    public int speedX, speedY;
    public boolean idle;
    /** False stops the scripted path. */
    public boolean moving;
    public byte directions, speedLevel, power, stun;
    public short wrap, order;
    public int group;
    public int flags;
    public int energy;
    public int hits;
    /** Frames the sprite stays still after a hurt. */
    public int delay;
    public int timer;
    /** Row of spriteTypes. */
    public int typeIndex;
    public int groupId = -1;
    public int dropInfo;
    public boolean linkBroken;
    /** [0] life step, [1] set played when the last life is lost. */
    public short[] frameData = new short[2];
    /** SCRIPT byte block (per step: [1] x steps, [2] y steps, [3] spare bytes) and its records. */
    public byte[] script;
    public short[][] scriptData;
    public boolean hidden;
    public boolean active;
    public boolean spawned;

    /** Boxes: centre x, centre y, half width, half height, flag (1 = landing surface). */
    public int[][] boxes;
    public int boxCount;
    public int[][] hitBoxes;
    public int hitBoxCount;

    /** Only released (set to null) by GameCanvas. */
    public Object link, tag, aux, data, extra, path;
    public short[][] shape;

    /** Path step counter (frames since the script started). */
    public int frame;

    /** maxBoxes is the capacity of boxes and hitBoxes (0 = never collides). */
    public Sprite(int maxBoxes) {
        boxes = new int[maxBoxes][5];
        hitBoxes = new int[maxBoxes][4];
        anim = new DataBlock(null);
    }

    /**
     * (Re)initialises the sprite as entity type. inCells true: x and y are in 10-pixel cells
     * (-2, 6 places the player where the 8.8 values -5120, 15360 do); false: 8.8 fixed point.
     * a is the SCRIPT entry whose path the sprite follows (-1 = none).
     * spriteTypes columns: [1] ANIM entry, [2] set of state 0 (states are the sets from there),
     * [3] hit clip, [4] 1 = hit clips on anim (else on overlay), [5] flags, [6] energy, [7] score.
     */
    public void configure(int type, int x, int y, int scriptIndex, boolean inCells) {
        short[] row = GameCanvas.spriteTypes[type];
        typeIndex = type;
        this.x = inCells ? x * 10 << 8 : x;
        this.y = inCells ? y * 10 << 8 : y;
        group = x;
        flags = row[5] & 0xffff | 1 << 29;
        energy = row[6];
        moveX = moveY = speedX = speedY = 0;
        idle = true;
        moving = true;
        hits = delay = timer = mode = offset = frame = dropInfo = 0;
        directions = speedLevel = power = stun = 0;
        wrap = order = 0;
        groupId = -1;
        linkBroken = false;
        partner = drop = target = null;
        hidden = false;
        active = true;
        spawned = false;
        layer = (flags & 0x400) != 0 ? GameCanvas.layerCount - 1 : GameCanvas.activeLayer;
        if (scriptIndex >= 0 && GameCanvas.scriptRecords != null && scriptIndex < GameCanvas.scriptRecords.length) {
            scriptData = GameCanvas.scriptRecords[scriptIndex];
            script = GameCanvas.scriptBytes[scriptIndex];
        } else {
            scriptData = null;
            script = null;
        }

        anim.animation = GameCanvas.animations[row[1]];
        anim.style = 0;
        int sets = anim.animation != null && anim.animation.sets != null ? anim.animation.sets.length / 4 : 0;
        for (int k = 0; k < 5; k++) {
            states[k] = (short) (row[2] + k < sets ? row[2] + k : -1);
        }
        frameData[0] = 0;
        frameData[1] = states[3];
        if (row[4] != 1) {
            if (overlay == null) {
                overlay = new DataBlock(null);
            }
            overlay.animation = anim.animation;
            overlay.done = true;
        }
        setState(states[0]);
        place();
        fitBoxes();
    }

    /** Switches to state s and plays its set. */
    public void setState(int s) {
        state = s;
        anim.play(s);
    }

    /** Clears the sprite before it goes back to a free list; next and prev are kept. */
    public void reset() {
        flags = 0;
        active = false;
        hidden = true;
        spawned = false;
        moveX = moveY = speedX = speedY = 0;
        idle = true;
        timer = delay = hits = 0;
        script = null;
        scriptData = null;
        partner = drop = target = null;
        state = -1;
        boxCount = hitBoxCount = 0;
        if (anim != null) anim.done = true;
        if (overlay != null) overlay.done = true;
    }

    /** One game frame. Returns true when the sprite is finished and can go back to its free list. */
    public boolean update() {
        if (anim.done && ((flags & 0x2000) != 0 || !active)) {
            return true;
        }
        // A fresh spawnSprite item waits hidden until its owner drops it.
        if (spawned) {
            spawned = false;
            hidden = true;
        }
        if (anim.done && state != -1) {
            if (state == states[1] && mode != state && mode >= 0) {
                // the hurt set is over: back to the state kept in mode
                setState(mode);
            } else if (state == states[3]) {
                // knocked out: a type with an end state stays in it (the stage targets the play
                // loop waits for), any other is finished
                if (states[4] != -1) {
                    setState(states[4]);
                } else {
                    flags |= 0x2000;
                }
            }
        }
        if (delay > 0) {
            delay--;
        } else {
            x += moveX >> 8;
            y += moveY >> 8;
            x += speedX;
            y += speedY;
            if (timer > 0 && --timer == 0) {
                speedX = 0;
                speedY = 0;
            }
            if (order > 0) {
                // a group member starts its path order frames after the first (runScript's spacing)
                order--;
            } else if (scriptData != null && script != null && moving) {
                followPath();
            }
        }
        // a carrier stays with the sprite it carries
        if ((flags & 0x400000) != 0 && partner != null) {
            x = partner.x;
            y = partner.y;
        }
        anim.advance();
        if (overlay != null) overlay.advance();
        place();
        fitBoxes();
        // gone off the left or bottom edge of the view
        return !hidden && layerInfo != null && (screenX < -64 || screenY > 194);
    }

    /** Steps through the SCRIPT records: each moves by its x bytes and y bytes, one per frame. */
    private void followPath() {
        int t = frame++;
        int at = 0;
        for (int r = 0; r < scriptData.length; r++) {
            short[] step = scriptData[r];
            int len = step[1] > step[2] ? step[1] : step[2];
            if (t < len) {
                // record [0] is the state entered with the step, -1 keeps the current one
                if (t == 0 && step[0] >= 0 && step[0] != state) {
                    setState(step[0]);
                }
                if (t < step[1] && at + t < script.length) {
                    x += script[at + t] << 8;
                }
                if (t < step[2] && at + step[1] + t < script.length) {
                    y += script[at + step[1] + t] << 8;
                }
                return;
            }
            t -= len;
            at += step[1] + step[2] + step[3];
        }
        frame = 0;
    }

    /** Screen position from x, y and the layer's 8.8 position; the play area starts at y 10. */
    private void place() {
        int[][] rows = GameCanvas.cameraOffsets;
        layerInfo = rows != null && layer >= 0 && layer < rows.length ? rows[layer] : null;
        if (layerInfo != null) {
            screenX = (short) (x - layerInfo[6] >> 8);
            screenY = (short) (10 + (y >> 8) - layerInfo[1]);
        } else {
            screenX = (short) (x >> 8);
            screenY = (short) (y >> 8);
        }
    }

    /**
     * One box around the current frame's records in screen pixels (a second copy with flag 1
     * when the frame is marked as a landing surface), the same box as hitbox, and the on-screen
     * bit 0x200000 that gates drawing and collisions.
     */
    private void fitBoxes() {
        int left = screenX, top = screenY, right = screenX, bottom = screenY;
        boolean surface = false, empty = false;
        Animation a = anim.animation;
        int f = anim.frame;
        if (a != null && a.payload != null && a.records != null && f >= 0 && f * 4 + 3 < a.payload.length) {
            int word = a.payload[f * 4] & 0xff | (a.payload[f * 4 + 1] & 0xff) << 8;
            surface = (word & 0x2000) != 0;
            int first = word & 0x1fff;
            int count = a.payload[f * 4 + 2] & 0xff;
            empty = count == 0;
            for (int r = first; r < first + count && r * 6 + 5 < a.records.length; r++) {
                int w = a.records[r * 6 + 2] & 0xff;
                int h = a.records[r * 6 + 3] & 0xff;
                if (w == 0 && anim.image != null) w = anim.image.getWidth() - (a.records[r * 6] & 0xff);
                if (h == 0 && anim.image != null) h = anim.image.getHeight() - (a.records[r * 6 + 1] & 0xff);
                int l = screenX - (a.records[r * 6 + 4] & 0xff);
                int t = screenY - (a.records[r * 6 + 5] & 0xff);
                if (r == first) {
                    left = l; top = t; right = l + w; bottom = t + h;
                } else {
                    if (l < left) left = l;
                    if (t < top) top = t;
                    if (l + w > right) right = l + w;
                    if (t + h > bottom) bottom = t + h;
                }
            }
        }
        boxCount = 0;
        hitBoxCount = 0;
        // a frame without records (a target or block that is gone) has no box
        for (int k = 0; k < boxes.length && k < (empty ? 0 : surface ? 2 : 1); k++) {
            boxes[k][0] = left + right >> 1;
            boxes[k][1] = top + bottom >> 1;
            boxes[k][2] = right - left >> 1;
            boxes[k][3] = bottom - top >> 1;
            boxes[k][4] = k;
            boxCount++;
        }
        if (hitBoxes.length > 0 && !empty) {
            hitBoxes[0][0] = left + right >> 1;
            hitBoxes[0][1] = top + bottom >> 1;
            hitBoxes[0][2] = right - left >> 1;
            hitBoxes[0][3] = bottom - top >> 1;
            hitBoxCount = 1;
        }
        if (right > 0 && left < 130 && bottom > 10 && top < 120) {
            flags |= 0x200000;
        } else {
            flags &= ~0x200000;
        }
    }

    public void draw() {
        if (hidden || anim == null) {
            return;
        }
        place();
        anim.draw(screenX, screenY);
    }

    /** Second pass: the hit clip on overlay, over everything drawn before. */
    public void drawOverlay() {
        if (hidden || overlay == null || overlay.done) {
            return;
        }
        place();
        overlay.draw(screenX, screenY);
    }
}
