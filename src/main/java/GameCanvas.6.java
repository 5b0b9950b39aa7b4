import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// This file shows part of the GameCanvas class. This part holds the resource
// stream handling, the bar and drop graphics, and the sound and music players, plus
// the text fitting and drawing code. Members declared in other parts and used here:
//   public static final void openPak(String path)
//   public static final void seekEntry(int index)
//   public static final byte[] readEntry(int index, byte[] buffer)
//   public static final int randomRange(int min, int max)
public final class GameCanvas extends Canvas implements Runnable
{
	// === State global ===
    public static boolean ready = false;
	public static InputStream dataStream;
    public static short[][] charMap, charMetrics;
    public static Animation[] animations = null;
    public static Image[] images = null;
	public static byte[][] imageData = null;
	public static int[][] imagePack = null;
	public static int imageCount;
    public static Graphics graphics = null;
    public static int frameCount = 0;
    public static byte[] readBuffer = null; // buffer baca sementara
    public static int virtualPos = 0; // posisi dalam file PAK saat ini
    public static Sprite hud = new Sprite(null);

	// === Bar dan tetesan ===
    public static byte[][] HPData = new byte[8][2];
    /**
     * Per drop: [0] is the delay before it appears, [1] its remaining life, [2] its x position.
     */
    public static short[][] HPDrops = new short[15][3]; // informasi waktu dan posisi untuk tetesan
	public static int totalHP = 0, barAnimFrame = 0, HPBarX = 0;

    public static boolean firstRun = true;

    public static int slideCount = 0, pulseTicks, lastPulseIndex = 0;
    public static int missedHP = 0, hitCombo = 0, lastRed = 0;
	public static int score = 0;

	// === PAK ===
	public static String currentPath; // file PAK yang saat ini terbuka (bisa nol sebelum inisialisasi)
	public static int packEntryCount; // jumlah entri dalam file PAK yang saat ini terbuka
	public static int packHeaderSize; // ukuran header file PAK yang saat ini terbuka
	public static int[] packEntryOffsets, packEntrySizes; // offset dan ukuran entri dalam file PAK yang saat ini terbuka

	// === Audio ===
    public static boolean isMusicEnabled = false;
    public static int globalVolume_dB = 60; // volume musik (0..100)
    public static boolean isSoundEnabled = false;
    public static int globalVolume_dB_sfx = 60; // volume efek suara (0..100)
    public static Player[] musicPlayers,  sfxPlayers;
    public static int playingIndex;
    public static ByteArrayInputStream[] musicData, sfxStreams;

    public static final byte[] numText = new byte[10];

    public static int debugStep;
    public static int newTextIndex, textRespVal; // posisi awal teks dan posisi lanjutan setelah wrapText()
    public static int lastLevel;

    private static final int TOTAL_MUSIC = 11;
    private static final int TOTAL_SFX = 4;

	public static final boolean openResource(String path) // buka path yang ditentukan sebagai file PAK saat ini
    {
        // This compares references, not contents. Only the same String object that is already
        // open, with a valid position, skips the reopen. An equal string from elsewhere rereads
        // the header.
        if (path == currentPath && virtualPos != -1)
            return true;
        // virtualPos is -1 after closeResource or a failed open, and readBuffer may then be null.
        // The 1024-byte skip buffer used by seekEntry2 is recreated here.
        if (virtualPos == -1)
            readBuffer = new byte[1024];
        
        debugStep = 210;
        try { if (dataStream != null) dataStream.close(); dataStream = null; } catch (Exception e) {}
        // -1 marks the position as invalid until the header has been read. After a failed open it
        // stays -1, so the next call reopens even for the same path.
        virtualPos = -1;
        currentPath = path;
        try
        {
            dataStream = currentPath.getClass().getResourceAsStream(path);
            // Entry count is a 16-bit little-endian value, read low byte first.
            packEntryCount = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
            // 2 bytes of count plus 4 bytes per offset. Three entries give a 14-byte header.
            packHeaderSize = 2 + (packEntryCount << 2);
            packEntryOffsets = new int[packEntryCount];
            packEntrySizes = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++)
            {
                // Each offset is a 32-bit little-endian value.
                packEntryOffsets[i] = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | (((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24));

				// An entry's size is the gap between its offset and the next one, so it is filled
				// in one iteration late.
				if (i != 0) packEntrySizes[i - 1] = packEntryOffsets[i] - packEntryOffsets[i - 1];        
            }
            virtualPos = packHeaderSize;
        }
        catch (Exception e) {  return false; }
        return true;
    }

