import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean ready = false;

    /**
     * Holds each of 0 to 7 exactly once, so it can serve as a reordering of eight slots.
     */
    public static int[] blockOrder = {0, 2, 1, 3, 5, 4, 7, 6};

    public static int currentLevel = -1;

    public static InputStream dataStream;
    public static short[][] charMap;

    public static short[][] charMetrics;

    public static byte[][] messageLines;

	public static Animation[] animations = null;
	public static DataBlock loader = new DataBlock(null);
    public static Image[][] images2 = (Image[][]) null;
	public static Graphics bufferGraphics = null;

	public static int[] bufferPixels = null;

	public static int[] cachedData = null;

	public static Image[] images = null;
	public static Image[] bufferImages = null;
    public static byte[][] imageData = (byte[][]) null;
    public static int[][] cameraOffsets = (int[][]) null;

    public static int cameraX;
	public static int activeIndex;
	public static boolean paused = false;

	public static boolean eventPending = false;
	public static Graphics graphics = null;
	public static int frameCount = 0;
	public static long currentTime = 0L;
	public static int timer = 0;
	public static long lastTick = 0L;

	public static boolean animating = true;

	public static int menuSelection = 0;

	public static int subState = 0;

	public static boolean soundOn = true;

	public static byte[] readBuffer = null;

	public static int hitPoints = 0;

	public static int[] scratch = null;

	public static int[] cosTable = null;

	public static int[] speeds = null;

	public static DataBlock hud = new DataBlock(null);

    public static int alpha = 0;

    public static byte blinkPhase = 0;

    public static short[] counters = new short[4];

    public static byte[][] bars = new byte[8][2];
    public static short[][] drops = new short[15][3];

    public static boolean gameOver = false;
    public static int hitCount = 0;
    public static byte comboCount = 0;
    public static boolean attacking = false;
	public static boolean gameOver2 = false;

    public static byte direction = 0;
    public static byte aimStep = -1;

    public static int comboCount3 = 0;

	public static int comboLimit = 0;

	public static boolean firstFrame = true;

	public static byte alertLevel = 0;

    public static boolean bossActive = false;

	public static boolean dead = false;

	public static boolean bonusUsed = false;
	public static byte comboCount2 = 0;

	public static byte lives = 0;
	public static int counter = 0;

	public static short bonus = 0;
	public static byte[] digitBuffer = new byte[4];
	public static int bonus2 = 0;
	public static byte difficulty = 2;
	public static byte killStreak = 0;
	public static int coins2 = 0;
	public static int[][] fallingPositions = (int[][]) null;
	public static byte[][] fallingVelocities = (byte[][]) null;
	public static byte[] compressed = null;

	public static byte[] decoded = null;

	public static byte fallingCount = 0;
	public static int lastKey = -1;

	public static int[] statCounters = new int[7];

	public static byte musicVolume = 0;
	public static byte levelIndex = 0;
	public static byte defaultLives = 3;
	/**
	 * Copies defaultLives once, at class initialisation, so it starts at 3; later changes to
	 * defaultLives do not reach it.
	 */
	public static byte saveLevel = defaultLives;
	public static byte maxLevel = 0;

	public static int[] highScores = new int[10];
	public static char[][] highScoreNames = new char[10][3];

	public static byte[] levelData = null;

	public static short[][][] entityPaths = (short[][][]) null;

	public static short[][] actionData = (short[][]) null;

	public static short[][] spriteFrames = (short[][]) null;

	public static short[][] animTiles = (short[][]) null;

	public static int levelTime;

	public static int levelPhase;
	public static int lastSpawn;

	public static short lastDamage = 0;

	public static int bonusTimer2 = 0;

	public static int countdown = 0;
	public static int cooldown = 0;
	public static byte mode = 0;

	public static Sprite player = null;

	public static Sprite boss = null;
	public static Sprite background = null;

	public static Sprite foreground = null;
	public static int sceneIndex = 0;

	public static int cameraX3 = 0;
	public static short cameraX2 = 0;
	public static short cameraY = 0;
	public static Sprite focus = null;

	public static Sprite[] enemies = null;
	public static Sprite[] bullets = null;
	public static Sprite[] particles = null;
	public static Sprite[] items = null;

	public static Sprite[] bosses = null;

	public static Sprite[] items2 = null;

	public static Sprite[] coins = null;
	public static Sprite[] actorLists = null;

	public static byte[][] frameTable = (byte[][]) null;

    public static short[][][] animTable = (short[][][]) null;

    public static short[] cellFlags = null;
    public static byte[] fileBuffer = null;

	public static Sprite[] groupLeaders = null;
	public static byte combo = 0;
	public static byte fadeLevel = 0;
	public static int cameraY2 = 0;
	public static byte lastDir = 0;
	public static byte spawnType = 0;
	public static int pendingSprite = -1;
	public static int hoverIndex = -1;
	public static DataBlock resourceStore = new DataBlock(null);

	public static byte[][] exitTable = {{29, -1}, {36, -1}, {36, 51}, {36, 52}, {43, 52}, {43, 53}};

	public static byte[][] entranceTable = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};

	public static Image[][] cachedImages = (Image[][]) null;

	public static Animation[] cachedSprites = null;

	public static Image[] cachedFonts = null;
	public static Image[] cachedRows = null;

	public static byte[][] animTable2 = (byte[][]) null;

	public static int[][] activeLevelTable = (int[][]) null;

	public static int[] colorBuffer = null;

	public static int[] indexBuffer = null;

	public static short[][][] animFrames = (short[][][]) null;

	public static byte[][] cachedTexts = (byte[][]) null;

    public static int bonusTimer;
    public static int argument;
    public static int deathCount;

	public static String currentPath;
	public static int entryCount;
	public static int[] entryOffsets;
	public static int headerSize;
	public static int[] entrySizes;

	public static byte[][] shopTable = {{70, -1, 71}, {72, -1, 73}, {74, -1, 75}, {76, -1, 77}, {78, -1, 79}, {80, -1, 81},
			{82, -1, 83}, {84, -1, 85}, {86, -1, 87}, {88, -1, 89}, {90, -1, 91}, {92, -1, 93}, {94, -1, 95},
			{96, -1, 97}};

    public static byte[] frameSequence = {0, 1, 2, 3, 4};
    public static boolean keepRunning = false;
    public static int frameLimit = 60;
    public static boolean alarmOn = false;
    public static int alarmTime = 60;
    public static Player[] musicPlayers;
    public static Player[] sfxPlayers;
    public static int playingIndex;
    public static ByteArrayInputStream[] musicData;
    public static ByteArrayInputStream[] sfxStreams;
    /**
     * Final, so it can only be assigned once, in the static block below; its 10 bytes can still be
     * written.
     */
    public static final byte[] headerBuffer;
    public static int audioOffset;
    public static int audioLength;
    public static int audioCursor;
    public static byte audioState;
    public static String resourceName;
    public static int selectedSlot;
    public static boolean loading;
    private static boolean firstRun;
    public static byte[] recordData;
    public static byte[] recordBackup;
    public static byte recordIndex;
    public static boolean recordDirty;
    public static Random random;
    public static int randomSeed;
    public static long frameStart;
    public static long frameDelay;
    public static boolean exitRequested;
    public static int viewWidth;
    public static int viewHeight;
    public static int tickCount;

    static {
		// WAV header fields and IMA ADPCM tables, not used afterwards
		boolean[] flags = {true, true, true, true};

		musicData = null;
		sfxStreams = null;

		short[] indexAdjust = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

		short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
				80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
				598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
				3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
				15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

		byte[] riffTag = {82, 73, 70, 70};
		byte[] waveTag = {87, 65, 86, 69};
		byte[] fmtTag = {102, 109, 116, 32};
		byte[] dataTag = {100, 97, 116, 97};
		byte[] chunkSize = {16, 0, 0, 0};
		byte[] audioFormat = {1, 0};
		byte[] channels = {1, 0};
		byte[] sampleRate = {64, 31, 0, 0};
		byte[] byteRate = {64, 31, 0, 0};
		byte[] blockAlign = {1, 0};
		byte[] bitsPerSample = {8, 0};

		headerBuffer = new byte[10];
		audioOffset = 0;
		audioLength = 0;
		audioCursor = 0;
		audioState = 0;
		resourceName = null;
		selectedSlot = -1;
		loading = false;
		firstRun = true;
		recordData = new byte[10];
		recordBackup = new byte[10];
		recordIndex = 0;
		recordDirty = false;
		random = null;
		randomSeed = 0;
		// Initial values are set here rather than at the declarations, so this block decides their
		// starting state.
		frameDelay = 66L;
		exitRequested = false;
		tickCount = 0;
	}

	/**
	 * Frees per-level data. With fullUnload false, only paths, frame tables, level bytes and the
	 * actor lists are cleared; images, sprite pools, falling data and the main sprites stay for
	 * reuse.
	 */
	public static final void unloadLevel(boolean fullUnload) {
		cellFlags = null;
		fileBuffer = null;
		fadeLevel = 0;
		focus = null;

		if (groupLeaders != null) {
			for (int i = 0; i < groupLeaders.length; i++) {
				groupLeaders[i] = null;
			}
		}
		combo = 0;

		if (entityPaths != null) {
			for (int i = 0; i < entityPaths.length; i++) {
				// The null check on the row guards rows that were never filled, so a partly built
				// path table can still be cleared.
				for (int j = 0; entityPaths[i] != null && j < entityPaths[i].length; j++) {
					entityPaths[i][j] = null;
				}
				entityPaths[i] = (short[][]) null;
			}
		}
		entityPaths = (short[][][]) null;

		if (spriteFrames != null) {
			for (int i = 0; i < spriteFrames.length; i++) {
				spriteFrames[i] = null;
			}
		}
		spriteFrames = (short[][]) null;

		if (animTiles != null) {
			for (int i = 0; i < animTiles.length; i++) {
				animTiles[i] = null;
			}
		}
		animTiles = (short[][]) null;

		if (actionData != null) {
			for (int i = 0; i < actionData.length; i++) {
				actionData[i] = null;
			}
		}
		actionData = (short[][]) null;

		levelData = null;
		releaseMathTables();
		
		dataStream = null;
		bufferGraphics = null;

		if (actorLists != null) {
			// Assumes actorLists holds at least 14 lists. The while condition re-reads the list
			// head each pass, so the loop ends only if removeFromList takes the sprite off list i;
			// otherwise it would spin on the same head.
			for (int i = 0; i < 14; i++) {
				while (actorLists[i] != null) {
					Sprite sprite;
					(sprite = actorLists[i]).reset();
					sprite.owner = null;
					sprite.path = null;
					sprite.block.animation = null;
					sprite.block.frames = null;
					if (sprite.shadow != null) {
						sprite.shadow.animation = null;
						sprite.shadow.frames = null;
					}
					removeFromList(i, sprite);
				}
			}
		}

		if (fullUnload) {
			if (fallingPositions != null) {
				for (int i = 0; i < fallingPositions.length; i++) {
					fallingPositions[i] = null;
				}
			}
			if (fallingVelocities != null) {
				for (int i = 0; i < fallingVelocities.length; i++) {
					fallingVelocities[i] = null;
				}
			}
			fallingPositions = (int[][]) null;
			fallingVelocities = (byte[][]) null;
			compressed = null;
			decoded = null;

			// From levelIndex 26 on, player, boss and background survive a full unload and keep
			// their animations; foreground is always released.
			if (levelIndex < 26) {
				releaseObject(player);
				player = null;
				releaseObject(boss);
				boss = null;
				releaseObject(background);
				background = null;
			}
			releaseObject(foreground);
			foreground = null;
			colorBuffer = null;
			indexBuffer = null;

			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					images[i] = null;
				}
			}
			images = null;

			if (bufferImages != null) {
				for (int i = 0; i < bufferImages.length; i++) {
					bufferImages[i] = null;
				}
			}
			bufferImages = null;

			if (imageData != null) {
				for (int i = 0; i < imageData.length; i++) {
					imageData[i] = null;
				}
			}
			imageData = (byte[][]) null;

			if (cameraOffsets != null) {
				for (int i = 0; i < cameraOffsets.length; i++) {
					cameraOffsets[i] = null;
				}
			}
			cameraOffsets = (int[][]) null;

			if (frameTable != null) {
				for (int i = 0; i < frameTable.length; i++) {
					frameTable[i] = null;
				}
			}
			frameTable = (byte[][]) null;

			if (animTable != null) {
				for (int i = 0; i < animTable.length; i++) {
					for (int j = 0; animTable[i] != null && j < animTable[i].length; j++) {
						animTable[i][j] = null;
					}
					animTable[i] = (short[][]) null;
				}
			}
			animTable = (short[][][]) null;

			if (images2 != null) {
				// Assumes images2 has at least 49 rows. Rows 0 and 29 are always kept, and rows 2,
				// 3 and 25 are also kept from levelIndex 26 on. Only slot 0 of each row is
				// cleared.
				for (int i = 0; i < 49; i++) {
					if (i != 29 && i != 0 && images2[i] != null && (levelIndex < 26
							|| (i != 2 && i != 3 && i != 25))) {
						for (int j = 0; j < 1; j++) {
							images2[i][j] = null;
						}
					}
				}
			}

			if (animations != null) {
				for (int i = 0; i < animations.length; i++) {
					// Keeps entries 0 and 29 always, and 2, 3 and 4 from levelIndex 26 on. This
					// kept set differs from the images2 set above, which uses 25 where this uses
					// 4.
					if (i != 29 && i != 0 && (levelIndex < 26 || (i != 2 && i != 3 && i != 4))) {
						if (animations[i] != null) {
							animations[i].release();
						}
						animations[i] = null;
					}
				}
			}

			// Each count is the number of slots scanned in that pool. Scanning stops at the first
			// null, so pools must be filled from index 0 without gaps, and a count must not exceed
			// the pool's length.
			if (enemies != null) releaseObjects(enemies, 18);
			if (bullets != null) releaseObjects(bullets, 12);
			if (particles != null) releaseObjects(particles, 40);
			if (items != null) releaseObjects(items, 16);
			if (bosses != null) releaseObjects(bosses, 6);
			if (items2 != null) releaseObjects(items2, 10);
			if (coins != null) releaseObjects(coins, 10);

			if (actorLists != null) {
				for (int i = 0; i < 14; i++) {
					actorLists[i] = null;
				}
			}
			actorLists = null;

			stopAllSounds();
		}

		// Only requests a collection. It is placed last so that everything nulled above can be
		// reclaimed before the next level loads.
		System.gc();
	}

	/**
	 * Releases the sprite's animations and drops its references. Afterwards block is null, so a
	 * second call on the same sprite throws NullPointerException at the block access. Null input
	 * is ignored.
	 */
	public static final void releaseObject(Sprite _obj) {
		if (_obj == null) {
			return;
		}
		if (_obj.block.animation != null) {
			_obj.block.animation.release();
		}
		if (_obj.shadow != null) {
			if (_obj.shadow.animation != null) {
				_obj.shadow.animation.release();
			}
			_obj.shadow.animation = null;
			_obj.shadow.frames = null;
		}
		_obj.block.animation = null;
		_obj.block.table = null;
		_obj.block.frames = null;
		_obj.block = null;
		_obj.owner = null;
		_obj.path = null;
	}

	public static final void releaseObjects(Sprite[] _pool, int _count) {
		if (_pool == null) {
			return;
		}

		// A null slot ends the scan, so sprites after a gap are not released. Each released slot
		// is set to null, so running this again on the same pool stops at once.
		for (int i = 0; i < _count && _pool[i] != null; i++) {
			_pool[i].block.table = null;
			_pool[i].block.frames = null;
			_pool[i].block = null;
			if (_pool[i].shadow != null) {
				_pool[i].shadow.table = null;
				_pool[i].shadow.frames = null;
				_pool[i].shadow = null;
			}
			// Cleared again whether or not a shadow existed, so shadow is always null after this
			// point.
			_pool[i].shadow = null;
			_pool[i].link = null;
			_pool[i].tag = null;
			_pool[i].state = null;
			_pool[i].layer = null;
			_pool[i].aux = null;
			_pool[i].shape = (short[][]) null;
			_pool[i].data = null;
			_pool[i].extra = null;
			_pool[i].owner = null;
			_pool[i].path = null;
			_pool[i] = null;
		}
	}

	/** Horizontal overlap of the first overlapping box pair (first sprite's boxes with flag 0), or 0. */
	public static final int collisionDepth(Sprite _spr0, Sprite _spr1) {
		for (int i = 0; i < _spr0.boxCount; i++) {
			if (_spr0.boxes[i][4] == 0) {
				for (int j = 0; j < _spr1.boxCount; j++) {
					int dx = _spr0.boxes[i][0] - _spr1.boxes[j][0];
					int sumW = _spr0.boxes[i][2] + _spr1.boxes[j][2];
					if (Math.abs(dx) < sumW) {
						int dy = _spr0.boxes[i][1] - _spr1.boxes[j][1];
						int sumH = _spr0.boxes[i][3] + _spr1.boxes[j][3];
						if (Math.abs(dy) < sumH) {
							return sumW - Math.abs(dx);
						}
					}
				}
			}
		}
		return 0;
	}

    /** Box overlap, counting only the second sprite's boxes whose flag is set. */
    public static final boolean overlapsTrigger(Sprite _spr0, Sprite _spr1) {
        for (int i = 0; i < _spr0.boxCount; i++) {
            for (int j = 0; j < _spr1.boxCount; j++) {
                if (_spr1.boxes[j][4] != 0) {
                    int dx = (_spr0.boxes[i][0]
                            - _spr1.boxes[j][0]);
                    int sumW = (_spr0.boxes[i][2]
                            + _spr1.boxes[j][2]);
                    if (Math.abs(dx) < sumW) {
                        int dy = (_spr0.boxes[i][1]
                                - _spr1.boxes[j][1]);
                        int sumH = (_spr0.boxes[i][3]
                                + _spr1.boxes[j][3]);
                        if (Math.abs(dy) < sumH) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Hitbox-to-hitbox overlap. */
    public static final boolean overlapsHitboxes(Sprite _spr0, Sprite _spr1) {
        for (int i = 0; i < _spr0.hitBoxCount; i++) {
            for (int j = 0; j < _spr1.hitBoxCount; j++) {
                int dx = _spr0.hitBoxes[i][0] - _spr1.hitBoxes[j][0];
                int sumW = _spr0.hitBoxes[i][2] + _spr1.hitBoxes[j][2];
                if (Math.abs(dx) < sumW) {
                    int dy = _spr0.hitBoxes[i][1] - _spr1.hitBoxes[j][1];
                    int sumH = _spr0.hitBoxes[i][3] + _spr1.hitBoxes[j][3];
                    if (Math.abs(dy) < sumH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Overlap of the first sprite's boxes with the second sprite's hitboxes. */
    public static final boolean overlapsHitboxToBox(Sprite _spr0, Sprite _spr1) {
        for (int i = 0; i < _spr0.boxCount; i++) {
            for (int j = 0; j < _spr1.hitBoxCount; j++) {
                int dx = _spr0.boxes[i][0] - _spr1.hitBoxes[j][0];
                int sumW = _spr0.boxes[i][2] + _spr1.hitBoxes[j][2];
                if (Math.abs(dx) < sumW) {
                    int dy = _spr0.boxes[i][1] - _spr1.hitBoxes[j][1];
                    int sumH = _spr0.boxes[i][3] + _spr1.hitBoxes[j][3];
                    if (Math.abs(dy) < sumH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
