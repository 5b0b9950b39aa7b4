import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas keeps all state in statics. Each renderFrame call advances the screen state held
 * in screenState by one frame and draws into graphics over a fixed 130 by 130 area. In every state
 * a negative inputState entry counts as a key press. counters[0] to [3] are scratch values whose
 * meaning changes per state. eventPending is a one-shot request that the state reading it clears.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * True only while the dialog states repaint the frozen play field beneath them.
     */
    public static boolean dialogRedraw = false;

    /**
     * Holds each of 0 to 7 exactly once, so it can serve as a reordering of eight slots.
     * Applying an entry twice gives back its index: 1 and 2, 4 and 5, and 6 and 7 swap, while 0 and
     * 3 stay.
     */
    public static int[] blockOrder = {0, 2, 1, 3, 5, 4, 7, 6};

    public static int currentLevel = -1;

    public static InputStream dataStream;
    public static short[][] charMap;

    public static short[][] charMetrics;

    public static byte[][] messageLines;

	public static Animation[] animations = null;
	public static DataBlock sharedBlock = new DataBlock(null);
    public static Image[][] spriteImages = null;
	public static Graphics bufferGraphics = null;

	public static int[] bufferPixels = null;

	public static int[] linePixels = null;

	public static Image[] images = null;
	public static Image[] bufferImages = null;
    public static byte[][] tileMaps = null;
    public static int[][] cameraOffsets = null;

    public static int layerCount;
	public static int activeLayer;
	public static boolean scriptDue = false;

	public static boolean eventPending = false;
	public static Graphics graphics = null;
	public static int frameCount = 0;
	public static long currentTime = 0L;
    /**
     * Decremented once per frame while non-negative, so it settles at -1. A state that sets it to
     * n sees -1 after n + 1 frames.
     */
	public static int timer = 0;
	public static long lastTick = 0L;

	public static boolean evenFrame = true;

	public static int menuSelection = 0;

	public static int subState = 0;

	public static boolean vibrationOn = true;

// temporary read buffer
	public static byte[] readBuffer = null;

// position in the open PAK stream
	public static int pakPosition = 0;

	public static int[] sinTable = null;

	public static int[] cosTable = null;

	public static int[] speeds = null;

	public static DataBlock textBlock = new DataBlock(null);

    // Bit mask of HUD regions to redraw: 1 score, 2 power bar, 4 time, 8 message, 0x10 lives, 0x20 frame, 0x100 red flash, 255 everything
    public static int hudRedraw = 0;

    public static byte blinkPhase = 0;

	// Per-state scratch values. On the title screen: [0] frame counter, [1] tile count,
	// [2] tile width, [3] credits scroll offset
    public static short[] counters = new short[4];

    public static byte[][] bars = new byte[8][2];
    /**
     * Per drop: [0] is the delay before it appears, [1] its remaining life, [2] its x position.
     */
    public static short[][] drops = new short[15][3];

    public static boolean bonusPending = false;
    public static int pendingBonus = 0;
    public static byte hitsTaken = 0;
    public static boolean playerHurt = false;
	public static boolean invulnerable = false;

    public static byte recoveryTimer = 0;
    public static byte aimStep = -1;

    public static int comboCount3 = 0;

	public static int comboLimit = 0;

	public static boolean frozen = true;

	public static byte shakeLevel = 0;

    public static boolean bossActive = false;

	public static boolean dead = false;

	public static boolean flashActive = false;
	public static byte flashFrame = 0;

	public static byte lives = 0;
    // Remaining time, nine ticks per second
	public static int timeLeft = 0;

	public static short bonus = 0;
	public static byte[] digitBuffer = new byte[4];
	public static int score = 0;
	public static byte power = 2;
	public static byte killStreak = 0;
	public static int bankedScore = 0;
	public static int[][] fallingPositions = null;
	public static byte[][] fallingVelocities = null;
	public static byte[] fallingTypes = null;

	public static byte[] fallingDelays = null;

	public static byte fallingCount = 0;
	public static int messageId = -1;

	public static int[] statCounters = new int[7];

	public static byte difficulty = 0;
	public static byte levelIndex = 0;
	public static byte continues = 3;
	/**
	 * Continues left in this game. Copies continues once, at class initialisation, so it
	 * starts at 3; later changes to continues do not reach it.
	 */
	public static byte continuesLeft = continues;
	public static byte maxLevel = 0;

    /**
     * Kept in descending order; a new score is inserted above any equal entry.
     */
	public static int[] highScores = new int[10];
    /**
     * Three characters per entry, drawn from 'A' to 'Z', space and '0' to '9' by the name entry
     * screen.
     */
	public static char[][] highScoreNames = new char[10][3];

	public static byte[] levelData = null;

	public static short[][][] layerSegments = null;

	public static short[][] actionData = null;

	public static short[][] spriteTypes = null;

	public static short[][] scriptEntries = null;

	public static int layerSlot;

	public static int chunksLoaded;
	public static int scriptPos;

	public static short scriptWait = 0;

	public static int bonusTimer2 = 0;

	public static int countdown = 0;
	public static int cooldown = 0;
	public static byte powerLevel = 0;

	public static Sprite player = null;

	public static Sprite boss = null;
	public static Sprite background = null;

	public static Sprite cursor = null;
	public static int aimFixedX = 0;

	public static int aimFixedY = 0;
	public static short aimX = 0;
	public static short aimY = 0;
	public static Sprite focus = null;

	public static Sprite[] enemies = null;
	public static Sprite[] bullets = null;
	public static Sprite[] shots = null;
	public static Sprite[] blocks = null;

	public static Sprite[] blockDrops = null;

	public static Sprite[] obstacles = null;

	public static Sprite[] pickups = null;
  // Heads of the actor lists, one list per actor kind
	// Lists 0..6 hold active sprites, lists 7..13 the matching free sprites
	public static Sprite[] actorLists = null;

	public static byte[][] scriptBytes = null;

    public static short[][][] scriptRecords = null;

  // Enemy groups: id, remaining members and the leader
    public static short[] groupIds = null;
    public static byte[] groupSizes = null;

	public static Sprite[] groupLeaders = null;
  /**
   * Only the first groupCount entries of the group arrays are in use.
   */
	public static byte groupCount = 0;
	public static byte fadeLevel = 0;
	public static int bannerFirstLine = 0;
	public static byte bannerLine = 0;
	public static byte bannerLineCount = 0;
	public static int portraitAnim = -1;
	public static int portraitSet = -1;
	public static DataBlock portrait = new DataBlock(null);

	public static byte[][] exitTable = {{29, -1}, {36, -1}, {36, 51}, {36, 52}, {43, 52}, {43, 53}};

	public static byte[][] entranceTable = {{10, 0}, {11, 0}, {11, 1}, {11, 2}, {12, 2}, {12, 3}};

	public static Image[][] cachedImages = null;

	public static Animation[] cachedAnimations = null;

	public static Image[] cachedTilesets = null;
	public static Image[] cachedBufferImages = null;

	public static byte[][] cachedTilemaps = null;

	public static int[][] cachedOffsets = null;

	public static int[] tilesetIds = null;

	public static int[] tilemapIds = null;

	public static short[][][] cachedScriptRecords = null;

	public static byte[][] cachedScriptBytes = null;

    public static int opType;
    public static int opArg;
    public static int opFlags;

// PAK file open now (null before the first open)
	public static String currentPath;
// number of entries in the open PAK file
	public static int entryCount;
// entry offsets in the open PAK file
	public static int[] entryOffsets;
// header size of the open PAK file
	public static int headerSize;
// entry sizes in the open PAK file
	public static int[] entrySizes;

	public static byte[][] briefingLines = {{70, -1, 71}, {72, -1, 73}, {74, -1, 75}, {76, -1, 77}, {78, -1, 79}, {80, -1, 81},
			{82, -1, 83}, {84, -1, 85}, {86, -1, 87}, {88, -1, 89}, {90, -1, 91}, {92, -1, 93}, {94, -1, 95},
			{96, -1, 97}};

    public static byte[] frameSequence = {0, 1, 2, 3, 4};
    public static boolean musicOn = false;
// music volume (0..100)
    public static int musicLevel = 60;
    public static boolean sfxOn = false;
    /**
     * Sound effect volume (0..100), moved in steps of 30 between 0 and 90. sfxLevel / 30
     * selects one of four messages. The menus keep musicLevel equal to it and musicOn equal to
     * sfxOn.
     */
    public static int sfxLevel = 60;
    public static Player[] musicPlayers;
    public static Player[] sfxPlayers;
    public static int soundPriority;
    public static ByteArrayInputStream[] musicData;
    public static ByteArrayInputStream[] sfxStreams;
    /**
     * Final, so it can only be assigned once, in the static block below; its 10 bytes can still be
     * written.
     */
    public static final byte[] numText;
    public static int debugStep;
// where wrapText starts in the text
    public static int textPos;