    public static final void seekEntry2(int index)
    {
        if (index < 0 || index >= packEntryCount) return;
        // Entry offsets in the table count from the end of the header, so the header size is added
        // to get the absolute byte position in the stream.
        int offset = packEntryOffsets[index] + packHeaderSize;
        try
        {
            // An InputStream cannot move backwards, so only a forward seek can skip from the
            // current position. An earlier entry needs the stream reopened from the start.
            if (offset >= virtualPos)
            {
                int numBytes = offset - virtualPos;
                virtualPos += numBytes;
                // Skipping is done by reading into readBuffer in 1024-byte chunks. 2500 bytes are
                // skipped as 1024, 1024, then 452.
                for (; numBytes > 1024; numBytes -= 1024)
                    dataStream.read(readBuffer, 0, 1024);
                if (numBytes > 0) dataStream.read(readBuffer, 0, numBytes);
            }
            else
            {
                // seeking backwards: reopen the stream and skip from the start
                debugStep = 211;
                try { if (dataStream != null) dataStream.close(); dataStream = null; } catch (Exception e) {}
                virtualPos = -1;
                // The leading slash makes the path absolute, so the class used to look up the
                // resource does not matter.
                dataStream = currentPath.getClass().getResourceAsStream(currentPath);
                virtualPos = offset;
                for (; offset > 1024; offset -= 1024)
                    dataStream.read(readBuffer, 0, 1024);
                if (offset > 0) dataStream.read(readBuffer, 0, offset);
            }
        } catch (Exception ex) {  }
    }


    public static final void closeResource()
    {
        debugStep = 212;
        try { if (dataStream != null) dataStream.close(); dataStream = null; } catch (Exception e) {}
        virtualPos = -1;
        readBuffer = null;
        debugStep = 213;
    }

    /**
     * Rounds a frame number to a slot of six. Frames 4 to 9 give slot 1, and 3 gives 0.
     */
    public static final int frameSlot(int frameNum) {return (frameNum + 2) / 6;}

	public static final void initBarsAndDrops()
    {
        short x = 0, st = 65;
		int i;
	
        for (i = 0; i < HPData.length; i++)
        {
            // Both values are stored as bytes, so their ranges must stay below 128.
            HPData[i][1] = (byte)randomRange(50, 100);
            HPData[i][0] = (byte)randomRange(0, 100);
        }
        for (i = 0; i < HPDrops.length; i++)
        {
            HPDrops[i][0] = x;
            x += (short)randomRange(0, 7);
            HPDrops[i][1] = (short)randomRange(10, 25);
            // Positions wrap into 26..129, and st grows by 50 to 75 per drop, which spreads
            // neighbouring drops apart.
            HPDrops[i][2] = (short)(st % 104 + 26 + 0);
            // On the first run every drop starts 32 pixels further left.
            if (firstRun)
                HPDrops[i][2] -= 32;
            st += randomRange(50, 75);
        }
    }

	public static final void tickDrops()
    {
        for (int i = 0; i < HPDrops.length; i++)
        {
            // The delay counts down first. Only then does the life counter start to fall.
            if (HPDrops[i][0] <= 0)
                HPDrops[i][1]--;
            else
                HPDrops[i][0]--;
        }
    }

