import javax.microedition.lcdui.Image;

/**
 * Plays one set of an Animation and draws its current frame on GameCanvas.graphics. Frames
 * advance inside draw (at most one step per GameCanvas.frameCount), so blocks that are only drawn
 * still animate and a non-looping set ends with done.
 */
public final class DataBlock {

    public Animation animation;
    /** Payload of the animation when play was called; null means nothing to draw. */
    public byte[] frames;
    /** Sets of the animation when play was called. */
    public byte[] table;
    /** Last image drawn; used while the spriteImages slot is empty, dropped to hide the old frame. */
    public Image image;
    /** The n of the last play(n). */
    public int animIndex = -1;
    /** Current frame (absolute frame number), in [firstFrame, lastFrame). */
    public int frame;
    public int firstFrame;
    public int lastFrame;
    /** Width in pixels of the current frame (payload byte 3). */
    public int frameWidth;
    /** True once a non-looping set has shown its last frame, or when there is nothing to play. */
    public boolean done = true;
    /** Image slot: 1 draws spriteImages[row][1] (highlighted font) when it exists, else slot 0. */
    public byte style;
    /** Draws left on the current frame. */
    public int wait;
    /** frameCount of the last step, so a frame advances once per game frame. */
    public int lastTick;

    public DataBlock(Animation animation) {
        this.animation = animation;
    }

    /** Starts set n of animation from its first frame. */
    public void play(int n) {
        animIndex = n;
        done = true;
        firstFrame = 0;
        lastFrame = 0;
        frame = 0;
        frameWidth = 0;
        frames = animation != null ? animation.payload : null;
        table = animation != null ? animation.sets : null;
        if (frames == null || table == null || n < 0 || n * 4 + 3 >= table.length) {
            return;
        }
        firstFrame = table[n * 4] & 0xff | (table[n * 4 + 1] & 0xff) << 8;
        lastFrame = firstFrame + (table[n * 4 + 2] & 0xff);
        done = false;
        setFrame(firstFrame);
        lastTick = GameCanvas.frameCount;
        Image img = pickImage();
        if (img != null) image = img;
    }

    /** Picks frame f (a glyph number for the fonts) and its width. */
    public void setFrame(int f) {
        frame = f;
        frameWidth = frames != null && f >= 0 && f * 4 + 3 < frames.length ? frames[f * 4 + 3] & 0xff : 0;
        wait = table != null && animIndex >= 0 && animIndex * 4 + 3 < table.length ? table[animIndex * 4 + 3] & 0x7f : 1;
    }

    /** One step of the set: next frame, back to the first when looping, else done. */
    public void advance() {
        if (done || lastTick == GameCanvas.frameCount) {
            return;
        }
        if (table == null || animIndex * 4 + 3 >= table.length) {
            done = true;
            return;
        }
        lastTick = GameCanvas.frameCount;
        if (--wait > 0) {
            return;
        }
        if (frame + 1 < lastFrame) {
            setFrame(frame + 1);
        } else if ((table[animIndex * 4 + 3] & 0x80) != 0) {
            setFrame(firstFrame);
        } else {
            done = true;
        }
    }

    /** Draws the current frame with its origin at x,y, then advances. */
    public void draw(int x, int y) {
        if (animation == null || frames == null || animation.records == null) {
            return;
        }
        Image img = pickImage();
        if (img != null) {
            image = img;
        } else {
            img = image;
        }
        if (img != null && frame >= 0 && frame * 4 + 3 < frames.length) {
            byte[] rec = animation.records;
            int first = (frames[frame * 4] & 0xff | (frames[frame * 4 + 1] & 0xff) << 8) & 0x1fff;
            int count = frames[frame * 4 + 2] & 0xff;
            for (int r = first; r < first + count && r * 6 + 5 < rec.length; r++) {
                int sx = rec[r * 6] & 0xff;
                int sy = rec[r * 6 + 1] & 0xff;
                int w = rec[r * 6 + 2] & 0xff;
                int h = rec[r * 6 + 3] & 0xff;
                if (w == 0) w = img.getWidth() - sx;
                if (h == 0) h = img.getHeight() - sy;
                // drawRegion rejects a region outside the image
                if (w > 0 && h > 0 && sx + w <= img.getWidth() && sy + h <= img.getHeight()) {
                    GameCanvas.graphics.drawRegion(img, sx, sy, w, h, 0, x - (rec[r * 6 + 4] & 0xff), y - (rec[r * 6 + 5] & 0xff), 20);
                }
            }
        }
        advance();
    }

    /** spriteImages[row][style], or slot 0 when that slot is missing. */
    private Image pickImage() {
        Image[][] all = GameCanvas.spriteImages;
        if (animation == null || all == null || animation.row >= all.length || all[animation.row] == null) {
            return null;
        }
        Image[] slots = all[animation.row];
        if (style > 0 && style < slots.length && slots[style] != null) {
            return slots[style];
        }
        return slots.length > 0 ? slots[0] : null;
    }
}