// where the next page starts after wrapText(), 0 at the end of the text
    public static int nextTextPos;
    public static byte fontId;
    public static String subtitle;
    public static int focusState;
    public static boolean reopenDialog;
    private static boolean paintBlocked;
    public static byte[] inputState;
    public static byte[] inputBuffer;
    /**
     * Current screen state. -1, or any value without a case, makes renderFrame return after the
     * per-frame housekeeping.
     */
    public static byte screenState;
    public static boolean suspended;
    public static Random random;
    public static int lastRandom;
    public static long frameStart;
    public static long frameDelay;
    public static boolean painting;
    public static int viewWidth;
    public static int viewHeight;
    public static int tickCount;

    public static int lastTextHeight;

    private static final int TOTAL_MUSIC = 11;
    private static final int TOTAL_SFX = 4;

    static {
		musicData = null;
		sfxStreams = null;

		numText = new byte[10];
		debugStep = 0;
		textPos = 0;
		nextTextPos = 0;
		fontId = 0;
		subtitle = null;
		focusState = -1;
		reopenDialog = false;
		paintBlocked = true;
		inputState = new byte[10];
		inputBuffer = new byte[10];
		screenState = 0;
		suspended = false;
		random = null;
		lastRandom = 0;
		// Initial values are set here rather than at the declarations, so this block decides their
		// starting state.
		frameDelay = 66L;
		painting = false;
		tickCount = 0;
	}

	/**
	 * Frees per-level data. With fullUnload false, only paths, frame tables, level bytes and the
	 * actor lists are cleared; images, sprite pools, falling data and the main sprites stay for
	 * reuse.
	 */
	public static final void unloadLevel(boolean fullUnload) {
		groupIds = null;
		groupSizes = null;
		fadeLevel = 0;
		focus = null;

		if (groupLeaders != null) {
			for (int i = 0; i < groupLeaders.length; i++) {
				groupLeaders[i] = null;
			}
		}
		groupCount = 0;

		if (layerSegments != null) {
			for (int i = 0; i < layerSegments.length; i++) {
				// The null check on the row guards rows that were never filled, so a partly built
				// path table can still be cleared.
				for (int j = 0; layerSegments[i] != null && j < layerSegments[i].length; j++) {
					layerSegments[i][j] = null;
				}
				layerSegments[i] = null;
			}
		}
		layerSegments = null;

		if (spriteTypes != null) {
			for (int i = 0; i < spriteTypes.length; i++) {
				spriteTypes[i] = null;
			}
		}
		spriteTypes = null;

		if (scriptEntries != null) {
			for (int i = 0; i < scriptEntries.length; i++) {
				scriptEntries[i] = null;
			}
		}
		scriptEntries = null;

		if (actionData != null) {
			for (int i = 0; i < actionData.length; i++) {
				actionData[i] = null;
			}
		}
		actionData = null;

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
					sprite.drop = null;
					sprite.path = null;
					sprite.anim.animation = null;
					sprite.anim.frames = null;
					if (sprite.overlay != null) {
						sprite.overlay.animation = null;
						sprite.overlay.frames = null;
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
			fallingPositions = null;
			fallingVelocities = null;
			fallingTypes = null;
			fallingDelays = null;

			// From levelIndex 26 on, player, boss and background survive a full unload and keep
			// their animations; cursor is always released.
			if (levelIndex < 26) {
				releaseObject(player);
				player = null;
				releaseObject(boss);
				boss = null;
				releaseObject(background);
				background = null;
			}
			releaseObject(cursor);
			cursor = null;
			tilesetIds = null;
			tilemapIds = null;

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

			if (tileMaps != null) {
				for (int i = 0; i < tileMaps.length; i++) {
					tileMaps[i] = null;
				}
			}
			tileMaps = null;

			if (cameraOffsets != null) {
				for (int i = 0; i < cameraOffsets.length; i++) {
					cameraOffsets[i] = null;
				}
			}
			cameraOffsets = null;

			if (scriptBytes != null) {
				for (int i = 0; i < scriptBytes.length; i++) {
					scriptBytes[i] = null;
				}
			}
			scriptBytes = null;

			if (scriptRecords != null) {
				for (int i = 0; i < scriptRecords.length; i++) {
					for (int j = 0; scriptRecords[i] != null && j < scriptRecords[i].length; j++) {
						scriptRecords[i][j] = null;
					}
					scriptRecords[i] = null;
				}
			}
			scriptRecords = null;

			if (spriteImages != null) {
				// Assumes spriteImages has at least 49 rows. Rows 0 and 29 are always kept, and rows 2,
				// 3 and 25 are also kept from levelIndex 26 on. Only slot 0 of each row is
				// cleared.
				for (int i = 0; i < 49; i++) {
					if (i != 29 && i != 0 && spriteImages[i] != null && (levelIndex < 26
							|| (i != 2 && i != 3 && i != 25))) {
						for (int j = 0; j < 1; j++) {
							spriteImages[i][j] = null;
						}
					}
				}
			}

			if (animations != null) {
				for (int i = 0; i < animations.length; i++) {
					// Keeps entries 0 and 29 always, and 2, 3 and 4 from levelIndex 26 on. This
					// kept set differs from the spriteImages set above, which uses 25 where this uses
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
			if (shots != null) releaseObjects(shots, 40);
			if (blocks != null) releaseObjects(blocks, 16);
			if (blockDrops != null) releaseObjects(blockDrops, 6);
			if (obstacles != null) releaseObjects(obstacles, 10);
			if (pickups != null) releaseObjects(pickups, 10);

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
	 * Releases the sprite's animations and drops its references. Afterwards anim is null, so a
	 * second call on the same sprite throws NullPointerException at the anim access. Null input
	 * is ignored.
	 */
	public static final void releaseObject(Sprite sprite) {
		if (sprite == null) {
			return;
		}
		if (sprite.anim.animation != null) {
			sprite.anim.animation.release();
		}
		if (sprite.overlay != null) {
			if (sprite.overlay.animation != null) {
				sprite.overlay.animation.release();
			}
			sprite.overlay.animation = null;
			sprite.overlay.frames = null;
		}
		sprite.anim.animation = null;
		sprite.anim.table = null;
		sprite.anim.frames = null;
		sprite.anim = null;
		sprite.drop = null;
		sprite.path = null;
	}

	public static final void releaseObjects(Sprite[] pool, int count) {
		if (pool == null) {
			return;
		}

		// A null slot ends the scan, so sprites after a gap are not released. Each released slot
		// is set to null, so running this again on the same pool stops at once.
		for (int i = 0; i < count && pool[i] != null; i++) {
			pool[i].anim.table = null;
			pool[i].anim.frames = null;
			pool[i].anim = null;
			if (pool[i].overlay != null) {
				pool[i].overlay.table = null;
				pool[i].overlay.frames = null;
				pool[i].overlay = null;
			}
			// Cleared again whether or not an overlay existed, so overlay is always null after this
			// point.
			pool[i].overlay = null;
			pool[i].link = null;
			pool[i].tag = null;
			pool[i].states = null;
			pool[i].layerInfo = null;
			pool[i].aux = null;
			pool[i].shape = null;
			pool[i].data = null;
			pool[i].extra = null;
			pool[i].drop = null;
			pool[i].path = null;
			pool[i] = null;
		}
	}

	/** Horizontal overlap of the first overlapping box pair (first sprite's boxes with flag 0), or 0. */
	public static final int collisionDepth(Sprite first, Sprite second) {
		for (int i = 0; i < first.boxCount; i++) {
			if (first.boxes[i][4] == 0) {
				for (int j = 0; j < second.boxCount; j++) {
					int dx = first.boxes[i][0] - second.boxes[j][0];
					int sumW = first.boxes[i][2] + second.boxes[j][2];
					if (Math.abs(dx) < sumW) {
						int dy = first.boxes[i][1] - second.boxes[j][1];
						int sumH = first.boxes[i][3] + second.boxes[j][3];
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
    public static final boolean overlapsTrigger(Sprite first, Sprite second) {
        for (int i = 0; i < first.boxCount; i++) {
            for (int j = 0; j < second.boxCount; j++) {
                if (second.boxes[j][4] != 0) {
                    int dx = (first.boxes[i][0]
                            - second.boxes[j][0]);
                    int sumW = (first.boxes[i][2]
                            + second.boxes[j][2]);
                    if (Math.abs(dx) < sumW) {
                        int dy = (first.boxes[i][1]
                                - second.boxes[j][1]);
                        int sumH = (first.boxes[i][3]
                                + second.boxes[j][3]);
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
    public static final boolean overlapsHitboxes(Sprite first, Sprite second) {
        for (int i = 0; i < first.hitBoxCount; i++) {
            for (int j = 0; j < second.hitBoxCount; j++) {
                int dx = first.hitBoxes[i][0] - second.hitBoxes[j][0];
                int sumW = first.hitBoxes[i][2] + second.hitBoxes[j][2];
                if (Math.abs(dx) < sumW) {
                    int dy = first.hitBoxes[i][1] - second.hitBoxes[j][1];
                    int sumH = first.hitBoxes[i][3] + second.hitBoxes[j][3];
                    if (Math.abs(dy) < sumH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Overlap of the first sprite's boxes with the second sprite's hitboxes. */
    public static final boolean overlapsHitboxToBox(Sprite first, Sprite second) {
        for (int i = 0; i < first.boxCount; i++) {
            for (int j = 0; j < second.hitBoxCount; j++) {
                int dx = first.boxes[i][0] - second.hitBoxes[j][0];
                int sumW = first.boxes[i][2] + second.hitBoxes[j][2];
                if (Math.abs(dx) < sumW) {
                    int dy = first.boxes[i][1] - second.hitBoxes[j][1];
                    int sumH = first.boxes[i][3] + second.hitBoxes[j][3];
                    if (Math.abs(dy) < sumH) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


  /**
   * Runs once per frame: the flash sequence first, then collisions among the actor lists unless
   * frozen.
   */
  public static final void updateCollisions() {
    if (flashActive) {
      int step;
      // step is flashFrame capped at 20, so each stage below with a ">=" threshold fires again on
      // every later frame until the flash ends. step == 18 matches only on frame 18.
      if ((step = flashFrame > 20 ? 20 : flashFrame) >= 20 && !frozen) {
        for (Sprite actor = actorLists[3]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && !actor.linkBroken
              && (actor.prev == null || actor.x != actor.prev.x)) {
            breakBlock(actor, true, false, false);
          }
        }
        // The flash hits obstacles only while flashFrame is below 40.
        if (flashFrame < 40) {
          for (Sprite actor = actorLists[6]; actor != null; actor = actor.next) {
            resolveContact(actor, null, true);
          }
        }
      }
      if (step == 18) {
        shakeLevel = 14;
      }
      if (step >= 15 && !frozen) {
        for (Sprite actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 14 && !frozen) {
        for (Sprite actor = actorLists[4]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x2000) == 0) {
            destroyEnemy(actor);
          }
        }
      }
      if (step >= 13 && !frozen) {
        for (Sprite actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && (actor.flags & 2) != 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 11 && !frozen) {
        for (Sprite actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && (actor.flags & 0x100) != 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 9 && !frozen && flashFrame <= 18) {
        byte size;
        // size is flashFrame capped at 13. The half-width 65 * (size - 8) / 5 grows from 13 at
        // frame 9 to 65 from frame 13, where it spans the full 130 pixels.
        if ((size = flashFrame) > 13) {
          size = 13;
        }
        graphics.setColor(16777215);
        graphics.setStrokeStyle(0);
        // Frames 10, 11, 13 and 16 fill a solid rectangle. The other frames draw every second
        // line, offset by the frame's parity.
        if (flashFrame != 10 && flashFrame != 11 && flashFrame != 13 && flashFrame != 16) {
          // step is reused as the line counter and ends at 110, which still passes the step >= 1
          // test below, so the flash background is drawn on these frames too.
          for (step = 0; step < 110; step += 2) {
            graphics.drawLine(65 - 65 * (size - 8) / 5, 10 + step + flashFrame % 2, 65 + 65 * (size - 8) / 5,
                10 + step + flashFrame % 2);
          }
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(65 - 65 * (size - 8) / 5, 10, 130 * (size - 8) / 5, 95 + 15 * (size - 8) / 5);
        }
      }
      if (step >= 1) {
        drawBars();
        tickDrops();
        if (!frozen) {
          for (Sprite actor = actorLists[1]; actor != null; actor = actor.next) {
            if ((actor.flags & 0x2000) == 0) {
              destroy(actor, 9);
            }
          }
        }
      } else {
        // Step 0 is the first flash frame. A partner of the player carrying bit 0x40 is let go and
        // the flash bars and drops are set up.
        if (player.partner != null && (player.partner.flags & 0x40) != 0) {
          player.partner.reset();
          player.partner = null;
        }
        initBarsAndDrops();
      }
      // The flash runs for frames 0 through 60 and then switches itself off.
      flashFrame++;
      if (flashFrame > 60) {
        flashFrame = 0;
        flashActive = false;
      }
    }
    // While frozen, only the flash drawing and the shake run; every other collision is skipped.
    if (frozen) {
      return;
    }
    for (Sprite actor = actorLists[0]; actor != null; actor = actor.next) {
      int handled = 0;
      if ((actor.flags & 0x200000) != 0) {
        if ((actor.flags & 0x2000) != 0 && (actor.flags & 2) != 0 && overlapsHitboxToBox(actor, player)) {
          hurtPlayer(1);
        }
        if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x400) == 0 && (actor.flags & 0x100) == 0 && (actor.flags & 0x800000) == 0
            && actor != player.partner && overlapsTrigger(player, actor)) {
          if ((actor.flags & 2) != 0) {
            actor.setState(actor.states[2]);
          } else {
            hit(actor, true);
          }
          hurtPlayer(1);
        } else {
          if ((actor.flags & 0x2000) == 0 && actor != player.partner && overlapsHitboxToBox(player, actor)) {
            hit(actor, true);
          }
          if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x800000) == 0
              && ((actor.flags & 2) == 0 || actor.state == actor.states[0] && (actor.flags & 0x800) == 0)) {
            for (Sprite shot = actorLists[2]; shot != null; shot = shot.next) {
              if ((shot.flags & 0x2000) == 0 && overlapsHitboxToBox(shot, actor)) {
                // A shot whose moveX equals 768000 also calls advanceCombo. The same test is
                // repeated at every shot check.
                if (shot.moveX == 768000) {
                  advanceCombo();
                }
                // The shot's energy is taken from the target. A killing shot is hidden and ends
                // the scan. A shot that doesn't kill plays animation 20, and later shots can still
                // hit this frame.
                actor.energy -= shot.energy;
                if (actor.energy <= 0) {
                  hit(actor, false);
                  destroy(shot, -1);
                  // handled = 1 skips every pairwise check below for this actor.
                  handled = 1;
                  break;
                }
                destroy(shot, 20);
              }
            }
          }
          if (handled != 1) {
            Sprite other = actorLists[0];
            // This loop scans the other list-0 actors. It exits through the break below as soon as
            // a landing is handled, so the checks against lists 1, 4, 3 and 6 after it run once,
            // and only when the scan ends with no landing.
            while (true) {
              if (other != null) {
                // A finished actor knocks down live ones when it has bit 2 or 0x800000, when the
                // other has 0x4000, or when both share a groupId.
                if ((actor.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
                  if ((actor.flags & 0x800002) != 0 || (other.flags & 0x4000) != 0 || other.groupId == actor.groupId) {
                    if ((other.flags & 0x100) != 0 && other.partner != null && (other.partner.flags & 2) != 0
                        && overlapsHitboxToBox(actor, other.partner)) {
                      hit(other = other.next, false);
                      if (shakeLevel <= 3) {
                        shakeLevel = 6;
                      }
                    } else if (overlapsHitboxToBox(actor, other)) {
                      if ((other.flags & 2) != 0) {
                        if ((other.flags & 0x400000) == 0) {
                          if (other.partner != null) {
                            other.partner.partner = null;
                            other.partner = null;
                          }
                          other.setState(other.states[3]);
                        } else {
                          hit(other, false);
                          if (shakeLevel <= 3) {
                            shakeLevel = 6;
                          }
                        }
                      } else {
                        // Setting 0x4000 before hit makes defeat take the chained branch, which
                        // keeps the combo instead of resetting it.
                        other.flags |= 0x4000;
                        hit(other, false);
                        if (shakeLevel <= 3) {
                          shakeLevel = 6;
                        }
                      }
                    }
                  }
                  other = other.next;
                  continue;
                }
                if ((actor.flags & 0x2000) != 0 || actor == other || (other.flags & 0x2000) != 0 || actor == player.partner) {
                  other = other.next;
                  continue;
                }
                // A live actor with bits 2 and 0x800 but not 0x800000 stops when it lands on
                // another, takes 0x4000 and plays animation 2.
                if ((actor.flags & 2) != 0 && (actor.flags & 0x800) != 0 && (actor.flags & 0x800000) == 0) {
                  if (!overlapsTrigger(other, actor)) {
                    other = other.next;
                    continue;
                  }
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  if (actor.partner != null) {
                    actor.partner.partner = null;
                    actor.partner = null;
                  }
                  actor.flags |= 0x4000;
                  actor.setState(actor.states[2]);
                  showMessage(32);
                  handled = 1;
                } else {
                  // An actor with 0x800000 that lands on another is stopped and defeated, keeping
                  // its own 0x4000 bit.
                  if ((actor.flags & 0x800000) == 0 || !overlapsTrigger(other, actor)) {
                    other = other.next;
                    continue;
                  }
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  defeat(actor, actor.flags & 0x4000, false);
                  if (shakeLevel <= 3) {
                    shakeLevel = 6;
                  }
                  showMessage(31);
                  handled = 1;
                }
              }
              if (handled == 1) {
                break;
              }
              for (Sprite target = actorLists[1]; target != null; target = target.next) {
                if ((target.flags & 0x2000) == 0) {
                  // When a 0x800000 actor other than the player's partner overlaps a list-1 actor,
                  // a scripted target makes the actor be hit. An unscripted target is hidden, and
                  // a bit-2 actor is also defeated with 0x4000.
                  if ((actor.flags & 0x800000) != 0 && player.partner != actor && overlapsHitboxToBox(target, actor)) {
                    if (target.script != null) {
                      hit(actor, false);
                      destroy(target, 9);
                    } else {
                      if ((actor.flags & 2) != 0) {
                        actor.moveX = 0;
                        actor.idle = true;
                        defeat(actor, 16384, false);
                      }
                      destroy(target, -1);
                    }
                  } else if ((actor.flags & 0x2000) != 0 && overlapsHitboxes(actor, target)) {
                    destroy(target, -1);
                  }
                }
              }
              for (Sprite target = actorLists[4]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) != 0 && overlapsHitboxToBox(actor, target)) {
                  destroyEnemy(target);
                }
              }
              for (Sprite target = actorLists[3]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) != 0 && overlapsHitboxToBox(actor, target)) {
                  breakBlock(target, false, true, false);
                }
                if ((actor.flags & 0x800000) != 0 && (actor.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0
                    && overlapsTrigger(target, actor)) {
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  defeat(actor, actor.flags & 0x4000, false);
                  breakBlock(target, true, true, false);
                }
              }
              for (Sprite target = actorLists[6]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x800000) != 0) {
                  resolveContact(target, actor, true);
                }
              }
              break;
            }
          }
        }
      }
    }
    for (Sprite actor = actorLists[1]; actor != null; actor = actor.next) {
      if ((actor.flags & 0x2000) == 0) {
        for (Sprite shot = actorLists[2]; shot != null; shot = shot.next) {
          if ((shot.flags & 0x2000) == 0 && overlapsHitboxes(actor, shot)) {
            if (shot.moveX == 768000) {
              advanceCombo();
            }
            if (actor.script != null) {
              actor.energy -= shot.energy;
              if (actor.energy <= 0) {
                destroy(actor, 9);
              }
            } else {
              destroy(actor, -1);
            }
            destroy(shot, -1);
          }
        }
      }
    }
    for (Sprite actor = actorLists[4]; actor != null; actor = actor.next) {
      if (overlapsHitboxToBox(player, actor)) {
        destroyEnemy(actor);
      }
    }
    for (Sprite actor = actorLists[1]; actor != null; actor = actor.next) {
      if ((actor.flags & 0x2000) == 0 && overlapsHitboxToBox(actor, player)) {
        destroy(actor, 21);
        hurtPlayer(1);
      }
    }
    for (Sprite actor = actorLists[4]; actor != null; actor = actor.next) {
      for (Sprite shot = actorLists[2]; shot != null; shot = shot.next) {
        if (actor != player.partner && overlapsHitboxToBox(shot, actor)) {
          if (shot.moveX == 768000) {
            advanceCombo();
          }
          actor.energy -= shot.energy;
          if (actor.energy > 0) {
            destroy(shot, 20);
          } else {
            destroyEnemy(actor);
            destroy(shot, -1);
          }
        }
      }
    }
    for (Sprite actor = actorLists[6]; actor != null; actor = actor.next) {
      for (Sprite shot = actorLists[2]; shot != null; shot = shot.next) {
        if ((shot.flags & 0x2000) == 0) {
          resolveContact(actor, shot, false);
        }
      }
      int push;
      if ((push = collisionDepth(actor, player)) != 0) {
        // Only an obstacle whose own speedY is negative hurts the player, or, when it has a
        // partner, one whose partner's speedY is negative.
        if (actor.partner == null && actor.speedY < 0 || actor.partner != null && actor.partner.speedY < 0) {
          hurtPlayer(1);
          if (shakeLevel <= 6) {
            shakeLevel = 9;
          }
        }
        // collisionDepth's result is shifted left 8 to match the units of x, so a push of 3 moves the
        // player by 768.
        player.x -= push << 8;
      }
    }
    // Only the first touched block column is handled per frame
    Sprite actor = actorLists[3];
    while (actor != null) {
      // Only column tops are tested, so each column is touched at most once per frame.
      if ((actor.flags & 0x200000) == 0 || (actor.flags & 0x2000) != 0 || actor.prev != null && actor.prev.x == actor.x || !overlapsHitboxToBox(player, actor)) {
        actor = actor.next;
        continue;
      }
      // Blocks from sprite sheet 8 never break; they only play animation 2.
      if (actor.anim.animation == animations[8]) {
        actor.anim.play(2);
      } else {
        int intact = 0;
        for (Sprite other = actor; other != null && other.x == actor.x; other = other.next) {
          if ((other.anim.animIndex - 1) % 3 != 2) {
            intact++;
          }
        }
        // Touching a column that still has three or more blocks below stage 2 also hurts the
        // player.
        if (intact >= 3) {
          hurtPlayer(1);
        }
        breakBlock(actor, true, false, true);
      }
      break;
    }
    for (Sprite other = actorLists[3]; other != null; other = other.next) {
      if ((other.flags & 0x200000) != 0 && (other.flags & 0x2000) == 0 && other.anim.animation != animations[8]) {
        for (Sprite target = actorLists[2]; target != null; target = target.next) {
          if ((target.flags & 0x2000) == 0 && overlapsHitboxToBox(target, other)) {
            if (target.moveX == 768000) {
              advanceCombo();
            }
            destroy(target, 20);
            other.energy -= target.energy;
            breakBlock(other, false, true, false);
          }
        }
      }
    }
    for (Sprite other = actorLists[5]; other != null; other = other.next) {
      if (!other.hidden && overlapsHitboxToBox(other, player) && other.script != null) {
        triggerSpecial(other);
      }
    }
  }

  // Animation -1 hides the actor instead of playing an explosion
  public static final void destroy(Sprite actor, int animation) {
    actor.moveX = 0;
    actor.moveY = 0;
    actor.idle = true;
    // Bit 0x2000 marks the actor finished, and most collision checks skip actors that carry it.
    actor.flags |= 0x2000;
    actor.flags &= ~0x200;
    actor.script = null;
    actor.scriptData = null;
    if (animation != -1) {
      actor.anim.animation = animations[1];
      actor.anim.play(animation);
      return;
    }
    actor.anim.done = true;
  }

  public static final void defeat(Sprite actor, int extraFlags, boolean quiet) {
    if ((actor.flags & 0x800) != 0) {
      actor.flags &= ~0x800;
      actor.moveX = 0;
      actor.moveY = 0;
      actor.idle = true;
    }
    int deathAnim;
    // With 0x4000 the defeat counts toward the group combo. Without it the combo resets to 0 and
    // the whole group entry is dropped.
    if ((extraFlags & 0x4000) != 0) {
      deathAnim = randomRange(14, 17);
      if (shakeLevel <= 3) {
        shakeLevel = 6;
      }
      if (actor.groupId >= 0) {
        int index;
        for (index = 0; index < groupCount && groupIds[index] != actor.groupId; index++) {}
        if (index < groupCount) {
          if (actor != groupLeaders[index]) {
            // Last member of the group: award the combo bonus and drop the group
            if (groupSizes[index] <= 1) {
              // With combo 2 this shows bonus 2, shows message 36 and adds 2000. The shown bonus
              // caps at 3, the message at 38 and the multiplier at 5, and combo 0 adds nothing.
              addFallingBonus(3 < killStreak ? 3 : killStreak, actor.screenX, actor.screenY);
              showMessage(34 + (4 < killStreak ? 4 : killStreak));
              score += 1000 * (killStreak < 5 ? killStreak : 5);
              statCounters[2]++;
              killStreak++;
              groupLeaders[index] = null;
              // Group entries stay packed at the front of the arrays, so a removal shifts every
              // later entry down by one.
              for (int k = index; k < groupCount - 1; k++) {
                groupIds[k] = groupIds[k + 1];
                groupSizes[k] = groupSizes[k + 1];
                groupLeaders[k] = groupLeaders[k + 1];
              }
              groupCount--;
            }
          } else {
            groupLeaders[index] = null;
          }
          groupSizes[index]--;
        }
      }
    } else {
      deathAnim = randomRange(9, 14);
      killStreak = 0;
      if (actor.groupId >= 0) {
        int index;
        for (index = 0; index < groupCount && groupIds[index] != actor.groupId; index++) {}
        if (index < groupCount) {
          groupLeaders[index] = null;
          for (int k = index; k < groupCount - 1; k++) {
            groupIds[k] = groupIds[k + 1];
            groupSizes[k] = groupSizes[k + 1];
            groupLeaders[k] = groupLeaders[k + 1];
          }
          groupCount--;
        }
      }
    }
    actor.anim.animation = animations[1];
    actor.anim.play(deathAnim);
    actor.flags |= extraFlags | 0x2000;
    if (player.partner == actor) {
      player.partner = null;
      actor.partner = null;
    }
    // Any of bits 0x01, 0x08 or 0x20 counts the defeat in statCounters[5].
    if ((actor.flags & 0x29) != 0) {
      statCounters[5]++;
    }
    if (quiet) {
      return;
    }
    if ((actor.flags & 2) == 0) {
      addScore(spriteTypes[actor.typeIndex][7]);
    }
    if (actor.drop != null) {
      // A grouped actor whose drop sharesGroup accepts loses the drop without showing it.
      if (actor.groupId >= 0 && sharesGroup(actor)) {
        actor.drop = null;
        return;
      }
      actor.drop.x = actor.x;
      actor.drop.y = actor.y;
      if ((actor.flags & 0x400) != 0) {
        // For actors with bit 0x400, the drop is shifted by the difference between the current
        // layer's column 6 and the actor's own.
        actor.drop.x += cameraOffsets[activeLayer][6] - actor.layerInfo[6];
      }
      actor.drop.hidden = false;
      if (actor.drop.script == null) {
        // A drop without a script is launched with speedY -160 and a timer of 25. Bit 0x400
        // doubles its sideways speed to -320.
        actor.drop.timer = 25;
        if ((actor.flags & 0x400) != 0) {
          actor.drop.speedX = -320;
        } else {
          actor.drop.speedX = -160;
        }
        actor.drop.speedY = -160;
      }
      actor.drop = null;
    }
  }

  public static final void hit(Sprite actor, boolean quiet) {
    if ((actor.flags & 0x400000) != 0) {
      Sprite partner;
      (partner = actor.partner).reset();
      removeFromList(0, partner);
      addToList(7, partner);
      actor.partner = null;
      partner.partner = null;
      defeat(actor, actor.flags & 0x4000, quiet);
      return;
    }
    // An actor with bit 2 survives. Its partner link is cut, and in animation 0 it switches to
    // animation 1; in any other animation nothing more happens.
    if ((actor.flags & 2) != 0) {
      if (actor.partner != null) {
        actor.partner.partner = null;
        actor.partner = null;
      }
      if (actor.state == actor.states[0]) {
        actor.setState(actor.states[1]);
        return;
      }
    } else {
      // An actor with bit 0x100 also survives. It must have a partner, which loses 0x400000 and
      // gains 0x800.
      if ((actor.flags & 0x100) != 0) {
        Sprite partner = actor.partner;
        actor.reset();
        partner.flags &= ~0x400000;
        partner.flags |= 0x800;
        actor.partner = null;
        partner.partner = null;
        return;
      }
      defeat(actor, actor.flags & 0x4000, quiet);
    }
  }

  public static final void breakBlock(Sprite block, boolean force, boolean chain, boolean byPlayer) {
    if (block.anim.animation == animations[8]) {
      return;
    }
    if (block.energy > 0 && !force) {
      // An unforced hit on a block with energy left only moves stage 0 to stage 1. A block already
      // at stage 1 or 2 is left alone.
      if ((block.anim.animIndex - 1) % 3 == 0) {
        block.anim.play(block.anim.animIndex + 1);
        return;
      }
    } else {
      if (byPlayer && vibrationOn) {
        vibrate(500);
      }
      Sprite top;
      for (top = block; top.prev != null && top.prev.x == top.x; top = top.prev) {}
      // Bit 0x80 of the column top's dropInfo marks drops not yet spawned. Clearing it first stops
      // them spawning twice. The top's moveX is passed as the drop type.
      if ((top.dropInfo & 0x80) > 0 && top.moveX > 0) {
        top.dropInfo &= ~0x80;
        int drops;
        // The rest of dropInfo picks the drop count: 0 or less gives 1, 1–2 give 2, 3–4 give 3,
        // and 5 or more give 4.
        if (top.dropInfo < 1) {
          drops = 1;
        } else if (top.dropInfo < 3) {
          drops = 2;
        } else if (top.dropInfo < 5) {
          drops = 3;
        } else {
          drops = 4;
        }
        spawnDrops(top, top.moveX, drops);
      }
      if ((block.anim.animIndex - 1) % 3 != 2) {
        // Block animations come in runs of three, and (animIndex - 1) % 3 gives the stage 0, 1 or
        // 2. This jumps to stage 2: animIndex 4 (stage 0) and 5 (stage 1) both play 6.
        block.anim.play(block.anim.animIndex + 2 - (block.anim.animIndex - 1) % 3);
      }
      // Blocks in one column sit next to each other in the list with equal x, and the first is the
      // top. An unforced break below the top marks only this block finished. Otherwise the block
      // beneath is broken too and the column is counted.
      if (block.prev != null && block.prev.x == block.x && !force) {
        block.flags |= 0x2000;
      } else {
        if (block.next != null && block.x == block.next.x) {
          if ((block.next.anim.animIndex - 1) % 3 != 2) {
            block.next.flags |= 0x2000;
            block.next.energy = 0;
            block.next.anim.play(block.next.anim.animIndex + 2 - (block.next.anim.animIndex - 1) % 3);
          }
          block.next.linkBroken = true;
          int count = 0;
          Sprite last = block;
          while (last.next != null && last.next.x == last.x) {
            last = last.next;
            count++;
          }
          // count is the number of blocks below this one in the column. More than 2 raises the
          // shake to 9, and 1 or 2 raise it to 6.
          if (count > 2 && shakeLevel <= 6) {
            shakeLevel = 9;
          } else if (count >= 1 && shakeLevel <= 3) {
            shakeLevel = 6;
          }
          // The chain message shows only when that count equals dropInfo without bit 0x80.
          if (chain && count == (block.dropInfo & ~0x80)) {
            showMessage(34);
          }
        }
        if (block.prev != null && block.prev.x == block.x) {
          block.flags |= 0x2000;
        }
      }
      if (block.partner != null) {
        if ((block.partner.flags & 2) != 0) {
          block.partner.setState(block.partner.states[1]);
        } else {
          defeat(block.partner, block.flags & 0x4000, false);
        }
        block.partner.partner = null;
        block.partner = null;
      }
      addScore(spriteTypes[block.typeIndex][7]);
      if (block.drop != null && !byPlayer) {
        block.drop.x = block.x;
        if ((block.flags & 0x400) != 0) {
          block.drop.x += cameraOffsets[activeLayer][6] - block.layerInfo[6];
        }
        block.drop.y = block.y;
        block.drop.hidden = false;
        if (block.drop.script == null) {
          block.drop.speedY = -160;
          block.drop.speedX = -320;
          block.drop.timer = 25;
        }
        block.drop = null;
      }
    }
  }

  public static final void spawnDrops(Sprite source, int type, int count) {
    Sprite owner = spawnSprite(spriteTypes[type][4]);
    for (int k = 0; k < count; k++) {
      Sprite dropped;
      // When activateActor returns null, that drop is skipped, so fewer than count may appear.
      if ((dropped = activateActor(4)) != null) {
        dropped.configure(type, source.x - (cameraOffsets[cameraOffsets.length - 1][6] - cameraOffsets[activeLayer][6]), source.y - 768, -1, false);
        dropped.speedY = randomRange(80, 120);
        dropped.flags |= 0x40;
        dropped.anim.frame += randomRange(0, dropped.anim.lastFrame - dropped.anim.firstFrame - 1);
        // Drops are spaced 10 pixels apart (2560 units per step of k). They are raised 768 units,
        // then by a random whole-pixel amount and 5 more.
        dropped.x += 10 * k << 8;
        dropped.y -= (randomRange(0, 2) << 8) + 5;
        dropped.drop = owner;
      }
    }
  }

  public static final void destroyEnemy(Sprite enemy) {
    enemy.anim.play(3);
    enemy.flags |= 0x2000;
    enemy.moveX = 0;
    enemy.idle = true;
    addScore(spriteTypes[enemy.typeIndex][7]);
    if (enemy.drop != null) {
      // The drop link is always cleared. The drop itself is deactivated only when it is not a
      // group drop.
      if (!sharesGroup(enemy)) {
        enemy.drop.active = false;
        enemy.drop.anim.done = true;
      }
      enemy.drop = null;
    }
  }

  public static final void hurtPlayer(int damage) {
    // While invulnerable the hit is ignored entirely, and hitsTaken does not change.
    if (!invulnerable) {
      hitsTaken++;
      playerHurt = true;
      if (hitsTaken == 1) {
        // Shake is only raised, never lowered, so a stronger shake already running is not cut
        // short. Successive hits escalate it from 6 to 9 to 14.
        if (shakeLevel <= 3) {
          shakeLevel = 6;
        }
      } else if (hitsTaken == 2) {
        if (shakeLevel <= 6) {
          shakeLevel = 9;
        }
      } else if (shakeLevel <= 11) {
        shakeLevel = 14;
      }
      if (hitsTaken < 2) {
        playSound(1, 1, 100, 1);
      } else {
        playSound(0, 1, 100, 2);
      }
      // Damage above 1 costs 2 energy; anything else costs 1.
      loseEnergy(damage > 1 ? 2 : 1);
      showMessage(25);
      updateHud();
    }
  }

	public static final void advanceCombo() {
		// Does nothing unless countdown is positive. bonusTimer2 never exceeds 4.
		if (countdown > 0) {
			countdown--;
			bonusTimer2++;
			if (bonusTimer2 > 4) {
				bonusTimer2 = 4;
			}
			cooldown = 0;
		}
	}

	/**
	 * Applies one contact between target and other. A null other means damage with no source: a
	 * fixed 10 points, ignored while target is in states[3] or states[4].
	 */
	public static final void resolveContact(Sprite target, Sprite other, boolean byActor) {
		// This branch covers a non-null other with no direct overlap. It only counts hits or
		// releases the unit and never changes energy. Direct overlaps and a null other fall to the
		// else branch.
		if (other != null && (byActor || !overlapsHitboxToBox(other, target)) && (!byActor || !overlapsHitboxes(other, target))) {
			if (!byActor && overlapsTrigger(other, target) || byActor && overlapsHitboxToBox(target, other)) {
				if (!byActor) {
					if (other.moveX == 768000) {
						advanceCombo();
					}

					destroy(other, 20);
					++target.hits;
					// every third hit marks the target
					if (target.hits == 3) {
						target.hits = 0;
						target.flags |= 0x2000000;
						return;
					}
				} else {
					defeat(other, other.flags & 0x4000, false);
				}
			}
		} else {
			if (other != null) {
				if (!byActor && other.moveX == 768000) {
					advanceCombo();
				}

				if (!byActor) {
					destroy(other, 20);
				} else {
					defeat(other, other.flags & 0x4000, false);
				}
			} else if (target.state == target.states[3] || target.state == target.states[4]) {
				return;
			}

			if ((target.flags & 0x1000000) == 0) {
				// Bit 0x4000 blocks damage. Spawns with flag bit 2 get it in runScript, and a
				// heavy hit sets it below.
				if ((target.flags & 0x1000) != 0 && (target.flags & 0x4000) == 0) {
					if (other != null) {
						target.energy -= other.energy;
					} else {
						target.energy -= 10;
					}
				}

				if (target.energy <= 0) {
					// Each lost life refills energy from spriteTypes[typeIndex][6].
					target.energy = spriteTypes[target.typeIndex][6];

					// flags bits 26..29 count the remaining lives: move the set bit up by one
					int bit;
					for (bit = 26; bit < 30 && (target.flags & 1 << bit) == 0; ++bit) {
					}

					if (bit < 30) {
						target.flags &= ~(1 << bit);
						if (bit + 1 < 30) {
							target.flags |= 1 << bit + 1;
						}
					}

					// Mask 0x3c000000 is bits 26..29. Example: a target with only bit 29 set loses
					// it and gets no replacement, so the mask is zero and the target enters
					// states[3].
					if ((target.flags & 0x3c000000) == 0) {
						target.setState(target.states[3]);
						addScore(spriteTypes[target.typeIndex][7] * 100);
						if (shakeLevel <= 6) {
							shakeLevel = 9;
						}

						if (spriteTypes[target.typeIndex][4] == 1) {
							target.anim.play(target.frameData[1]);
							return;
						}
						return;
					}

					for (bit = 26; bit < 30 && (target.flags & 1 << bit) == 0; ++bit) {
					}

					// After a shift the set bit is 27..29, so bit is 1..3 here and picks the frame
					// after groupId.
					bit -= 26;
					if (spriteTypes[target.typeIndex][4] == 1) {
						target.frameData[0] = (short) bit;
					}

					if (bit < 4) {
						target.anim.setFrame(target.groupId + bit);
					}
					return;
				}

				if ((target.flags & 0x1000) != 0 && (target.flags & 0x4000) == 0) {
					// A target with a states[1] switches to it and keeps its old state in mode. In
					// that case 0x4000 is not set.
					if (target.states[1] != -1) {
						target.mode = target.state;
						target.setState(target.states[1]);
						return;
					}

					// Hits from an other with energy 3 or less leave the target open to damage.
					// Stronger or sourceless hits set 0x4000.
					if (other == null || other != null && other.energy > 3) {
						target.flags |= 0x4000;
					}

					if (spriteTypes[target.typeIndex][4] == 1) {
						target.anim.play(spriteTypes[target.typeIndex][3]);
					} else {
						target.overlay.play(spriteTypes[target.typeIndex][3]);
					}

					target.delay = 4;
					return;
				}
			}
		}
	}

	public static final void triggerSpecial(Sprite pickup) {
		pickup.active = false;
		pickup.anim.done = true;
		switch (spriteTypes[pickup.typeIndex][6]) {
			case 1: {
				showMessage(27);
				addLife();
				break;
			}
			case 2: {
				showMessage(28);
				stopAllSounds();
				playMusic(10, 1, 100);
				increasePower();
				break;
			}
			case 3: {
				showMessage(26);
				addScore(spriteTypes[pickup.typeIndex][7]);
				break;
			}
			default:
		}
	}

	public static final boolean sharesGroup(Sprite obj) {
		// Walks both directions of the list obj is in and ignores obj itself. A null drop
		// matches any other sprite whose drop is also null.
		for (Sprite node = obj.prev; node != null; node = node.prev) {
			if (node.drop == obj.drop) {
				return true;
			}
		}

		for (Sprite node = obj.next; node != null; node = node.next) {
			if (node.drop == obj.drop) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the other members lose their drop; obj.drop is left as it was.
	 */
	public static final void clearGroup(Sprite obj) {
		for (Sprite node = obj.prev; node != null; node = node.prev) {
			if (node.drop == obj.drop) {
				node.drop = null;
			}
		}

		for (Sprite node = obj.next; node != null; node = node.next) {
			if (node.drop == obj.drop) {
				node.drop = null;
			}
		}
	}

	public static final void drawLayerStrip(int layer, int x, int y) {
		// Layers without tile data are drawn as repeating image bands.
		if (tileMaps[layer] == null) {
			drawHorizontalBand(layer, x, y);
		} else {
			drawWrappedBand(layer, x, y);
		}
	}

	public static final void drawHorizontalBand(int layer, int baseX, int y) {
		int[] layerState = cameraOffsets[layer];
		int segment = layerState[10];
		// Path lengths are in 10-pixel cells. Example: a length of 4 gives a 40-pixel segment.
		int segmentWidth = layerSegments[layer][segment][1] * 10;
		int segmentStart = 0;
		if (segment != 0) {
			segmentStart = layerSegments[layer][segment - 1][2] * 10;
		}

		int srcX = (layerState[0] - segmentStart) % segmentWidth;
		int drawn = 0;

		// repeat the segment image until the 130 pixel strip is covered
		while (drawn < 130) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT. Example: width 40 and srcX 15 draw 25,
			// 40, 40 and 40 pixels, which is 145 and covers 130.
			graphics.drawRegion(images[layer], srcX, 0, segmentWidth - srcX, images[layer].getHeight(), 0, baseX + drawn, y, 20);
			drawn += segmentWidth - srcX;
			srcX = 0;
		}

	}

	public static final void drawWrappedBand(int layer, int baseX, int y) {
		int[] layerState = cameraOffsets[layer];
		int xCell = layerState[0] / 10;
		// Java division truncates toward zero, so negative positions between cells step one cell
		// further left.
		if (layerState[0] < 0 && layerState[0] % 10 != 0) {
			--xCell;
		}

		int yCell = layerState[1] / 10;
		boolean shifted = layerState[4] != 0 && (layerState[0] - layerState[4]) / 10 != xCell;
		// redraw the columns that scrolled into the wrapping buffer
		if (shifted) {
			// layerState[4] is the pixel scroll of this frame. Its column count is clamped to the
			// 14 columns of the 140-pixel buffer. Forward scroll redraws the right edge (offset
			// 13) and backward scroll the left edge (offset 1).
			if (layerState[4] > 0) {
				if (layerState[4] > 140) {
					layerState[4] = 140;
				}

				drawLayerRange(layer, xCell, yCell, xCell + 1 - layerState[4] / 10, xCell + 1, 13);
			} else {
				if (layerState[4] <= -140) {
					layerState[4] = -139;
				}

				drawLayerRange(layer, xCell, yCell, xCell, xCell - layerState[4] / 10, 1);
			}
		}

		int srcX = layerState[0] % 140;
		if (layerState[0] < 0) {
			srcX += 140;
		}

		int srcY = layerState[1] % ((layerState[3] + 1) * 10);
		// The first 10 buffer pixels after srcX are skipped. Example: srcX 30 draws 100 pixels
		// from buffer x 40, then 30 pixels from x 0, which is 130 in all.
		int firstWidth = 140 - srcX - 10;
		int height = layerState[3] * 10 - srcY;
		if (firstWidth > 0) {
			graphics.drawRegion(bufferImages[layer], srcX + 10, srcY, firstWidth, height, 0, baseX, y, 20);
		}

		graphics.drawRegion(bufferImages[layer], 0, srcY, srcX, height, 0, baseX + firstWidth, y, 20);
		if (layerState[4] == 140) {
			layerState[4] = 0;
		}
	}

	public static final void drawLayerRange(int layer, int cellX, int cellY, int firstCol, int lastCol, int colOffset) {
		int[] layerState = cameraOffsets[layer];
		bufferGraphics = bufferImages[layer].getGraphics();
		// When the active layer draws new columns, the flag is raised that lets runScript run.
		// advanceLayers clears it.
		if (layer == activeLayer) {
			scriptDue = true;
		}

		for (int col = firstCol; col <= lastCol; col++) {
			int tileCol = colOffset + col;
			// The wrap keeps destX in 0..139. Example: column -2 gives -20, which becomes 120.
			int destX = tileCol * 10 % 140;
			if (destX < 0) {
				destX += 140;
			}

			tileCol--;
			// step to the path segment that holds this column
			int segment = layerState[10];
			// The segment moves by at most one per column, so columns must be visited in adjacent
			// order. Entries hold base tile, length in cells and end column.
			if (segment < layerSegments[layer].length - 1 && tileCol >= layerSegments[layer][segment][2]) {
				layerState[10]++;
				segment++;
			} else if (segment > 0 && tileCol < layerSegments[layer][segment - 1][2]) {
				layerState[10]--;
				segment--;
			}

			short segmentStart = segment == 0 ? 0 : layerSegments[layer][segment - 1][2];
			short segmentLength = layerSegments[layer][segment][1];
			short segmentBase = layerSegments[layer][segment][0];
			// Segments repeat their tiles. Example: start 10, length 4, base 20 and column 15 give
			// tile 21.
			int tile = (tileCol - segmentStart) % segmentLength + segmentBase;
			if (tile < 0) {
				tile = (tile - segmentStart) % segmentLength + (segmentLength + segmentBase);
			}

			for (int row = 0; row <= layerState[3]; row++) {
				int tileRow = cellY + row;
				int destY = (tileRow - 1) * 10 % (layerState[3] * 10);
				// layerState[2] is the map row width in tiles, and rows wrap within layerState[3]
				// * 10 pixels.
				drawTileAt(layer, tile + (tileRow - 1) * layerState[2], destX, destY);
			}
		}
	}

	public static final void drawTileAt(int layer, int tile, int x, int y) {
		// Out-of-range tiles leave the buffer pixels unchanged.
		if (tile >= 0 && tile < tileMaps[layer].length) {
			int tileIndex = tileMaps[layer][tile] & 255;
			int srcX = tileIndex * 10 % images[layer].getWidth();
			// The sheet holds width / 10 tiles per row. Example: an 80-pixel sheet with index 11
			// gives srcX 30 and srcY 10.
			int srcY = tileIndex / (images[layer].getWidth() / 10) * 10;
			bufferGraphics.drawRegion(images[layer], srcX, srcY, 10, 10, 0, x, y, 20);
		}
	}

	public static final void advanceLayers() {
		if (dialogRedraw) {
			return;
		}

		int position = 0;
		int pixelX = 0;
		int delta = 0;

		for (int layer = 0; layer < layerCount; ++layer) {
			// Position [6] is in 1/256 pixels and [7] is its per-frame velocity. Index [0] is the
			// whole-pixel position and [4] this frame's pixel delta.
			cameraOffsets[layer][6] += cameraOffsets[layer][7];
			position = cameraOffsets[layer][6];
			pixelX = position >> 8;
			delta = pixelX - cameraOffsets[layer][0];
			if (delta != 0) {
				cameraOffsets[layer][4] = delta;
			} else {
				cameraOffsets[layer][4] = 0;
			}

			cameraOffsets[layer][0] += cameraOffsets[layer][4];
		}

		scriptDue = false;

	}

	public static final void setLayerSpeed(int speed) {
		// The active layer moves speed * 10 per frame in 1/256 pixels. Example: speed 5 and factor
		// 128 give 50 for the active layer and 25 plus [9] for the other.
		cameraOffsets[activeLayer][7] = speed * 10;

		for (int layer = 0; layer < layerCount; ++layer) {
			if (layer != activeLayer) {
				int baseSpeed = cameraOffsets[activeLayer][7];
				int factor = cameraOffsets[layer][8];
				int extra = cameraOffsets[layer][9];
				int scaled = baseSpeed * factor / 256;
				cameraOffsets[layer][7] = scaled + extra;
			}
		}

	}

	/**
	 * Pushes at the head, so list order runs from newest to oldest. The sprite must not already be
	 * in a list.
	 */
	public static final void addToList(int index, Sprite sprite) {
		sprite.prev = null;
		sprite.next = actorLists[index];
		if (actorLists[index] != null) {
			actorLists[index].prev = sprite;
		}

		actorLists[index] = sprite;
	}

	/**
	 * The index must be the list that holds sprite, or the head is not updated.
	 */
	public static final void removeFromList(int index, Sprite sprite) {
		if (sprite.next != null) {
			sprite.next.prev = sprite.prev;
		}

		if (actorLists[index] == sprite) {
			actorLists[index] = sprite.next;
		} else if (sprite.prev != null) {
			sprite.prev.next = sprite.next;
		}

		sprite.prev = null;
		sprite.next = null;
	}

	// moves a sprite from the free list (index + 7) to the active list
	public static final Sprite activateActor(int index) {
		// Lists 0..6 are active and 7..13 hold their free sprites. Returns null for an index out
		// of range or an empty free list.
		if (index < 7 && index >= 0 && actorLists[index + 7] != null) {
			Sprite sprite = actorLists[index + 7];
			removeFromList(index + 7, sprite);
			addToList(index, sprite);
			return sprite;
		} else {
			return null;
		}
	}

	/**
	 * Handles at most one scriptEntries entry per call. Entries hold trigger kind, threshold, first
	 * action and action count.
	 */
	public static final void runScript() {
		Sprite sprite = null;
		if (scriptPos >= scriptEntries.length) {
			return;
		}

		if (scriptEntries[scriptPos][0] == 1) {
			// A timed entry loads its period when the counter goes negative. Example: a period of
			// 3 fires on the fourth call.
			--scriptWait;
			if (scriptWait != 0) {
				if (scriptWait < 0) {
					scriptWait = scriptEntries[scriptPos][1];
				}

				return;
			}

			scriptDue = true;
		}

		// Position entries are checked only on frames when the active layer drew new columns.
		if (!scriptDue) {
			return;
		}

		if (scriptEntries[scriptPos][0] == 0) {
			int cell = cameraOffsets[activeLayer][0] / 10;
			// Adding 13 tests the right edge of the 14-column buffer.
			cell += 13;
			if (cell < scriptEntries[scriptPos][1]) {
				return;
			}
		}

		debugStep = 4001;
		short pairType = -1;
		short pairArg = -1;
		short first = scriptEntries[scriptPos][2];
		int end = first + scriptEntries[scriptPos][3];
		debugStep = 4002;
		debugStep = 4003;

		for (int action = first; action < end; action++) {
			short opcode;
			switch (opcode = actionData[action][0]) {
				case 0:
				case 7: {
					// With no free sprite the action is skipped and any held pair is dropped. The
					// entry still counts as done.
					if (opcode == 0 && (sprite = activateActor(0)) == null || opcode == 7 && (sprite = activateActor(6)) == null) {
						pairType = -1;
						pairArg = -1;
						break;
					}

					short type = actionData[action][1];
					// this type is spawned together with the next one, which takes its own sprite
					if ((spriteTypes[type][5] & 0x100) != 0) {
						pairType = actionData[action][1];
						pairArg = actionData[action][2];
						removeFromList(opcode == 0 ? 0 : 6, sprite);
						addToList(opcode == 0 ? 7 : 13, sprite);
						break;
					}

					sprite.configure(actionData[action][1], actionData[action][7], actionData[action][8], actionData[action][2], true);
					if (pairType != -1 && pairArg != -1) {
						Sprite pair;
						if ((pair = activateActor(0)) == null) {
							pairType = -1;
							pairArg = -1;
							break;
						}

						pair.configure(pairType, actionData[action][7], actionData[action][8], pairArg, true);
						sprite.partner = pair;
						pair.partner = sprite;
						if ((sprite.flags & 2) == 0) {
							sprite.hidden = true;
						}

						sprite.flags &= ~0x400;
						sprite.flags |= 0x400000;
						pairType = -1;
						pairArg = -1;
					}

					if ((sprite.flags & 2) != 0) {
						sprite.flags |= 0x4000;
					}

					// Word [4] packs direction in bits 0..3, speed level in bits 4..10 and mode in
					// bits 11..15. Word [5] holds power in the low byte and stun in the high byte.
					// Stun is stored one lower.
					sprite.directions = (byte) (actionData[action][4] & 0xf);
					sprite.speedLevel = (byte) ((actionData[action][4] & 0x7f0) >> 4);
					sprite.mode = (actionData[action][4] & 0xf800) >> 11;
					sprite.power = (byte) (actionData[action][5] & 0xff);
					sprite.stun = (byte) ((actionData[action][5] & 0xff00) >> 8);
					sprite.wrap = actionData[action][6];
					--sprite.stun;
					// the last of a run of type 7 entries becomes the partner of the others
					if (actionData[action][0] == 7 && (action + 1 == end || actionData[action + 1][0] != 7)) {
						for (Sprite member = actorLists[6]; member != null; member = member.next) {
							if (member != sprite) {
								member.partner = sprite;
							}
						}

						sprite.partner = null;
					}

					if (opcode == 0) {
						sprite.drop = spawnSprite(actionData[action][3]);
					}

					if (actionData[action][8] == 10) {
						Sprite anchor = null;
						// Keeps the last match, the oldest in list 3, and places the sprite at its
						// x minus the anchor offset in 1/256 pixels.
						for (Sprite candidate = actorLists[3]; candidate != null; candidate = candidate.next) {
							if (candidate.group == sprite.group) {
								anchor = candidate;
							}
						}

						if (anchor != null) {
							sprite.partner = anchor;
							anchor.partner = sprite;
							sprite.x = anchor.x - (anchor.offset << 8);
						}
					}

					if (opcode == 0) {
						++statCounters[6];
					}
					break;
				}
				case 2: {
					Sprite owner = spawnSprite(actionData[action][6]);
					int order = 0;
					short count = actionData[action][1];
					short leaderIndex = actionData[action][2];
					short mask = actionData[action][3];

					// Sprites that cannot be activated are skipped. The mask holds one bit per
					// member, and a clear bit removes direction bits 2 and 3.
					for (int n = 0; n < count; n++) {
						if ((sprite = activateActor(0)) != null) {
							sprite.configure(actionData[action][4], actionData[action][10], actionData[action][11], actionData[action][5], true);
							if (pairType != -1 && pairArg != -1) {
								Sprite pair;
								if ((pair = activateActor(0)) == null) {
									continue;
								}

								pair.configure(pairType, actionData[action][10], actionData[action][11], pairArg, true);
								sprite.partner = pair;
								pair.partner = sprite;
								if ((sprite.flags & 2) == 0) {
									sprite.hidden = true;
								}

								sprite.flags &= ~0x400;
								sprite.flags |= 0x400000;
							}

							sprite.groupId = (short) action;
							sprite.order = (short) order;
							sprite.directions = (byte) (actionData[action][7] & 0xf);
							sprite.speedLevel = (byte) ((actionData[action][7] & 0x7f0) >> 4);
							sprite.mode = (actionData[action][7] & 0xf800) >> 11;
							sprite.power = (byte) (actionData[action][8] & 0xff);
							sprite.stun = (byte) ((actionData[action][8] & 0xff00) >> 8);
							sprite.wrap = actionData[action][9];
							--sprite.stun;
							if ((mask & 1 << n) == 0) {
								sprite.directions &= ~0xc;
							}

							if (n == leaderIndex || (sprite.flags & 2) != 0) {
								sprite.flags |= 0x4000;
							}

							order += actionData[action][12];
							// Up to 6 group leaders are recorded. Later groups spawn but are not
							// tracked.
							if (n == leaderIndex && groupCount < 6) {
								groupIds[groupCount] = (short) action;
								groupSizes[groupCount] = (byte) count;
								groupLeaders[groupCount] = sprite;
								++groupCount;
								++statCounters[3];
							}

							sprite.drop = owner;
							++statCounters[6];
						}
					}

					pairType = -1;
					pairArg = -1;
					break;
				}
				case 3: {
					Sprite owner = spawnSprite(actionData[action][6]);
					short count = actionData[action][1];
					short leaderIndex = actionData[action][2];
					short mask = actionData[action][3];
					int x = actionData[action][10];
					int y = actionData[action][11];

					for (int n = 0; n < count; n++) {
						if ((sprite = activateActor(0)) != null) {
							sprite.configure(actionData[action][4], x, y, actionData[action][5], true);
							if (pairType != -1 && pairArg != -1) {
								Sprite pair;
								if ((pair = activateActor(0)) == null) {
									continue;
								}

								pair.configure(pairType, x, y, pairArg, true);
								sprite.partner = pair;
								pair.partner = sprite;
								if ((sprite.flags & 2) == 0) {
									sprite.hidden = true;
								}

								sprite.flags &= ~0x400;
								sprite.flags |= 0x400000;
							}

							sprite.groupId = (short) action;
							sprite.directions = (byte) (actionData[action][7] & 0xf);
							sprite.speedLevel = (byte) ((actionData[action][7] & 0x7f0) >> 4);
							sprite.mode = (actionData[action][7] & 0xf800) >> 11;
							sprite.power = (byte) (actionData[action][8] & 0xff);
							sprite.stun = (byte) ((actionData[action][8] & 0xff00) >> 8);
							sprite.wrap = actionData[action][9];
							--sprite.stun;
							if ((mask & 1 << n) == 0) {
								sprite.directions &= ~0xc;
							}

							if (n == leaderIndex || (sprite.flags & 2) != 0) {
								sprite.flags |= 0x4000;
							}

							// Members are spaced by ([12], [13]) pixels.
							x += actionData[action][12];
							y += actionData[action][13];
							if (n == leaderIndex && groupCount < 6) {
								groupIds[groupCount] = (short) action;
								groupSizes[groupCount] = (byte) count;
								groupLeaders[groupCount] = sprite;
								++groupCount;
								++statCounters[3];
							}

							sprite.drop = owner;
							++statCounters[6];
						}
					}

					pairType = -1;
					pairArg = -1;
					break;
				}
				case 4:
					bannerFirstLine = actionData[action][2];
					bannerLineCount = (byte) actionData[action][1];
					portraitAnim = actionData[action][3];
					portraitSet = actionData[action][4];
					screenState = 33;
					eventPending = true;
					break;
				case 6: {
					sprite = activateActor(3);
					Sprite owner = spawnSprite(actionData[action][3]);
					if (sprite == null) {
						break;
					}

					sprite.configure(actionData[action][1], actionData[action][4], actionData[action][5], -1, true);
					sprite.moveX = actionData[action][2];
					sprite.frame = 0;
					sprite.moving = false;
					int frameOffset = sprite.anim.frame * 4;
					// The low 13 bits of the little-endian pair at frame * 4 pick a 6-byte
					// record. Byte 4 of that record is the offset.
					int record = (sprite.anim.animation.payload[frameOffset] & 255 | (sprite.anim.animation.payload[frameOffset + 1] & 255) << 8) & 0x1fff;
					if (spriteTypes[actionData[action][1]][0] == 23) {
						sprite.offset = 0;
					} else {
						sprite.offset = sprite.anim.animation.records[record * 6 + 4] & 255;
					}

					// shift the following sprites of the same group by this sprite's offset
					int linked = 0;
					Sprite link = sprite;

					while (link.next != null && link.next.group == link.group) {
						link.next.x -= sprite.offset << 8;
						link = link.next;
						++linked;
					}

					// dropInfo is set on the last of a run of type 6 entries sharing x. It holds
					// the count of shifted sprites plus bit 0x80.
					if (action == end - 1 || actionData[action + 1][0] != 6 || actionData[action][4] != actionData[action + 1][4]) {
						sprite.dropInfo = linked | 0x80;
					}

					sprite.drop = owner;
					break;
				}
				case 8:
				case 9: {
					int amount = actionData[action][1];
					if (opcode == 8) {
						if (difficulty == 1) {
							// Example: an amount of 40 becomes 35 at volume 1 and 30 at volume 2.
							amount -= amount / 8;
						} else if (difficulty == 2) {
							amount -= amount / 4;
						}
					}

					timeLeft += amount;
					if (opcode == 9) {
						nextLevel();
						// Ends the loop, skipping the remaining actions of this entry.
						action = end + 1;
						bonus = (short) amount;
					}
					break;
				}
				default:
					break;
			}
		}

		++scriptPos;

	}

    public static final Sprite spawnSprite(final int entityType) {
        // -1 means no entity. Null is also returned when activateActor(5) yields nothing.
        if (entityType == -1) {
            return null;
        }

        final Sprite actor;
        if ((actor = activateActor(5)) == null) {
            return null;
        }

        actor.configure(entityType, 0, 0, spriteTypes[entityType][4], true);
        actor.flags |= Integer.MIN_VALUE;
        actor.spawned = true;

        return actor;
    }

    public static final void nextLevel() {
        // Even levels end with state 39. Odd levels end with state 41, after adding to
        // statCounters[5] one for each actor in the list following activateActor(0) whose 0x2000
        // flag is clear.
        if ((levelIndex & 1) == 0) {
            screenState = 39;
        } else {
            screenState = 41;
            for (Sprite actor = activateActor(0).next; actor != null; actor = actor.next) {
                if ((actor.flags & 0x2000) == 0) {
                    statCounters[5]++;
                }
            }
        }

        hudRedraw = 0;
        levelIndex++;
        chunksLoaded = 0;
        subState = 1;
        layerSlot = 0;
        menuSelection = 0;

        // maxLevel only ever grows and stops at 25, while levelIndex itself keeps counting.
        if (levelIndex <= maxLevel) {
            return;
        }
        if (levelIndex < 26) {
            maxLevel = levelIndex;
            return;
        }

        maxLevel = 25;
    }

    public static final void updateHud() {
        graphics.setClip(0, 10, 130, 110);
        // Each bonus first waits. fallingDelays starts at 4, which gives five frames of the static image
        // 48 before the bonus moves. An entry already at y <= 10 skips the wait and is collected
        // at once.
        for (int index = 0; index < fallingCount; index++) {
            if (fallingPositions[index][1] <= 10) {
                fallingDelays[index] = -1;
            }
            if (fallingDelays[index] >= 0) {
                fallingDelays[index]--;
                // Anchor 20 is TOP | LEFT.
                graphics.drawImage(spriteImages[48][0], fallingPositions[index][0], fallingPositions[index][1], 20);
            } else {
                if (fallingPositions[index][0] < 100) {
                    fallingPositions[index][0] += fallingVelocities[index][0];
                }
                if (fallingPositions[index][1] > 10) {
                    fallingPositions[index][1] += fallingVelocities[index][1];
                }
                graphics.drawImage(spriteImages[44 + fallingTypes[index]][0], fallingPositions[index][0], fallingPositions[index][1], 20);
                if (fallingPositions[index][1] <= 15) {
                    // A bonus of type t is drawn as image 44 + t and is worth t + 2 seconds. This
                    // matches the "+2 s" to "+5 s" images built in loadStep(0).
                    statCounters[4] += fallingTypes[index] + 2;
                    addTime(fallingTypes[index] + 2);
                    // A collected entry is removed by shifting the later entries down. The index--
                    // makes the entry shifted into this slot move in the same frame. Removing the
                    // last entry needs no shift.
                    if (index < --fallingCount) {
                        for (int slot = index; slot < fallingCount; slot++) {
                            fallingPositions[slot][0] = fallingPositions[slot + 1][0];
                            fallingPositions[slot][1] = fallingPositions[slot + 1][1];
                            fallingVelocities[slot][0] = fallingVelocities[slot + 1][0];
                            fallingVelocities[slot][1] = fallingVelocities[slot + 1][1];
                            fallingTypes[slot] = fallingTypes[slot + 1];
                            fallingDelays[slot] = fallingDelays[slot + 1];
                        }
                        index--;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 130, 120);
        // The time is redrawn once per whole second.
        if (timeLeft % 9 == 0) {
            hudRedraw |= 4;
        }
        if (bonus >= 0) {
            bonus--;
            hudRedraw |= 8;
            // When the message runs out the whole HUD is repainted. Assigning 255 also clears the
            // 0x100 flash bit.
            if (bonus == -1) {
                hudRedraw = 255;
            }
        }
        // A negative power bar blinks, so it is redrawn every frame.
        if (power < 0) {
            hudRedraw |= 2;
        }
        if ((hudRedraw & 0xff) != 0) {
            graphics.setClip(0, 0, 130, 130);
            if ((hudRedraw & 0xff) == 255) {
                if ((hudRedraw & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.setClip(0, 0, 130, 10);
                graphics.fillRect(0, 0, 130, 10);
                graphics.setClip(0, 120, 130, 10);
                graphics.fillRect(0, 120, 130, 10);
                graphics.setClip(0, 0, 0, 130);
                graphics.fillRect(0, 0, 0, 130);
                graphics.setClip(130, 0, 0, 130);
                graphics.fillRect(130, 0, 0, 130);
                graphics.setClip(0, 120, 130, 130);
                int seconds = timeLeft / 9;
                digitBuffer[0] = (byte) (seconds / 100 % 10 + 48);
                digitBuffer[1] = (byte) (seconds / 10 % 10 + 48);
                digitBuffer[2] = (byte) (seconds % 10 + 48);
                if (fontId == 1) {
                    digitBuffer[3] = 34;
                } else {
                    digitBuffer[3] = 115;
                }
            }
            // drawMessage may set every low bit of hudRedraw and the 0x100 flash bit, so it runs
            // before the remaining sections. Those sections then repaint in this same frame, with
            // their backgrounds in the flash colour.
            if ((hudRedraw & 8) != 0) {
                drawMessage();
            }
            if ((hudRedraw & 0xff) == 255 || (hudRedraw & 0x20) == 32) {
                graphics.setClip(0, 0, 130, 130);
                // sharedBlock serves other draws too. It is switched to animations[31] for this icon and then set
                // back to animations[1], selection 8.
                sharedBlock.animation = animations[31];
                sharedBlock.play(2);
                sharedBlock.draw(126, 129);
                debugStep = 14000;
                sharedBlock.animation = animations[1];
                sharedBlock.play(8);
            }
            if ((hudRedraw & 2) != 0) {
                drawPowerBar();
            }
            if ((hudRedraw & 1) != 0) {
                graphics.setClip(44, 0, 51, 10);
                if ((hudRedraw & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(44, 0, 51, 10);
                drawNumber(score, fontId, 44, -1, 20);
            }
            if ((hudRedraw & 4) != 0) {
                graphics.setClip(97, 0, 30, 10);
                if ((hudRedraw & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(97, 0, 30, 10);
                int seconds = timeLeft / 9;
                // These are three ASCII digits of the whole seconds, so a time of 1000 s or more
                // shows only its last three digits.
                digitBuffer[0] = (byte) (seconds / 100 % 10 + 48);
                digitBuffer[1] = (byte) (seconds / 10 % 10 + 48);
                digitBuffer[2] = (byte) (seconds % 10 + 48);
                if (fontId == 1) {
                    digitBuffer[3] = 34;
                } else {
                    digitBuffer[3] = 115;
                }
                // The messageId check keeps the low-time warning from restarting its timer every
                // second.
                if (seconds <= 10 && messageId != 33) {
                    showMessage(33);
                }
                drawText(digitBuffer, fontId, 123, -1, 24);
            }
            if ((hudRedraw & 0x10) != 0) {
                graphics.setClip(0, 0, 36, 10);
                if ((hudRedraw & 0x100) == 256) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, 36, 10);
                graphics.setClip(0, 0, 130, 10);
                sharedBlock.animation = animations[31];
                sharedBlock.play(0);
                // addLife caps lives at 3, so the last icon at x 28 stays inside the 36-pixel area
                // cleared above.
                for (int life = 0; life < lives; life++) {
                    sharedBlock.draw(4 + 12 * life, 4);
                }
                debugStep = 15000;
                sharedBlock.animation = animations[1];
                sharedBlock.play(8);
            }
            // Clearing hudRedraw also drops the 0x100 flash bit, so the next message frame decides the
            // colour again.
            hudRedraw = 0;
        }
    }

    public static final void addScore(int points) {
        score += points;
        hudRedraw |= 1;
    }

    public static final void addLife() {
        lives++;
        // When lives is already at 3 the count is unchanged, so no redraw is flagged.
        if (lives > 3) {
            lives = 3;
            return;
        }
        hudRedraw |= 0x10;
    }

    public static final void increasePower() {
        // A pickup first clears any debt, so from -4 one pickup gives 2, not -2.
        if (power < 0) {
            power = 0;
        }
        power += 2;
        if (power > 25) {
            power = 25;
        }
        hudRedraw |= 2;
        if (updatePowerLevel()) {
            showMessage(29);
        }
    }

    // Recomputes the power level from the power value; true when it changed
    public static final boolean updatePowerLevel() {
        byte previous = powerLevel;
        if (power < 4) {
            powerLevel = 0;
        } else if (power < 7) {
            powerLevel = 1;
        } else if (power < 11) {
            powerLevel = 2;
        } else if (power < 15) {
            powerLevel = 3;
        } else if (power < 20) {
            powerLevel = 4;
        } else {
            powerLevel = 5;
        }
        if (previous != powerLevel) {
            return true;
        }
        return false;
    }

    public static final void decreasePower() {
        power--;
        // Power may go as low as -6 as a debt. One more drop sets screenState 35 and skips the
        // redraw.
        if (power < -6) {
            screenState = 35;
            return;
        }
        hudRedraw |= 2;
        // These values are one below the updatePowerLevel boundaries 4, 7, 11, 15 and 20. A single
        // step down across a boundary therefore lowers powerLevel by one without recomputing it;
        // going from 7 to 6, for example, drops level 2 to level 1.
        if (power == 3 || power == 6 || power == 10 || power == 14 || power == 19) {
            powerLevel--;
            showMessage(30);
        }
    }

    public static final void drawPowerBar() {
        int segmentLength = 0;
        int color = 0;
        graphics.setColor(0);
        graphics.fillRect(2, 122, 58, 4);
        graphics.setColor(10526880);
        graphics.drawRect(2, 122, 58, 4);
        int start = 0;
        // The segment lengths 3+3+4+4+5+6 add up to 25, the power cap, so there is one cell per
        // power point. Cells are 2 px wide and each segment is shifted one more pixel, leaving
        // 1-px gaps: cell 0 sits at x 4 and cell 3, the first of segment 1, at x 11.
        for (int segment = 0; segment < 6; segment++) {
            switch (segment) {
                case 0:
                    color = 16777215;
                    segmentLength = 3;
                    break;
                case 1:
                    color = 16774567;
                    segmentLength = 3;
                    break;
                case 2:
                    color = 16772452;
                    segmentLength = 4;
                    break;
                case 3:
                    color = 16758285;
                    segmentLength = 4;
                    break;
                case 4:
                    color = 16288063;
                    segmentLength = 5;
                    break;
                case 5:
                    color = 16711680;
                    segmentLength = 6;
                    break;
                default:
                    break;
            }
            // With power >= 0 all six segment backgrounds are drawn in grey. With negative power
            // only power + 6 of them are drawn, blinking with bit 0x4 of timeLeft, and at -6 none
            // are drawn.
            if (segment < power + 6) {
                if (power < 0) {
                    if ((timeLeft & 4) != 0) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(0);
                    }
                } else {
                    graphics.setColor(5263440);
                }
                graphics.fillRect(start * 2 + 2 + segment + 2, 124, segmentLength * 2, 1);
            }
            graphics.setColor(color);
            for (int cell = start; cell < power && cell < start + segmentLength; cell++) {
                graphics.fillRect(cell * 2 + 2 + segment + 2, 124, 2, 1);
            }
            start += segmentLength;
        }
    }

    public static final void addTime(int seconds) {
        timeLeft += seconds * 9;
        hudRedraw |= 4;
    }

    public static final void subtractTime(int seconds) {
        timeLeft -= seconds * 9;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        hudRedraw |= 4;
    }

    public static final void addFallingBonus(byte type, int x, int y) {
        // At most six bonuses are in flight, which is the size of the arrays allocated in
        // loadStep(0). Any further bonuses are dropped.
        if (fallingCount < 6) {
            fallingPositions[fallingCount][0] = x < 58 ? x : 58;
            fallingPositions[fallingCount][1] = y < 108 ? y : 108;
            // Each step aims toward the top right. From the clamped corner (58, 108) the step is
            // (42/21 + 2, -98/21 - 2) = (4, -6), because Java division truncates toward zero. At
            // that rate y reaches 12 after 16 frames.
            fallingVelocities[fallingCount][0] = (byte) ((100 - fallingPositions[fallingCount][0]) / 21 + 2);
            fallingVelocities[fallingCount][1] = (byte) ((10 - fallingPositions[fallingCount][1]) / 21 - 2);
            fallingTypes[fallingCount] = type;
            fallingDelays[fallingCount] = 4;
            fallingCount++;
        }
    }

    public static final void showMessage(int id) {
        messageId = id;
        bonus = 4;
        hudRedraw |= 8;
        // A new message ends a red flash: the flash bit is dropped and every HUD section is
        // repainted.
        if ((hudRedraw & 0x100) == 256) {
            hudRedraw &= 0xff;
            hudRedraw |= 0xff;
        }
    }

    public static final void drawMessage() {
        hudRedraw &= 0xff;
        if (bonus < 0) {
            messageId = -1;
        }
        if (messageId >= 0) {
            // showMessage sets the timer to 4 and updateHud decrements it before drawing. Frames 3
            // and 2 therefore use the message colour and frames 1 and 0 use black, which makes the
            // text blink.
            if ((bonus & 2) == 2) {
                if (messageId != 25 && messageId != 33) {
                    switch (messageId) {
                        case 26:
                            graphics.setColor(10855587);
                            break;
                        case 27:
                            graphics.setColor(8703);
                            break;
                        case 28:
                            graphics.setColor(16711805);
                            break;
                        case 29:
                            graphics.setColor(12387261);
                            break;
                        case 30:
                            graphics.setColor(16711680);
                            break;
                        case 31:
                        case 32:
                        case 34:
                            graphics.setColor(16448000);
                            break;
                        case 35:
                            graphics.setColor(16438528);
                            break;
                        case 36:
                            graphics.setColor(16428800);
                            break;
                        case 37:
                            graphics.setColor(16418304);
                            break;
                        case 38:
                            graphics.setColor(16409600);
                            break;
                        default:
                            break;
                    }
                } else {
                    graphics.setColor(16711680);
                    hudRedraw |= 0x100;
                }
            } else {
                graphics.setColor(0);
            }
            // Messages 25 and 33 flash the top and bottom borders red. They also force the whole
            // HUD, including the power bar, to repaint.
            if (messageId == 25 || messageId == 33) {
                hudRedraw |= 0xff;
                graphics.setClip(0, 0, 130, 10);
                graphics.fillRect(0, 0, 130, 10);
                graphics.setClip(0, 120, 130, 10);
                graphics.fillRect(0, 120, 130, 10);
                graphics.setClip(0, 0, 0, 130);
                graphics.fillRect(0, 0, 0, 130);
                graphics.setClip(130, 0, 0, 130);
                graphics.fillRect(130, 0, 0, 130);
                hudRedraw |= 2;
            }
            graphics.setClip(63, 120, 67, 12);
            graphics.fillRect(63, 120, 67, 12);
            // Anchor 17 is HCENTER | TOP in MIDP Graphics, which centres the line on x 96.
            drawText(messageLines[messageId], 1, 96, 119, 17);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(61, 120, 130, 10);
    }

    // Draws the dotted aiming line from the player towards the target, in 8.8 fixed point
    public static final void drawAimLine() {
        // Addition binds tighter than <<, so the whole sum is shifted into 8.8.
        int x = player.screenX + player.layerInfo[0] << 8;
        int y = player.screenY + player.layerInfo[1] << 8;
        int angle;
        // Multiplying by 2560 and shifting right by 8 makes each step ten times the cosine or sine
        // value.
        int stepX = cosLookup(angle = atan2Lookup((aimX << 8) - x, (aimY << 8) - y)) * 2560 >> 8;
        int stepY = sinLookup(angle) * 2560 >> 8;
        for (int dot = 0; dot < 13; dot++) {
            x += stepX;
            y += stepY;
            int width;
            int height;
            // Dots blinkPhase and blinkPhase + 2 are pink, and dot blinkPhase + 1 is white and larger.
            // As blinkPhase cycles from 0 to 12, this highlight travels along the 13 dots.
            if (dot != blinkPhase && dot != blinkPhase + 2) {
                if (dot == blinkPhase + 1) {
                    graphics.setColor(16777215);
                    width = 4;
                    height = 4;
                    x -= 2;
                    y -= 2;
                } else {
                    graphics.setColor(9575078);
                    width = 2;
                    height = 2;
                }
            } else {
                graphics.setColor(16738303);
                width = 3;
                height = 3;
                x -= 3;
                y -= 3;
            }
            graphics.fillRect(x >> 8, y >> 8, width, height);
        }
        graphics.setColor(0);
        // The highlight advances only on frames where evenFrame is set.
        if (evenFrame) {
            blinkPhase++;
            if (blinkPhase == 13) {
                blinkPhase = 0;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        final byte keyIndex = mapKeyCode(keyCode);

        // A positive value marks a held key and a negative one a released key. keyRepeated also
        // lands here and does nothing while the key stays held.
        if (inputBuffer[keyIndex] > 0) {
            return;
        }

        // A key that is already held was rejected above, so this value is zero or negative. Every
        // other held key is flipped to released below, so only one key counts as held at a time.
        final byte i = inputBuffer[keyIndex];

        for (byte j = 0; j < 10; j++) {
            if (inputBuffer[j] > 0) {
                inputBuffer[j] *= -1;
            }
        }
        inputBuffer[keyIndex] = i;

        if (inputBuffer[keyIndex] < 0) {
            inputBuffer[keyIndex] = 0;
        }
        // The cap keeps the byte from wrapping past 127. A fresh press leaves the slot at 1.
        if (inputBuffer[keyIndex] < 126) {
            inputBuffer[keyIndex]++;
        }
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        byte keyIndex = mapKeyCode(keyCode);
        // Negating keeps the count while marking the key released.
        if (inputBuffer[keyIndex] > 0) {
            inputBuffer[keyIndex] *= -1;
        }
    }

    private byte mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -22:
            case 22:
                return 8;
            case -21:
            case 21:
                return 9;
            case -4:
                return 8;
            case -1:
                return 9;
            case 35:
                return 0;
            case 42:
                return 0;
            case 48:
                return 0;
            // The digit keys mirror the game actions. Keys 2, 4, 6, 8 and 5 share slots 6, 5, 4, 7
            // and 1 with up, left, right, down and fire. Keys 1 and 9 share slot 2, and keys 3 and
            // 7 share slot 3.
            case 49:
                return 2;
            case 50:
                return 6;
            case 51:
                return 3;
            case 52:
                return 5;
            case 53:
                return 1;
            case 54:
                return 4;
            case 55:
                return 3;
            case 56:
                return 7;
            case 57:
                return 2;
            default:
                // Keys without a fixed code go through the game action. Anything unmatched falls
                // into slot 0, the same slot as '#', '*' and '0'.
                switch (getGameAction(keyCode)) {
                    case 1: // UP
                        return 6;
                    case 2: // LEFT
                        return 5;
                    case 5: // RIGHT
                        return 4;
                    case 6: // DOWN
                        return 7;
                    case 8: // FIRE
                        return 1;
                    default:
                        return 0;
                }
        }
    }

    public static final void clearKeys() {
        for (int index = 0; index < 10; index++) {
            inputState[index] = 0;
            inputBuffer[index] = 0;
        }
    }

    public static final void loadFont() {
        charMap = new short[2][];
        charMetrics = new short[2][4];
        openPak("/FONT.pak");
        seekEntry(0);
        int fontIndex = 0;
        try {
            for (; fontIndex < 2; fontIndex++) {
                // These are little-endian 16-bit values: the glyph count, then the largest
                // character code, so charMap covers codes 0..max.
                final short count = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                charMap[fontIndex] = new short[(dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8) + 1];
                for (int glyph = 0; glyph < 4; glyph++) {
                    charMetrics[fontIndex][glyph] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
                // Codes without a glyph stay -1. The codes that follow map to glyph numbers in
                // file order.
                for (int glyph = 0; glyph < charMap[fontIndex].length; glyph++) {
                    charMap[fontIndex][glyph] = -1;
                }
                for (int glyph = 0; glyph < count; glyph++) {
                    charMap[fontIndex][dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8] = (short) glyph;
                }
            }
        } catch (final Exception ignored) {
        }
    }

    public static final void loadStep(final int step) {
        switch (step) {
            case 0:
                textBlock.style = 1;
                // These calls fill spriteImages[44..47] and [48]. The first four are the falling bonus
                // images for types 0..3; the last is the static image shown while a bonus waits.
                renderText("+2 s", 44);
                renderText("+3 s", 45);
                renderText("+4 s", 46);
                renderText("+5 s", 47);
                renderText(new String(messageLines[24]), 48);
                textBlock.style = 0;
                fallingPositions = new int[6][2];
                fallingVelocities = new byte[6][2];
                fallingTypes = new byte[6];
                fallingDelays = new byte[6];
                spriteImages[0][1] = null;
                spriteImages[40][0] = null;
                spriteImages[41][0] = null;
                spriteImages[42][0] = null;
                spriteImages[43][0] = null;
                for (int idx = 0; idx < 1; idx++) {
                    spriteImages[26][idx] = null;
                }
                if (animations[26] != null) {
                    animations[26].release();
                }
                sharedBlock.animation = null;
                sharedBlock.frames = null;
                System.gc();
                return;
            case 1:
                cachedOffsets = cameraOffsets;
                loadLevel();
                return;
            case 2:
                if (actorLists == null) {
                    actorLists = new Sprite[14];
                }
                if (pickups == null) {
                    pickups = new Sprite[10];
                }
                // On repeat calls the existing sprites are reused. Each one is deactivated and
                // passed to addToList with its pool number.
                for (int idx = 0; idx < 10; idx++) {
                    if (pickups[idx] == null) {
                        pickups[idx] = new Sprite(5);
                    }
                    pickups[idx].active = false;
                    addToList(12, pickups[idx]);
                }

                if (enemies == null) {
                    enemies = new Sprite[18];
                }
                for (int idx = 0; idx < 18; idx++) {
                    if (enemies[idx] == null) {
                        enemies[idx] = new Sprite(7);
                    }
                    enemies[idx].active = false;
                    addToList(7, enemies[idx]);
                }
                if (bullets == null) {
                    bullets = new Sprite[12];
                }
                for (int idx = 0; idx < 12; idx++) {
                    if (bullets[idx] == null) {
                        bullets[idx] = new Sprite(5);
                    }
                    bullets[idx].active = false;
                    addToList(8, bullets[idx]);
                }
                if (shots == null) {
                    shots = new Sprite[40];
                }
                for (int idx = 0; idx < 40; idx++) {
                    if (shots[idx] == null) {
                        shots[idx] = new Sprite(5);
                    }
                    shots[idx].active = false;
                    addToList(9, shots[idx]);
                }
                if (blocks == null) {
                    blocks = new Sprite[16];
                }
                for (int idx = 0; idx < 16; idx++) {
                    if (blocks[idx] == null) {
                        blocks[idx] = new Sprite(2);
                    }
                    blocks[idx].active = false;
                    addToList(10, blocks[idx]);
                }
                if (blockDrops == null) {
                    blockDrops = new Sprite[6];
                }
                for (int idx = 0; idx < 6; idx++) {
                    if (blockDrops[idx] == null) {
                        blockDrops[idx] = new Sprite(2);
                    }
                    blockDrops[idx].active = false;
                    addToList(11, blockDrops[idx]);
                }
                if (obstacles == null) {
                    obstacles = new Sprite[10];
                }
                for (int idx = 0; idx < 10; idx++) {
                    if (obstacles[idx] == null) {
                        obstacles[idx] = new Sprite(15);
                    }
                    obstacles[idx].active = false;
                    addToList(13, obstacles[idx]);
                }

                // The previous arrays are kept in the cached fields before new ones sized by
                // cameraOffsets replace them.
                final int length = cameraOffsets.length;
                cachedTilesets = images;
                images = new Image[length];
                cachedBufferImages = bufferImages;
                bufferImages = new Image[length];
                cachedTilemaps = tileMaps;
                tileMaps = new byte[length][];
                cachedImages = spriteImages;
                spriteImages = new Image[49][];
                // Only slots 0, 29, 41 and 44..48 carry over into the new spriteImages. The bonus
                // images from loadStep(0) must therefore exist before this runs.
                spriteImages[0] = cachedImages[0];
                spriteImages[29] = cachedImages[29];
                spriteImages[41] = cachedImages[41];
                for (int idx = 44; idx < 49; idx++) {
                    spriteImages[idx] = cachedImages[idx];
                }
                cachedAnimations = animations;
                animations = new Animation[39];
                animations[0] = cachedAnimations[0];
                animations[29] = cachedAnimations[29];
                cachedScriptRecords = scriptRecords;
                scriptRecords = new short[76][][];
                cachedScriptBytes = scriptBytes;
                scriptBytes = new byte[76][];
                groupIds = new short[6];
                groupSizes = new byte[6];
                groupLeaders = new Sprite[6];
                return;
            case 3:
                loadMathTables();
                return;
            case 4:
                loadMusic(6);
                loadMusic(7);
                loadMusic(8);
                loadMusic(9);
                loadMusic(10);
                return;
            default:
                break;
        }
    }

    /**
     * Each op is two bytes: bits 0-4 of the first give the type, bits 5-7 go to opFlags (0..7),
     * and the second is a signed argument, so 0xFF reads as -1. Example: first byte 0x43 gives
     * type 3 and opFlags 2.
     */
    public static final void loadOp(int opIdx) {
        opType = levelData[opIdx * 2] & 31;
        opArg = levelData[opIdx * 2 + 1];
        opFlags = levelData[opIdx * 2] & 224;
        opFlags = opFlags >> 5 & 31;

        // Only type 1 advances layerSlot, so a layer's type 0 op has to come before its type 1 op
        // to fill the same layer slot.
        switch (opType) {
            case 0:
                tilesetIds[layerSlot] = opArg;
                if (images[layerSlot] != null) break;
                images[layerSlot] = loadImage("/TILESET.pak", opArg, 0, 0);
                break;
            case 1:
                tilemapIds[layerSlot] = opArg;
                if (opArg != -1) {
                    if (tileMaps[layerSlot] != null) {
                        ++layerSlot;
                        break;
                    }
                    // openTilemap sets cameraOffsets[layerSlot][3] to the map height in tiles,
                    // which the buffer height below depends on.
                    openTilemap("/TILEMAP.pak", layerSlot, opArg);
                    // 10 = tileWidth
                    bufferImages[layerSlot] = Image.createImage(14 * 10, cameraOffsets[layerSlot][3] * 10);
                } else {
                    // Argument -1 means the layer is the tileset image itself; its size in
                    // 10-pixel tiles is used instead, e.g. a 140 by 60 image gives 14 by 6.
                    cameraOffsets[layerSlot][2] = images[layerSlot].getWidth() / 10;
                    cameraOffsets[layerSlot][3] = images[layerSlot].getHeight() / 10;
                    tileMaps[layerSlot] = null;
                    bufferImages[layerSlot] = null;
                }
                ++layerSlot;
                break;
            case 2:
                if (animations[opArg] != null) break;
                animations[opArg] = new Animation();
                openResource("/ANIM.pak");
                animations[opArg].load(opArg);
                break;
            case 3:
                if (spriteImages[opArg][0] != null) break;
                openResource("/SPRITE.pak");
                // Sprites 2, 3 and 25 take a level-dependent frame and are stored by this call,
                // since loadImageFrame with mode 2 alone does not store them.
                if (opArg == 2 || opArg == 3 || opArg == 25) {
                    if (chapterOf(levelIndex) < frameSequence.length) {
                        spriteImages[opArg][0] = loadImageFrame("/SPRITE.pak", opArg, frameSequence[chapterOf(levelIndex)], 2, opFlags);
                    } else {
                        spriteImages[opArg][0] = loadImageFrame("/SPRITE.pak", opArg, 0, 2, opFlags);
                    }
                } else {
                    // Mode 1 makes loadImageFrame store the image in spriteImages[opArg][0] itself.
                    loadImageFrame("/SPRITE.pak", opArg, 0, 1, opFlags);
                }
                break;
            case 4:
                if (scriptRecords[opArg] != null) break;
                openResource("/SCRIPT.pak");
                loadScript(opArg);
        }
    }

    /**
     * Reuses assets cached from the previous level for the ops in levelData, decoded as in loadOp.
     * debugStep marks the type being applied, e.g. 3300 for type 3.
     */
    public static final void applyPreloaded() {
        for (int i = 0; i < levelData.length / 2; i++) {
            // opType
            int dataType = levelData[i * 2] & 31;
            // opArg
            byte opArg = levelData[i * 2 + 1];

            debugStep = 3000 + dataType * 100;

            switch (dataType) {
            case 0:
                if (cachedTilesets == null) {
                    break;
                }
                for (int j = 0; j < tilesetIds.length; j++) {
                    if (opArg == tilesetIds[j]) {
                        images[layerSlot] = cachedTilesets[j];
                    }
                }
                break;
            case 1:
                if (cachedTilemaps == null) {
                    // layerSlot advances for every type 1 op, even without a cache or a match, so
                    // layer slots stay aligned with loadOp.
                    layerSlot++;
                    break;
                }
                if (opArg != -1) {
                    for (int j = 0; j < tilemapIds.length; j++) {
                        if (opArg == tilemapIds[j]) {
                            tileMaps[layerSlot] = cachedTilemaps[j];
                            bufferImages[layerSlot] = cachedBufferImages[j];
                            cameraOffsets[layerSlot][2] = cachedOffsets[j][2];
                            cameraOffsets[layerSlot][3] = cachedOffsets[j][3];
                        }
                    }
                }
                layerSlot++;
                break;
            case 2:
                if (cachedAnimations == null) {
                    break;
                }
                animations[opArg] = cachedAnimations[opArg];
                break;
            case 3:
                if (cachedImages == null) {
                    break;
                }
                if (opArg != 2 && opArg != 3 && opArg != 25) {
                    spriteImages[opArg] = cachedImages[opArg];
                    break;
                }
                byte newIdx = 0;
                if (chapterOf(levelIndex) < frameSequence.length) {
                    newIdx = frameSequence[chapterOf(levelIndex)];
                }
                byte oldIdx = 0;
                // On the first level there is no previous level and oldIdx stays 0.
                if (levelIndex - 1 >= 0 && chapterOf(levelIndex - 1) < frameSequence.length) {
                    oldIdx = frameSequence[chapterOf(levelIndex - 1)];
                }
                // Same frame as the previous level, so the cached image still fits.
                if (newIdx == oldIdx) {
                    spriteImages[opArg] = cachedImages[opArg];
                    break;
                }
                // Frame changed: the sprite's old image is dropped along with the spriteImages entry so
                // the old frame is not shown.
                if (opArg == 2) {
                    if (player != null && player.anim != null) {
                        player.anim.image = null;
                    }
                } else if (opArg == 3) {
                    if (background != null && background.anim != null) {
                        background.anim.image = null;
                    }
                } else if (boss != null && boss.anim != null) {
                    boss.anim.image = null;
                }
                spriteImages[opArg] = null;
                break;
            case 4:
                if (cachedScriptRecords == null) {
                    break;
                }
                scriptRecords[opArg] = cachedScriptRecords[opArg];
                scriptBytes[opArg] = cachedScriptBytes[opArg];
                break;
            default:
                break;
            }
        }
    }

    public static final Image loadImage(String name, int entryIdx, int frameIdx, int mode) {
        return loadImageFrame(name, entryIdx, frameIdx, mode, 0);
    }

    /**
     * Draws text on a black strip, then crops it at the rightmost column holding a non-black
     * pixel. Entry 48 gets a 70-pixel strip, all others 28.
     */
    public static final void renderText(String text, int entryIdx) {
        int rowLen = 28;
        int width = 0;

        if (entryIdx == 48) {
            rowLen = 70;
        }

        Image strip = Image.createImage(rowLen, 10);
        // drawString draws through the static graphics field, so it is pointed at the strip here
        // and restored at the end.
        Graphics prevGraphics = graphics;
        graphics = strip.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, rowLen, 10);

        int[] srcPixels = new int[rowLen * 10];
        drawString(text, 0, 0, -2, 20);
        strip.getRGB(srcPixels, 0, rowLen, 0, 0, rowLen, 10);

        // Find the rightmost column that holds a drawn pixel; the width takes it in
        for (int i = rowLen - 1; i >= 0 && width == 0; i--) {
            for (int j = 0; j < 10; j++) {
                if ((srcPixels[j * rowLen + i] & 0xFFFFFF) == 0) continue;
                width = i + 1; break;
            }
        }

        int[] dstPixels = new int[width * 10];
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < 10; j++) {
                // Black becomes fully transparent and every other pixel fully opaque.
                if ((srcPixels[j * rowLen + i] & 0xFFFFFF) == 0) {
                    dstPixels[j * width + i] = srcPixels[j * rowLen + i] & 0xFFFFFF;
                    continue;
                }
                dstPixels[j * width + i] = srcPixels[j * rowLen + i] | 0xFF000000;
            }
        }

        spriteImages[entryIdx][0] = null;
        spriteImages[entryIdx][0] = Image.createRGBImage(dstPixels, width, 10, true);
        graphics = prevGraphics;
    }

    /**
     * Entry layout: three 16-bit lengths (leading block, trailing block, one frame), the leading
     * block, the trailing block, a 16-bit frame count, then the frames. The chosen frame is
     * spliced between the two blocks and decoded as one image. Example: lengths 40, 12, 200 give a
     * 252-byte buffer with the frame at bytes 40 to 239.
     */
    public static final Image loadImageFrame(String name, int entryIdx, int frameIdx, int mode, int grpOverride) {
        Image result = null;

        try {
            openPak(name);

            if (pakPosition == -1) {
                seekEntry(entryIdx);
            } else {
                skipToEntry(entryIdx);
            }

            int clutLen = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            int palLen = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            int frameDataSize = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;

            byte[] sharedData = new byte[clutLen + frameDataSize + palLen];

            if (dataStream.read(sharedData, 0, clutLen) != clutLen) return null;
            // The trailing block comes before the frames in the stream, so it is read straight
            // into its final place after the frame slot.
            if (dataStream.read(sharedData, clutLen + frameDataSize, palLen) != palLen) return null;

            int totalFrames = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;

            if (pakPosition != -1) {
                // Advances by everything this call consumes: 6 length bytes, 2 count bytes, both
                // blocks and frames 0..frameIdx. Example: 40 + 12 + 200 * 2 + 8 = 460 for frameIdx
                // 1.
                pakPosition += (clutLen + palLen + frameDataSize * (frameIdx + 1) + 8);
            }

            if (totalFrames <= frameIdx) return null;
            if (frameIdx != 0) {
                dataStream.skip(frameIdx * frameDataSize);
            }

            if (dataStream.read(sharedData, clutLen, frameDataSize) != frameDataSize) return null;

            result = Image.createImage(sharedData, 0, clutLen + frameDataSize + palLen);

            // Mode 1 alone stores the image at slot 0, modes 1 and 2 together store it at slot
            // frameIdx; mode 2 alone only returns it.
            if ((mode & 1) != 0 && (mode & 2) == 0) {
                for (int i = 0; i < 1; i++) {
                    spriteImages[entryIdx][i] = result;
                }
            } else {
                if ((mode & 1) != 0 && (mode & 2) != 0) {
                    spriteImages[entryIdx][frameIdx] = result;
                }
            }

        } catch (Exception e) {
            return null;
        }

        // With pakPosition other than -1 the stream stays open so later loads continue reading from
        // it.
        if (pakPosition == -1) {
            try {
                if (dataStream != null) dataStream.close();
                dataStream = null;
            } catch (Exception ignored) {}
            System.gc();
        }

        return result;
    }

    public static final void loadLevel() {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        int actionType = 0;
        openPak("/LEVEL.pak");
        seekEntry(levelIndex);
        try {
            // Load Opcodes Level (Layers)
            levelData = new byte[dataStream.read() * 2];
            dataStream.read(levelData);
            // Layer count
            layerCount = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            cameraOffsets = new int[layerCount][];
            for (i = 0; i < layerCount; i++) {
                cameraOffsets[i] = new int[11];
            }
            // Active layer
            activeLayer = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            // Speeds and tile segments of each layer
            layerSegments = new short[layerCount][][];
            for (i = 0; i < layerCount; i++) {
                int x = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                int y = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                // Only the active camera keeps the x value in slot 7; the others keep it in slot
                // 8. Slot 9 holds y scaled by the 10-pixel tile size.
                if (i == activeLayer) {
                    cameraOffsets[i][7] = x;
                    cameraOffsets[i][8] = 0;
                } else {
                    cameraOffsets[i][8] = x;
                    cameraOffsets[i][7] = 0;
                }
                cameraOffsets[i][9] = (y * 10);
                // Segment count of the layer
                int points = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                layerSegments[i] = new short[points][];
                // Each segment: base tile, length in cells, end column
                for (j = 0; j < points; j++) {
                    layerSegments[i][j] = new short[3];
                    for (k = 0; k < 3; k++) {
                        layerSegments[i][j][k] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                    }
                }
            }
            setLayerSpeed(cameraOffsets[activeLayer][7]);
            spriteTypes = new short[j = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < j; i++) {
                spriteTypes[i] = new short[8];
                for (k = 0; k < 8; k++) {
                    spriteTypes[i][k] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
            }
            scriptEntries = new short[k = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < k; i++) {
                scriptEntries[i] = new short[4];
                for (j = 0; j < 4; j++) {             // 4 Shorts stored
                    scriptEntries[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                }
            }
            // Action records; the leading type selects how many values follow
            actionData = new short[l = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (i = 0; i < l; i++) {
                // Values per type: 0 and 7 take 8, 2 takes 12, 3 takes 13, 4 takes 4, 5 takes 2, 6
                // takes 5, 8 and 9 take 1. Any other type leaves the entry null and reads nothing
                // further for it.
                switch (actionType = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)) {
                    case 0:
                    case 7:
                        actionData[i] = new short[9];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 8; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 2:
                        actionData[i] = new short[13];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 12; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 3:
                        actionData[i] = new short[14];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 13; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 4:
                        actionData[i] = new short[5];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 4; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 5:
                        actionData[i] = new short[3];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 2; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 6:
                        actionData[i] = new short[6];
                        actionData[i][0] = (short) actionType;
                        for (j = 1; j <= 5; j++) {
                            actionData[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        }
                        break;
                    case 8:
                    case 9:
                        actionData[i] = new short[2];
                        actionData[i][0] = (short) actionType;
                        actionData[i][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                        break;
                }
            }
        } catch (Exception ex) {
            return;
        }
        return;
    }

    public static final void openTilemap(String path, int layer, int entry) {
        try {
            openPak(path);
        } catch (Exception ex) { }
        loadTilemap(layer, entry);
    }

    public static final void loadTilemap(int layer, int entry) {
        seekEntry(entry);
        try {
            // The entry is used only if its first three bytes are 10 and its sixth is 16;
            // otherwise cameraOffsets and tileMaps for the layer keep their earlier values.
            if (dataStream.read() != 10) return;
            if (dataStream.read() != 10) return;
            if (dataStream.read() != 10) return;
            dataStream.read();
            dataStream.read();
            if (dataStream.read() != 16) return;
            short width = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            short height = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
            cameraOffsets[layer][2] = width; // Width
            cameraOffsets[layer][3] = height; // Height
            // Width times height bytes, e.g. 14 by 30 gives 420.
            tileMaps[layer] = new byte[width * height]; // One byte per tile
            dataStream.read(tileMaps[layer]);
        } catch (Exception ex) {
            return;
        }
        return;
    }

    public static final void loadScript(int entry) {
        int count = 0;
        int record = 0;
        int byteCount = 0;
        short[][] records = null;
        byte[] bytes = null;
        openPak("/SCRIPT.pak");
        if (pakPosition == -1) {
            seekEntry(entry);
        } else {
            skipToEntry(entry);
        }
        try {
            // Entry layout: a 16-bit record count, four 16-bit values per record, then a byte
            // block whose length is the sum of values 1 to 3 over all records.
            records = new short[count = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (record = 0; record < count; record++) {
                records[record] = new short[4];
                records[record][0] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                records[record][1] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                records[record][2] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                records[record][3] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                byteCount += records[record][1];
                byteCount += records[record][2];
                byteCount += records[record][3];
            }
            bytes = new byte[byteCount];
            dataStream.read(bytes);
            if (pakPosition != -1) {
                // Example: 3 records whose values total 10 give 2 + 24 + 10 = 36 bytes consumed.
                pakPosition += (2 + count * 8 + byteCount);
            }
            // Tables are stored only when every read before this succeeded.
            scriptBytes[entry] = bytes;
            scriptRecords[entry] = records;
        } catch (Exception ex) { }
        if (pakPosition == -1) {
            debugStep = 205;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static final byte[][] loadTexts(int entry) {
        int count = 0;
        byte[][] texts = null;
        openPak("/TEXT.pak");
        seekEntry(entry);
        try {
            // Entry layout: a 16-bit string count, then each string as a 16-bit length followed by
            // its bytes.
            texts = new byte[count = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8)][];
            for (int k = 0; k < count; k++) {
                byte[] text = new byte[((short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8))];
                dataStream.read(text);
                texts[k] = text;
            }
        } catch (Exception exception) { }
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
        } catch (Exception exception1) { }
        return texts;
    }

    public static final void loadMathTables() {
        try {
            openPak("/MATH.pak");
            seekEntry(0);
            // Each table holds 257 little-endian 32-bit values; the lookups mask the index to
            // 0..255, so entry 256 is never read through them.
            sinTable = new int[257];
            for (int i = 0; i < 257; i++) {
                sinTable[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 206;
            // seekEntry opens a fresh stream for each table, so the previous one is closed first.
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception) { }
            seekEntry(1);
            cosTable = new int[257];
            for (int j = 0; j < 257; j++) {
                cosTable[j] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 207;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception1) { }
            seekEntry(2);
            speeds = new int[257];
            for (int k = 0; k < 257; k++) {
                speeds[k] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
            }
            debugStep = 208;
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception exception2) { }
        } catch (Exception exception3) {
            return;
        }
    }

    /**
     * sinLookup and cosLookup need loadMathTables to run again after this.
     */
    public static final void releaseMathTables() {
        sinTable = null;
        cosTable = null;
        speeds = null;
    }

    public static final int sinLookup(int angle) {
        return sinTable[angle & 0xff];
    }

    public static final int cosLookup(int angle) {
        return cosTable[angle & 0xff];
    }

    /**
     * Arctangent approximation in 256ths of a turn, where k is the slope scaled by 256. For k up
     * to 256 the result rises from i; above that it falls from j. Example: k = 256 gives 65536 /
     * 1968 = 33, about an eighth turn; k = 512 gives 64 - 19 = 45.
     */
    public static final int arctan(int i, int j, int k) {
        if (k <= 256) {
            return i + (256 * k) / (1536 + (432 * k * k) / 65536);
        }
        // k * k * 6 leaves int range once k passes about 18918, so slopes steeper than roughly 74
        // to 1 do not give a correct angle here.
        return j - (k * 256) / (432 + (k * k * 6) / 256);
    }

    /**
     * Returns the direction of (i, j) in 256ths of a turn: 0 for positive i alone, 64 for positive
     * j alone, 128 for negative i alone, 192 for negative j alone; (0, 0) yields 0. Example: (-1,
     * -1) gives 128 + 33 = 161.
     */
    public static final int atan2Lookup(int i, int j) {
        if (i > 0) {
            if (j > 0) {
                return arctan(0, 64, (j * 256) / i);
            }
            if (j == 0) {
                return 0;
            }
            // j is negative here, so the slope is negated and the angle mirrored down from a full
            // turn.
            return 256 - arctan(0, 64, (-(j * 256)) / i);
        }
        if (i == 0) {
            if (j > 0) {
                return 64;
            }
            if (j == 0) {
                return 0;
            }
            return 192;
        }
        if (j > 0) {
            return 128 - arctan(0, 64, (-(j * 256)) / i);
        }
        if (j == 0) {
            return 128;
        }
        // Both are negative, so the quotient is positive and the angle counts up from 128.
        return arctan(128, 192, (j * 256) / i);
    }

    public static final boolean openPak(String path) {
        // Reference comparison: only the same String instance, such as a repeated literal, skips
        // rereading the header; an equal string built at runtime rereads it.
        if (path == currentPath) {
            return true;
        }
        currentPath = path;
        if (pakPosition != -1) {
            closeResource();
        }
        try {
            // Paths start with "/", so the lookup is absolute from the resource root whichever
            // class resolves it.
            dataStream = currentPath.getClass().getResourceAsStream(path);
            // Header: a 16-bit little-endian entry count, then one 32-bit little-endian offset per
            // entry, measured from the end of the header. Example: 5 entries give headerSize 2 +
            // 20 = 22.
            entryCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
                if (i != 0) {
                    // Sizes come from offset differences, so the last entry's size stays 0.
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // Only the header table is kept; each read opens a fresh stream through seekEntry.
            dataStream.close();
            dataStream = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A supplied buffer is filled up to its own length; otherwise one of entrySizes[i] bytes is
     * made, which is 0 bytes for the last entry.
     */
    public static final byte[] readEntry(int i, byte[] buffer) {
        if (i < 0 || i >= entryCount) {
            return null;
        }
        seekEntry(i);
        try {
            if (buffer == null) {
                buffer = new byte[entrySizes[i]];
            }
            dataStream.read(buffer);
        } catch (Exception exception) { }
        debugStep = 209;
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            dataStream = null;
        } catch (Exception exception1) { }
        return buffer;
    }

    /**
     * Opens a new stream and consumes offset + headerSize bytes to reach the entry. Example:
     * offset 3000 with headerSize 22 reads 1024, 1024, then 974 bytes. An index outside
     * 0..entryCount-1 leaves dataStream as it was.
     */
    public static final void seekEntry(int i) {
        if (i < 0 || i >= entryCount) {
            return;
        }
        int remaining = entryOffsets[i] + headerSize;
        byte[] skipBuffer = new byte[1024];
        try {
            dataStream = currentPath.getClass().getResourceAsStream(currentPath);
            for (; remaining > 1024; remaining -= 1024) {
                dataStream.read(skipBuffer, 0, 1024);
            }
            if (remaining > 0) {
                dataStream.read(skipBuffer, 0, remaining);
            }
        } catch (Exception ex) { }
        return;
    }

	public static final boolean openResource(String path) // opens the given path as the current PAK file
    {
        // This compares references, not contents. Only the same String object that is already
        // open, with a valid position, skips the reopen. An equal string from elsewhere rereads
        // the header.
        if (path == currentPath && pakPosition != -1)
            return true;
        // pakPosition is -1 after closeResource or a failed open, and readBuffer may then be null.
        // The 1024-byte skip buffer used by skipToEntry is recreated here.
        if (pakPosition == -1)
            readBuffer = new byte[1024];
        
        debugStep = 210;
        try { if (dataStream != null) dataStream.close(); dataStream = null; } catch (Exception e) {}
        // -1 marks the position as invalid until the header has been read. After a failed open it
        // stays -1, so the next call reopens even for the same path.
        pakPosition = -1;
        currentPath = path;
        try
        {
            dataStream = currentPath.getClass().getResourceAsStream(path);
            // Entry count is a 16-bit little-endian value, read low byte first.
            entryCount = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
            // 2 bytes of count plus 4 bytes per offset. Three entries give a 14-byte header.
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++)
            {
                // Each offset is a 32-bit little-endian value.
                entryOffsets[i] = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | (((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24));

				// An entry's size is the gap between its offset and the next one, so it is filled
				// in one iteration late.
				if (i != 0) entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];        
            }
            pakPosition = headerSize;
        }
        catch (Exception e) {  return false; }
        return true;
    }

    public static final void skipToEntry(int index)
    {
        if (index < 0 || index >= entryCount) return;
        // Entry offsets in the table count from the end of the header, so the header size is added
        // to get the absolute byte position in the stream.
        int offset = entryOffsets[index] + headerSize;
        try
        {
            // An InputStream cannot move backwards, so only a forward seek can skip from the
            // current position. An earlier entry needs the stream reopened from the start.
            if (offset >= pakPosition)
            {
                int numBytes = offset - pakPosition;
                pakPosition += numBytes;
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
                pakPosition = -1;
                // The leading slash makes the path absolute, so the class used to look up the
                // resource does not matter.
                dataStream = currentPath.getClass().getResourceAsStream(currentPath);
                pakPosition = offset;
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
        pakPosition = -1;
        readBuffer = null;
        debugStep = 213;
    }

    /**
     * Gives the chapter of a level, in groups of six. Levels 4 to 9 give chapter 1, and 3 gives 0.
     */
    public static final int chapterOf(int level) {return (level + 2) / 6;}

	public static final void initBarsAndDrops()
    {
        short delay = 0, pos = 65;
		int i;
	
        for (i = 0; i < bars.length; i++)
        {
            // Both values are stored as bytes, so their ranges must stay below 128.
            bars[i][1] = (byte)randomRange(50, 100);
            bars[i][0] = (byte)randomRange(0, 100);
        }
        for (i = 0; i < drops.length; i++)
        {
            drops[i][0] = delay;
            delay += randomRange(0, 7);
            drops[i][1] = (short)randomRange(10, 25);
            // Positions wrap into 26..129, and st grows by 50 to 75 per drop, which spreads
            // neighbouring drops apart.
            drops[i][2] = (short)(pos % 104 + 26);
            // On the first run every drop starts 32 pixels further left.
            if (frozen)
                drops[i][2] -= 32;
            pos += randomRange(50, 75);
        }
    }

	public static final void tickDrops()
    {
        for (int i = 0; i < drops.length; i++)
        {
            // The delay counts down first. Only then does the life counter start to fall.
            if (drops[i][0] <= 0)
                drops[i][1]--;
            else
                drops[i][0]--;
        }
    }

    public static final void drawBars()
    {
        int sum = 0, x, y;
        for (int i = 0; i < bars.length; i++)
            sum += bars[i][1];
        int maxHeight;
        for (int i = 0; i < drops.length; i++)
        {
            if (drops[i][0] <= 0 && drops[i][1] >= 0)
            {
                x = drops[i][2];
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
                if ( drops[i][1] == 0)
                {
                    drops[i][1]--;
                    graphics.setColor(0x999999);
                    thickness = 1;
                }
                else
                {
                    switch (drops[i][1])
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
                for (int j = 0; j < bars.length; j++)
                {
                    for (int k = 0; k < lng; k++)
                    {
                        if (j == 0)
                            graphics.drawLine(x + k, y, x + k + scaledBarHeight(j, i, intensity) * 10 * 2 / 100, y + maxHeight * bars[j][1] / sum);
                        else
                            graphics.drawLine(x + k + scaledBarHeight(j - 1, i, intensity) * 10 * 2 / 100 * 3 / 4, y, x + k + scaledBarHeight(j, i, intensity) * 10 * 2 / 100, y + maxHeight * bars[j][1] / sum);
                    }
                    // Segment heights split maxHeight by weight over the total weight. Weight 75
                    // of a sum of 600 at height 110 gives 13 pixels; truncation can leave the
                    // total a little short of maxHeight.
                    y += maxHeight * bars[j][1] / sum;
                    x += scaledBarHeight(j, i, intensity) * 10 * 2 / 100 / 4;
                }
                int j = bars.length - 1;
                x += scaledBarHeight(j, i, intensity) * 10 * 2 / 100 * 3 / 4;
                graphics.setColor(0xDDDDFF);
                for (j = -1; j < 2 && lng > 2; j++)
                {
                    graphics.drawLine((x - lng * 5) + j * j * 3, y + j * 2, ((x + lng * 5) - j * j * 3), y + j * 2);
                }
                // Outside the first run, and while the active layer scrolls, the drop drifts left by
                // its line count each frame.
                if (cameraOffsets[activeLayer][7] != 0 && !frozen)
                    drops[i][2] -= lng;
            }
        }
    }

	public static final int scaledBarHeight(int barIndex, int dropIndex, int intensity)
    {
        // Example: height byte 37, drop 2, so divisor 12. That gives 37/12 = 3 plus (37%12)*12 =
        // 12, amplitude 15. With weight 80 and intensity 3 the result is 15*80*3/300 = 12.
        int amplitude = bars[barIndex][0] / (dropIndex + 10) + (bars[barIndex][0] % (dropIndex + 10)) * (dropIndex + 10);
        while (amplitude > 50) amplitude -= 100;
        return amplitude * bars[barIndex][1] * intensity / 300;
    }

    public static final void loadMusic(int songId)
    {
        if (songId < 0 || songId >= TOTAL_MUSIC) return;
        openPak("/BGM.pak");
        if (musicPlayers == null) musicPlayers = new Player[TOTAL_MUSIC];
        if (musicData == null) musicData = new ByteArrayInputStream[TOTAL_MUSIC];
        byte[] stream = readEntry(songId, null);
        try
        {
            musicData[songId] = new ByteArrayInputStream(stream);
            if (musicPlayers[songId] != null) musicPlayers[songId].close();
            musicPlayers[songId] = Manager.createPlayer(musicData[songId], "audio/midi");
            musicPlayers[songId].realize();
        }
        catch (Exception e)
        {
        }
    }

    public static final void loadSound(int id)
    {
        if (id < 0 || id >= TOTAL_SFX) return;
        if (sfxPlayers == null) sfxPlayers = new Player[TOTAL_SFX];
        openPak("/SFX.pak");
        seekEntry(id);
        byte[] stream;
        if (sfxStreams == null) sfxStreams = new ByteArrayInputStream[TOTAL_SFX];
        try
        {
            stream = new byte[entrySizes[id]];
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
                stream = new byte[entrySizes[i]];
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
        if (!musicOn || id < 0 || id >= TOTAL_MUSIC)
        {
            return;
        }
        if (musicPlayers == null || musicPlayers[id] == null) loadMusic(id);
        if (musicPlayers == null || musicPlayers[id] == null) return;
        if (musicPlayers[id].getState() == 400)
        { // already playing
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
            musicPlayers[id].close();
            musicPlayers[id] = Manager.createPlayer(musicData[id], "audio/midi");
            musicPlayers[id].realize();
            VolumeControl volctrl = (VolumeControl)musicPlayers[id].getControl("VolumeControl");

            // Both values are percentages. Global 60 with volume 50 sets level 30 on the 0..100
            // scale.
            volctrl.setLevel(musicLevel * volume / 100);
            // The loop count must be set before start. -1 repeats without end.
            musicPlayers[id].setLoopCount(loopTimes);

            musicPlayers[id].start();
        }
        catch (Exception e)
        {
            System.out.println("FAILED: exception for playMusic:" + e);
        }
    }

    public static final void playSound(int id, int loopTimes, int volume, int priority)
    {
        if (!sfxOn || id < 0 || id >= TOTAL_SFX)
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
                // The last started sound keeps its priority in soundPriority. A started sound whose
                // soundPriority is greater than the new priority keeps playing and this request is
                // dropped. An equal or greater priority stops it.
                if (sfxPlayers[i].getState() == 400) // 400 = STARTED
                {
                    // a playing sound with a higher value is not interrupted
                    if (priority < soundPriority)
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
            soundPriority = priority;

            // A player still prefetched can be started again as is. Any other state gets a rewound
            // stream and a new player.
            if (sfxPlayers[id].getState() != 300)
            {
                sfxStreams[id].reset();
                sfxPlayers[id].close();
                sfxPlayers[id] = Manager.createPlayer(sfxStreams[id], "audio/midi");
                sfxPlayers[id].realize();
            }

            VolumeControl volctrl = (VolumeControl)sfxPlayers[id].getControl("VolumeControl");

            volctrl.setLevel(sfxLevel * volume / 100);
            sfxPlayers[id].setLoopCount(loopTimes);
            sfxPlayers[id].start();
        }
        catch (Exception e)
        {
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

    public static final byte[] wrapText(byte[] message, int fontId, int maxWidth, int pageHeight)
    {
        short[] glyphs = charMap[fontId]; // glyph frames of the current font, by char code
        short[] settings = charMetrics[fontId]; // settings vector for current font
        byte[] wrapped;

        int currentLineWidth = 0;
        int lineCount = 0;
        int extraSpace = 0, newWordWidth = 0, wordStart = 0;
        int newLineIndex = 0;
        int maxLines = 0;
		int wordLength;
		int currentColumn;
		byte[] buffer;

        if (fontId == 0)
        {
			textBlock.animation = animations[0];
        }
        else if (fontId == 1)
        {
			textBlock.animation = animations[29];
        }
        textBlock.play(0);
        debugStep = 16100;
        // Lines per page come from the line height. A height of 13 over the default 130 pixels
        // allows 10 lines.
        if (pageHeight == -1)
            maxLines = 130 / settings[1];
        else
            maxLines = pageHeight / settings[1];

        // Each wrapped line must fit in these 256 bytes.
        buffer = new byte[256]; // holds the current line until it is complete
        // Room for one extra newline every maxWidth/(lineHeight-1) bytes. A 200-byte text with
        // width 120 and height 13 gets 200+20 bytes. Line height must exceed 1 and maxWidth must
        // be at least height-1, or this divides by zero.
        wrapped =  new byte[message.length + (message.length / (maxWidth / (settings[1] - 1)))];
        debugStep = 16101;
        // Wrapping starts at textPos. nextTextPos moves forward by every byte and newline
        // emitted, so it ends where the next page begins.
        nextTextPos = textPos;
        try
        {
			int lineLength = 0, i;

            for (currentColumn = textPos; currentColumn < message.length; currentColumn++)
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
                    wordStart = i;
                    while (i < message.length && message[i] != ' ' && message[i] != '\n') // non empty characters
                    {
						if ((message[i] & 0xFF) < glyphs.length)
                        {
							textBlock.setFrame(glyphs[(message[i] & 0xFF)]);
							// A glyph's width is its frame width plus the font's letter spacing.
							// Bytes beyond the char map add no width here.
							newWordWidth += (textBlock.frameWidth + settings[0]);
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
                    wordLength = (i < message.length) ? i - currentColumn : message.length - currentColumn;
                    System.arraycopy(message, currentColumn, buffer, lineLength, wordLength);
                    if (i < message.length) currentColumn = i - 1; // the loop increment moves it back to i
                    lineLength += wordLength;
                }
                if (newWordWidth + extraSpace + currentLineWidth > maxWidth || i == message.length || message[i] == '\n')
                {
                    if (lineLength != 0)
                    {
                        System.arraycopy(buffer, 0, wrapped, newLineIndex, lineLength);
                        newLineIndex += lineLength;
                        // a word that did not fit starts the next line
                        if (newWordWidth + extraSpace + currentLineWidth > maxWidth)
                        {
                            // Steps back so the loop increment lands on the first byte of the word
                            // that did not fit.
                            currentColumn = wordStart - 1;
                        }
                        else
                        {
                            // The loop increment then steps past the newline or the end of the
                            // text.
                            currentColumn = i;
                        }
                        newWordWidth = 0;
                        extraSpace = 0;
                        nextTextPos += lineLength;
                        lineLength = 0;
                    }
                    else
                    {
                        currentColumn = i; // Simple enter for empty line
                    }
                    if (currentColumn != message.length)
                    {
                        // no newline is added at the end of the text
                        wrapped[newLineIndex++] = '\n';
                        nextTextPos++;
                    }
                    currentLineWidth = 0;
                    // Stops once the page is full, leaving nextTextPos at the next page's start.
                    if (++lineCount == maxLines) break;
                }
            }

            debugStep = 16500;
            buffer = new byte[newLineIndex];
            System.arraycopy(wrapped, 0, buffer, 0, newLineIndex);
            // Once the whole text has been consumed, the next page starts again from 0.
            if (nextTextPos >= message.length)
                nextTextPos = 0;
            return buffer;
        }
        catch (Exception e)
        {
            System.out.println("fittext error: " + debugStep + " String=" + new String(message) + " TextPos=" + textPos + " newTextPos=" + nextTextPos);
        }
        return buffer;
    }

	public static final void drawString(String text, int fontId, int x, int y, int anchor)
    {
        drawText(text.getBytes(), fontId, x, y, anchor);
    }

    // anchor bits: hcenter - 0x01, vcenter - 0x02, right - 0x08, bottom - 0x20
    public static final void drawText(byte[] message, int fontId, int x, int y, int anchor)
    {
        short[] glyphs = charMap[fontId];
        int stringWidth = 0, drawX, drawY;
        short[] settings;
        // Height starts at one line and grows by one per newline. Only the first line's width is
        // measured here.
        int stringHeight = (settings = charMetrics[fontId])[1];
        drawX = x;
        drawY = y;
        if (fontId == 0)
        {
            textBlock.animation = animations[0];
        }
        else if (fontId == 1)
        {
            textBlock.animation = animations[29];
        }
        lastTextHeight = settings[1];
        textBlock.play(0);

        char nChar;
        debugStep = 1001;
        for (int i = 0; i < message.length; i++)
        {
            if ((nChar = (char)(message[i] & 0xFF)) < glyphs.length)
            {
                if (nChar == '\n')
                {
                    // A trailing newline adds no height, but lastTextHeight still counts it.
                    if (i < message.length - 1)
                        stringHeight += settings[1];
                    lastTextHeight += settings[1];
                }
                else if (stringHeight == settings[1])// we are only counting width of first line
                {
                    // characters without a glyph take the width of a space
                    if (glyphs[nChar] < 0)
                    {
                        stringWidth += settings[2];
                    }
                    else
                    {
                        textBlock.setFrame(glyphs[nChar]);
                        stringWidth += (textBlock.frameWidth + settings[0]);
                    }
                }
            }
        }
        debugStep = 1002;
        // Right alignment puts the text's last pixel at x-1. Centering a 40-pixel line at x 120
        // starts it at 100.
        if ((anchor & 8) != 0) //  right
            drawX = x - stringWidth - 1;
        else if ((anchor & 1) != 0) // center
            drawX = x - (stringWidth >> 1);
        if ((anchor & 32) != 0) //  bottom
            drawY = y - stringHeight;
        else if ((anchor & 2) != 0)
            drawY = y - (stringHeight >> 1);
        debugStep = 1003;
        for (int i = 0; i < message.length; i++)
        {
            debugStep = 1004 + i * 10;
            // Bytes beyond the char map are drawn as spaces.
            if ((nChar = (char)(message[i] & 0xFF)) >= glyphs.length) { nChar = ' '; }
            if (nChar == '\n')
            {
                drawX = x;
                int j = i + 1, lineWidth = 0;
                while (j < message.length && (nChar = (char)(message[j] & 0xFF)) != '\n')
                {
                    if (nChar >= glyphs.length) { nChar = ' '; }
                    // characters without a glyph take the width of a space
                    if (glyphs[nChar] < 0)
                    {
                        lineWidth += settings[2];
                    }
                    else
                    {
                        textBlock.setFrame(glyphs[nChar]);
                        lineWidth += (textBlock.frameWidth + settings[0]);
                    }
                    j++;
                }
                // Each later line is measured and aligned on its own against x, not against the
                // first line.
                if ((anchor & 8) != 0) //  right
                    drawX -= (lineWidth - 1);
                else if ((anchor & 1) != 0) // center
                    drawX -= ((lineWidth >> 1) + 1);
                drawY += settings[1];
            }
            else if (glyphs[nChar] >= 0)
            {
                debugStep = 1004 + i * 10 + 1;
                textBlock.setFrame(glyphs[nChar]);

                debugStep = 1004 + i * 10 + 2;
                textBlock.draw(drawX, drawY);
                debugStep = 1004 + i * 10 + 3;
                drawX += (textBlock.frameWidth + settings[0]);
                debugStep = 1004 + i * 10 + 4;
            }
            else
            {
                drawX += settings[2];
            }
        }
    }

    // Updates and draws one frame of the current screen state.
    public static final void renderFrame() {
        int defeatedTenths = 0;
        short groupTenths = 0;
        int speedBonus = 0;
        currentTime = System.currentTimeMillis();
        frameCount++;
        // lastTick moves forward only after more than a second has passed since it was last set.
        if (currentTime - lastTick > 1000L) {
            lastTick = currentTime;
        }
        // Flips every frame, giving a two-frame phase.
        evenFrame = !evenFrame;
        if (timer >= 0) {
            timer--;
        }
        // Reset to 1 every frame; drawing that needs font 0 passes it explicitly.
        fontId = 1;
        graphics.setClip(0, 0, 130, 130);
        // The labelled blocks route states to screens drawn after the switch. Breaking to
        // titleScreen resumes after that block (title screen), to mainMenu after its block (main
        // menu), to optionsMenu for options, and to creditsScreen for the credits scroller. A
        // plain break out of the switch reaches the continue-or-restart dialog. In each pair, the
        // even state does one-time setup and breaks, then moves to the odd state, which only
        // breaks, so setup runs once per entry.
        titleScreen: {
            mainMenu: {
                optionsMenu: {
                    creditsScreen: {
                        switch (screenState) {
                            case 0:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                // The splash is loaded only if not already held, so entering state
                                // 0 again does not reload it.
                                if (spriteImages[39][0] == null) {
                                    loadImage("/SPRITE.pak", 39, 0, 1);
                                }
                                // Anchor 3 centres the image on (65, 65).
                                graphics.drawImage(spriteImages[39][0], 65, 65, 3);
                                screenState = 1;
                                subState = 0;
                                drawProgressBar(subState, 7, false);
                                return;
                            // State 1 performs one loading step per frame, subState 0 to 7. It
                            // repaints the splash and progress bar first so the bar advances
                            // between steps.
                            case 1:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                graphics.drawImage(spriteImages[39][0], 65, 65, 3);
                                drawProgressBar(subState, 7, false);
                                switch (subState) {
                                    case 0:
                                        {
                                            // The array has 39 slots; every animation index used
                                            // later (0, 26, 29, 37) must stay below that.
                                            animations = new Animation[39];
                                            animations[0] = new Animation();
                                            animations[0].load(0);
                                            animations[29] = new Animation();
                                            animations[29].load(29);
                                            break;
                                        }
                                    case 1:
                                        {
                                            loadImage("/SPRITE.pak", 0, 0, 3);
                                            loadImage("/SPRITE.pak", 0, 1, 3);
                                            loadImage("/SPRITE.pak", 29, 0, 3);
                                            loadImage("/SPRITE.pak", 29, 1, 3);
                                            initBarsAndDrops();
                                            break;
                                        }
                                    case 2:
                                        messageLines = loadTexts(0);
                                        break;
                                    case 3:
                                        {
                                            loadImage("/SPRITE.pak", 40, 0, 1);
                                            break;
                                        }
                                    case 4:
                                        {
                                            loadImage("/SPRITE.pak", 26, 0, 1);
                                            animations[26] = new Animation();
                                            animations[26].load(26);
                                            sharedBlock.animation = animations[26];
                                            sharedBlock.play(0);
                                            break;
                                        }
                                    case 5:
                                        {
                                            loadImage("/SPRITE.pak", 42, 0, 1);
                                            loadImage("/SPRITE.pak", 43, 0, 1);
                                            loadImage("/SPRITE.pak", 41, 0, 1);
                                            break;
                                        }
                                    case 6:
                                        loadAllSounds();
                                        break;
                                    case 7:
                                        {
                                            counters[0] = 0;
                                            // counters[2] holds the width of image 42, and
                                            // counters[1] how many copies span 130 pixels plus one
                                            // for the partial copy. A 40-pixel image gives 130 /
                                            // 40 + 1 = 4.
                                            counters[2] = (short) spriteImages[42][0].getWidth();
                                            counters[1] = (short) (130 / counters[2] + 1);
                                            loadGame();
                                            // Holds the splash for 19 frames unless keys 1 or 8
                                            // are pressed first.
                                            timer = 18;
                                            screenState = 2;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // This also runs after step 7, leaving subState at 8; state 2 does
                                // not read it.
                                subState++;
                                return;
                            case 2:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                // The top-left corner is computed by hand with anchor 20, placing
                                // the image where anchor 3 did in the earlier states.
                                graphics.drawImage(spriteImages[39][0], 65 - spriteImages[39][0].getWidth() / 2,
                                        65 - spriteImages[39][0].getHeight() / 2, 20);
                                if (timer >= 0 && inputState[8] >= 0 && inputState[1] >= 0) {
                                    return;
                                }
                                screenState = 3;
                                // The splash image is dropped before the ten music players are set
                                // up.
                                spriteImages[39][0] = null;
                                for (int i = 0; i < 10; i++) {
                                    loadMusic(i);
                                }
                                menuSelection = 0;
                                return;
                            // State 3 is a two-choice prompt shown once after loading. The choice
                            // sets sfxOn, musicOn, sfxLevel and musicLevel together, and is
                            // saved before the title screen.
                            case 3:
                                {
                                    drawScrollingBackground(false);
                                    drawText(messageLines[35], 0, 65, 22, 17);
                                    counters[0]++;
                                    // (counters[0] & 4) != 0 is true for four frames, then false
                                    // for four, so the selected line blinks over an eight-frame
                                    // cycle.
                                    if (menuSelection == 0 && (counters[0] & 4) != 0) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[31], fontId, 65, 78, 17);
                                    if (menuSelection == 1 && (counters[0] & 4) != 0) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[32], fontId, 65, 78 + charMetrics[fontId][1] + 1, 17);
                                    textBlock.style = 0;
                                    drawPrompt(33, false);
                                    // A positive result is taken as confirm; cancel is ignored
                                    // here, so the prompt stays.
                                    if (handleMenuInput(2) > 0) {
                                        if (menuSelection == 0) {
                                            loadGame();
                                            // Values are reset to 60 only when the matching flag
                                            // was off, so an earlier nonzero time survives.
                                            if (!musicOn) {
                                                musicLevel = 60;
                                            }
                                            if (!sfxOn) {
                                                sfxLevel = 60;
                                            }
                                            musicOn = true;
                                            sfxOn = true;
                                        } else {
                                            musicOn = false;
                                            sfxOn = false;
                                            musicLevel = 0;
                                            sfxLevel = 0;
                                        }
                                        saveGame(true, false);
                                        screenState = 4;
                                        return;
                                    }
                                    return;
                                }
                            // State 4 starts the title music once; state 5 keeps showing the title
                            // screen.
                            case 4:
                                screenState = 5;
                                playMusic(0, 1, 100);
                                break titleScreen;
                            case 5:
                                break titleScreen;
                            // State 6 enters the main menu. counters[3] = 50 starts the logo
                            // slide, and the tile count for image 42 is computed again.
                            case 6:
                                timeLeft = 0;
                                menuSelection = 0;
                                counters[2] = (short) spriteImages[42][0].getWidth();
                                counters[1] = (short) (130 / counters[2] + 1);
                                counters[3] = 50;
                                screenState = 7;
                                break mainMenu;
                            case 7:
                                break mainMenu;
                            case 8:
                                screenState = 9;
                                menuSelection = 0;
                                break optionsMenu;
                            case 9:
                                break optionsMenu;
                            // State 10 shows help two pages at a time. counters[3] is the first
                            // page shown and is always 0, 2 or 4; page i uses message 39 + i.
                            case 10:
                                drawScrollingBackground(false);
                                textBlock.style = 1;
                                drawText(messageLines[3], 0, 65, 22, 17);
                                textBlock.style = 0;
                                for (int i = counters[3]; i < counters[3] + 2 && i < 6; i++) {
                                    graphics.drawImage(spriteImages[41][0], 65, 60 + (i - counters[3]) * (charMetrics[fontId][1] + 16), 17);
                                    drawText(messageLines[39 + i], fontId, 65, 60 + (i - counters[3]) * (charMetrics[fontId][1] + 16), 17);
                                }
                                drawString("<", 0, 2, 76, 20);
                                drawString(">", 0, 128, 76, 24);
                                drawPrompt(30, false);
                                drawPrompt(34, true);
                                // Keys 1, 8 and 4 page forward, wrapping from 4 to 0. Key 5 alone
                                // pages back, wrapping from 0 to 4.
                                if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[4] >= 0) {
                                    if (inputState[5] < 0) {
                                        counters[3] -= 2;
                                        if (counters[3] < 0) {
                                            counters[3] = 4;
                                        }
                                    }
                                } else {
                                    counters[3] += 2;
                                    if (counters[3] >= 6) {
                                        counters[3] = 0;
                                    }
                                }
                                if (inputState[9] < 0) {
                                    screenState = 6;
                                    playMusic(1, 1, 100);
                                    return;
                                }
                                return;
                            // State 11 swaps in text set 1 for the credits. Every row of the old
                            // set is nulled first so it can be collected before the new set loads.
                            case 11:
                                counters[3] = 0;
                                if (messageLines != null) {
                                    for (int i = 0; i < messageLines.length; i++) {
                                        messageLines[i] = null;
                                    }
                                }
                                messageLines = null;
                                messageLines = loadTexts(1);
                                initCreditsScroll(71);
                                subState = 0;
                                screenState = 12;
                                playMusic(4, -1, 100);
                                break creditsScreen;
                            case 12:
                                break creditsScreen;
                            // State 13 renders each of the ten score rows once into its own 130 by
                            // 10 image, so state 14 only blits them.
                            case 13:
                                {
                                    bufferImages = new Image[10];
                                    // graphics points at each offscreen image so the shared draw
                                    // helpers write into it, and it must be restored before
                                    // returning.
                                    Graphics savedGraphics = graphics;
                                    // 1300 = 130 * 10, the pixels of one row image.
                                    int[] pixels = new int[1300];
                                    for (int i = 0; i < 10; i++) {
                                        Image image;
                                        graphics = (image = Image.createImage(130, 10)).getGraphics();
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 10);
                                        textBlock.style = 1;
                                        drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), fontId,
                                                17, -1, 24);
                                        textBlock.style = 0;
                                        // Empty entries show only their rank.
                                        if (highScores[i] > 0) {
                                            digitBuffer[0] = (byte) highScoreNames[i][0];
                                            digitBuffer[1] = (byte) highScoreNames[i][1];
                                            digitBuffer[2] = (byte) highScoreNames[i][2];
                                            digitBuffer[3] = 0;
                                            drawText(digitBuffer, fontId, 20, -1, 20);
                                            drawString(new String(new StringBuffer().append(highScores[i]).append("").toString()),
                                                    fontId, 120, -1, 24);
                                            drawString("", 1, 130, 0, 24);
                                        }
                                        // Pure black (RGB 0) becomes fully transparent and every
                                        // other pixel fully opaque. createRGBImage with
                                        // processAlpha true keeps that alpha, so the rows draw
                                        // over the banner without a black box.
                                        image.getRGB(pixels, 0, 130, 0, 0, 130, 10);
                                        for (int x = 0; x < 130; x++) {
                                            for (int y = 0; y < 10; y++) {
                                                // The index is y * 130 + x, matching the scan length
                                                // of 130 used by getRGB.
                                                if ((pixels[y * 130 + x] & 0xffffff) == 0) {
                                                    pixels[y * 130 + x] &= 0xffffff;
                                                } else {
                                                    pixels[y * 130 + x] |= 0xff000000;
                                                }
                                            }
                                        }
                                        bufferImages[i] = Image.createRGBImage(pixels, 130, 10, true);
                                    }
                                    graphics = savedGraphics;
                                    screenState = 14;
                                    return;
                                }
                            case 14:
                                drawScrollingBackground(false);
                                textBlock.style = 1;
                                drawText(messageLines[2], 0, 65, 0, 17);
                                textBlock.style = 0;
                                for (int i = 0; i < 10; i++) {
                                    // Row i is drawn at 12 + i * (text height + 2).
                                    graphics.drawImage(bufferImages[i], 0, 12 + i * (charMetrics[fontId][1] + 2), 20);
                                }
                                drawPrompt(29, true);
                                if (inputState[9] < 0) {
                                    screenState = 6;
                                    playMusic(1, 1, 100);
                                    // The row images are released on leaving, so the next visit
                                    // rebuilds them from the current scores.
                                    for (int i = 0; i < 10; i++) {
                                        bufferImages[i] = null;
                                    }
                                    bufferImages = null;
                                    System.gc();
                                    return;
                                }
                                return;
                            // State 15 starts a game. With nothing saved (maxLevel 0), it resets
                            // the run and goes straight to level 0. With a saved position from 1
                            // to 25 and continues left, it asks whether to continue or restart.
                            // Otherwise level select opens on the highest unlocked even entry.
                            case 15:
                                {
                                    levelIndex = 0;
                                    loadGame();
                                    if (maxLevel == 0) {
                                        bankedScore = 0;
                                        // continuesLeft is refilled from continues, which is 3, 5
                                        // or 8.
                                        continuesLeft = continues;
                                        power = 2;
                                        score = 0;
                                        powerLevel = 0;
                                        lives = 3;
                                        screenState = 27;
                                        levelIndex = 0;
                                        return;
                                    }
                                    if (levelIndex != 0 && levelIndex < 26 && continuesLeft > 0) {
                                        nextTextPos = 0;
                                        textPos = 0;
                                        screenState = 16;
                                        menuSelection = 1;
                                        // This break leaves the switch and reaches the
                                        // continue-or-restart dialog after it.
                                        break;
                                    }
                                    screenState = 18;
                                    // & 0xfe clears the low bit because level select only lands on
                                    // even indices; for example, maxLevel 13 gives 12.
                                    menuSelection = maxLevel & 0xfe;
                                    return;
                                }
                            case 16:
                                break;
                            // State 17 asks a second time before the saved position is dropped.
                            // The first option clears levelIndex, timeLeft and currentLevel, saves,
                            // and opens level select. The second option, or cancel, returns to the
                            // dialog.
                            case 17:
                                {
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = handleMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            playMusic(2, 1, 100);
                                            levelIndex = 0;
                                            timeLeft = 0;
                                            currentLevel = 0;
                                            saveGame(true, false);
                                            screenState = 18;
                                            menuSelection = maxLevel & 0xfe;
                                            return;
                                        }
                                        playMusic(1, 1, 100);
                                        screenState = 16;
                                        menuSelection = 1;
                                        return;
                                    }
                                    if (choice < 0) {
                                        playMusic(1, 1, 100);
                                        screenState = 16;
                                        menuSelection = 1;
                                        return;
                                    }
                                    drawScrollingBackground(true);
                                    drawText(wrapText(messageLines[22], 0, 120, -1), 0, 65, 53, 17);
                                    if (menuSelection == 0) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[31], fontId, 65, 53 + (charMetrics[fontId][1] + 6) * 2, 17);
                                    if (menuSelection == 1) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[32], fontId, 65, 53 + (charMetrics[fontId][1] + 6) * 3, 17);
                                    textBlock.style = 0;
                                    drawPrompt(33, false);
                                    drawPrompt(29, true);
                                    return;
                                }
                            // State 18 is level select. menuSelection is always even and lies
                            // between 0 and maxLevel & 0xfe.
                            case 18:
                                {
                                    drawScrollingBackground(true);
                                    // Key 7 moves down one entry (2 indices) and key 6 moves up,
                                    // without wrapping.
                                    if (inputState[7] < 0) {
                                        if (menuSelection < (maxLevel & 0xfe)) {
                                            menuSelection += 2;
                                        }
                                    } else if (inputState[6] < 0) {
                                        if (menuSelection > 1) {
                                            menuSelection -= 2;
                                        }
                                    } else {
                                        // Keys 1 or 8 start the chosen entry with a fresh run.
                                        if (inputState[1] < 0 || inputState[8] < 0) {
                                            levelIndex = (byte) menuSelection;
                                            bankedScore = 0;
                                            continuesLeft = continues;
                                            power = 2;
                                            score = 0;
                                            powerLevel = 0;
                                            lives = 3;
                                            screenState = 27;
                                            return;
                                        }
                                        // Left moves to the last entry of the previous group. From
                                        // index 4 on, the arithmetic treats entries as groups of
                                        // three even indices, with (menuSelection - 4) % 6 equal
                                        // to 0, 2 or 4 for first, middle and last. So 14, 12 and
                                        // 10 all go to 8, and 24 goes to 20. For 0 and 2 the Java
                                        // remainder is negative, so the plain -2 applies and the
                                        // result is clamped at 0.
                                        if (inputState[5] < 0) {
                                            if (menuSelection == 26) {
                                                menuSelection -= 4;
                                            } else if ((menuSelection - 4) % 6 == 4) {
                                                menuSelection -= 6;
                                            } else if ((menuSelection - 4) % 6 == 2) {
                                                menuSelection -= 4;
                                            } else {
                                                menuSelection -= 2;
                                            }
                                            if (menuSelection < 0) {
                                                menuSelection = 0;
                                            }
                                        } else if (inputState[4] < 0) {
                                            if (menuSelection != 0 && menuSelection != 24) {
                                                if ((menuSelection - 4) % 6 == 0) {
                                                    menuSelection += 4;
                                                } else if ((menuSelection - 4) % 6 == 2) {
                                                    menuSelection += 8;
                                                } else {
                                                    menuSelection += 6;
                                                }
                                            } else {
                                                menuSelection += 2;
                                            }
                                            if (menuSelection > (maxLevel & 0xfe)) {
                                                menuSelection = maxLevel & 0xfe;
                                            }
                                        } else if (inputState[9] < 0) {
                                            screenState = 6;
                                            return;
                                        }
                                    }
                                    textBlock.style = 1;
                                    if (chapterOf(menuSelection) > 0) {
                                        if (chapterOf(menuSelection) < chapterOf(maxLevel)) {
                                            drawString(new StringBuffer().append("< ")
                                                    .append(chapterOf(menuSelection) + 1 == 1 ? "I"
                                                    : chapterOf(menuSelection) + 1 == 2 ? "II"
                                                    : chapterOf(menuSelection) + 1 == 3 ? "III" : chapterOf(menuSelection) + 1 == 4 ? "IV" : "V")
                                                    .append(" - ").append(new String(messageLines[24 + chapterOf(menuSelection)])).append(" >")
                                                    .toString(), fontId, 65, 45, 17);
                                        } else {
                                            drawString(new StringBuffer().append("< ")
                                                    .append(chapterOf(menuSelection) + 1 == 1 ? "I"
                                                    : chapterOf(menuSelection) + 1 == 2 ? "II"
                                                    : chapterOf(menuSelection) + 1 == 3 ? "III" : chapterOf(menuSelection) + 1 == 4 ? "IV" : "V")
                                                    .append(" - ").append(new String(messageLines[24 + chapterOf(menuSelection)])).toString(), fontId,
                                                    65, 45, 17);
                                        }
                                    } else if (chapterOf(menuSelection) < chapterOf(maxLevel)) {
                                        drawString(new StringBuffer()
                                                .append(chapterOf(menuSelection) + 1 == 1 ? "I"
                                                : chapterOf(menuSelection) + 1 == 2 ? "II"
                                                : chapterOf(menuSelection) + 1 == 3 ? "III" : chapterOf(menuSelection) + 1 == 4 ? "IV" : "V").append(" - ")
                                                .append(new String(messageLines[24 + chapterOf(menuSelection)])).append(" >").toString(), fontId, 65,
                                                45, 17);
                                    } else {
                                        drawString(new StringBuffer()
                                                .append(chapterOf(menuSelection) + 1 == 1 ? "I"
                                                : chapterOf(menuSelection) + 1 == 2 ? "II"
                                                : chapterOf(menuSelection) + 1 == 3 ? "III" : chapterOf(menuSelection) + 1 == 4 ? "IV" : "V").append(" - ")
                                                .append(new String(messageLines[24 + chapterOf(menuSelection)])).toString(), fontId, 65, 45, 17);
                                    }
                                    textBlock.style = 0;
                                    int first;
                                    // This lists the current group. Group 0 holds two entries from
                                    // index 0; later groups hold three from chapter * 6 - 2, and
                                    // the list stops at maxLevel. For example, group 2 lists 10,
                                    // 12 and 14 as numbers 1, 2 and 3.
                                    for (int level = first = chapterOf(menuSelection) * 6 + (chapterOf(menuSelection) > 0 ? -2 : 0); level
                                            < first + (chapterOf(menuSelection) > 0 ? 6 : 4) && level <= maxLevel; level += 2) {
                                        if (level == menuSelection) {
                                            textBlock.style = 1;
                                        } else {
                                            textBlock.style = 0;
                                        }
                                        drawString(new StringBuffer().append(new String(messageLines[23])).append(" ")
                                                .append((level - first) / 2 + 1).toString(), fontId, 65,
                                                65 + (level - first) * (charMetrics[fontId][1] + 1), 17);
                                    }
                                    textBlock.style = 0;
                                    drawPrompt(33, false);
                                    drawPrompt(29, true);
                                    return;
                                }
                            // State 19 opens the quit confirmation with the second option
                            // preselected.
                            case 19:
                                screenState = 20;
                                menuSelection = 1;
                                return;
                            case 20:
                            case 22:
                            case 30:
                            case 31:
                            case 32:
                            case 34:
                            case 36:
                            case 40:
                            case 42:
                                // These states draw dialogs over the frozen play field.
                                dialogRedraw = true;
                                // A repaint request redraws the play field once beneath the
                                // dialog. Layer strips stack down from y 10, each
                                // cameraOffsets[layer][3] * 10 pixels tall, and the world is then
                                // drawn without shake. States 20 and 22 also reset the selection
                                // to the second option.
                                if (eventPending) {
                                    if (screenState == 20 || screenState == 22) {
                                        menuSelection = 1;
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    int top = 0;
                                    for (int layer = 0; layer < layerCount; layer++) {
                                        drawLayerStrip(layer, 0, 10 + top);
                                        top += cameraOffsets[layer][3] * 10;
                                    }
                                    hudRedraw = 255;
                                    drawWorld(0);
                                    eventPending = false;
                                }
                                dialogRedraw = false;
                                graphics.setColor(0);
                                graphics.setClip(0, 0, 130, 130);
                                pauseMenu: switch (screenState) {
                                    // State 20 (quit) and state 22 (return to the main menu) share
                                    // one layout. Confirming the first option unloads the level;
                                    // the second option, or cancel, returns to the pause menu.
                                    case 20:
                                        {
                                            int choice;
                                            if ((choice = handleMenuInput(2)) > 0) {
                                                if (menuSelection == 0) {
                                                    unloadLevel(true);
                                                    // -1 ends the loop in run(), which then unloads and
                                                    // destroys the MIDlet.
                                                    screenState = -1;
                                                    break;
                                                }
                                                screenState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            if (choice < 0) {
                                                screenState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            // The clip is one pixel larger than the filled box so
                                            // that drawRect's right and bottom edges, at 115 and
                                            // 100, stay visible.
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            drawDialogMenu();
                                            break;
                                        }
                                    case 22:
                                        {
                                            int choice;
                                            if ((choice = handleMenuInput(2)) > 0) {
                                                if (menuSelection == 0) {
                                                    subState = 0;
                                                    screenState = 23;
                                                    unloadLevel(true);
                                                    break;
                                                }
                                                screenState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            if (choice < 0) {
                                                screenState = 30;
                                                menuSelection = 0;
                                                break;
                                            }
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            drawDialogMenu();
                                            break;
                                        }
                                    // State 30 is the pause menu. Option 0 resumes, 1 calls
                                    // restartLevel, 2 opens in-game options, 3 asks about
                                    // returning to the main menu, and 4 asks about quitting.
                                    // Cancel also resumes.
                                    case 30:
                                        {
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            for (int i = 0; i < 5; i++) {
                                                if (i == menuSelection) {
                                                    drawString(">", fontId, 38, 36 + i * (charMetrics[fontId][1] + 2), 24);
                                                }
                                                drawText(messageLines[i + 1], fontId, 42, 36 + i * (charMetrics[fontId][1] + 2), 20);
                                            }
                                            int choice;
                                            if ((choice = handleMenuInput(5)) > 0) {
                                                switch (menuSelection) {
                                                    case 0:
                                                        eventPending = false;
                                                        // hudRedraw is used as a bit set; resuming sets all
                                                        // eight low bits.
                                                        hudRedraw |= 0xff;
                                                        screenState = 29;
                                                        break pauseMenu;
                                                    case 1:
                                                        restartLevel();
                                                        break pauseMenu;
                                                    case 2:
                                                        menuSelection = 0;
                                                        screenState = 31;
                                                        break pauseMenu;
                                                    case 3:
                                                        System.gc();
                                                        screenState = 21;
                                                        break pauseMenu;
                                                    case 4:
                                                        screenState = 19;
                                                        break pauseMenu;
                                                    default:
                                                        break pauseMenu;
                                                }
                                            }
                                            if (choice < 0) {
                                                eventPending = false;
                                                screenState = 29;
                                            }
                                            break;
                                        }
                                    // State 31 is in-game options. Rows 0 and 1 toggle, row 2
                                    // opens help, and row 3 or cancel saves the settings and
                                    // returns to the pause menu.
                                    case 31:
                                        {
                                            graphics.setClip(15, 30, 101, 71);
                                            graphics.setColor(0);
                                            graphics.fillRect(15, 30, 100, 70);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(15, 30, 100, 70);
                                            for (int i = 0; i < 4; i++) {
                                                drawText(messageLines[6 + i], fontId, 30, 44 + (i * (charMetrics[fontId][1] + 2) + 3), 20);
                                            }
                                            drawText(messageLines[sfxOn ? 10 : 11], fontId, 109, 44 + (0 * (charMetrics[fontId][1] + 2) + 3), 24);
                                            drawText(messageLines[vibrationOn ? 10 : 11], fontId, 109, 44 + (1 * (charMetrics[fontId][1] + 2) + 3), 24);
                                            drawString("> ", fontId, 28, 44 + (menuSelection * (charMetrics[fontId][1] + 2) + 3), 24);
                                            int choice;
                                            if ((choice = handleMenuInput(4)) > 0) {
                                                switch (menuSelection) {
                                                    case 0:
                                                        sfxOn = !sfxOn;
                                                        // musicOn always mirrors sfxOn. Switching off
                                                        // also stops sounds and zeroes both volumes; switching
                                                        // on from 0 restores 60.
                                                        musicOn = sfxOn;
                                                        if (!sfxOn) {
                                                            stopAllSounds();
                                                            sfxLevel = 0;
                                                            musicLevel = 0;
                                                        }
                                                        if (sfxOn && sfxLevel == 0) {
                                                            sfxLevel = 60;
                                                            musicLevel = 60;
                                                        }
                                                        break pauseMenu;
                                                    case 1:
                                                        vibrationOn = !vibrationOn;
                                                        if (vibrationOn) {
                                                            vibrate(500);
                                                        }
                                                        break pauseMenu;
                                                    case 2:
                                                        screenState = 32;
                                                        counters[3] = 0;
                                                        break pauseMenu;
                                                    case 3:
                                                        {
                                                            menuSelection = 0;
                                                            screenState = 30;
                                                            saveGame(true, true);
                                                            break pauseMenu;
                                                        }
                                                    default:
                                                        break pauseMenu;
                                                }
                                            }
                                            if (choice < 0) {
                                                menuSelection = 0;
                                                screenState = 30;
                                                saveGame(true, true);
                                                break;
                                            }
                                            // Left or right on rows 0 and 1 toggles the same way
                                            // confirm does; on the other rows they do nothing.
                                            if (inputState[5] >= 0 && inputState[4] >= 0) {
                                                break;
                                            }
                                            if (menuSelection == 0) {
                                                sfxOn = !sfxOn;
                                                musicOn = sfxOn;
                                                if (!sfxOn) {
                                                    stopAllSounds();
                                                    sfxLevel = 0;
                                                    musicLevel = 0;
                                                }
                                                if (sfxOn && sfxLevel == 0) {
                                                    sfxLevel = 60;
                                                    musicLevel = 60;
                                                }
                                                break;
                                            }
                                            if (menuSelection == 1) {
                                                vibrationOn = !vibrationOn;
                                                if (vibrationOn) {
                                                    vibrate(500);
                                                }
                                            }
                                            break;
                                        }
                                    // State 32 shows help two pages per screen, starting at
                                    // message 17. Paging past the last pair returns to options.
                                    case 32:
                                        graphics.setClip(15, 30, 101, 71);
                                        graphics.setColor(0);
                                        graphics.fillRect(15, 30, 100, 70);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(15, 30, 100, 70);
                                        for (int i = counters[3]; i < counters[3] + 2 && i < 6; i++) {
                                            drawText(messageLines[17 + i], fontId, 65, 33 + (i - counters[3]) * (charMetrics[fontId][1] + 20), 17);
                                        }
                                        if ((counters[0]++ & 4) != 0) {
                                            drawString(">", 1, 111, 98, 40);
                                        }
                                        drawText(messageLines[9], 1, 19, 98, 36);
                                        if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[4] >= 0) {
                                            if (inputState[9] < 0) {
                                                screenState = 31;
                                            }
                                            break;
                                        }
                                        counters[3] += 2;
                                        if (counters[3] >= 6) {
                                            screenState = 31;
                                        }
                                        break;
                                    // State 34 shows a message banner. counters[0] starts at -27
                                    // and rises by 3 per frame, sliding the 27-pixel banner into
                                    // place in 9 frames.
                                    case 34:
                                        graphics.setClip(0, 10, 131, 28);
                                        for (int i = 0; i < 27; i++) {
                                            // One stripe per line, with blue rising from 100 to
                                            // 204.
                                            graphics.setColor(0, 0, 100 + i * 4);
                                            graphics.fillRect(0, counters[0] + 10 + i * 1, 130, 3);
                                        }
                                        portrait.draw(16, counters[0] + 10 + 13);
                                        debugStep = 16000;
                                        graphics.setClip(35, 10, 131, 28);
                                        graphics.setColor(16777215);
                                        debugStep = 16001;
                                        // The line shown is bannerFirstLine + bannerLine, where bannerLine
                                        // counts from 0 up to bannerLineCount.
                                        drawText(wrapText(messageLines[bannerFirstLine + bannerLine], 1, 87, 27), 1, 35, counters[0] + 10 - 1 + 13, 6);
                                        debugStep = 16002;
                                        if (counters[0] < 0) {
                                            counters[0] += 3;
                                            if (counters[0] > 0) {
                                                counters[0] = 0;
                                            }
                                        }
                                        // A timer of -1 after a line finishes becomes 9, and the
                                        // countdown then reaches 0. That 0 becomes -2, which the
                                        // frame-start decrement leaves alone. Keys are read only
                                        // at -2, so each line stays for about ten frames before it
                                        // can be dismissed.
                                        if (counters[0] >= 0) {
                                            if (timer == 0) {
                                                timer = -2;
                                            }
                                            if (timer == -1) {
                                                timer = 9;
                                            }
                                            if (timer == -2) {
                                                if ((counters[2]++ & 4) != 0) {
                                                    debugStep = 16003;
                                                    drawString(">", 1, 128, 33, 40);
                                                    debugStep = 16004;
                                                }
                                                if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                    break;
                                                }
                                                // With nothing pending, the next line follows. After
                                                // the last line, play resumes and the banner's
                                                // animation and frame data are dropped.
                                                if (nextTextPos == 0) {
                                                    nextTextPos = 0;
                                                    textPos = 0;
                                                    bannerLine++;
                                                    timer = -1;
                                                    if (bannerLine >= bannerLineCount) {
                                                        screenState = 29;
                                                        portrait.animation = null;
                                                        portrait.frames = null;
                                                    }
                                                    break;
                                                }
                                                textPos = nextTextPos;
                                                eventPending = true;
                                            }
                                        }
                                        break;
                                    // State 36 closes black bars from top and bottom by 2 pixels
                                    // per frame over a scanline pattern until they meet at 65.
                                    // timer is reset to 12 on every closing frame, so the message
                                    // waits 13 frames after the bars meet before a key is taken.
                                    case 36:
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, counters[3]);
                                        graphics.fillRect(0, 130 - counters[3], 130, counters[3]);
                                        for (int y = 1; y < 130; y += 2) {
                                            graphics.drawLine(0, y, 130, y);
                                        }
                                        if (counters[3] < 65) {
                                            counters[3] += 2;
                                            timer = 12;
                                            break;
                                        }
                                        // timeLeft > 0 selects message 63; otherwise message 62 is
                                        // shown.
                                        if (timeLeft > 0) {
                                            drawText(messageLines[63], 0, 65, 65, 3);
                                        } else {
                                            drawText(messageLines[62], 0, 65, 65, 3);
                                        }
                                        if (timer <= 0) {
                                            if ((counters[1]++ & 4) != 0) {
                                                drawString(">", 1, 126, 126, 40);
                                            }
                                            if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                break;
                                            }
                                            screenState = 37;
                                        }
                                        break;
                                    // State 40 grows a box from the centre by 5 pixels per side
                                    // horizontally and 2 vertically per frame. It stops when
                                    // counters[2] reaches 30, six frames after state 39 zeroed it,
                                    // at 60 by 24 pixels.
                                    case 40:
                                        graphics.setClip(65 - counters[2], 65 - counters[0], counters[2] * 2, counters[0] * 2);
                                        // Once the box is fully grown, its fill flashes every two
                                        // frames.
                                        if (counters[2] >= 30 && (counters[3]++ & 2) == 0) {
                                            graphics.setColor(15696149);
                                        } else {
                                            graphics.setColor(0);
                                        }
                                        graphics.fillRect(65 - counters[2], 65 - counters[0], counters[2] * 2, counters[0] * 2);
                                        drawText(messageLines[66], fontId, 65, 65 - charMetrics[fontId][1] + 1, 3);
                                        if (bonus > 0) {
                                            // bonus is shown divided by 9, so 27 shows 3. The
                                            // suffix depends on fontId.
                                            drawString(new StringBuffer().append("+ ").append(bonus / 9)
                                                    .append(fontId == 1 ? "\"" : "s").toString(), fontId, 65, 66, 3);
                                        }
                                        if (counters[2] < 30) {
                                            counters[0] += 2;
                                            counters[2] += 5;
                                            timer = 9;
                                            break;
                                        }
                                        if (timer <= 0) {
                                            if ((counters[1]++ & 2) != 0) {
                                                drawString(">", 1, 90, 65 + charMetrics[fontId][1] - 1, 40);
                                            }
                                            if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                break;
                                            }
                                            // Leaving clears and unloads the level, then state 24
                                            // starts the next part with subState 1.
                                            resetLevelState();
                                            unloadLevel(false);
                                            subState = 1;
                                            chunksLoaded = 0;
                                            screenState = 24;
                                        }
                                        break;
                                    // In state 42, counters[0] runs from 0 to 16 and grows the box
                                    // to 130 by 30 pixels; at 8 the half sizes are 32 and 7.
                                    // Reaching 16 arms a timer of 9 and moves the counter to 17,
                                    // so the arming happens once.
                                    case 42:
                                        {
                                            int halfWidth = counters[0] * 130 / 2 / 16;
                                            int halfHeight = counters[0] * 15 / 16;
                                            graphics.setClip(65 - halfWidth, 65 - halfHeight, halfWidth * 2, halfHeight * 2);
                                            graphics.setColor(0);
                                            graphics.fillRect(65 - halfWidth, 65 - halfHeight, halfWidth * 2, halfHeight * 2);
                                            drawText(messageLines[67], fontId, 65, 63, 3);
                                            if (counters[0] < 16) {
                                                counters[0]++;
                                                break;
                                            }
                                            if (counters[0] == 16) {
                                                timer = 9;
                                                counters[0]++;
                                                break;
                                            }
                                            if (timer <= 0) {
                                                if ((counters[1]++ & 4) != 0) {
                                                    drawString(">", 1, 126, 76, 40);
                                                }
                                                if (inputState[1] >= 0 && inputState[8] >= 0) {
                                                    break;
                                                }
                                                screenState = 47;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (screenState == 29) {
                                    hudRedraw |= 0xff;
                                    return;
                                }
                                return;
                            // State 21 opens the return-to-menu confirmation with the second
                            // option preselected.
                            case 21:
                                screenState = 22;
                                menuSelection = 1;
                                subState = -1;
                                return;
                            // State 23 reloads the title assets after a level is left, one step
                            // per frame behind the progress bar. Steps 0, 1 and 6 only advance the
                            // bar, and step 7 opens the main menu.
                            case 23:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                drawProgressBar(subState, 7, true);
                                switch (subState) {
                                    case 2:
                                        {
                                            loadImage("/SPRITE.pak", 0, 1, 3);
                                            loadImage("/SPRITE.pak", 29, 1, 3);
                                            break;
                                        }
                                    case 3:
                                        {
                                            loadImage("/SPRITE.pak", 40, 0, 1);
                                            loadImage("/SPRITE.pak", 42, 0, 1);
                                            loadImage("/SPRITE.pak", 43, 0, 1);
                                            loadImage("/SPRITE.pak", 41, 0, 1);
                                            break;
                                        }
                                    case 4:
                                        {
                                            animations[26] = new Animation();
                                            animations[26].load(26);
                                            loadImage("/SPRITE.pak", 26, 0, 1);
                                            sharedBlock.animation = animations[26];
                                            sharedBlock.play(0);
                                            break;
                                        }
                                    case 5:
                                        if (messageLines != null) {
                                            for (int i = 0; i < messageLines.length; i++) {
                                                messageLines[i] = null;
                                            }
                                        }
                                        messageLines = null;
                                        messageLines = loadTexts(0);
                                        // bonus -1 reads as already expired in the states that
                                        // count it down.
                                        bonus = -1;
                                        break;
                                    case 7:
                                        screenState = 6;
                                        return;
                                    default:
                                        break;
                                }
                                subState++;
                                return;
                            // State 24 starts a level part. Odd indices go straight to loading.
                            // Even indices save and show the briefing animation 37, whose first
                            // pose is held for randomRange(3, 8) * 9 frames.
                            case 24:
                                {
                                    textPos = 0;
                                    textBlock.style = 0;
                                    stopAllSounds();
                                    if ((levelIndex & 1) == 1) {
                                        chunksLoaded = 0;
                                        screenState = 28;
                                        return;
                                    }
                                    saveGame(true, false);
                                    animations[37] = new Animation();
                                    animations[37].load(37);
                                    loadImage("/SPRITE.pak", 37, 0, 1);
                                    portrait.animation = animations[37];
                                    portrait.play(0);
                                    counters[0] = 1;
                                    timer = randomRange(3, 8) * 9;
                                    bonus = 9;
                                    if (!eventPending) {
                                        playMusic(3, 1, 100);
                                        screenState = 25;
                                        return;
                                    }
                                    eventPending = false;
                                    screenState = 27;
                                    return;
                                }
                            // State 25 is the briefing. Its static parts are repainted only when
                            // eventPending is set or counters[0] > 0, and both are then cleared.
                            case 25:
                                if (eventPending || counters[0] > 0) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    // briefingLines rows are indexed by levelIndex / 2, so both parts
                                    // of a pair share one row.
                                    drawText(messageLines[briefingLines[levelIndex / 2][2]], fontId, 5, 1, 20);
                                    graphics.setClip(0, 0, 130, 130);
                                    // Sixteen lines two pixels apart. blue = 255 * (y - 89) / 31
                                    // runs from 0 at y 89 to 246 at y 119.
                                    for (int y = 89; y < 120; y += 2) {
                                        int blue = 255 * (y - 97 + 8) / 31;
                                        graphics.setColor(0, 0, blue <= 255 ? blue : 255);
                                        graphics.drawLine(0, y, 130, y);
                                    }
                                    drawText(wrapText(messageLines[briefingLines[levelIndex / 2][0]], 1, 110, 21), 1, 5, 107, 6);
                                    drawPrompt(4, true);
                                    eventPending = false;
                                    counters[0] = 0;
                                }
                                // Once the timer has run out, the animation alternates. Set 1 is
                                // held for randomRange(1, 3) * 9 frames and set 0 for
                                // randomRange(3, 8) * 9 frames.
                                if (timer == -1) {
                                    if (portrait.animIndex == 0) {
                                        portrait.play(1);
                                        timer = randomRange(1, 3) * 9;
                                    } else {
                                        portrait.play(0);
                                        timer = randomRange(3, 8) * 9;
                                    }
                                }
                                portrait.draw(0, 12);
                                // bonus counts down to -1, and the prompt and keys are live only
                                // after that, so a press just after entry is not taken.
                                if (bonus >= 0) {
                                    bonus--;
                                }
                                if (bonus < 0) {
                                    if ((counters[3]++ & 4) != 0) {
                                        drawString(">", 1, 128, 127, 40);
                                    } else {
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(122, 120, 8, 10);
                                    }
                                    // reopenDialog is consumed here to open the dialog of state 26
                                    // with a repaint requested.
                                    if (reopenDialog) {
                                        eventPending = true;
                                        focusState = 0;
                                        reopenDialog = false;
                                        screenState = 26;
                                        return;
                                    }
                                    if (inputState[1] < 0 || inputState[1] < 0 || inputState[8] < 0) {
                                        if (nextTextPos == 0) {
                                            nextTextPos = 0;
                                            textPos = 0;
                                            debugStep = 2001;
                                            spriteImages[37][0] = null;
                                            debugStep = 2003;
                                            // The briefing image and animation are released before
                                            // loading starts.
                                            animations[37].release();
                                            animations[37] = null;
                                            debugStep = 2004;
                                            portrait.animation = null;
                                            portrait.frames = null;
                                            debugStep = 2005;
                                            // Past index 25 the ending sequence runs instead of
                                            // another level.
                                            if (levelIndex >= 26) {
                                                screenState = 45;
                                                subState = 0;
                                                return;
                                            }
                                            debugStep = 2006;
                                            chunksLoaded = 0;
                                            screenState = 28;
                                            debugStep = 2007;
                                        } else {
                                            textPos = nextTextPos;
                                            bonus = 4;
                                            counters[0] = 1;
                                        }
                                    }
                                    // Key 9 opens the leave dialog with the second option
                                    // preselected.
                                    if (inputState[9] < 0) {
                                        menuSelection = 1;
                                        screenState = 26;
                                    }
                                }
                                focusState = 0;
                                return;
                            // In state 26, a focusState above 0 resumes the briefing with a forced
                            // repaint. Otherwise it is a two-choice dialog whose first option
                            // leaves to the title asset reload.
                            case 26:
                                {
                                    if (focusState > 0) {
                                        eventPending = true;
                                        focusState = 0;
                                        reopenDialog = true;
                                        timer = 0;
                                        screenState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    if (eventPending) {
                                        menuSelection = 1;
                                        graphics.setColor(0);
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = handleMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            subState = 0;
                                            screenState = 23;
                                            unloadLevel(true);
                                            return;
                                        }
                                        screenState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    if (choice < 0) {
                                        screenState = 25;
                                        counters[0] = 1;
                                        return;
                                    }
                                    graphics.setClip(5, 30, 121, 71);
                                    graphics.setColor(0);
                                    graphics.fillRect(5, 30, 120, 70);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(5, 30, 120, 70);
                                    drawText(messageLines[13], 0, 65, 36, 17);
                                    for (int i = 0; i < 2; i++) {
                                        drawText(messageLines[14 + i], 0, 65, 36 + (i + 2) * (charMetrics[0][1] + 1), 17);
                                    }
                                    drawString("> ", 0, 49, 36 + (menuSelection + 2) * (charMetrics[0][1] + 1), 24);
                                    return;
                                }
                            // State 27 starts a run at the even part of the current pair, with
                            // text set 2 loaded and timeLeft cleared.
                            case 27:
                                resetLevelState();
                                if (messageLines != null) {
                                    for (int i = 0; i < messageLines.length; i++) {
                                        messageLines[i] = null;
                                    }
                                }
                                messageLines = null;
                                messageLines = loadTexts(2);
                                subState = 0;
                                chunksLoaded = 0;
                                if ((levelIndex & 1) == 1) {
                                    levelIndex--;
                                }
                                if ((levelIndex & 1) == 0) {
                                    timeLeft = 0;
                                }
                                screenState = 24;
                                return;
                            // State 28 loads a level part. It runs six loadStep calls
                            // (subState 0 to 5), releases stale caches once at subState 6, then
                            // does one loadOp per frame. The bar reaches 2 * 6 + 90 = 102
                            // out of 103; with 10 chunks, after 5 it shows 12 + 45 = 57.
                            case 28:
                                graphics.setClip(0, 0, 130, 130);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 130, 130);
                                debugStep = 2000;
                                // When a repaint is requested mid-load, only the progress bar is
                                // redrawn that frame.
                                if (eventPending) {
                                    eventPending = false;
                                    // levelData holds two bytes per chunk, so the chunk count is
                                    // half its length.
                                    if (chunksLoaded < levelData.length / 2) {
                                        drawProgressBar(2 * subState, 103, true);
                                        return;
                                    }
                                }
                                debugStep = 2001;
                                drawString(new StringBuffer().append(new String(messageLines[39])).append(" ").append(levelIndex / 2 + 1)
                                        .toString(), 0, 65, 41, 17);
                                drawText(messageLines[42 + chapterOf(levelIndex)], 0, 65, 55, 17);
                                if ((levelIndex & 1) == 0) {
                                    // This is the part number within its group. Indices below 4
                                    // count 1 and 2 in steps of 2, and later ones restart every 6:
                                    // 10 gives 1, 12 gives 2, 14 gives 3.
                                    drawString(new StringBuffer().append(new String(messageLines[40])).append(" ")
                                            .append(levelIndex < 4 ? levelIndex / 2 + 1 : (levelIndex - 4) % 6 / 2 + 1).toString(), 1, 65,
                                            75, 17);
                                } else {
                                    drawText(messageLines[41], 1, 65, 75, 17);
                                }
                                debugStep = 2002;
                                if (subState < 6) {
                                    debugStep = 2003;
                                    loadStep(subState);
                                    debugStep = 2004;
                                    subState++;
                                    drawProgressBar(subState * 2, 103, true);
                                    debugStep = 2005;
                                    return;
                                }
                                debugStep = 2006;
                                // Runs once, after the six fixed parts and before the first chunk.
                                if (subState == 6 && chunksLoaded == 0) {
                                    debugStep = 2007;
                                    applyPreloaded();
                                    debugStep = 2008;
                                    for (int i = 0; cachedTilesets != null && i < cachedTilesets.length; i++) {
                                        for (int j = 0; j < images.length && images[j] != cachedTilesets[i]; j++) {
                                            cachedTilesets[i] = null;
                                        }
                                    }
                                    cachedTilesets = null;
                                    debugStep = 2020;
                                    for (int i = 0; cachedTilemaps != null && i < cachedTilemaps.length; i++) {
                                        for (int j = 0; j < tileMaps.length && tileMaps[j] != cachedTilemaps[i]; j++) {
                                            cachedTilemaps[i] = null;
                                        }
                                    }
                                    cachedTilemaps = null;
                                    for (int i = 0; cachedOffsets != null && i < cachedOffsets.length; i++) {
                                        cachedOffsets[i] = null;
                                    }
                                    cachedOffsets = null;
                                    for (int i = 0; cachedBufferImages != null && i < cachedBufferImages.length; i++) {
                                        for (int j = 0; j < bufferImages.length && bufferImages[j] != cachedBufferImages[i]; j++) {
                                            cachedBufferImages[i] = null;
                                        }
                                    }
                                    cachedBufferImages = null;
                                    tilesetIds = null;
                                    tilemapIds = null;
                                    // The two buffers are resized to match images and tileMaps of
                                    // the new level.
                                    tilesetIds = new int[images.length];
                                    tilemapIds = new int[tileMaps.length];
                                    // A cached image row is dropped only when the new level left
                                    // that slot empty in spriteImages.
                                    for (int i = 0; cachedImages != null && i < 49; i++) {
                                        if (cachedImages[i] != null && spriteImages[i] == null) {
                                            for (int j = 0; j < 1; j++) {
                                                cachedImages[i][j] = null;
                                            }
                                            cachedImages[i] = null;
                                        }
                                    }
                                    cachedImages = null;
                                    // Cached animations are released only for slots that are now
                                    // empty in animations.
                                    for (int i = 0; cachedAnimations != null && i < cachedAnimations.length; i++) {
                                        if (animations[i] == null) {
                                            if (cachedAnimations[i] != null) {
                                                cachedAnimations[i].release();
                                            }
                                            cachedAnimations[i] = null;
                                        }
                                    }
                                    cachedAnimations = null;
                                    for (int i = 0; cachedScriptRecords != null && i < cachedScriptRecords.length; i++) {
                                        if (scriptRecords[i] == null) {
                                            for (int j = 0; cachedScriptRecords[i] != null && j < cachedScriptRecords[i].length; j++) {
                                                cachedScriptRecords[i][j] = null;
                                            }
                                            cachedScriptRecords[i] = null;
                                        }
                                    }
                                    cachedScriptRecords = null;
                                    for (int i = 0; cachedScriptBytes != null && i < cachedScriptBytes.length; i++) {
                                        if (scriptBytes[i] == null) {
                                            cachedScriptBytes[i] = null;
                                        }
                                    }
                                    cachedScriptBytes = null;
                                    // Every slot left empty gets a one-element row, so
                                    // spriteImages[i][0] can be read or filled without a null row.
                                    for (int i = 0; i < 49; i++) {
                                        if (spriteImages[i] == null) {
                                            spriteImages[i] = new Image[1];
                                        }
                                    }
                                    layerSlot = 0;
                                }
                                if (chunksLoaded < levelData.length / 2) {
                                    loadOp(chunksLoaded++);
                                    drawProgressBar(2 * subState + chunksLoaded * 90 / (levelData.length / 2), 103, true);
                                    return;
                                }
                                // After the last chunk, actors and HUD are set up once (subState
                                // moves from 6 to 7), and the level then waits for any of ten
                                // keys.
                                if (chunksLoaded == levelData.length / 2) {
                                    if (subState == 6) {
                                        initActors();
                                        resetLevelState();
                                        subState++;
                                    }
                                    if ((counters[0]++ & 4) != 0) {
                                        drawText(messageLines[12], 1, 65, 106, 17);
                                    }
                                    debugStep = 215;
                                    if (inputState[6] >= 0 && inputState[7] >= 0 && inputState[5] >= 0 && inputState[4] >= 0 && inputState[1] >= 0
                                            && inputState[2] >= 0 && inputState[3] >= 0 && inputState[0] >= 0 && inputState[8] >= 0 && inputState[9] >= 0) {
                                        return;
                                    }
                                    hudRedraw = 255;
                                    eventPending = false;
                                    // Each layer restarts at scroll position 0.
                                    for (int i = 0; i < layerCount; i++) {
                                        cameraOffsets[i][0] = 0;
                                        cameraOffsets[i][1] = 0;
                                        cameraOffsets[i][4] = 140;
                                        cameraOffsets[i][5] = 0;
                                        cameraOffsets[i][6] = 0;
                                        cameraOffsets[i][10] = 0;
                                        if (cameraOffsets[i][8] < 0) {
                                            // A layer whose [8] is negative starts at its far end
                                            // instead. The view is 13 columns of 10 pixels, so
                                            // start is the last path column minus 13, and [6]
                                            // holds the same position in 8.8 fixed point (start *
                                            // 10 << 8).
                                            int start = layerSegments[i][layerSegments[i].length - 1][2] - 13;
                                            cameraOffsets[i][0] = start * 10;
                                            cameraOffsets[i][1] = 0;
                                            cameraOffsets[i][4] = 140;
                                            cameraOffsets[i][5] = 0;
                                            cameraOffsets[i][6] = start * 10 << 8;
                                            int k;
                                            for (k = 0; start > layerSegments[i][k][2] && k != layerSegments[i].length - 1; k++) {}
                                            cameraOffsets[i][10] = k;
                                        }
                                    }
                                    // The four fixed sprites are created once and reconfigured for
                                    // every level.
                                    if (player == null) {
                                        player = new Sprite(7);
                                    }
                                    if (boss == null) {
                                        boss = new Sprite(0);
                                    }
                                    if (background == null) {
                                        background = new Sprite(0);
                                    }
                                    if (cursor == null) {
                                        cursor = new Sprite(0);
                                    }
                                    debugStep = 216;
                                    player.configure(0, -3843, 16640, 2, false);
                                    debugStep = 217;
                                    boss.configure(1, -3843, 16640, -1, false);
                                    debugStep = 218;
                                    background.configure(2, 2, 10, -1, true);
                                    debugStep = 219;
                                    cursor.configure(3, 6397, 16640, -1, false);
                                    // frozen and flashActive start set for every level.
                                    frozen = true;
                                    flashActive = true;
                                    flashFrame = 0;
                                    stopAllSounds();
                                    sharedBlock.animation = animations[1];
                                    sharedBlock.play(8);
                                    System.gc();
                                    // Even parts play track 9; odd parts play track 6.
                                    if ((levelIndex & 1) == 0) {
                                        playMusic(9, 1, 100);
                                    } else {
                                        playMusic(6, 1, 100);
                                    }
                                    screenState = 29;
                                    return;
                                }
                                return;
                            // State 29 is the play loop.
                            case 29:
                                {
                                    // A repaint request during play opens the pause menu instead.
                                    // Any translation left on the context is cleared first, and
                                    // the screen is blacked out.
                                    if (eventPending) {
                                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                        menuSelection = 0;
                                        screenState = 30;
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        hudRedraw = 255;
                                        return;
                                    }
                                    int shake;
                                    // Screen shake is shakeLevel / 3 * (shakeLevel % 3 - 1) while
                                    // shakeLevel counts down to -1. From 14 this gives 4, 0, -4,
                                    // 3, 0, -3, and so on, so the view jumps right, centre, left
                                    // with an amplitude that shrinks every three frames.
                                    if (shakeLevel >= 0) {
                                        shake = shakeLevel / 3 * (shakeLevel % 3 - 1);
                                        shakeLevel--;
                                        graphics.setClip(0, 10, 130, 110);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 10, 0, 110);
                                        graphics.fillRect(130, 10, 0, 110);
                                    } else {
                                        shake = 0;
                                    }
                                    if (recoveryTimer > 0) {
                                        recoveryTimer--;
                                    }
                                    if (aimStep > 0) {
                                        aimStep--;
                                    }
                                    // recoveryTimer counts down. When it reaches 1 with hitsTaken
                                    // left, one is consumed, and the countdown restarts at 19
                                    // while more remain or power is still below 0. Each
                                    // consumption raises a negative power one step toward 0
                                    // and sets bit 0x2 of hudRedraw.
                                    if (recoveryTimer == 1 && hitsTaken > 0) {
                                        hitsTaken--;
                                        if (power < 0) {
                                            power++;
                                            hudRedraw |= 2;
                                        }
                                        if (power < 0 || hitsTaken > 0) {
                                            recoveryTimer = 19;
                                        }
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    // The shake shifts only the layer strips here; drawWorld
                                    // receives it separately.
                                    graphics.translate(shake, 0);
                                    int top = 0;
                                    for (int layer = 0; layer < layerCount; layer++) {
                                        debugStep = 301 + layer + 1;
                                        drawLayerStrip(layer, 0, 10 + top);
                                        top += cameraOffsets[layer][3] * 10;
                                    }
                                    graphics.translate(-shake, 0);
                                    debugStep = 4;
                                    updateControls();
                                    debugStep = 5;
                                    // When every actor in list 6 is in its states[4] state,
                                    // the stage is finished. finishStage can switch to state 28,
                                    // in which case the rest of the frame is skipped.
                                    if (actorLists[6] != null) {
                                        int busy = 0;
                                        for (Sprite actor = actorLists[6]; actor != null; actor = actor.next) {
                                            if (actor.state != actor.states[4]) {
                                                busy = 1;
                                                break;
                                            }
                                        }
                                        if (busy == 0) {
                                            finishStage();
                                        }
                                    }
                                    if (screenState == 28) {
                                        return;
                                    }
                                    debugStep = 6;
                                    updateWorld();
                                    if (actorLists[2] == null) {
                                        countdown = 0;
                                    }
                                    debugStep = 61;
                                    cursor.update();
                                    // The aim point eases toward cursor by a third of the
                                    // remaining distance per frame. It snaps once a step is at
                                    // most 256 units long (dx * dx + dy * dy <= 65536), which is
                                    // one pixel in 8.8 fixed point. A 3000 gap moves 1000, then
                                    // 666; a 768 gap snaps at once.
                                    int dx = (cursor.x - aimFixedX) / 3;
                                    int dy = (cursor.y - aimFixedY) / 3;
                                    aimFixedX += dx;
                                    aimFixedY += dy;
                                    debugStep = 62;
                                    if (dx * dx + dy * dy <= 65536) {
                                        aimFixedX = cursor.x;
                                        aimFixedY = cursor.y;
                                    }
                                    debugStep = 63;
                                    // Converts from 8.8 fixed point to pixels. The +10 matches the
                                    // play area, which starts at y 10.
                                    aimX = (short) (aimFixedX - cursor.layerInfo[6] >> 8);
                                    debugStep = 64;
                                    aimY = (short) (10 + (aimFixedY >> 8));
                                    debugStep = 7;
                                    player.update();
                                    boss.update();
                                    debugStep = 8;
                                    background.update();
                                    // In lists 0 to 5, an actor whose update returns true is moved
                                    // to list + 7. next is read before the move so the walk
                                    // continues in this list rather than following the actor into
                                    // the other one.
                                    for (int list = 0; list < 6; list++) {
                                        debugStep = 9000 + list * 100;
                                        Sprite actor = actorLists[list];
                                        debugStep = 9000 + list * 100 + 1;
                                        while (actor != null) {
                                            debugStep = 9000 + list * 100 + 2;
                                            if (actor.update()) {
                                                debugStep = 9000 + list * 100 + 3;
                                                Sprite done = actor;
                                                actor = actor.next;
                                                removeFromList(list, done);
                                                debugStep = 9000 + list * 100 + 4;
                                                addToList(list + 7, done);
                                                debugStep = 9000 + list * 10 + 5;
                                                continue;
                                            }
                                            debugStep = 9000 + list * 100 + 9;
                                            actor = actor.next;
                                        }
                                    }
                                    // focus updates first and is skipped in the list 6 walk, so it
                                    // updates once per frame. Finished list 6 actors move to list
                                    // 13.
                                    if (focus != null) {
                                        focus.update();
                                    }
                                    debugStep = 10;
                                    Sprite actor = actorLists[6];
                                    while (actor != null) {
                                        if (actor == focus) {
                                            actor = actor.next;
                                            continue;
                                        }
                                        if (actor.update()) {
                                            Sprite done = actor;
                                            actor = actor.next;
                                            removeFromList(6, done);
                                            addToList(13, done);
                                            continue;
                                        }
                                        actor = actor.next;
                                    }
                                    graphics.setClip(0, 10, 130, 110);
                                    drawWorld(shake);
                                    debugStep = 24;
                                    // On the first frame, the HUD is drawn with the view offset at
                                    // 0 and the previous offset restored afterwards. The stored
                                    // offset is divided by 10, so 70 restores 7.
                                    if (!frozen) {
                                        updateHud();
                                    } else {
                                        int savedOffset = cameraOffsets[activeLayer][7] / 10;
                                        setLayerSpeed(0);
                                        updateHud();
                                        setLayerSpeed(savedOffset);
                                    }
                                    debugStep = 25;
                                    if (cooldown > 0) {
                                        cooldown--;
                                    }
                                    // timeLeft runs down once per frame, except on the first frame;
                                    // once it reaches 0, state 35 follows.
                                    if (timeLeft > 0) {
                                        if (!frozen) {
                                            timeLeft--;
                                        }
                                        // Key 8 opens the pause menu and requests a repaint of the
                                        // frozen world.
                                        if (inputState[8] < 0 && screenState == 29) {
                                            menuSelection = 0;
                                            eventPending = true;
                                            screenState = 30;
                                        }
                                        // Key 3 is tested for a positive value and cleared
                                        // afterwards, so one press acts once. It costs one
                                        // life, starts a 14-frame shake and sets bit 0x10 of
                                        // hudRedraw. It is refused on the first frame or while
                                        // flashActive is set.
                                        if (inputState[3] > 0) {
                                            if (lives > 0 && !frozen && !flashActive) {
                                                stopAllSounds();
                                                playMusic(9, 1, 100);
                                                lives--;
                                                flashActive = true;
                                                hudRedraw |= 0x10;
                                                shakeLevel = 14;
                                            }
                                            inputState[3] = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    screenState = 35;
                                    return;
                                }
                            // State 33 prepares the message banner from portraitAnim and
                            // portraitSet, starting it 27 pixels above its rest position.
                            case 33:
                                counters[0] = -27;
                                bannerLine = 0;
                                timer = 0;
                                portrait.animation = animations[portraitAnim];
                                portrait.play(portraitSet);
                                screenState = 34;
                                return;
                            case 35:
                                counters[3] = 0;
                                screenState = 36;
                                playMusic(5, 1, 100);
                                return;
                            // State 37 offers a 9-count retry when continuesLeft is above 0; otherwise
                            // it goes to the end-of-run checks.
                            case 37:
                                counters[0] = 9;
                                timer = 9;
                                menuSelection = 0;
                                if (continuesLeft > 0) {
                                    screenState = 38;
                                    return;
                                }
                                screenState = 43;
                                return;
                            // In state 38, counters[0] counts down from 9, one step every 10
                            // frames. A white square flashes behind the digit on the first frame
                            // of each step (timer 8). Falling below 0 ends the run with continuesLeft
                            // cleared.
                            case 38:
                                {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawString("|", 1, 126, 126, 40);
                                    drawText(messageLines[64], 0, 65, 45, 3);
                                    if (timer == 8) {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(59, 54, 14, 14);
                                    }
                                    drawString(new StringBuffer().append("").append(counters[0]).toString(), 0, 65, 59, 3);
                                    if (menuSelection == 0) {
                                        drawString(new StringBuffer().append("> ").append(new String(messageLines[14])).append(" <")
                                                .toString(), 0, 65, 59 + charMetrics[0][1], 17);
                                        drawText(messageLines[15], 0, 65, 53 + (6 + charMetrics[0][1]) * 2, 17);
                                    } else {
                                        drawText(messageLines[14], 0, 65, 59 + charMetrics[0][1], 17);
                                        drawString(new StringBuffer().append("> ").append(new String(messageLines[15])).append(" <")
                                                .toString(), 0, 65, 53 + (6 + charMetrics[0][1]) * 2, 17);
                                    }
                                    drawString(new StringBuffer().append(new String(messageLines[65])).append(continuesLeft).toString(), 1, 65,
                                            126, 33);
                                    if (timer <= 0) {
                                        counters[0]--;
                                        timer = 9;
                                        if (counters[0] < 0) {
                                            stopAllSounds();
                                            screenState = 43;
                                            continuesLeft = 0;
                                            return;
                                        }
                                    }
                                    // Accepting with continues left spends one and retries.
                                    // With no continue left, the press only shortens the count.
                                    if (handleMenuInput(2) > 0) {
                                        stopAllSounds();
                                        if (menuSelection == 0) {
                                            if (continuesLeft > 0) {
                                                continuesLeft--;
                                                restartLevel();
                                                return;
                                            }
                                            counters[0]--;
                                            if (counters[0] < 0) {
                                                screenState = 43;
                                                continuesLeft = 0;
                                                return;
                                            }
                                            return;
                                        }
                                        screenState = 43;
                                        continuesLeft = 0;
                                        return;
                                    }
                                    return;
                                }
                            case 39:
                                counters[0] = 0;
                                counters[2] = 0;
                                hudRedraw |= 4;
                                redrawTime();
                                screenState = 40;
                                return;
                            case 41:
                                counters[0] = 0;
                                playMusic(8, 1, 100);
                                screenState = 42;
                                return;
                            // In state 43, a score at least equal to the tenth entry goes to name
                            // entry. Otherwise levelIndex is reset, the game is saved, and it
                            // falls through to state 44.
                            case 43:
                                {
                                    if (score >= highScores[9]) {
                                        screenState = 50;
                                        return;
                                    }
                                    levelIndex = 0;
                                    saveGame(true, false);
                                    screenState = 44;
                                }
                            case 44:
                                subState = 0;
                                screenState = 23;
                                unloadLevel(true);
                                return;
                            // Falls through into state 46 in the same frame.
                            case 45:
                                {
                                    screenState = 46;
                                    subState = -1;
                                    timer = 45;
                                    playMusic(4, -1, 100);
                                    initCreditsScroll(71);
                                    levelIndex = 0;
                                    maxLevel = 25;
                                    saveGame(true, false);
                                }
                            // In state 46 with subState -1, message 69 shows until the timer runs
                            // out or a key is pressed. Text set 1 then loads, and the scroller
                            // runs until it finishes or key 8 is pressed.
                            case 46:
                                {
                                    if (subState == -1) {
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        drawText(messageLines[69], fontId, 65, 65, 3);
                                        if (timer >= 0 && inputState[1] >= 0 && inputState[8] >= 0) {
                                            return;
                                        }
                                        graphics.setClip(0, 0, 130, 130);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 130);
                                        subState++;
                                        if (messageLines != null) {
                                            for (int i = 0; i < messageLines.length; i++) {
                                                messageLines[i] = null;
                                            }
                                        }
                                        messageLines = null;
                                        messageLines = loadTexts(1);
                                        drawText(messageLines[85], fontId, 65, 2, 17);
                                        return;
                                    }
                                    if (eventPending) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 130, 47);
                                        drawText(messageLines[85], fontId, 65, 2, 17);
                                        eventPending = false;
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 47, 130, 83);
                                    drawPrompt(84, false);
                                    boolean finished = updateCredits(true, 0);
                                    if (inputState[8] >= 0 && !finished) {
                                        return;
                                    }
                                    if (messageLines != null) {
                                        for (int i = 0; i < messageLines.length; i++) {
                                            messageLines[i] = null;
                                        }
                                    }
                                    messageLines = null;
                                    messageLines = loadTexts(2);
                                    if (!finished) {
                                        bufferGraphics = null;
                                        bufferImages[0] = null;
                                        bufferImages = null;
                                        bufferPixels = null;
                                        linePixels = null;
                                    }
                                    screenState = 43;
                                    System.gc();
                                    return;
                                }
                            // Falls through into state 48 in the same frame, with a repaint
                            // requested.
                            case 47:
                                subState = 0;
                                counters[0] = -1;
                                counters[1] = -1;
                                counters[2] = 0;
                                bankedScore = score;
                                score = 0;
                                bonus = 18;
                                screenState = 48;
                                eventPending = true;
                            // State 48 is the results screen. subState 0 to 5 each count one
                            // figure up on screen, and 6 shows the total. When subState moves past
                            // counters[1], the whole screen and every finished row are redrawn in
                            // that frame, because each row sets counters[1] to its own number in
                            // turn.
                            case 48:
                                if (inputState[9] < 0) {
                                    menuSelection = 1;
                                    screenState = 49;
                                    return;
                                }
                                playMusic(7, 1, 100);
                                if (subState > 5 && bonus < 0) {
                                    drawPrompt(16, false);
                                }
                                if (eventPending) {
                                    playMusic(7, 1, 100);
                                }
                                if (reopenDialog) {
                                    eventPending = true;
                                    focusState = 0;
                                    reopenDialog = false;
                                    screenState = 49;
                                    return;
                                }
                                if (eventPending || counters[1] < subState) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawPrompt(4, true);
                                    if (subState <= 5 || bonus < 0) {
                                        drawPrompt(16, false);
                                    }
                                    drawText(messageLines[47], 0, 65, 5, 17);
                                    drawText(messageLines[48], 1, 1, 18, 20);
                                    counters[1] = 0;
                                }
                                if (subState == 0) {
                                    if (counters[0] < statCounters[5]) {
                                        counters[0]++;
                                        if (counters[0] < statCounters[5]) {
                                            counters[0]++;
                                        }
                                        graphics.setColor(0);
                                        graphics.fillRect(77, 18, 53, 9);
                                        drawString(new StringBuffer().append(counters[0]).append("/").append(statCounters[6]).toString(),
                                                1, 77, 18, 20);
                                    } else {
                                        subState++;
                                        counters[0] = -1;
                                    }
                                } else {
                                    if (eventPending || counters[1] < subState) {
                                        if (statCounters[6] > 0) {
                                            // This is the share of statCounters[5] out of [6] in
                                            // tenths, with the missed part rounded down. 7 of 10
                                            // gives 7 (700 points), and 7 of 9 gives 10 - 20 / 9 =
                                            // 8.
                                            defeatedTenths = 10 - (statCounters[6] - statCounters[5]) * 10 / statCounters[6];
                                        } else {
                                            defeatedTenths = 0;
                                        }
                                        drawString(new StringBuffer().append(statCounters[5]).append("/").append(statCounters[6]).toString(), 1,
                                                77, 18, 20);
                                        drawString(new StringBuffer().append(defeatedTenths * 100).append("").toString(), 1, 129, 18, 24);
                                        drawText(messageLines[49], 1, 1, 27, 20);
                                        counters[1] = 1;
                                    }
                                    if (subState == 1) {
                                        if (counters[0] < statCounters[4]) {
                                            counters[0]++;
                                            if (counters[0] < statCounters[4]) {
                                                counters[0]++;
                                            }
                                            graphics.setColor(0);
                                            graphics.fillRect(77, 27, 53, 9);
                                            drawString(new StringBuffer().append("+").append(counters[0]).append("").toString(),
                                                    1, 77, 27, 20);
                                        } else {
                                            subState++;
                                            counters[0] = -1;
                                        }
                                    } else {
                                        if (eventPending || counters[1] < subState) {
                                            drawString(new StringBuffer().append("+").append(statCounters[4]).append("").toString(), 1,
                                                    77, 27, 20);
                                            drawString(new StringBuffer().append(statCounters[4] * 50).append("").toString(), 1, 129,
                                                    27, 24);
                                            drawText(messageLines[50], 1, 1, 36, 20);
                                            counters[1] = 2;
                                        }
                                        if (subState == 2) {
                                            if (counters[0] < statCounters[2]) {
                                                counters[0]++;
                                                graphics.setColor(0);
                                                graphics.fillRect(77, 36, 53, 9);
                                                drawString(new StringBuffer().append(counters[0]).append("/").append(statCounters[3])
                                                        .toString(), 1, 77, 36, 20);
                                            } else {
                                                subState++;
                                                counters[0] = -1;
                                            }
                                        } else {
                                            if (eventPending || counters[1] < subState) {
                                                if (statCounters[3] > 0) {
                                                    // The same tenths rule for statCounters[2] out of
                                                    // [3], worth 500 points per tenth.
                                                    groupTenths = (short) (10 - (statCounters[3] - statCounters[2]) * 10 / statCounters[3]);
                                                } else {
                                                    groupTenths = 0;
                                                }
                                                drawString(new StringBuffer().append(statCounters[2]).append("/").append(statCounters[3])
                                                        .toString(), 1, 77, 36, 20);
                                                drawString(new StringBuffer().append(groupTenths * 500).append("").toString(), 1, 129,
                                                        36, 24);
                                                drawText(messageLines[51], 1, 1, 45, 20);
                                                counters[1] = 3;
                                            }
                                            if (subState == 3) {
                                                if (counters[0] < statCounters[1]) {
                                                    counters[0]++;
                                                    if (counters[0] < statCounters[1]) {
                                                        counters[0]++;
                                                    }
                                                    graphics.setColor(0);
                                                    graphics.fillRect(77, 45, 53, 9);
                                                    drawString(new StringBuffer().append("").append(counters[0]).toString(), 1,
                                                            77, 45, 20);
                                                } else {
                                                    subState++;
                                                    counters[0] = 0;
                                                }
                                            } else {
                                                if (eventPending || counters[1] < subState) {
                                                    drawString(new StringBuffer().append("").append(statCounters[1]).toString(), 1, 77,
                                                            45, 20);
                                                    drawString(new StringBuffer().append(statCounters[1] * 100).append("").toString(),
                                                            1, 129, 45, 24);
                                                    drawText(messageLines[52], 1, 1, 54, 20);
                                                    counters[1] = 4;
                                                }
                                                if (subState == 4) {
                                                    if (counters[0] < statCounters[0]) {
                                                        // Eases toward the target: one step plus a tenth of
                                                        // what remains, each frame.
                                                        counters[0]++;
                                                        counters[0] += (statCounters[0] - counters[0]) / 10;
                                                        graphics.setColor(0);
                                                        graphics.fillRect(77, 54, 53, 9);
                                                        drawString(new StringBuffer().append("").append(counters[0]).toString(),
                                                                1, 77, 54, 20);
                                                    } else {
                                                        subState++;
                                                        counters[0] = 0;
                                                    }
                                                } else {
                                                    if (eventPending || counters[1] < subState) {
                                                        // A value below 100 gives 20. Up to 2000, the result
                                                        // is (2000 - value) * 20 / 2000 + 1, so 1000 gives
                                                        // 11 and 2000 gives 1. Above 2000 it gives 0. The
                                                        // figure shown is 100 times that.
                                                        if (statCounters[0] <= 2000) {
                                                            if (statCounters[0] < 100) {
                                                                speedBonus = 20;
                                                            } else {
                                                                speedBonus = (2000 - statCounters[0]) * 20 / 2000 + 1;
                                                            }
                                                        } else {
                                                            speedBonus = 0;
                                                        }
                                                        drawString(new StringBuffer().append("").append(statCounters[0]).toString(), 1,
                                                                77, 54, 20);
                                                        drawString(new StringBuffer().append(speedBonus * 100).append("").toString(),
                                                                1, 129, 54, 24);
                                                        drawText(messageLines[53], 1, 1, 72, 20);
                                                        counters[1] = 5;
                                                    }
                                                    if (subState == 5) {
                                                        // The total counts up by 100 per frame (10 + 90)
                                                        // until it is within 90 of the target, then by 10.
                                                        if (counters[0] < score) {
                                                            counters[0] += 10;
                                                            if (counters[0] < score - 90) {
                                                                counters[0] += 90;
                                                            }
                                                            graphics.setColor(0);
                                                            graphics.fillRect(77, 72, 53, 9);
                                                            drawString(new StringBuffer().append(counters[0]).append(" ")
                                                                    .append("").toString(), 1, 129, 72, 24);
                                                        } else {
                                                            subState++;
                                                            counters[0] = -1;
                                                            bonus = 4;
                                                        }
                                                    } else {
                                                        // The total uses defeatedTenths, groupTenths and
                                                        // speedBonus, which are locals set only by the row
                                                        // draws above. This block runs only in a frame in
                                                        // which those rows were also drawn. Any counters[1]
                                                        // below 6 makes the full repaint reset it to 0, and
                                                        // the rows then set it to 1 through 5 within the
                                                        // same frame. eventPending forces the same.
                                                        if (eventPending || counters[1] < subState) {
                                                            score = 0;
                                                            counters[2] = 0;
                                                            if (statCounters[6] > 0) {
                                                                score += defeatedTenths * 100;
                                                                counters[2] += defeatedTenths;
                                                            }
                                                            score += statCounters[4] * 50;
                                                            if (statCounters[3] > 0) {
                                                                score += groupTenths * 500;
                                                                counters[2] += groupTenths;
                                                            }
                                                            score += statCounters[1] * 100;
                                                            counters[2] += statCounters[1] / 5;
                                                            if (statCounters[0] <= 2000) {
                                                                score += speedBonus * 100;
                                                            }
                                                            // counters[2] sums defeatedTenths, groupTenths and
                                                            // statCounters[1] / 5. The rating is min(6,
                                                            // (counters[2] minus 3 when above 3) / 3), which
                                                            // picks message 55 to 61; a sum of 13 gives 10 / 3 =
                                                            // 3, message 58.
                                                            counters[0] = (short) ((counters[2] > 3 ? counters[2] - 3
                                                                    : counters[2]) / 3 < 6
                                                                    ? (counters[2] > 3 ? counters[2] - 3 : counters[2]) / 3
                                                                    : 6);
                                                            drawString(new StringBuffer().append(score).append("").toString(), 1,
                                                                    129, 72, 24);
                                                            drawText(wrapText(messageLines[55 + counters[0]], 0, 120, -1), 0, 65, 85, 17);
                                                            counters[1] = 7;
                                                        }
                                                        if (bonus >= 0) {
                                                            bonus--;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Keys 1 or 8 skip to the next figure. On the total, they continue
                                // only once bonus has run out.
                                if (inputState[1] < 0 || inputState[8] < 0) {
                                    if (subState <= 5) {
                                        subState++;
                                        bonus = 4;
                                        return;
                                    }
                                    if (bonus < 0) {
                                        subState = 1;
                                        chunksLoaded = 0;
                                        screenState = 24;
                                        stopAllSounds();
                                        resetLevelState();
                                        // The run total accumulates in bankedScore, and score mirrors
                                        // it for saving.
                                        bankedScore += score;
                                        score = bankedScore;
                                        // After the last level, the three sprites are reset for
                                        // the ending.
                                        if (levelIndex >= 26) {
                                            player.configure(0, -2, 6, -1, true);
                                            player.anim.play(12);
                                            boss.configure(1, -2, 6, -1, true);
                                            boss.anim.play(14);
                                            background.configure(2, 2, 10, -1, true);
                                            background.anim.play(0);
                                            player.layer = 30;
                                            boss.layer = 30;
                                            background.layer = 30;
                                            unloadLevel(true);
                                            return;
                                        }
                                        unloadLevel(false);
                                        return;
                                    }
                                }
                                eventPending = false;
                                return;
                            // State 49 mirrors state 26 for the results screen; its second option
                            // returns with a full repaint.
                            case 49:
                                {
                                    if (focusState > 0) {
                                        eventPending = true;
                                        focusState = 0;
                                        reopenDialog = true;
                                        timer = 0;
                                        screenState = 48;
                                        counters[0] = 1;
                                        return;
                                    }
                                    if (handleMenuInput(2) > 0) {
                                        if (menuSelection == 0) {
                                            subState = 0;
                                            bankedScore += score;
                                            score = bankedScore;
                                            screenState = 23;
                                            unloadLevel(true);
                                            saveGame(true, false);
                                        } else {
                                            eventPending = true;
                                            screenState = 48;
                                            counters[1] = -1;
                                        }
                                        clearKeys();
                                        return;
                                    }
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    graphics.setClip(5, 30, 121, 71);
                                    graphics.setColor(0);
                                    graphics.fillRect(5, 30, 120, 70);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(5, 30, 120, 70);
                                    drawText(messageLines[13], 0, 65, 36, 17);
                                    for (int i = 0; i < 2; i++) {
                                        drawText(messageLines[14 + i], 0, 65, 36 + (i + 2) * (charMetrics[0][1] + 1), 17);
                                    }
                                    drawString("> ", 0, 49, 36 + (menuSelection + 2) * (charMetrics[0][1] + 1), 24);
                                    return;
                                }
                            // State 50 places the score at the first rank it equals or beats, so
                            // ties go above older entries. Entries below shift down one and the
                            // tenth is dropped.
                            case 50:
                                counters[2] = 0;
                                counters[0] = 0;
                                while (counters[0] < 10 && score < highScores[counters[0]]) {
                                    counters[0]++;
                                }
                                if (counters[0] >= 10) {
                                    subState = 0;
                                    screenState = 44;
                                    return;
                                }
                                for (int i = 9; i > counters[0]; i--) {
                                    highScores[i] = highScores[i - 1];
                                    highScoreNames[i][0] = highScoreNames[i - 1][0];
                                    highScoreNames[i][1] = highScoreNames[i - 1][1];
                                    highScoreNames[i][2] = highScoreNames[i - 1][2];
                                }
                                // New names start as "AAA", with the cursor (counters[2]) on the
                                // first letter.
                                highScoreNames[counters[0]][0] = 'A';
                                highScoreNames[counters[0]][1] = 'A';
                                highScoreNames[counters[0]][2] = 'A';
                                highScores[counters[0]] = score;
                                eventPending = true;
                                screenState = 51;
                            // State 51 is name entry. counters[2] is the cursor, 0 to 2. A value
                            // of 3 means confirmed and asks for one last full redraw, after which
                            // it becomes 4.
                            case 51:
                                if (eventPending || counters[2] == 3) {
                                    graphics.setClip(0, 0, 130, 130);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 130, 130);
                                    drawPrompt(16, false);
                                    drawText(messageLines[23], 0, 65, 0, 17);
                                    for (int i = 0; i < 10; i++) {
                                        drawString(new String(new StringBuffer().append(i + 1).append(":").toString()), fontId,
                                                17, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                        // The edited row's initials are skipped here because they
                                        // are drawn separately below, with the cursor.
                                        if (i != counters[0] || counters[2] > 2) {
                                            digitBuffer[0] = (byte) highScoreNames[i][0];
                                            digitBuffer[1] = (byte) highScoreNames[i][1];
                                            digitBuffer[2] = (byte) highScoreNames[i][2];
                                            digitBuffer[3] = 0;
                                            drawText(digitBuffer, fontId, 20, 12 + i * (charMetrics[fontId][1] + 2), 20);
                                        }
                                        drawString(new String(new StringBuffer().append(highScores[i]).append(" ").toString()), fontId,
                                                120, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                        drawString("", 1, 130, 12 + i * (charMetrics[fontId][1] + 2), 24);
                                    }
                                    eventPending = false;
                                    if (counters[2] == 3) {
                                        counters[2]++;
                                    }
                                }
                                if (counters[2] <= 2) {
                                    graphics.setClip(20, 12 + counters[0] * (charMetrics[fontId][1] + 2), 3 * charMetrics[fontId][3], charMetrics[fontId][1] + 2 + 2);
                                    graphics.setColor(0);
                                    graphics.fillRect(20, 12 + counters[0] * (charMetrics[fontId][1] + 2), 3 * charMetrics[fontId][3], charMetrics[fontId][1] + 2 + 2);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][0]).toString(), fontId, 20,
                                            12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][1]).toString(), fontId,
                                            20 + charMetrics[fontId][3], 12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    drawString(new StringBuffer().append("").append(highScoreNames[counters[0]][2]).toString(), fontId,
                                            20 + charMetrics[fontId][3] * 2, 12 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                    // The underscore sits 5 pixels below the letters, under the
                                    // cursor position.
                                    drawString("_", fontId, 20 + counters[2] * charMetrics[fontId][3], 17 + counters[0] * (charMetrics[fontId][1] + 2), 20);
                                }
                                if (inputState[5] < 0 && counters[2] > 0) {
                                    counters[2]--;
                                    return;
                                }
                                if (inputState[4] < 0 && counters[2] < 2) {
                                    counters[2]++;
                                    return;
                                }
                                // Up cycles backwards through 'A' to 'Z', space, '0' to '9': 'A'
                                // wraps to '9', '0' goes to space, and space goes to 'Z'. Once
                                // the third letter is confirmed, up and down change nothing.
                                if (inputState[6] < 0 && counters[2] <= 2) {
                                    if (highScoreNames[counters[0]][counters[2]] == 'A') {
                                        highScoreNames[counters[0]][counters[2]] = '9';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == ' ') {
                                        highScoreNames[counters[0]][counters[2]] = 'Z';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == '0') {
                                        highScoreNames[counters[0]][counters[2]] = ' ';
                                        return;
                                    }
                                    highScoreNames[counters[0]][counters[2]]--;
                                    return;
                                }
                                // Down cycles forward: 'Z' goes to space, space goes to '0', and
                                // '9' wraps to 'A'.
                                if (inputState[7] < 0 && counters[2] <= 2) {
                                    if (highScoreNames[counters[0]][counters[2]] == 'Z') {
                                        highScoreNames[counters[0]][counters[2]] = ' ';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == ' ') {
                                        highScoreNames[counters[0]][counters[2]] = '0';
                                        return;
                                    }
                                    if (highScoreNames[counters[0]][counters[2]] == '9') {
                                        highScoreNames[counters[0]][counters[2]] = 'A';
                                        return;
                                    }
                                    highScoreNames[counters[0]][counters[2]]++;
                                    return;
                                }
                                if (inputState[1] >= 0 && inputState[8] >= 0 && inputState[9] >= 0) {
                                    return;
                                }
                                // Confirm moves the cursor. After the third letter, timer is set
                                // to 9; once it has run out, the next key press saves the table
                                // and leaves.
                                if (counters[2] <= 2) {
                                    counters[2]++;
                                    timer = 9;
                                    return;
                                }
                                if (timer < 0) {
                                    screenState = 44;
                                    subState = 0;
                                    saveGame(true, false);
                                    loadGame();
                                }
                                return;
                            // State 52 falls through into the exit confirmation. The first option
                            // sets -1, ending the game; the second option, or cancel, returns to the main menu.
                            case 52:
                                menuSelection = 1;
                                screenState = 53;
                            case 53:
                                {
                                    if (eventPending) {
                                        menuSelection = 1;
                                        eventPending = false;
                                    }
                                    int choice;
                                    if ((choice = handleMenuInput(2)) > 0) {
                                        if (menuSelection == 0) {
                                            screenState = -1;
                                            return;
                                        }
                                        playMusic(1, 1, 100);
                                        screenState = 7;
                                        menuSelection = 0;
                                        return;
                                    }
                                    if (choice < 0) {
                                        playMusic(1, 1, 100);
                                        screenState = 7;
                                        menuSelection = 0;
                                        return;
                                    }
                                    drawScrollingBackground(true);
                                    drawText(messageLines[38], 0, 65, 53, 17);
                                    if (menuSelection == 0 && (counters[0] & 4) != 0) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[31], 0, 65, 53 + (charMetrics[0][1] + 6) * 2, 17);
                                    if (menuSelection == 1 && (counters[0] & 4) != 0) {
                                        textBlock.style = 1;
                                    } else {
                                        textBlock.style = 0;
                                    }
                                    drawText(messageLines[32], 0, 65, 53 + (charMetrics[0][1] + 6) * 3, 17);
                                    textBlock.style = 0;
                                    drawPrompt(33, false);
                                    return;
                                }
                            default:
                                return;
                        }
                        // Continue-or-restart dialog shown for a saved game.
                        if (eventPending) {
                            menuSelection = 1;
                        }
                        eventPending = false;
                        int choice;
                        // The first option goes to the confirmation in state 17; the second
                        // continues from the saved position through state 27. Cancel returns to
                        // the main menu.
                        if ((choice = handleMenuInput(2)) > 0) {
                            playMusic(2, 1, 100);
                            if (menuSelection == 0) {
                                screenState = 17;
                                menuSelection = 1;
                                return;
                            }
                            subState = 0;
                            chunksLoaded = 0;
                            screenState = 27;
                            return;
                        }
                        if (choice < 0) {
                            playMusic(1, 1, 100);
                            screenState = 6;
                            return;
                        }
                        drawScrollingBackground(true);
                        if (menuSelection == 0) {
                            textBlock.style = 1;
                        } else {
                            textBlock.style = 0;
                        }
                        drawText(messageLines[20], 0, 65, 53, 17);
                        if (menuSelection == 1) {
                            textBlock.style = 1;
                        } else {
                            textBlock.style = 0;
                        }
                        drawText(messageLines[21], 0, 65, 53 + (charMetrics[0][1] + 6), 17);
                        textBlock.style = 0;
                        drawPrompt(33, false);
                        drawPrompt(29, true);
                        return;
                    }
                    // This is the credits scroller entered from state 12; a repaint request
                    // restarts its looping music. When the scroll ends, or key 9 is pressed, text
                    // set 0 returns and the main menu opens.
                    if (eventPending) {
                        eventPending = false;
                        playMusic(4, -1, 100);
                    }
                    drawScrollingBackground(true);
                    if (updateCredits(false, 0)) {
                        screenState = 6;
                        stopAllSounds();
                        if (messageLines != null) {
                            for (int i = 0; i < messageLines.length; i++) {
                                messageLines[i] = null;
                            }
                        }
                        messageLines = null;
                        messageLines = loadTexts(0);
                        stopAllSounds();
                        return;
                    }
                    drawPrompt(83, true);
                    if (inputState[9] < 0) {
                        stopAllSounds();
                        playMusic(1, 1, 100);
                        screenState = 6;
                        if (messageLines != null) {
                            for (int i = 0; i < messageLines.length; i++) {
                                messageLines[i] = null;
                            }
                        }
                        messageLines = null;
                        messageLines = loadTexts(0);
                        bufferGraphics = null;
                        bufferImages[0] = null;
                        bufferImages = null;
                        bufferPixels = null;
                        linePixels = null;
                        System.gc();
                        return;
                    }
                    return;
                }
                // The options menu has four rows: difficulty 0 to 2 (messages 11 to 13),
                // continues 3, 5 or 8, sfxLevel 0 to 90 in steps of 30 (messages 16 to 19),
                // and vibrationOn. The selected value blinks on the eight-frame cycle.
                drawScrollingBackground(false);
                textBlock.style = 1;
                drawText(messageLines[4], 0, 65, 22, 17);
                textBlock.style = 0;
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(spriteImages[41][0], 65, 60 + i * (charMetrics[fontId][1] + 4), 17);
                    drawText(messageLines[7 + i], fontId, 8, 60 + (i * (charMetrics[fontId][1] + 4) + 1), 20);
                }
                drawText(messageLines[11 + difficulty], fontId, 122, 60 + (0 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawString(new StringBuffer().append("< ").append(continues).append(" >").toString(), fontId, 122,
                        60 + (1 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawText(messageLines[16 + sfxLevel / 30], fontId, 122, 60 + (2 * (charMetrics[fontId][1] + 4) + 1), 24);
                drawText(messageLines[vibrationOn ? 14 : 15], fontId, 122, 60 + 3 * (charMetrics[fontId][1] + 4) + 1, 24);
                if ((counters[0] & 4) != 0) {
                    textBlock.style = 1;
                    switch (menuSelection) {
                        case 0:
                            drawText(messageLines[11 + difficulty], fontId, 122, 60 + (0 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 1:
                            drawString(new StringBuffer().append("< ").append(continues).append(" >").toString(), fontId, 122,
                                    60 + (1 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 2:
                            drawText(messageLines[16 + sfxLevel / 30], fontId, 122, 60 + (2 * (charMetrics[fontId][1] + 4) + 1), 24);
                            break;
                        case 3:
                            drawText(messageLines[vibrationOn ? 14 : 15], fontId, 122, 60 + 3 * (charMetrics[fontId][1] + 4) + 1, 24);
                            break;
                        default:
                            break;
                    }
                    textBlock.style = 0;
                }
                drawPrompt(29, true);
                drawPrompt(33, false);
                int choice;
                // Cancel saves the settings and returns to the main menu.
                if ((choice = handleMenuInput(4)) < 0) {
                    playMusic(1, 1, 100);
                    screenState = 6;
                    menuSelection = 0;
                    saveGame(true, false);
                    return;
                }
                // Only confirm or left and right change a value; confirm acts as a step to the
                // right.
                if (choice <= 0 && inputState[5] >= 0 && inputState[4] >= 0) {
                    return;
                }
                switch (menuSelection) {
                    case 0:
                        if (inputState[5] < 0) {
                            difficulty = (byte) (difficulty == 0 ? 2 : difficulty - 1);
                            break;
                        }
                        difficulty = (byte) (difficulty == 2 ? 0 : difficulty + 1);
                        break;
                    case 1:
                        if (inputState[5] < 0) {
                            // Left cycles 3, 8, 5, 3; right cycles 3, 5, 8, 3.
                            continues = (byte) (continues == 3 ? 8 : continues == 5 ? 3 : 5);
                            break;
                        }
                        continues = (byte) (continues == 3 ? 5 : continues == 5 ? 8 : 3);
                        break;
                    case 2:
                        if (inputState[5] < 0) {
                            // Lowering to 0 also switches sfxOn off and stops sounds. Raising
                            // switches it on and caps it at 90. musicLevel and musicOn follow
                            // in both cases.
                            sfxLevel -= 30;
                            if (sfxLevel <= 0) {
                                sfxLevel = 0;
                                sfxOn = false;
                                stopAllSounds();
                            }
                            musicLevel = sfxLevel;
                            musicOn = sfxOn;
                            break;
                        }
                        sfxOn = true;
                        sfxLevel += 30;
                        if (sfxLevel >= 90) {
                            sfxLevel = 90;
                        }
                        musicLevel = sfxLevel;
                        musicOn = sfxOn;
                        break;
                    case 3:
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(500);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // This is the main menu. While counters[3] is above 23, the logo slides up 2 pixels
            // per frame from 50 and reaches 22 after 14 frames. A direction or action key jumps it
            // straight to 22.
            if (counters[3] > 23) {
                counters[3] -= 2;
                drawScrollingBackground(false);
                graphics.drawImage(spriteImages[40][0], 65, counters[3], 17);
                byte savedStyle = textBlock.style;
                textBlock.style = 1;
                if (subtitle != null) {
                    drawString(subtitle, fontId, 65, counters[3] + spriteImages[40][0].getHeight() - 3, 17);
                }
                if (inputState[6] < 0 || inputState[7] < 0 || inputState[5] < 0 || inputState[4] < 0 || inputState[1] < 0 || inputState[2] < 0 || inputState[3] < 0
                        || inputState[0] < 0) {
                    counters[3] = 22;
                }
                textBlock.style = savedStyle;
                return;
            }
            drawScrollingBackground(true);
            // Six entries route to new game (15), scores (13), help (10), options (8), credits
            // (11) and exit (52).
            for (int i = 0; i < 6; i++) {
                if (i == menuSelection && (counters[0] & 4) != 0) {
                    textBlock.style = 1;
                } else {
                    textBlock.style = 0;
                }
                graphics.drawImage(spriteImages[41][0], 65, 45 + i * (charMetrics[0][1] + 2), 17);
                drawText(messageLines[1 + i], 0, 65, 45 + (i * (charMetrics[0][1] + 2) + 1), 17);
            }
            textBlock.style = 0;
            drawPrompt(33, false);
            // 400 is Player.STARTED. Title music restarts only when none of the first three
            // players is playing.
            if (musicPlayers[2].getState() != 400 && musicPlayers[1].getState() != 400 && musicPlayers[0].getState() != 400) {
                stopAllSounds();
                playMusic(0, 1, 100);
            }
            if (handleMenuInput(6) > 0) {
                playMusic(2, 1, 100);
                switch (menuSelection) {
                    case 0:
                        screenState = 15;
                        break;
                    case 1:
                        screenState = 13;
                        break;
                    case 2:
                        counters[3] = 0;
                        screenState = 10;
                        break;
                    case 3:
                        screenState = 8;
                        break;
                    case 4:
                        screenState = 11;
                        break;
                    case 5:
                        screenState = 52;
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
        // This is the title screen. subtitle defaults to message 37 the first time it is
        // shown.
        playMusic(0, 1, 100);
        drawScrollingBackground(true);
        if (subtitle == null) {
            subtitle = new String(messageLines[37]);
        }
        if ((counters[0] & 4) != 0) {
            textBlock.style = 1;
        } else {
            textBlock.style = 0;
        }
        drawText(messageLines[36], fontId, 65, 97, 3);
        byte savedStyle = textBlock.style;
        textBlock.style = 1;
        drawString(subtitle, fontId, 65, 50 + spriteImages[40][0].getHeight() / 2 - 3, 17);
        textBlock.style = savedStyle;
        // Title music restarts unless the first player exists and is started.
        if (musicPlayers == null || musicPlayers[0] == null || musicPlayers[0].getState() != 400) {
            stopAllSounds();
            playMusic(0, 1, 100);
        }
        // Any of the ten mapped keys opens the main menu.
        if (inputState[6] < 0 || inputState[7] < 0 || inputState[5] < 0 || inputState[4] < 0 || inputState[1] < 0 || inputState[2] < 0 || inputState[3] < 0 || inputState[0] < 0
                || inputState[8] < 0 || inputState[9] < 0) {
            screenState = 6;
            return;
        }
    }

	public static final void drawScrollingBackground(boolean drawTitle) {
		graphics.fillRect(0, 0, 130, 130);
		// Wrapping at 4095 keeps the counter in short range.
		if (counters[0] > 4095) {
			counters[0] = 0;
		}
		// The top layer moves one pixel per frame, the bottom two, each wrapping at the tile
		// width; frame 50 with tile width 40 gives offsets 10 and 20. The loop runs one tile past
		// the count to fill the gap the offset opens on the right.
		int topOffset = counters[0] * 1 % counters[2];
		int bottomOffset = counters[0] * 2 % counters[2];
		for (int tile = 0; tile <= counters[1]; tile++) {
			graphics.drawImage(spriteImages[42][0], tile * counters[2] - topOffset, 0, 20);
			graphics.drawImage(spriteImages[43][0], tile * counters[2] - bottomOffset, 62, 20);
		}
		if (bonus > 0) {
			sharedBlock.setFrame(0);
			sharedBlock.draw(counters[2] - topOffset, 0);
			debugStep = 17000;
			bonus--;
			timer = 2;
		} else if (randomRange(0, 100) > 97) {
			bonus = 2;
		}
		if (timeLeft > 0) {
			sharedBlock.setFrame(1);
			sharedBlock.draw(counters[2] - bottomOffset, 62);
			debugStep = 18000;
			timeLeft--;
			timer = 2;
		} else if (randomRange(0, 100) > 97) {
			timeLeft = 2;
		}
		// timer at 0 paints one white frame; -1 stops it repeating until an effect sets it to
		// 2 again.
		if (timer == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 130, 130);
			graphics.setColor(0);
			timer = -1;
		}
		if (drawTitle) {
			graphics.drawImage(spriteImages[40][0], 65, (screenState == 5 ? 50 : 22) - spriteImages[40][0].getHeight() / 2, 17);
			if (subtitle != null) {
				byte savedStyle = textBlock.style;
				textBlock.style = 1;
				drawString(subtitle, fontId, 65, (screenState == 5 ? 50 : 22) + spriteImages[40][0].getHeight() / 2 - 3, 17);
				textBlock.style = savedStyle;
			}
		}
		counters[0]++;
	}

	public static final void drawPrompt(int textId, boolean onLeft) {
		// Both variants sit on the bottom edge at y 128; onLeft only chooses left-anchored text at
		// x 12 with the marker at x 4, or right-anchored text at x 119 with the marker at x 126.
		if (onLeft) {
			drawText(messageLines[textId], 1, 12, 128, 36);
			drawString("|", 1, 4, 128, 36);
			return;
		}
		drawText(messageLines[textId], 1, 119, 128, 40);
		drawString("|", 1, 126, 128, 40);
	}

	public static final void restartLevel() {
		stopAllSounds();
		score = bankedScore;
		lives = 3;
		power = 2;
		updatePowerLevel();
		timeLeft = 0;
		// The pending bonus is credited before either branch, as resetLevelState would zero it.
		if (bonusPending) {
			addScore(pendingBonus);
			pendingBonus = 0;
			bonusPending = false;
		}
		// With bit 0 set the decrement clears it, the level reloads and state 28 begins; this
		// branch returns before sprites, paths and player are reset.
		if ((levelIndex & 1) == 1) {
			unloadLevel(false);
			levelIndex--;
			subState = 1;
			chunksLoaded = 0;
			layerSlot = 0;
			saveGame(true, false);
			screenState = 28;
			return;
		}
		saveGame(true, false);
		screenState = 29;
		hudRedraw = 255;
		resetLevelState();
		initActors();
		for (int path = 0; path < layerCount; path++) {
			cameraOffsets[path][0] = 0;
			cameraOffsets[path][1] = 0;
			cameraOffsets[path][4] = 140;
			cameraOffsets[path][5] = 0;
			cameraOffsets[path][6] = 0;
			cameraOffsets[path][10] = 0;
			// Paths with a negative [8] start 13 units before their last point, stored times 10 in
			// [0] and with 8 fraction bits in [6]; a last point of 50 gives start 37, [0] 370 and
			// [6] 94720. [10] becomes the first point whose [2] is not below start, or the last
			// point.
			if (cameraOffsets[path][8] < 0) {
				int start = layerSegments[path][layerSegments[path].length - 1][2] - 13;
				cameraOffsets[path][0] = start * 10;
				cameraOffsets[path][1] = 0;
				cameraOffsets[path][4] = 140;
				cameraOffsets[path][5] = 0;
				cameraOffsets[path][6] = start * 10 << 8;
				int point;
				for (point = 0; start > layerSegments[path][point][2] && point != layerSegments[path].length - 1; point++) {}
				cameraOffsets[path][10] = point;
			}
		}
		// updateCredits releases and nulls player, boss and background, so they are rebuilt
		// here before setup.
		if (player == null) {
			player = new Sprite(7);
		}
		if (boss == null) {
			boss = new Sprite(0);
		}
		if (background == null) {
			background = new Sprite(0);
		}
		if (cursor == null) {
			cursor = new Sprite(0);
		}
		frozen = true;
		flashActive = true;
		flashFrame = 0;
		playMusic(9, 1, 100);
		player.configure(0, -2, 6, 2, true);
		boss.configure(1, -2, 6, -1, true);
		background.configure(2, 2, 10, -1, true);
		cursor.configure(3, 3, 6, -1, true);
		sharedBlock.animation = animations[1];
		sharedBlock.play(8);
		menuSelection = 0;
		eventPending = false;
	}

	public static final void resetLevelState() {
		shakeLevel = 0;
		scriptPos = 0;
		messageId = -1;
		groupCount = 0;
		fallingCount = 0;
		killStreak = 0;
		bonus = -1;
		flashFrame = 0;
		flashActive = false;
		playerHurt = false;
		hitsTaken = 0;
		pendingBonus = 0;
		bonusPending = false;
		invulnerable = false;
		scriptWait = 0;
		recoveryTimer = 0;
		aimStep = -1;
		comboCount3 = 0;
		comboLimit = 0;
		// Bit 0 of levelIndex keeps the time left and all seven stats across the reset.
		if ((levelIndex & 1) == 0) {
			timeLeft = 0;
		}
		if ((levelIndex & 1) == 0) {
			statCounters[6] = 0;
			statCounters[3] = 0;
			statCounters[5] = 0;
			statCounters[0] = 0;
			statCounters[1] = 0;
			statCounters[2] = 0;
			statCounters[4] = 0;
		}
		bonusTimer2 = 0;
		countdown = 0;
		cooldown = 0;
		if (power < 0) {
			power = 0;
		}
		hudRedraw = 255;
	}

	public static final void initCreditsScroll(int height) {
		bufferImages = new Image[1];
		// The buffer holds height / lineHeight + 1 lines of 130 pixels; font height 8 and height
		// 71 give 4 lines of 18 rows, 9360 pixels.
		bufferPixels = new int[130 * ((height / (charMetrics[1][1] + 10) + 1) * (charMetrics[1][1] + 10))];
		for (int px = 0; px < bufferPixels.length; px++) {
			bufferPixels[px] = 0;
		}
		bufferImages[0] = Image.createImage(130, charMetrics[1][1] + 10);
		bufferGraphics = bufferImages[0].getGraphics();
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
		// drawString draws to the shared graphics, so it is pointed at the line image and restored
		// afterwards.
		Graphics savedGraphics = graphics;
		graphics = bufferGraphics;
		drawString(new StringBuffer().append("VERSION ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 1, 65,
				0, 17);
		graphics = savedGraphics;
		linePixels = new int[bufferImages[0].getWidth() * bufferImages[0].getHeight()];
		bufferImages[0].getRGB(linePixels, 0, bufferImages[0].getWidth(), 0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
		// Black pixels become fully transparent
		for (int px = 0; px < linePixels.length; px++) {
			if ((linePixels[px] & 0xffffff) == 0) {
				linePixels[px] = 0;
			}
		}
		// The version line goes into the second-to-last line slot, so it scrolls into view after
		// one line step.
		System.arraycopy(linePixels, 0, bufferPixels, bufferPixels.length - 2 * linePixels.length, linePixels.length);
		counters[3] = 0;
	}

	public static final boolean updateCredits(boolean releaseIntro, int mode) {
		counters[3] += 2;
		graphics.setClip(0, 47, 130, 71);
		// When the offset reaches one line height (font height + 10), the buffer shifts up a line
		// and the freed last line is blanked by clearing its first row and copying that row down.
		if (counters[3] >= charMetrics[1][1] + 10) {
			System.arraycopy(bufferPixels, 130 * (charMetrics[1][1] + 10), bufferPixels, 0, bufferPixels.length - 130 * (charMetrics[1][1] + 10));
			int lastBlock;
			for (int px = lastBlock = bufferPixels.length - 130 * (charMetrics[1][1] + 10); px < lastBlock + 130; px++) {
				bufferPixels[px] = 0;
			}
			for (int row = 1; row < charMetrics[1][1] + 10; row++) {
				System.arraycopy(bufferPixels, lastBlock, bufferPixels, lastBlock + row * 130, 130);
			}
			bufferGraphics.fillRect(0, 0, bufferImages[0].getWidth(), bufferImages[0].getHeight());
			subState++;
			// messageLines entries 0..81 are the credit lines; steps 83..92 add blank lines so the
			// text scrolls out before the buffers are freed.
			if (subState - 1 < 82) {
				// A line holding only a newline stays blank
				if (messageLines[subState - 1].length != 1 || messageLines[subState - 1][0] != 10) {
					Graphics savedGraphics = graphics;
					graphics = bufferGraphics;
					drawText(messageLines[subState - 1], 1, 65, bufferImages[0].getHeight() - counters[3], 17);
					graphics = savedGraphics;
					bufferImages[0].getRGB(linePixels, 0, 130, 0, 0, 130, charMetrics[1][1] + 10);
					for (int px = 0; px < linePixels.length; px++) {
						if ((linePixels[px] & 0xffffff) == 0) {
							linePixels[px] = 0;
						}
					}
					System.arraycopy(linePixels, 0, bufferPixels, bufferPixels.length - linePixels.length, linePixels.length);
				}
			} else if (subState > 92) {
				subState = 1;
				bufferGraphics = null;
				bufferImages[0] = null;
				bufferImages = null;
				bufferPixels = null;
				linePixels = null;
				System.gc();
				if (releaseIntro) {
					releaseObject(player);
					player = null;
					releaseObject(boss);
					boss = null;
					releaseObject(background);
					background = null;
					animations[2].release();
					animations[2] = null;
					animations[3].release();
					animations[3] = null;
					animations[4].release();
					animations[4] = null;
					for (int frame = 0; frame < 1; frame++) {
						spriteImages[2][frame] = null;
						spriteImages[3][frame] = null;
						spriteImages[25][frame] = null;
					}
				}
				graphics.setClip(0, 0, 130, 130);
				return true;
			}
			counters[3] = 0;
		}
		if (releaseIntro) {
			boss.draw();
			if (player.anim.done) {
				player.anim.play(12);
			}
			player.draw();
			background.draw();
		}
		graphics.setClip(0, 47, 130, 71);
		// Block 0 starts offset rows into the buffer and the last block is only offset rows tall,
		// so text enters from below; each line draws font height + 2 rows and skips the spacing
		// rows.
		int blockCount = bufferPixels.length / (130 * (charMetrics[1][1] + 10));
		for (int block = 0; block < blockCount; block++) {
			int blockTop = block * (charMetrics[1][1] + 10);
			if (block == 0) {
				graphics.drawRGB(bufferPixels, counters[3] * 130, 130, 0, 47, 130, charMetrics[1][1] + 2, true);
			} else if (block + 1 == blockCount) {
				graphics.drawRGB(bufferPixels, blockTop * 130, 130, 0, 47 + blockTop - counters[3], 130, counters[3], true);
			} else {
				graphics.drawRGB(bufferPixels, blockTop * 130, 130, 0, 47 + blockTop - counters[3], 130, charMetrics[1][1] + 2, true);
			}
		}
		graphics.setClip(0, 0, 130, 130);
		return false;
	}

	// Returns 1 when an item is chosen, -1 on back, 0 otherwise
	public static final int handleMenuInput(int itemCount) {
		// Up (6) and down (7) wrap and are checked first, so they win over a confirm in the same
		// frame. Key 8 or 1 confirms, key 9 backs out.
		if (inputState[6] < 0) {
			menuSelection = menuSelection == 0 ? itemCount - 1 : menuSelection - 1;
			return 0;
		}
		if (inputState[7] < 0) {
			menuSelection = menuSelection == itemCount - 1 ? 0 : menuSelection + 1;
			return 0;
		}
		if (inputState[8] >= 0 && inputState[1] >= 0) {
			if (inputState[9] < 0) {
				return -1;
			}
			return 0;
		}
		return 1;
	}

	public static final void drawWorld(int offsetX) {
		if (offsetX != 0) {
			graphics.translate(offsetX, 0);
		}
		// Draw order is back to front: list 4, flagged list 3, boss, aim line, rope, player,
		// background, list 6 and its overlays, flagged list 0, lists 1 and 2, visible list 5,
		// then the cursor.
		for (Sprite sprite = actorLists[4]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = actorLists[3]; sprite != null; sprite = sprite.next) {
			if ((sprite.flags & 0x200000) != 0) {
				sprite.draw();
			}
		}
		boss.draw();
		if (!frozen) {
			drawAimLine();
		}
		// The rope shows for steps 1..5 of animation 22 as five lines offset -2..+2 rows. Without
		// a target it grows toward the cursor point in sixths: a 60-pixel gap at step 3 reaches
		// 30.
		if (aimStep > 0 && aimStep < 6 && boss.anim.animIndex == 22) {
			short originX = player.screenX;
			short originY = player.screenY;
			int endX;
			int endY;
			if (player.target != null) {
				endX = player.target.screenX;
				endY = player.target.screenY;
				graphics.setColor(6710937);
				graphics.drawLine(originX, originY - 2, player.target.screenX, player.target.screenY);
				graphics.setColor(0);
				graphics.drawLine(originX, originY + 2, player.target.screenX, player.target.screenY);
				graphics.drawLine(originX, originY + 1, player.target.screenX, player.target.screenY);
				graphics.setColor(5592405);
				graphics.drawLine(originX, originY - 1, player.target.screenX, player.target.screenY);
				graphics.drawLine(originX, originY, player.target.screenX, player.target.screenY);
				graphics.setColor(0);
			} else {
				int stepX = (cursor.screenX + 10 - originX) * aimStep / 6;
				int stepY = (cursor.screenY + 10 - originY) * aimStep / 6;
				endX = stepX + originX;
				endY = stepY + originY;
			}
			graphics.setColor(6710937);
			graphics.drawLine(originX, originY - 2, endX, endY);
			graphics.setColor(0);
			graphics.drawLine(originX, originY + 1, endX, endY);
			graphics.drawLine(originX, originY + 2, endX, endY);
			graphics.setColor(5592405);
			graphics.drawLine(originX, originY - 1, endX, endY);
			graphics.drawLine(originX, originY, endX, endY);
			graphics.setColor(0);
		}
		player.draw();
		background.draw();
		for (Sprite sprite = actorLists[6]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		// Overlays run in a second pass so no later list 6 sprite covers them.
		for (Sprite sprite = actorLists[6]; sprite != null; sprite = sprite.next) {
			sprite.drawOverlay();
		}
		for (Sprite sprite = actorLists[0]; sprite != null; sprite = sprite.next) {
			if ((sprite.flags & 0x200000) != 0) {
				sprite.draw();
			}
		}
		for (Sprite sprite = actorLists[1]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = actorLists[2]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = actorLists[5]; sprite != null; sprite = sprite.next) {
			if (!sprite.hidden) {
				sprite.draw();
			}
		}
		if (!frozen) {
			cursor.draw();
		}
		// The translation is undone before drawEffects, so effects use screen coordinates.
		if (offsetX != 0) {
			graphics.translate(-offsetX, 0);
		}
		drawEffects();
	}

	public static final void drawDialogMenu() {
		// Four rows (title, gap, two items) are centred in a 70-pixel band below y 30; font height
		// 8 gives 9-pixel rows and a top of 47.
		int offset = 30 + (70 - 4 * (charMetrics[fontId][1] + 1)) / 2;
		drawText(messageLines[13], fontId, 65, offset, 17);
		for (int i = 0; i < 2; i++) {
			drawText(messageLines[14 + i], fontId, 65, offset + (i + 2) * (charMetrics[fontId][1] + 1), 17);
		}
		drawString("> ", fontId, 49, offset + (menuSelection + 2) * (charMetrics[fontId][1] + 1), 24);
	}

	public static final void vibrate(int duration) {
		// A failed vibration, such as one with a negative duration, is swallowed so it does not
		// stop the game.
		try {
			Display.getDisplay(cMIDlet.instance).vibrate(duration);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void resume() {
		if (suspended) {
			suspended = false;
			showNotify();
			eventPending = true;
			setFullScreenMode(true);
		}
		repaint();
	}

	public final void hideNotify() {
		focusState = 0;
		stopAllSounds();
		// A hide during state 29 switches to state 30 with the selection reset.
		if (screenState == 29) {
			screenState = 30;
			eventPending = true;
			menuSelection = 0;
			subState = -1;
		}
		clearKeys();
		suspend();
	}

	public final void showNotify() {
		// A negative focusState is left as it is.
		if (focusState >= 0) {
			focusState = 1;
		}
		clearKeys();
		eventPending = true;
		if (screenState == 29) {
			screenState = 30;
			menuSelection = 0;
			subState = -1;
		}
		if (screenState == 30) {
			menuSelection = 0;
			subState = -1;
		}
		hudRedraw = 255;
		System.gc();
		suspended = false;
	}

	public static final void suspend() {
		suspended = true;
		clearKeys();
		stopAllSounds();
	}

	public final void run() {
		setCommandListener(null);
		setFullScreenMode(true);
		loadResources();
		paintBlocked = false;
		random = new Random(System.currentTimeMillis());
		while (screenState != -1) {
			if (Runtime.getRuntime().freeMemory() < 10000L) {
				System.gc();
			}
			frameStart = System.currentTimeMillis();
			if (!suspended) {
				repaint();
				if (isShown()) {
					// Paint is awaited only while the canvas is shown, since a hidden canvas may
					// never get paint called and painting would stay set.
					while (painting) {
						try {
							Thread.yield();
						} catch (Exception e) {}
					}
				}
				Thread.yield();
			}
			try {
				// Wait out the rest of the frame
				while (System.currentTimeMillis() - frameStart < frameDelay) {}
			} catch (Exception e) {}
		}
		unloadResources();
		cMIDlet.instance.destroyApp(true);
	}

	public final void paint(Graphics screen) {
		if (paintBlocked) {
			return;
		}
		if (suspended) {
			return;
		}
		painting = true;
		graphics = screen;
		try {
			renderFrame();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("exception ").append(e).append(" ").append(debugStep).toString());
		}
		if (Runtime.getRuntime().freeMemory() < 10000L) {
			System.gc();
		}
		// Latch the key states for this frame and age the held keys
		for (byte key = 0; key < 10; key++) {
			inputState[key] = inputBuffer[key];
			if (inputBuffer[key] != 0) {
				if (inputBuffer[key] < 0) {
					inputBuffer[key] = 0;
				} else if (inputBuffer[key] < 126) {
					inputBuffer[key]++;
				}
			}
		}
		painting = false;
	}

	public static final int randomRange(int min, int max) {
		if (max != min) {
			lastRandom = random.nextInt();
			if (lastRandom < 0) {
				lastRandom *= -1;
			}
			// Negative draws are flipped before the modulo, so randomRange(0, 100) gives 0..99 and
			// the "> 97" checks fire on 98 or 99, about 2 frames in 100. Equal bounds skip the
			// generator and return max.
			return min + lastRandom % (max - min);
		}
		return max;
	}

    /*
     * Record layout (88 bytes): 0 sound volume, 1 music volume, 2 vibration, 3 difficulty, 4 continues,
     * 5..44 high scores, 45..74 high score names, 75 max level, 76..87 saved player state.
     */
    public static final boolean saveGame(boolean saveProgress, boolean keepPlayer) {
        try {
            byte buffer[] = new byte[88];
            RecordStore store = RecordStore.openRecordStore("Wotw", true);

            // Zero doubles as "off", so an enabled sound or music volume of 0 reads back as
            // disabled, and values above 127 read back negative.
            buffer[0] = sfxOn ? (byte) sfxLevel : 0;
            buffer[1] = musicOn ? (byte) musicLevel : 0;
            buffer[2] = vibrationOn ? (byte) 1 : 0;
            buffer[3] = difficulty;
            buffer[4] = continues;
            int rank;
            for (rank = 0; rank < 10; rank++) {
                // Scores are stored big-endian, 4 bytes each; 500000 (0x0007A120) becomes 00 07 A1
                // 20.
                buffer[5 + rank * 4] = (byte) (highScores[rank] >>> 24);
                buffer[5 + rank * 4 + 1] = (byte) ((highScores[rank] >>> 16) & 255);
                buffer[5 + rank * 4 + 2] = (byte) ((highScores[rank] >>> 8) & 255);
                buffer[5 + rank * 4 + 3] = (byte) (highScores[rank] & 255);
                // Only the low 8 bits of each name char are kept.
                buffer[45 + rank * 3] = (byte) highScoreNames[rank][0];
                buffer[45 + rank * 3 + 1] = (byte) highScoreNames[rank][1];
                buffer[45 + rank * 3 + 2] = (byte) highScoreNames[rank][2];
            }
            buffer[75] = maxLevel;
            // With no level in progress, bytes 76..87 stay zero, and loadGame treats a zero at
            // byte 76 as "no saved game".
            if (saveProgress && levelIndex > 0) {
                buffer[76] = levelIndex;
                buffer[77] = continuesLeft;
                buffer[78] = power;
                buffer[79] = (byte) (score >>> 24);
                buffer[80] = (byte) ((score >>> 16) & 255);
                buffer[81] = (byte) ((score >>> 8) & 255);
                buffer[82] = (byte) (score & 255);
                buffer[83] = lives;
                buffer[84] = (byte) (timeLeft >>> 24);
                buffer[85] = (byte) ((timeLeft >>> 16) & 255);
                buffer[86] = (byte) ((timeLeft >>> 8) & 255);
                buffer[87] = (byte) (timeLeft & 255);
            }
            // Settings-only save: keep the player slot already on disk instead of the one in
            // memory.
            if (!saveProgress) {
                byte oldLevelIndex = 0;
                byte oldContinuesLeft = 0;
                byte oldPower = 0;
                byte oldLives = 0;
                int oldScore = 0;
                int oldBankedScore = bankedScore;
                byte oldMaxLevel = maxLevel;
                if (keepPlayer) {
                    oldLevelIndex = levelIndex;
                    oldContinuesLeft = continuesLeft;
                    oldPower = power;
                    oldScore = score;
                    oldLives = lives;
                }
                // This pulls the stored slot into the globals (or defaults when the store is
                // empty) and overwrites the settings, so the settings from the buffer are put back
                // below.
                loadGame();
                musicOn = buffer[1] != 0;
                musicLevel = buffer[1];
                sfxOn = buffer[0] != 0;
                sfxLevel = buffer[0];
                vibrationOn = buffer[2] != 0;
                difficulty = buffer[3];
                continues = buffer[4];
                for (rank = 0; rank < 10; rank++) {
                    highScores[rank] = (buffer[5 + (rank * 4 + 3)] & 255 | (buffer[5 + (rank * 4 + 2)] & 255) << 8 | (buffer[5 + (rank * 4 + 1)] & 255) << 16
                            | (buffer[5 + (rank * 4)] & 255) << 24);
                    highScoreNames[rank][0] = (char) buffer[45 + rank * 3];
                    highScoreNames[rank][1] = (char) buffer[45 + rank * 3 + 1];
                    highScoreNames[rank][2] = (char) buffer[45 + rank * 3 + 2];
                }
                // The loaded slot, not the live player, is copied into the buffer.
                buffer[76] = levelIndex;
                buffer[77] = continuesLeft;
                buffer[78] = power;
                buffer[79] = (byte) (score >>> 24);
                buffer[80] = (byte) ((score >>> 16) & 255);
                buffer[81] = (byte) ((score >>> 8) & 255);
                buffer[82] = (byte) (score & 255);
                buffer[83] = lives;
                // The second load resets the globals and reads the stored record again before
                // currentLevel is written into the last four bytes.
                loadGame();
                buffer[84] = (byte) (currentLevel >>> 24);
                buffer[85] = (byte) ((currentLevel >>> 16) & 255);
                buffer[86] = (byte) ((currentLevel >>> 8) & 255);
                buffer[87] = (byte) (currentLevel & 255);
                // Only when asked does the in-memory player survive; otherwise the globals keep
                // the loaded slot.
                if (keepPlayer) {
                    levelIndex = oldLevelIndex;
                    continuesLeft = oldContinuesLeft;
                    power = oldPower;
                    updatePowerLevel();
                    score = oldScore;
                    lives = oldLives;
                    bankedScore = oldBankedScore;
                    maxLevel = oldMaxLevel;
                }
            }

            // The store holds a single record; the first add gets ID 1, which every later save
            // overwrites.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static final boolean loadGame() {
        try {
            // Defaults are set before the store is opened, so a failure part way through leaves a
            // fresh game rather than stale values.
            levelIndex = 0;
            maxLevel = 0;
            continuesLeft = continues;
            power = 2;
            updatePowerLevel();
            score = 0;
            bankedScore = 0;
            lives = 3;
            RecordStore store = RecordStore.openRecordStore("Wotw", true);
            if (store.getNumRecords() == 0) {
                int rank;
                for (rank = 0; rank < 10; rank++) {
                    // Seeded scores run from 500000 at rank 0 down to 50000 at rank 9.
                    highScores[rank] = (10 - rank) * 50000;
                    highScoreNames[rank][0] = 'G';
                    highScoreNames[rank][1] = 'K';
                    highScoreNames[rank][2] = 'T';
                }
                maxLevel = 0;
                sfxOn = false;
                sfxLevel = 0;
                musicOn = false;
                musicLevel = 0;
                vibrationOn = true;
                difficulty = 0;
                continues = 3;
                store.closeRecordStore();
                // False here means no save existed, and the defaults above stand.
                return false;
            }
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            musicOn = record[1] != 0;
            musicLevel = record[1];
            sfxOn = record[0] != 0;
            sfxLevel = record[0];
            vibrationOn = record[2] != 0;
            difficulty = record[3];
            continues = record[4];
            for (int rank = 0; rank < 10; rank++) {
                highScores[rank] = (record[5 + (rank * 4 + 3)] & 255 | (record[5 + (rank * 4 + 2)] & 255) << 8 | (record[5 + (rank * 4 + 1)] & 255) << 16
                        | (record[5 + (rank * 4)] & 255) << 24);
                highScoreNames[rank][0] = (char) record[45 + rank * 3];
                highScoreNames[rank][1] = (char) record[45 + rank * 3 + 1];
                highScoreNames[rank][2] = (char) record[45 + rank * 3 + 2];
            }
            maxLevel = record[75];
            // Bytes 84..87 are never read back here.
            if (record[76] > 0) {
                levelIndex = record[76];
                continuesLeft = record[77];
                power = record[78];
                updatePowerLevel();
                score = record[82] & 255 | (record[81] & 255) << 8 | (record[80] & 255) << 16 | (record[79] & 255) << 24;
                // bankedScore starts equal to the restored score.
                bankedScore = score;
                lives = record[83];
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static final void allocateImages() {
        // One image per slot, except slots 0 and 29, which hold two.
        spriteImages = new Image[49][];

        for (int slot = 0; slot < 49; slot++) {
            spriteImages[slot] = new Image[1];
        }

        spriteImages[0] = null;
        spriteImages[0] = new Image[2];
        spriteImages[29] = null;
        spriteImages[29] = new Image[2];
    }

    public static final void freeImages() {
        for (int slot = 0; slot < 49; slot++) {
            if (spriteImages[slot] != null) {
                // Only the first entry of each slot is cleared; dropping the slot arrays releases
                // the rest.
                for (int frame = 0; frame < 1; frame++) {
                    spriteImages[slot][frame] = null;
                }
                spriteImages[slot] = null;
            }
        }
        spriteImages = null;
    }

    public static final void drawProgressBar(int done, int total, boolean withCaption) {
        graphics.setColor(0x484848);
        graphics.fillRect(40, 128 - 10, 50, 2);
        if (done > 0) {
            graphics.setColor(0xFF0000);
            // Progress as a percent, halved, to fit the 50-pixel track; done=3, total=4 gives 75/2 = 37
            // px. total must be nonzero when done > 0, and done <= total keeps the bar inside the track.
            graphics.fillRect(40, 128 - 10, done * 100 / total / 2, 2);
        }
        if (withCaption) {
            drawLoadingText(false);
        }
    }

    public static final void drawLoadingText(boolean clearScreen) {
        if (clearScreen) {
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 130, 130);
        }
        drawText(messageLines[0], 1, 65, 106, 17);
    }

	/**
	 * Called once by run() before paint is unblocked. Builds the 49 rows of spriteImages (rows 0 and 29
	 * two wide, for the two font frames that boot step 1 loads) that state 0 reads before it loads
	 * anything, and reads both fonts' char maps and metrics, which every drawText needs. The font
	 * stream that loadFont leaves open is closed here, as openPak will not close it later.
	 */
	public static final void loadResources() {
		allocateImages();
		loadFont();
		closeResource();
	}

	/**
	 * Called once by run() after the loop ends, before the MIDlet is destroyed. Drops the image rows
	 * and the font tables that loadResources built.
	 */
	public static final void unloadResources() {
		freeImages();
		charMap = null;
		charMetrics = null;
	}

	/**
	 * Called once per level load in state 28, after the last chunk, and by the retry in
	 * restartLevel: every sprite still on an active list (0..6) is reset and the whole list is
	 * spliced onto the front of its free list (list + 7), so the part starts with no active actors.
	 */
	public static final void initActors() {
		// Move every active sprite back to the front of its free list
		for (int list = 0; list < 7; list++) {
			Sprite sprite;
			if ((sprite = actorLists[list]) != null) {
				sprite.active = false;
				sprite.reset();
				while (sprite.next != null) {
					(sprite = sprite.next).active = false;
					sprite.reset();
				}
				// The walk leaves sprite at the tail of the active list; linking that tail to the
				// free list head moves the whole list in one step.
				sprite.next = actorLists[list + 7];
				if (actorLists[list + 7] != null) {
					actorLists[list + 7].prev = sprite;
				}
				actorLists[list + 7] = actorLists[list];
				actorLists[list].prev = null;
				actorLists[list] = null;
			}
		}
	}

    /**
     * Player controls for one play frame. The player and the aim cursor (cursor) ride with
     * their layer (x += the layer's 8.8 speed [7]), so they keep their place on the screen while
     * it scrolls; the aim point aimX/aimY is computed from cursor.x minus the
     * layer position. Keys 4 to 7 (right, left, up, down), while held, move the cursor 3 pixels
     * a frame inside the play area. A completed press of key 1 fires a shot into list 2 from the
     * player along the aim line towards aimX/aimY, 8 pixels a frame, at most once every 4
     * frames (cooldown, counted down by the loop and cleared by advanceCombo). Shots that have
     * left the screen are finished. Nothing is steered or fired while frozen is set.
     */
    public static final void updateControls() {
        if (player.layerInfo != null) {
            player.x += player.layerInfo[7];
        }
        if (cursor.layerInfo != null) {
            cursor.x += cursor.layerInfo[7];
        }
        // A shot without the on-screen bit 0x200000 has left the view; destroy(-1) marks it
        // finished and done, so its update returns true and the loop frees it.
        for (Sprite shot = actorLists[2]; shot != null; shot = shot.next) {
            if ((shot.flags & 0x2000) == 0 && (shot.flags & 0x200000) == 0) {
                destroy(shot, -1);
            }
        }
        if (frozen) {
            return;
        }
        int left = cursor.layerInfo != null ? cursor.layerInfo[6] : 0;
        if (inputState[4] > 0) {
            cursor.x += 3 << 8;
        }
        if (inputState[5] > 0) {
            cursor.x -= 3 << 8;
        }
        if (inputState[6] > 0) {
            cursor.y -= 3 << 8;
        }
        if (inputState[7] > 0) {
            cursor.y += 3 << 8;
        }
        // The play area is 130 x 110 pixels from y 10; aimY adds the 10 itself.
        if (cursor.x < left) {
            cursor.x = left;
        } else if (cursor.x > left + (129 << 8)) {
            cursor.x = left + (129 << 8);
        }
        if (cursor.y < 0) {
            cursor.y = 0;
        } else if (cursor.y > 109 << 8) {
            cursor.y = 109 << 8;
        }
        if (inputState[1] < 0 && cooldown == 0) {
            // Column 0 of the player's spriteTypes row names the shot type (no other reader of
            // that column for the player row).
            int type = spriteTypes[player.typeIndex][0];
            if (type > 3 && type < spriteTypes.length) {
                Sprite shot = activateActor(2);
                if (shot != null) {
                    shot.configure(type, player.x, player.y, -1, false);
                    if (shot.layerInfo != null && player.layerInfo != null) {
                        shot.x += shot.layerInfo[6] - player.layerInfo[6];
                    }
                    int angle = atan2Lookup(aimX - player.screenX << 8, aimY - player.screenY << 8);
                    // The tables hold 256 for 1, so 8 * cos is 8 pixels in 8.8 fixed point.
                    shot.speedX = cosLookup(angle) * 8;
                    shot.speedY = sinLookup(angle) * 8;
                    if (shot.layerInfo != null) {
                        shot.speedX += shot.layerInfo[7];
                    }
                    cooldown = 4;
                }
            }
        }
    }

    /**
     * The world's share of a play frame: collisions and the flash sequence, the level script,
     * then the layer scroll. runScript must run before advanceLayers, which clears the scriptDue flag
     * the strips raised this frame. runScript also runs while frozen, because the script's first
     * entries give the part its time (timeLeft starts at 0 and 0 leads to state 35). The frozen
     * start of a part (frozen, set with flashActive and flashFrame 0) ends when its flash
     * sequence has run out.
     */
    public static final void updateWorld() {
        updateCollisions();
        if (frozen && !flashActive) {
            frozen = false;
        }
        runScript();
        advanceLayers();
    }

    /**
     * Every stage target (list 6) has reached its states[4] end state: the part ends the way the
     * script's end opcode ends it (nextLevel: state 39 or 41), but with no time bonus, so bonus
     * (which during play is the message timer) is cleared and state 40 shows no "+ n s".
     */
    public static final void finishStage() {
        nextLevel();
        bonus = -1;
    }

    /**
     * State 39 (an even part is over) has just flagged the time section (hudRedraw |= 4); this redraws
     * it once over the frozen screen, so the time including the part's time bonus is shown under
     * the part-complete box. updateHud is not used, as it would also count bonus (the time bonus
     * state 40 shows) down as a message timer.
     */
    public static final void redrawTime() {
        if ((hudRedraw & 4) != 0) {
            graphics.setClip(97, 0, 30, 10);
            graphics.setColor(0);
            graphics.fillRect(97, 0, 30, 10);
            int seconds = timeLeft / 9;
            digitBuffer[0] = (byte) (seconds / 100 % 10 + 48);
            digitBuffer[1] = (byte) (seconds / 10 % 10 + 48);
            digitBuffer[2] = (byte) (seconds % 10 + 48);
            if (fontId == 1) {
                digitBuffer[3] = 34;
            } else {
                digitBuffer[3] = 115;
            }
            drawText(digitBuffer, fontId, 123, -1, 24);
            hudRedraw &= ~4;
            graphics.setClip(0, 0, 130, 130);
        }
    }

    /**
     * A hit on the player costs cost power units (hurtPlayer passes 1 or 2). decreasePower takes
     * one unit per call and its level-drop test assumes single steps, so it is applied cost times;
     * once it has ended the part (state 35) no further unit is taken.
     */
    public static final void loseEnergy(int cost) {
        for (int unit = 0; unit < cost && screenState != 35; unit++) {
            decreasePower();
        }
    }

    /**
     * Screen-space pass after the world (drawWorld has undone its translation). The shake
     * translates strips and world by shakeLevel / 3 * (shakeLevel % 3 - 1) pixels, computed before
     * the loop counted shakeLevel down, so that many columns at one edge of the play area were not
     * painted this frame; they are blacked out here (the loop's own edge fills are 0 wide). Skipped
     * while a dialog repaints the frozen field (dialogRedraw), which draws without shake.
     */
    public static final void drawEffects() {
        if (dialogRedraw) {
            return;
        }
        int level = shakeLevel + 1;
        int shake = level / 3 * (level % 3 - 1);
        graphics.setColor(0);
        if (shake > 0) {
            graphics.fillRect(0, 10, shake, 110);
        } else if (shake < 0) {
            graphics.fillRect(130 + shake, 10, -shake, 110);
        }
    }
}