    public static final void drawBars()
    {
        int sum = 0, x, y;
        for (int i = 0; i < HPData.length; i++)
            sum += HPData[i][1];
        int maxHeight;
        for (int i = 0; i < HPDrops.length; i++)
        {
            if (HPDrops[i][0] <= 0 && HPDrops[i][1] >= 0)
            {
                x = HPDrops[i][2];
                y = 10;
                int intensity, thickness;
                // Per group of five drops, one is the tallest at 110 starting at y 10, two are 90
                // starting at 20, and two are 60 starting at 30.
                if (i % 5 == 0)
                {
                    maxHeight = 110;
                    intensity = 3;
                    thickness = 3;
                }
                else if (i % 5 == 1 || i % 5 == 2)
                {
                    maxHeight = 90;
                    y += 10;
                    intensity = 2;
                    thickness = 2;
                }
                else
                {
                    maxHeight = 60;
                    y += 20;
                    intensity = 1;
                    thickness = 1;
                }
                // At zero the drop is drawn one last time, in grey and thin, and its counter is
                // pushed to -1 here. The test above then skips it from the next frame on.
                if ( HPDrops[i][1] == 0)
                {
                    HPDrops[i][1]--;
                    graphics.setColor(0x999999);
                    thickness = 1;
                }
                else
                {
                    switch (HPDrops[i][1])
                    {
                        case 0: graphics.setColor(0x998899);break;
                        case 1: graphics.setColor(0x999999);if(thickness > 1) thickness--;break;
                        case 2: graphics.setColor(0xFFFFFF);break;

                        case 3:
                        case 4:
                        case 5: graphics.setColor(0xFFFFFF);break;
                        case 6:
                        case 7:
                        case 8: graphics.setColor(0xBBAABD);
                            if (thickness > 1) thickness--;break;
                        case 9: graphics.setColor(0xFFFFFF);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13: graphics.setColor(0xFFFFFF);break;
                        case 14:
                        case 15:
                        case 16: graphics.setColor(0xAAAAAA);
                            if (thickness > 1) thickness--;break;
                        case 17:
                        case 18:
                        case 19:
                        case 20: graphics.setColor(0xFFFFFF);
                            break;
                        case 21:
                        case 22:
                        case 23: graphics.setColor(0xFFFFFF);
                            break;
                        case 24: graphics.setColor(0xCCCCDD);
                            if (thickness > 1) thickness--;break;
                        default: graphics.setColor(0xFFFFFF);break;
                    }
                }
                // Lines per segment come from thickness: 3 gives 2, 2 gives 1 and 1 gives 0. Drops
                // of thickness 1 therefore only advance x and y here and draw no segment lines.
                int lng = thickness * 10 / 14;
                for (int j = 0; j < HPData.length; j++)
                {
                    for (int k = 0; k < lng; k++)
                    {
                        if (j == 0)
                            graphics.drawLine(x + k, y, x + k + scaledBarHeight(j, i, intensity) * 10 * 2 / 100, y + maxHeight * HPData[j][1] / sum);
                        else
                            graphics.drawLine(x + k + scaledBarHeight(j - 1, i, intensity) * 10 * 2 / 100 * 3 / 4, y, x + k + scaledBarHeight(j, i, intensity) * 10 * 2 / 100, y + maxHeight * HPData[j][1] / sum);
                    }
                    // Segment heights split maxHeight by weight over the total weight. Weight 75
                    // of a sum of 600 at height 110 gives 13 pixels; truncation can leave the
                    // total a little short of maxHeight.
                    y += maxHeight * HPData[j][1] / sum;
                    x += scaledBarHeight(j, i, intensity) * 10 * 2 / 100 / 4;
                }
                int j = HPData.length - 1;
                x += scaledBarHeight(j, i, intensity) * 10 * 2 / 100 * 3 / 4;
                graphics.setColor(0xDDDDFF);
                for (j = -1; j < 2 && lng > 2; j++)
                {
                    graphics.drawLine((x - lng * 5) + j * j * 3, y + j * 2, ((x + lng * 5) - j * j * 3), y + j * 2);
                }
                // Outside the first run, and when this image flag is set, the drop drifts left by
                // its line count each frame.
                if (imagePack[imageCount][7] != 0 && !firstRun)
                    HPDrops[i][2] -= lng;
            }
        }
    }

	public static final int scaledBarHeight(int barIndex, int dropIndex, int intensity)
    {
        // Example: height byte 37, drop 2, so divisor 12. That gives 37/12 = 3 plus (37%12)*12 =
        // 12, amplitude 15. With weight 80 and intensity 3 the result is 15*80*3/300 = 12.
        int amplitude = HPData[barIndex][0] / (dropIndex + 10) + (HPData[barIndex][0] % (dropIndex + 10)) * (dropIndex + 10);
        while (amplitude > 50) amplitude -= 100;
        return amplitude * HPData[barIndex][1] * intensity / 300;
    }

    public static final void loadMusic(int songId)
    {
        if (songId < 0 || songId > 11) return;
        openPak("/BGM.pak");
        if (musicPlayers == null) musicPlayers = new Player[TOTAL_MUSIC];
        if (musicData == null) musicData = new ByteArrayInputStream[TOTAL_MUSIC];
        byte[] stream = readEntry(songId, null);
        try
        {
            musicData[songId] = new ByteArrayInputStream(stream);
            musicPlayers[songId] = Manager.createPlayer(musicData[songId], "audio/midi");
            musicPlayers[songId].realize();
        }
        catch (Exception e)
        {
        }
    }

