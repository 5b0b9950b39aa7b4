import java.io.InputStream;

/**
 * One entry of /ANIM.pak: the frames, the image pieces they are cut from and the sets that
 * DataBlock.play(n) selects. Layout (little-endian): u8 spriteImages row, u16 frame count F, F x 4
 * bytes payload, u16 record count R, R x 6 bytes records, u16 set count S, S x 4 bytes sets.
 */
public final class Animation {

    /** spriteImages row the frames are cut from (the ending keeps ANIM 4 with spriteImages[25]). */
    public int row;
    /**
     * 4 bytes per frame: u16 whose low 13 bits are the first record (bit 13 marks a landing
     * surface), u8 record count, u8 frame width in pixels.
     */
    public byte[] payload;
    /** 6 bytes per record: source x, y, width, height (0 = to the image edge), x and y offset. */
    public byte[] records;
    /** 4 bytes per set: u16 first frame, u8 frame count, u8 loop bit 0x80 and draws per frame. */
    public byte[] sets;

    public Animation() {
    }

    /**
     * Reads the given entry of /ANIM.pak. A pak that loadOp opened as a stream (pakPosition != -1) is read
     * where it stands and pakPosition advances by exactly the bytes read; otherwise the entry is
     * read by random access and the stream is closed again, as loadImageFrame does.
     */
    public void load(int entry) {
        GameCanvas.openPak("/ANIM.pak");
        if (GameCanvas.pakPosition == -1) {
            GameCanvas.seekEntry(entry);
        } else {
            GameCanvas.skipToEntry(entry);
        }
        try {
            InputStream in = GameCanvas.dataStream;
            row = in.read() & 0xff;
            payload = readBlock(in, 4);
            records = readBlock(in, 6);
            sets = readBlock(in, 4);
            if (GameCanvas.pakPosition != -1) {
                // Example: 1 frame, 1 record and 22 sets give 7 + 4 + 6 + 88 = 105 bytes.
                GameCanvas.pakPosition += 7 + payload.length + records.length + sets.length;
            }
        } catch (Exception e) {
            release();
            // The stream position is unknown now, so a streamed pak is closed; the next
            // openResource reopens it.
            if (GameCanvas.pakPosition != -1) {
                GameCanvas.closeResource();
            }
        }
        if (GameCanvas.pakPosition == -1) {
            try {
                if (GameCanvas.dataStream != null) GameCanvas.dataStream.close();
            } catch (Exception e) {}
            GameCanvas.dataStream = null;
        }
    }

    /** Reads a u16 count and then count * size bytes, looping over short reads. */
    private static byte[] readBlock(InputStream in, int size) throws Exception {
        int count = in.read() & 0xff | (in.read() & 0xff) << 8;
        byte[] block = new byte[count * size];
        int done = 0;
        while (done < block.length) {
            int n = in.read(block, done, block.length - done);
            if (n < 0) throw new Exception();
            done += n;
        }
        return block;
    }

    /** Drops what load read; safe to call twice. */
    public void release() {
        payload = null;
        records = null;
        sets = null;
    }
}
