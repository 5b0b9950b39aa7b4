import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean ready = false;
    public static int[] blockOrder = {0,2,1,3,5,4,7,6};
    public static int currentLevel = -1;
    public static InputStream dataStream;
    public static short[][] charMetrics;
    public static Graphics bufferGraphics = null;
    public static int[] bufferPixels = null;
    public static int[] cachedData = null;
    public static Image[] images = null;
    public static Image[] bufferImages = null;
    public static byte[][] imageData = null;
    public static int[][] cameraOffsets = null;
    public static int cameraX;
    public static int activeIndex;
    public static boolean paused = false;
    public static boolean eventPending = false;
    public static Graphics graphics = null;
    public static int frameCount = 0;
    public static int timer = 0;
    public static int menuSelection = 0;
    public static int subState = 0;
    public static int hitPoints = 0;
    public static int[] scratch = null;
    public static int alpha = 0;
    public static byte[][] bars = new byte[8][2];
    public static int hitCount = 0;
    public static boolean attacking = false;
    public static boolean gameOver2 = false;
    public static byte aimStep = -1;
    public static int comboCount3 = 0;
    public static int comboLimit = 0;
    public static byte alertLevel = 0;
    public static boolean dead = false;
    public static int counter = 0;
    public static short bonus = 0;
    public static byte difficulty = 2;
    public static byte[][] fallingVelocities = null;
    public static byte fallingCount = 0;
    public static int[] statCounters = new int[7];
    public static byte musicVolume = 0;
    public static short[][][] entityPaths = null;
    public static short[][] actionData = null;
    public static short[][] spriteFrames = null;
    public static short[][] animTiles = null;
    public static int lastSpawn;
    public static short lastDamage = 0;
    public static int bonusTimer2 = 0;
    public static int countdown = 0;
    public static int cooldown = 0;
    public static Sprite background = null;
    public static int cameraX3 = 0;
    public static Sprite[] actorLists = null;
    public static short[] cellFlags = null;
    public static byte[] fileBuffer = null;
    public static Sprite[] groupLeaders = null;
    public static byte combo = 0;
    public static int cameraY2 = 0;
    public static byte spawnType = 0;
    public static int pendingSprite = -1;
    public static int hoverIndex = -1;
    public static int debugStep;
    public static byte endingState;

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
	public static final void resolveContact(Sprite target, Sprite other, boolean isPlayer) {
		// This branch covers a non-null other with no direct overlap. It only counts hits or
		// releases the unit and never changes health. Direct overlaps and a null other fall to the
		// else branch.
		if (other != null && (isPlayer || !overlapsHitboxToBox(other, target)) && (!isPlayer || !overlapsHitboxes(other, target))) {
			if (!isPlayer && overlapsTrigger(other, target) || isPlayer && overlapsHitboxToBox(target, other)) {
				if (!isPlayer) {
					if (other.kind == 768000) {
						advanceCombo();
					}

					deactivateUnit(other, 20);
					++target.hits;
					// every third hit marks the target
					if (target.hits == 3) {
						target.hits = 0;
						target.flags |= 0x2000000;
						return;
					}
				} else {
					releaseUnit(other, other.flags & 0x4000, false);
				}
			}
		} else {
			if (other != null) {
				if (!isPlayer && other.kind == 768000) {
					advanceCombo();
				}

				if (!isPlayer) {
					deactivateUnit(other, 20);
				} else {
					releaseUnit(other, other.flags & 0x4000, false);
				}
			} else if (target.state == target.states[3] || target.state == target.states[4]) {
				return;
			}

			if ((target.flags & 0x1000000) == 0) {
				// Bit 0x4000 blocks damage. Spawns with flag bit 2 get it in runScript, and a
				// heavy hit sets it below.
				if ((target.flags & 0x1000) != 0 && (target.flags & 0x4000) == 0) {
					if (other != null) {
						target.health -= other.health;
					} else {
						target.health -= 10;
					}
				}

				if (target.health <= 0) {
					// Each lost life refills health from spriteFrames[typeIndex][6].
					target.health = spriteFrames[target.typeIndex][6];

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
						addBonus(spriteFrames[target.typeIndex][7] * 100);
						if (alertLevel <= 6) {
							alertLevel = 9;
						}

						if (spriteFrames[target.typeIndex][4] == 1) {
							target.animation.playClip(target.frameData[1]);
							return;
						}
						return;
					}

					for (bit = 26; bit < 30 && (target.flags & 1 << bit) == 0; ++bit) {
					}

					// After a shift the set bit is 27..29, so bit is 1..3 here and picks the frame
					// after baseFrame.
					bit -= 26;
					if (spriteFrames[target.typeIndex][4] == 1) {
						target.frameData[0] = (short) bit;
					}

					if (bit < 4) {
						target.animation.setFrame(target.baseFrame + bit);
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

					// Hits from an other with health 3 or less leave the target open to damage.
					// Stronger or sourceless hits set 0x4000.
					if (other == null || other != null && other.health > 3) {
						target.flags |= 0x4000;
					}

					if (spriteFrames[target.typeIndex][4] == 1) {
						target.animation.playClip(spriteFrames[target.typeIndex][3]);
					} else {
						target.sound.play(spriteFrames[target.typeIndex][3]);
					}

					target.delay = 4;
					return;
				}
			}
		}
	}

	public static final void triggerSpecial(Sprite obj) {
		obj.alive = false;
		obj.animation.dirty = true;
		switch (spriteFrames[obj.typeIndex][6]) {
			case 1: {
				showMessage(27);
				increaseMultiplier();
				break;
			}
			case 2: {
				showMessage(28);
				stopAllSounds();
				playMusic(10, 1, 100);
				boostTension();
				break;
			}
			case 3: {
				showMessage(26);
				addBonus(spriteFrames[obj.typeIndex][7]);
				break;
			}
			default:
		}
	}

	public static final boolean sharesGroup(Sprite obj) {
		// Walks both directions of the list obj is in and ignores obj itself. A null parent
		// matches any other sprite whose parent is also null.
		for (Sprite node = obj.prev; node != null; node = node.prev) {
			if (node.parent == obj.parent) {
				return true;
			}
		}

		for (Sprite node = obj.next; node != null; node = node.next) {
			if (node.parent == obj.parent) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the other members lose their parent; obj.parent is left as it was.
	 */
	public static final void clearGroup(Sprite obj) {
		for (Sprite node = obj.prev; node != null; node = node.prev) {
			if (node.parent == obj.parent) {
				node.parent = null;
			}
		}

		for (Sprite node = obj.next; node != null; node = node.next) {
			if (node.parent == obj.parent) {
				node.parent = null;
			}
		}
	}

	public static final void drawLayerStrip(int layer, int x, int y) {
		// Layers without tile data are drawn as repeating image bands.
		if (imageData[layer] == null) {
			drawHorizontalBand(layer, x, y);
		} else {
			drawWrappedBand(layer, x, y);
		}
	}

	public static final void drawHorizontalBand(int layer, int baseX, int y) {
		int[] layerState = cameraOffsets[layer];
		int segment = layerState[10];
		// Path lengths are in 10-pixel cells. Example: a length of 4 gives a 40-pixel segment.
		int segmentWidth = entityPaths[layer][segment][1] * 10;
		int segmentStart = 0;
		if (segment != 0) {
			segmentStart = entityPaths[layer][segment - 1][2] * 10;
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
		// Java division truncates toward zero, so negative positions step one cell further left.
		if (layerState[0] < 0) {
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
		if (layer == activeIndex) {
			paused = true;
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
			if (segment < entityPaths[layer].length - 1 && tileCol >= entityPaths[layer][segment][2]) {
				layerState[10]++;
				segment++;
			} else if (segment > 0 && tileCol < entityPaths[layer][segment - 1][2]) {
				layerState[10]--;
				segment--;
			}

			short segmentStart = segment == 0 ? (short) 0 : entityPaths[layer][segment - 1][2];
			short segmentLength = entityPaths[layer][segment][1];
			short segmentBase = entityPaths[layer][segment][0];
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
		if (tile >= 0 && tile < imageData[layer].length) {
			int tileIndex = imageData[layer][tile] & 255;
			int srcX = tileIndex * 10 % images[layer].getWidth();
			// The sheet holds width / 10 tiles per row. Example: an 80-pixel sheet with index 11
			// gives srcX 30 and srcY 10.
			int srcY = tileIndex / (images[layer].getWidth() / 10) * 10;
			bufferGraphics.drawRegion(images[layer], srcX, srcY, 10, 10, 0, x, y, 20);
		}
	}

	public static final void advanceLayers() {
		if (ready) {
			return;
		}

		int position = 0;
		int pixelX = 0;
		int delta = 0;

		for (int layer = 0; layer < cameraX; ++layer) {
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

		paused = false;

	}

	public static final void setLayerSpeed(int speed) {
		// The active layer moves speed * 10 per frame in 1/256 pixels. Example: speed 5 and factor
		// 128 give 50 for the active layer and 25 plus [9] for the other.
		cameraOffsets[activeIndex][7] = speed * 10;

		for (int layer = 0; layer < cameraX; ++layer) {
			if (layer != activeIndex) {
				int baseSpeed = cameraOffsets[activeIndex][7];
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
	 * Handles at most one animTiles entry per call. Entries hold trigger kind, threshold, first
	 * action and action count.
	 */
	public static final void runScript() {
		Sprite sprite = null;
		if (lastSpawn >= animTiles.length) {
			return;
		}

		if (animTiles[lastSpawn][0] == 1) {
			// A timed entry loads its period when the counter goes negative. Example: a period of
			// 3 fires on the fourth call.
			--lastDamage;
			if (lastDamage != 0) {
				if (lastDamage < 0) {
					lastDamage = animTiles[lastSpawn][1];
				}

				return;
			}

			paused = true;
		}

		// Position entries are checked only on frames when the active layer drew new columns.
		if (!paused) {
			return;
		}

		if (animTiles[lastSpawn][0] == 0) {
			int cell = cameraOffsets[activeIndex][0] / 10;
			// Adding 13 tests the right edge of the 14-column buffer.
			cell += 13;
			if (cell < animTiles[lastSpawn][1]) {
				return;
			}
		}

		debugStep = 4001;
		short pairType = -1;
		short pairArg = -1;
		short first = animTiles[lastSpawn][2];
		int end = first + animTiles[lastSpawn][3];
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
					// this type is spawned together with the next one
					if ((spriteFrames[type][5] & 0x100) != 0) {
						pairType = actionData[action][1];
						pairArg = actionData[action][2];
						break;
					}

					sprite.configure(actionData[action][1], actionData[action][7] + (opcode == 7 ? 0 : 0), actionData[action][8], actionData[action][2], true);
					if (pairType != -1 && pairArg != -1) {
						Sprite pair;
						if ((pair = activateActor(0)) == null) {
							pairType = -1;
							pairArg = -1;
							break;
						}

						pair.configure(pairType, actionData[action][7] + (opcode == 7 ? 0 : 0), actionData[action][8], pairArg, true);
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
					sprite.mode = (byte) ((actionData[action][4] & 0xf800) >> 11);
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
						sprite.parent = spawnSprite(actionData[action][3]);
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
							sprite.xPos = anchor.xPos - (anchor.offset << 8);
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

							sprite.baseFrame = (short) action;
							sprite.order = (short) order;
							sprite.directions = (byte) (actionData[action][7] & 0xf);
							sprite.speedLevel = (byte) ((actionData[action][7] & 0x7f0) >> 4);
							sprite.mode = (byte) ((actionData[action][7] & 0xf800) >> 11);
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
							if (n == leaderIndex && combo < 6) {
								cellFlags[combo] = (short) action;
								fileBuffer[combo] = (byte) count;
								groupLeaders[combo] = sprite;
								++combo;
								++statCounters[3];
							}

							sprite.parent = owner;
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

							sprite.baseFrame = (short) action;
							sprite.directions = (byte) (actionData[action][7] & 0xf);
							sprite.speedLevel = (byte) ((actionData[action][7] & 0x7f0) >> 4);
							sprite.mode = (byte) ((actionData[action][7] & 0xf800) >> 11);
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
							if (n == leaderIndex && combo < 6) {
								cellFlags[combo] = (short) action;
								fileBuffer[combo] = (byte) count;
								groupLeaders[combo] = sprite;
								++combo;
								++statCounters[3];
							}

							sprite.parent = owner;
							++statCounters[6];
						}
					}

					pairType = -1;
					pairArg = -1;
					break;
				}
				case 4:
					cameraY2 = actionData[action][2];
					spawnType = (byte) actionData[action][1];
					pendingSprite = actionData[action][3];
					hoverIndex = actionData[action][4];
					endingState = 33;
					eventPending = true;
					break;
				case 6: {
					sprite = activateActor(3);
					Sprite owner = spawnSprite(actionData[action][3]);
					if (sprite == null) {
						break;
					}

					sprite.configure(actionData[action][1], actionData[action][4], actionData[action][5], -1, true);
					sprite.kind = actionData[action][2];
					sprite.frame = 0;
					sprite.moving = false;
					int frameOffset = sprite.animation.frameIndex * 4;
					// The low 13 bits of the little-endian pair at frameIndex * 4 pick a 6-byte
					// record. Byte 4 of that record is the offset.
					int record = (sprite.animation.data.payload[frameOffset] & 255 | (sprite.animation.data.payload[frameOffset + 1] & 255) << 8) & 0x1fff;
					if (spriteFrames[actionData[action][1]][0] == 23) {
						sprite.offset = 0;
					} else {
						sprite.offset = sprite.animation.data.records[record * 6 + 4] & 255;
					}

					// shift the following sprites of the same group by this sprite's offset
					int linked = 0;
					Sprite link = sprite;

					while (link.next != null && link.next.group == link.group) {
						link.next.xPos -= sprite.offset << 8;
						link = link.next;
						++linked;
					}

					// linkMask is set on the last of a run of type 6 entries sharing x. It holds
					// the count of shifted sprites plus bit 0x80.
					if (action == end - 1 || actionData[action + 1][0] != 6 || actionData[action][4] != actionData[action + 1][4]) {
						sprite.linkMask = linked | 0x80;
					}

					sprite.parent = owner;
					break;
				}
				case 8:
				case 9: {
					int amount = actionData[action][1];
					if (opcode == 8) {
						if (musicVolume == 1) {
							// Example: an amount of 40 becomes 35 at volume 1 and 30 at volume 2.
							amount -= amount * 1 / 8;
						} else if (musicVolume == 2) {
							amount -= amount * 1 / 4;
						}
					}

					counter += amount;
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

		++lastSpawn;

	}
}