    public static final void loadSound(int id)
    {
        if (id < 0 || id > 4) return;
        if (sfxPlayers == null) sfxPlayers = new Player[TOTAL_SFX];
        openPak("/SFX.pak");
        seekEntry(0);
        byte[] stream;
        if (sfxStreams == null) sfxStreams = new ByteArrayInputStream[TOTAL_SFX];
        try
        {
            stream = new byte[packEntrySizes[id]];
            dataStream.read(stream);
            sfxStreams[id] = new ByteArrayInputStream(stream);
            sfxPlayers[id] = Manager.createPlayer(sfxStreams[id], "audio/midi");
            sfxPlayers[id].realize();
        }
        catch (Exception e)
        {
        }
        stream = null;
    }

    public static final void loadAllSounds()
    {
        if (sfxPlayers == null) sfxPlayers = new Player[TOTAL_SFX];
        openPak("/SFX.pak");
        seekEntry(0);
        if (sfxStreams == null) sfxStreams = new ByteArrayInputStream[TOTAL_SFX];
        byte[] stream;
        try
        {
            for (int i = 0; i < TOTAL_SFX; i++)
            {
                stream = new byte[packEntrySizes[i]];
                dataStream.read(stream);
                sfxStreams[i] = new ByteArrayInputStream(stream);
                sfxPlayers[i] = Manager.createPlayer(sfxStreams[i], "audio/midi");
                sfxPlayers[i].realize();
            }
        }
        catch (Exception e) { }
        stream = null;
    }

    public static final void playMusic(int id, int loopTimes, int volume)
    {
        if (!isMusicEnabled || id < 0 || id >= TOTAL_MUSIC)
        {
            new StringBuffer().append("1_ ").append(isMusicEnabled).append(" ").append(id).toString();
            return;
        }
        if (musicPlayers == null || musicPlayers[id] == null) loadMusic(id);
        if (musicPlayers[id].getState() == 400)
        { // already playing
            new StringBuffer().append("2_ ").append(id).toString();
            return;
        }
        try
        {
			int i;
            for (i = 0; i < TOTAL_MUSIC; i++)
            {
                if (musicPlayers[i] != null)
                {
                    if (musicPlayers[i].getState() == 400) // 400 = STARTED
                        musicPlayers[i].stop(); // state becomes 300 but not deallocated
                    if (musicPlayers[i].getState() == 300) // 300 = PREFETCHED
                        musicPlayers[i].deallocate();
                }
            }
            if (sfxPlayers != null)
            {
                for (i = 0; i < TOTAL_SFX; i++)
                {
                    if (sfxPlayers[i] != null)
                    {
                        if (sfxPlayers[i].getState() == 400) // 400 = STARTED
                            sfxPlayers[i].stop(); // state becomes 300 but not deallocated
                        if (sfxPlayers[i].getState() == 300) // 300 = PREFETCHED
                            sfxPlayers[i].deallocate();
                    }
                }
            }
            // The previous player consumed the stream, so it is rewound and a fresh player is
            // built on it.
            musicData[id].reset(); // back to beginning
            musicPlayers[id] = Manager.createPlayer(musicData[id], "audio/midi");
            musicPlayers[id].realize();
            VolumeControl volctrl = (VolumeControl)musicPlayers[id].getControl("VolumeControl");

            // Both values are percentages. Global 60 with volume 50 sets level 30 on the 0..100
            // scale.
            volctrl.setLevel(globalVolume_dB * volume / 100);
            // The loop count must be set before start. -1 repeats without end.
            musicPlayers[id].setLoopCount(loopTimes);

            musicPlayers[id].start();
        }
        catch (Exception e)
        {
            new StringBuffer().append("3_ ").append(e).toString();
            System.out.println("FAILED: exception for playMusic:" + e);
        }
    }

    public static final void playSound(int id, int loopTimes, int volume, int playTime)
    {
        if (!isSoundEnabled || id < 0 || id >= TOTAL_SFX)
            return;

        if (sfxPlayers == null || sfxPlayers[id] == null)
        {
            loadSound(id);
            if (sfxPlayers == null || sfxPlayers[id] == null) return;
        }

        // A request for a sound that is already started does not restart it.
        if (sfxPlayers[id].getState() == 400)
            return;

        try
        {
            int i;
            // Music is stopped and deallocated before the priority check below, so it stays
            // stopped even when that check drops this request.
            if (musicPlayers != null)
            {
                for (i = 0; i < TOTAL_MUSIC; i++)
                {
                    if (musicPlayers[i] != null)
                    {
                        if (musicPlayers[i].getState() == 400) // 400 = STARTED
                            musicPlayers[i].stop(); // state becomes 300 but not deallocated
                        if (musicPlayers[i].getState() == 300) // 300 = PREFETCHED
                            musicPlayers[i].deallocate();
                    }
                }
            }

            for (i = 0; i < TOTAL_SFX; i++)
            {
                if (sfxPlayers[i] == null || i == id) continue;
                // playTime works as a priority held in playingIndex. A started sound whose
                // playingIndex is greater than the new playTime keeps playing and this request is
                // dropped. An equal or greater playTime stops it.
                if (sfxPlayers[i].getState() == 400) // 400 = STARTED
                {
                    // a playing sound with a higher value is not interrupted
                    if (playTime < playingIndex)
                    {
                        return;
                    }
                    else
                    {
                        sfxPlayers[i].stop(); // state becomes 300 but not deallocated
                    }
                }
                if (sfxPlayers[i].getState() == 300) // 300 = PREFETCHED
                    sfxPlayers[i].deallocate();
            }
            // Remembered so that later requests can be weighed against the sound now starting.
            playingIndex = playTime;

            // A player still prefetched can be started again as is. Any other state gets a rewound
            // stream and a new player.
            if (sfxPlayers[id].getState() != 300)
            {
                sfxStreams[id].reset();
                sfxPlayers[id] = Manager.createPlayer(sfxStreams[id], "audio/midi");
                sfxPlayers[id].realize();
            }

            VolumeControl volctrl = (VolumeControl)sfxPlayers[id].getControl("VolumeControl");

            volctrl.setLevel(globalVolume_dB_sfx * volume / 100);
            sfxPlayers[id].setLoopCount(loopTimes);
            sfxPlayers[id].start();
        }
        catch (Exception e)
        {
            new StringBuffer().append("4_ ").append(e).toString();
            System.out.println("FAILED: exception for playSound:" + e);
        }
    }

    public static final void stopAllSounds()
    {
        try
        {
            int i;
            if (musicPlayers != null)
            {
                for (i = 0; i < TOTAL_MUSIC; i++)
                {
                    if (musicPlayers[i] != null)
                    {
                        // Players are left deallocated but kept in the arrays, so the play methods
                        // can start them again later.
                        if (musicPlayers[i].getState() == 400) // 400 = STARTED
                            musicPlayers[i].stop(); // state becomes 300 but not deallocated
                        if (musicPlayers[i].getState() == 300) // 300 = PREFETCHED
                            musicPlayers[i].deallocate();
                    }
                }
            }
            if (sfxPlayers != null)
            {
                for (i = 0; i < TOTAL_SFX; i++)
                {
                    if (sfxPlayers[i] != null)
                    {
                        if (sfxPlayers[i].getState() == 400) // 400 = STARTED
                            sfxPlayers[i].stop(); // state becomes 300 but not deallocated
                        if (sfxPlayers[i].getState() == 300) // 300 = PREFETCHED
                            sfxPlayers[i].deallocate();
                    }
                }
            }
        }
        catch (Exception e)
        {
            new StringBuffer().append("5_ ").append(e).toString();
            System.out.println("FAILED: exception for stopAllSounds:" + e);
        }
    }

    public static final void drawNumber(int number, int fontId, int x, int y, int anchor)
    {
        int i;
        for (i = 0; i < numText.length; i++)
        {
            // Digits fill from the right and the rest becomes spaces. 305 gives seven spaces then
            // "305". Zero and negative numbers give ten spaces. Ten places hold any positive int.
            if (number > 0) numText[numText.length - (i + 1)] = (byte)((number % 10) + '0');
            else numText[numText.length - (i + 1)] = ' ';
            number /= 10;
        }
        // numText is shared, so its contents only hold until the next drawNumber call.
        drawText(numText, fontId, x, y, anchor);
    }

    public static final byte[] wrapText(byte[] message, int fontId, int maxWidth, int length)
    {
        short[] charSizes = charMap[fontId]; // sizes for charmap of current font
        short[] settings = charMetrics[fontId]; // settings vector for current font
        byte[] newStr2;

        int currentLineWidth = 0;
        int lineCount = 0;
        int extraSpace = 0, newWordWidth = 0, lastSpaceIndex = 0;
        int newLineIndex = 0;
        int maxLines = 0;
		int oldWordWidth;
		int currentColumn;
		byte[] buffer;

        if (fontId == 0)
        {
			hud.animation = animations[0];
        }
        else if (fontId == 1)
        {
			hud.animation = animations[29];
        }
        hud.setSequence(0);
        debugStep = 16100;
        // Lines per page come from the line height. A height of 13 over the default 130 pixels
        // allows 10 lines.
        if (length == -1)
            maxLines = 130 / settings[1];
        else
            maxLines = length / settings[1];

        // Each wrapped line must fit in these 256 bytes.
        buffer = new byte[256]; // holds the current line until it is complete
        // Room for one extra newline every maxWidth/(lineHeight-1) bytes. A 200-byte text with
        // width 120 and height 13 gets 200+20 bytes. Line height must exceed 1 and maxWidth must
        // be at least height-1, or this divides by zero.
        newStr2 =  new byte[message.length + (message.length / (maxWidth / (settings[1] - 1)))];
        debugStep = 16101;
        // Wrapping starts at newTextIndex. textRespVal moves forward by every byte and newline
        // emitted, so it ends where the next page begins.
        textRespVal = newTextIndex;
        try
        {
			int currentLine = 0, i;

            for (currentColumn = newTextIndex; currentColumn < message.length; currentColumn++)
            {
                i = currentColumn;
                debugStep = 16200 + i;
                // measure the spaces in front of the next word
                if (i < message.length && message[i] == ' ')
                {
                    extraSpace = 0;
                    while (i < message.length && message[i] == ' ') //empty characters
                    {
                        extraSpace += settings[2];
                        i++;
                    }
                }
                // measure the next word
                if (i < message.length && message[i] != ' ' && message[i] != '\n')
                {
                    newWordWidth = 0;
                    lastSpaceIndex = i;
                    while (i < message.length && message[i] != ' ' && message[i] != '\n') // non empty characters
                    {
						if ((message[i] & 0xFF) < charSizes.length)
                        {
							hud.setFrame(charSizes[(message[i] & 0xFF)]);
							// A glyph's width is its frame width plus the font's letter spacing.
							// Bytes beyond the char map add no width here.
							newWordWidth += (hud.frameWidth + settings[0]);
                        }
                        i++;
                    }
                }
                if (newWordWidth + extraSpace + currentLineWidth <= maxWidth)
                {
                    currentLineWidth += newWordWidth + extraSpace;
                    extraSpace = 0;
                    newWordWidth = 0;
                    // the leading spaces and the word, up to the end of the word or the text
                    oldWordWidth = (i < message.length) ? i - currentColumn : message.length - currentColumn;
                    System.arraycopy(message, currentColumn, buffer, currentLine, oldWordWidth);
                    if (i < message.length) currentColumn = i - 1; // the loop increment moves it back to i
                    currentLine += oldWordWidth;
                }
                if (newWordWidth + extraSpace + currentLineWidth > maxWidth || i == message.length || message[i] == '\n')
                {
                    if (currentLine != 0)
                    {
                        System.arraycopy(buffer, 0, newStr2, newLineIndex, currentLine);
                        newLineIndex += currentLine;
                        // a word that did not fit starts the next line
                        if (newWordWidth + extraSpace + currentLineWidth > maxWidth)
                        {
                            // Steps back so the loop increment lands on the first byte of the word
                            // that did not fit.
                            currentColumn = lastSpaceIndex - 1;
                        }
                        else
                        {
                            // The loop increment then steps past the newline or the end of the
                            // text.
                            currentColumn = i;
                        }
                        newWordWidth = 0;
                        extraSpace = 0;
                        textRespVal += currentLine;
                        currentLine = 0;
                    }
                    else
                    {
                        currentColumn = i; // Simple enter for empty line
                    }
                    if (currentColumn != message.length)
                    {
                        // no newline is added at the end of the text
                        newStr2[newLineIndex++] = '\n';
                        textRespVal++;
                    }
                    currentLineWidth = 0;
                    // Stops once the page is full, leaving textRespVal at the next page's start.
                    if (++lineCount == maxLines) break;
                }
            }

            debugStep = 16500;
            buffer = new byte[newLineIndex];
            System.arraycopy(newStr2, 0, buffer, 0, newLineIndex);
            // Once the whole text has been consumed, the next page starts again from 0.
            if (textRespVal >= message.length)
                textRespVal = 0;
            return buffer;
        }
        catch (Exception e)
        {
            System.out.println("fittext error: " + debugStep + " String=" + new String(message) + " TextPos=" + newTextIndex + " newTextPos=" + textRespVal);
        }
        return buffer;
    }

	public static final void drawString(String str, int fontId, int x, int y, int anchor)
    {
        drawText(str.getBytes(), fontId, x, y, anchor);
    }

    // anchor bits: hcenter - 0x01, vcenter - 0x02, right - 0x08, bottom - 0x20
    public static final void drawText(byte[] message, int fontId, int x, int y, int anchor)
    {
        short[] charSizes = charMap[fontId];
        int stringWidth = 0, xx, yy;
        short[] settings;
        // Height starts at one line and grows by one per newline. Only the first line's width is
        // measured here.
        int stringHeight = (settings = charMetrics[fontId])[1];
        xx = x;
        yy = y;
        if (fontId == 0)
        {
            hud.animation = animations[0];
        }
        else if (fontId == 1)
        {
            hud.animation = animations[29];
        }
        lastLevel = settings[1];
        hud.setSequence(0);

        char nChar;
        debugStep = 1001;
        for (int i = 0; i < message.length; i++)
        {
            if ((nChar = (char)(message[i] & 0xFF)) < charSizes.length)
            {
                if (nChar == '\n')
                {
                    // A trailing newline adds no height, but lastLevel still counts it.
                    if (i < message.length - 1)
                        stringHeight += settings[1];
                    lastLevel += settings[1];
                }
                else if (stringHeight == settings[1])// we are only counting width of first line
                {
                    // characters without a glyph take the width of a space
                    if (charSizes[nChar] < 0)
                    {
                        stringWidth += settings[2];
                    }
                    else
                    {
                        hud.setFrame(charSizes[nChar]);
                        stringWidth += (hud.frameWidth + settings[0]);
                    }
                }
            }
        }
        debugStep = 1002;
        // Right alignment puts the text's last pixel at x-1. Centering a 40-pixel line at x 120
        // starts it at 100.
        if ((anchor & 8) != 0) //  right
            xx = x - stringWidth - 1;
        else if ((anchor & 1) != 0) // center
            xx = x - (stringWidth >> 1);
        if ((anchor & 32) != 0) //  bottom
            yy = y - stringHeight;
        else if ((anchor & 2) != 0)
            yy = y - (stringHeight >> 1);
        debugStep = 1003;
        for (int i = 0; i < message.length; i++)
        {
            debugStep = 1004 + i * 10;
            // Bytes beyond the char map are drawn as spaces.
            if ((nChar = (char)(message[i] & 0xFF)) >= charSizes.length) { nChar = ' '; }
            if (nChar == '\n')
            {
                xx = x;
                int j = i + 1, lineWidth = 0;
                while (j < message.length && (nChar = (char)(message[j] & 0xFF)) != '\n')
                {
                    // characters without a glyph take the width of a space
                    if (charSizes[nChar] < 0)
                    {
                        lineWidth += settings[2];
                    }
                    else
                    {
                        hud.setFrame(charSizes[nChar]);
                        lineWidth += (hud.frameWidth + settings[0]);
                    }
                    j++;
                }
                // Each later line is measured and aligned on its own against x, not against the
                // first line.
                if ((anchor & 8) != 0) //  right
                    xx -= (lineWidth - 1);
                else if ((anchor & 1) != 0) // center
                    xx -= ((lineWidth >> 1) + 1);
                yy += settings[1];
            }
            else if (charSizes[nChar] >= 0)
            {
                debugStep = 1004 + i * 10 + 1;
                hud.setFrame(charSizes[nChar]);

                debugStep = 1004 + i * 10 + 2;
                hud.draw(xx, yy);
                debugStep = 1004 + i * 10 + 3;
                xx += (hud.frameWidth + settings[0]);
                debugStep = 1004 + i * 10 + 4;
            }
            else
            {
                xx += settings[2];
            }
        }
    }
}
