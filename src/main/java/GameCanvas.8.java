import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean initDone = false;
	public static int currentLevel = -1;
	public static short[][] charMap;
	public static short[][] charSizeTable;
	public static byte[][] miscBuffer;
	public static Animation[] animations = null;
	public static DataBlock animPlayer = new DataBlock(null);
	public static Image[][] images = (Image[][]) null;
	public static Graphics scrollGraphics = null;
	public static int[] scrollPixels = null;
	public static int[] linePixels = null;
	public static Image[] frameImages = null;
	public static Image[] scrollImages = null;
	public static int[][] pathStates = (int[][]) null;
	public static int pathCount;
	public static boolean fullRedraw = false;
	public static Graphics graphics = null;
	public static int entryPoint = 0;
	public static int flashTimer = 0;
	public static boolean showOverlay = true;
	public static int selectedItem = 0;
	public static int scrollLine = 0;
	public static DataBlock fontBlock = new DataBlock(null);
	public static int fadeAlpha = 0;
	// [0] frame counter, [1] tile count, [2] tile width, [3] credits scroll offset
	public static short[] scrollParams = new short[4];
	public static byte[][] pairTable = new byte[8][2];
	public static boolean bonusPending = false;
	public static int bonusAmount = 0;
	public static byte comboCount = 0;
	public static boolean canJump = false;
	public static boolean canAttack = false;
	public static byte curLand = 0;
	public static byte ropeStep = -1;
	public static int timerJump = 0;
	public static int timerFall = 0;
	public static boolean hudHidden = true;
	public static byte jumpState = 0;
	public static boolean inputLocked = false;
	public static byte attackPhase = 0;
	public static byte retryCount = 0;
	public static int bottomEffectTimer = 0;
	public static short topEffectTimer = 0;
	public static int stage = 0;
	public static byte lives = 2;
	public static byte timeBeaten = 0;
	public static int checkpointStage = 0;
	public static byte respawnState = 0;
	public static int lastKey = -1;
	public static int[] stats = new int[7];
	public static byte gameFlags = 0;
	public static short[][][] paths = (short[][][]) null;
	public static int scrollX;
	public static int scrollY;
	public static int fallCount;
	public static short deltaX = 0;
	public static int beatenTimer = 0;
	public static int respawnTimer = 0;
	public static int spawnTimer = 0;
	public static Sprite player = null;
	public static Sprite playerBack = null;
	public static Sprite playerFront = null;
	public static Sprite aimCursor = null;
	public static int totalActors = 0;
	// Lists 0..6 hold active sprites, lists 7..13 the matching free sprites
	public static Sprite[] spriteLists = null;
	public static byte gameCounter = 0;
	public static int timerDouble = 0;
	public static int monsterEaten = -1;
	public static int previousState = -1;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeed;
	public static int debugMarker;
	public static byte fontId;
	public static String titleText;
	public static int visibilityState;
	private static boolean paintBlocked;
	public static byte[] keyStates;
	public static byte[] keyBuffer;
	public static byte gameState;
	public static boolean suspended;
	public static Random random;
	public static int lastRandom;
	public static long frameStart;
	public static long frameDuration;
	public static boolean painting;

	public static final void drawScrollingBackground(boolean drawTitle) {
		graphics.fillRect(0, 0, 130, 130);
		// Wrapping at 4095 keeps the counter in short range.
		if (scrollParams[0] > 4095) {
			scrollParams[0] = 0;
		}
		// The top layer moves one pixel per frame, the bottom two, each wrapping at the tile
		// width; frame 50 with tile width 40 gives offsets 10 and 20. The loop runs one tile past
		// the count to fill the gap the offset opens on the right.
		int topOffset = scrollParams[0] * 1 % scrollParams[2];
		int bottomOffset = scrollParams[0] * 2 % scrollParams[2];
		for (int tile = 0; tile <= scrollParams[1]; tile++) {
			graphics.drawImage(images[42][0], tile * scrollParams[2] - topOffset, 0, 20);
			graphics.drawImage(images[43][0], tile * scrollParams[2] - bottomOffset, 62, 20);
		}
		if (topEffectTimer > 0) {
			animPlayer.selectImage(0);
			animPlayer.draw(scrollParams[2] - topOffset, 0);
			debugMarker = 17000;
			topEffectTimer--;
			flashTimer = 2;
		} else if (randomRange(0, 100) > 97) {
			topEffectTimer = 2;
		}
		if (bottomEffectTimer > 0) {
			animPlayer.selectImage(1);
			animPlayer.draw(scrollParams[2] - bottomOffset, 62);
			debugMarker = 18000;
			bottomEffectTimer--;
			flashTimer = 2;
		} else if (randomRange(0, 100) > 97) {
			bottomEffectTimer = 2;
		}
		// flashTimer at 0 paints one white frame; -1 stops it repeating until an effect sets it to
		// 2 again.
		if (flashTimer == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 130, 130);
			graphics.setColor(0);
			flashTimer = -1;
		}
		if (drawTitle) {
			graphics.drawImage(images[40][0], 65, (gameState == 5 ? 50 : 22) - images[40][0].getHeight() / 2, 17);
			if (titleText != null) {
				byte savedAlign = fontBlock.alignMode;
				fontBlock.alignMode = 1;
				drawString(titleText, fontId, 65, (gameState == 5 ? 50 : 22) + images[40][0].getHeight() / 2 - 3, 17);
				fontBlock.alignMode = savedAlign;
			}
		}
		scrollParams[0]++;
	}

	public static final void drawPrompt(int textId, boolean atTop) {
		// Both variants sit on the bottom edge at y 128; atTop only chooses left-anchored text at
		// x 12 with the marker at x 4, or right-anchored text at x 119 with the marker at x 126.
		if (atTop) {
			drawText(miscBuffer[textId], 1, 12, 128, 36);
			drawString("|", 1, 4, 128, 36);
			return;
		}
		drawText(miscBuffer[textId], 1, 119, 128, 40);
		drawString("|", 1, 126, 128, 40);
	}

	public static final void restartLevel() {
		stopAllSounds();
		stage = checkpointStage;
		retryCount = 3;
		lives = 2;
		initLevelData();
		bottomEffectTimer = 0;
		// The pending bonus is credited before either branch, as resetLevelState would zero it.
		if (bonusPending) {
			addScore(bonusAmount);
			bonusAmount = 0;
			bonusPending = false;
		}
		// With bit 0 set the decrement clears it, the level reloads and state 28 begins; this
		// branch returns before sprites, paths and player are reset.
		if ((gameFlags & 1) == 1) {
			loadLevel(false);
			gameFlags--;
			scrollLine = 1;
			scrollY = 0;
			scrollX = 0;
			setupGame(true, false);
			gameState = 28;
			return;
		}
		setupGame(true, false);
		gameState = 29;
		fadeAlpha = 255;
		resetLevelState();
		// Move every active sprite back to the front of its free list
		for (int list = 0; list < 7; list++) {
			Sprite sprite;
			if ((sprite = spriteLists[list]) != null) {
				sprite.active = false;
				sprite.reset();
				while (sprite.next != null) {
					(sprite = sprite.next).active = false;
					sprite.reset();
				}
				// The walk leaves sprite at the tail of the active list; linking that tail to the
				// free list head moves the whole list in one step.
				sprite.next = spriteLists[list + 7];
				if (spriteLists[list + 7] != null) {
					spriteLists[list + 7].prev = sprite;
				}
				spriteLists[list + 7] = spriteLists[list];
				spriteLists[list].prev = null;
				spriteLists[list] = null;
			}
		}
		for (int path = 0; path < pathCount; path++) {
			pathStates[path][0] = 0;
			pathStates[path][1] = 0;
			pathStates[path][4] = 140;
			pathStates[path][5] = 0;
			pathStates[path][6] = 0;
			pathStates[path][10] = 0;
			// Paths with a negative [8] start 13 units before their last point, stored times 10 in
			// [0] and with 8 fraction bits in [6]; a last point of 50 gives start 37, [0] 370 and
			// [6] 94720. [10] becomes the first point whose [2] is not below start, or the last
			// point.
			if (pathStates[path][8] < 0) {
				int start = paths[path][paths[path].length - 1][2] - 13;
				pathStates[path][0] = start * 10;
				pathStates[path][1] = 0;
				pathStates[path][4] = 140;
				pathStates[path][5] = 0;
				pathStates[path][6] = start * 10 << 8;
				int point;
				for (point = 0; start > paths[path][point][2] && point != paths[path].length - 1; point++) {}
				pathStates[path][10] = point;
			}
		}
		// updateCredits releases and nulls player, playerBack and playerFront, so they are rebuilt
		// here before setup.
		if (player == null) {
			player = new Sprite(7);
		}
		if (playerBack == null) {
			playerBack = new Sprite(0);
		}
		if (playerFront == null) {
			playerFront = new Sprite(0);
		}
		if (aimCursor == null) {
			aimCursor = new Sprite(0);
		}
		hudHidden = true;
		inputLocked = true;
		attackPhase = 0;
		playSound(9, 1, 100);
		player.setup(0, -2, 6, 2, true);
		playerBack.setup(1, -2, 6, -1, true);
		playerFront.setup(2, 2, 10, -1, true);
		aimCursor.setup(3, 3, 6, -1, true);
		animPlayer.animation = animations[1];
		animPlayer.play(8);
		selectedItem = 0;
		fullRedraw = false;
	}

	public static final void resetLevelState() {
		jumpState = 0;
		fallCount = 0;
		lastKey = -1;
		gameCounter = 0;
		respawnState = 0;
		timeBeaten = 0;
		topEffectTimer = -1;
		attackPhase = 0;
		inputLocked = false;
		canJump = false;
		comboCount = 0;
		bonusAmount = 0;
		bonusPending = false;
		canAttack = false;
		deltaX = 0;
		curLand = 0;
		ropeStep = -1;
		timerJump = 0;
		timerFall = 0;
		// Bit 0 of gameFlags keeps the bottom effect timer and all seven stats across the reset.
		if ((gameFlags & 1) == 0) {
			bottomEffectTimer = 0;
		}
		if ((gameFlags & 1) == 0) {
			stats[6] = 0;
			stats[3] = 0;
			stats[5] = 0;
			stats[0] = 0;
			stats[1] = 0;
			stats[2] = 0;
			stats[4] = 0;
		}
		beatenTimer = 0;
		respawnTimer = 0;
		spawnTimer = 0;
		if (lives < 0) {
			lives = 0;
		}
		fadeAlpha = 255;
	}

	public static final void initCreditsScroll(int height) {
		scrollImages = new Image[1];
		// The buffer holds height / lineHeight + 1 lines of 130 pixels; font height 8 and height
		// 71 give 4 lines of 18 rows, 9360 pixels.
		scrollPixels = new int[130 * ((height / (charSizeTable[1][1] + 10) + 1) * (charSizeTable[1][1] + 10))];
		for (int px = 0; px < scrollPixels.length; px++) {
			scrollPixels[px] = 0;
		}
		scrollImages[0] = Image.createImage(130, charSizeTable[1][1] + 10);
		scrollGraphics = scrollImages[0].getGraphics();
		scrollGraphics.setColor(0);
		scrollGraphics.fillRect(0, 0, scrollImages[0].getWidth(), scrollImages[0].getHeight());
		// drawString draws to the shared graphics, so it is pointed at the line image and restored
		// afterwards.
		Graphics savedGraphics = graphics;
		graphics = scrollGraphics;
		drawString(new StringBuffer().append("VERSION ").append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 1, 65,
				0, 17);
		graphics = savedGraphics;
		linePixels = new int[scrollImages[0].getWidth() * scrollImages[0].getHeight()];
		scrollImages[0].getRGB(linePixels, 0, scrollImages[0].getWidth(), 0, 0, scrollImages[0].getWidth(), scrollImages[0].getHeight());
		// Black pixels become fully transparent
		for (int px = 0; px < linePixels.length; px++) {
			if ((linePixels[px] & 0xffffff) == 0) {
				linePixels[px] = 0;
			}
		}
		// The version line goes into the second-to-last line slot, so it scrolls into view after
		// one line step.
		System.arraycopy(linePixels, 0, scrollPixels, scrollPixels.length - 2 * linePixels.length, linePixels.length);
		scrollParams[3] = 0;
	}

	public static final boolean updateCredits(boolean releaseIntro, int mode) {
		scrollParams[3] += 2;
		graphics.setClip(0, 47, 130, 71);
		// When the offset reaches one line height (font height + 10), the buffer shifts up a line
		// and the freed last line is blanked by clearing its first row and copying that row down.
		if (scrollParams[3] >= charSizeTable[1][1] + 10) {
			System.arraycopy(scrollPixels, 130 * (charSizeTable[1][1] + 10), scrollPixels, 0, scrollPixels.length - 130 * (charSizeTable[1][1] + 10));
			int lastBlock;
			for (int px = lastBlock = scrollPixels.length - 130 * (charSizeTable[1][1] + 10); px < lastBlock + 130; px++) {
				scrollPixels[px] = 0;
			}
			for (int row = 1; row < charSizeTable[1][1] + 10; row++) {
				System.arraycopy(scrollPixels, lastBlock, scrollPixels, lastBlock + row * 130, 130);
			}
			scrollGraphics.fillRect(0, 0, scrollImages[0].getWidth(), scrollImages[0].getHeight());
			scrollLine++;
			// miscBuffer entries 0..81 are the credit lines; steps 83..92 add blank lines so the
			// text scrolls out before the buffers are freed.
			if (scrollLine - 1 < 82) {
				// A line holding only a newline stays blank
				if (miscBuffer[0 + scrollLine - 1].length != 1 || miscBuffer[0 + scrollLine - 1][0] != 10) {
					Graphics savedGraphics = graphics;
					graphics = scrollGraphics;
					drawText(miscBuffer[0 + scrollLine - 1], 1, 65, scrollImages[0].getHeight() - scrollParams[3], 17);
					graphics = savedGraphics;
					scrollImages[0].getRGB(linePixels, 0, 130, 0, 0, 130, charSizeTable[1][1] + 10);
					for (int px = 0; px < linePixels.length; px++) {
						if ((linePixels[px] & 0xffffff) == 0) {
							linePixels[px] = 0;
						}
					}
					System.arraycopy(linePixels, 0, scrollPixels, scrollPixels.length - linePixels.length, linePixels.length);
				}
			} else if (scrollLine > 92) {
				scrollLine = 1;
				scrollGraphics = null;
				scrollImages[0] = null;
				scrollImages = null;
				scrollPixels = null;
				linePixels = null;
				System.gc();
				if (releaseIntro) {
					releaseSprite(player);
					player = null;
					releaseSprite(playerBack);
					playerBack = null;
					releaseSprite(playerFront);
					playerFront = null;
					animations[2].release();
					animations[2] = null;
					animations[3].release();
					animations[3] = null;
					animations[4].release();
					animations[4] = null;
					for (int frame = 0; frame < 1; frame++) {
						images[2][frame] = null;
						images[3][frame] = null;
						images[25][frame] = null;
					}
				}
				graphics.setClip(0, 0, 130, 130);
				return true;
			}
			scrollParams[3] = 0;
		}
		if (releaseIntro) {
			playerBack.draw();
			if (player.anim.finished) {
				player.anim.play(12);
			}
			player.draw();
			playerFront.draw();
		}
		graphics.setClip(0, 47, 130, 71);
		// Block 0 starts offset rows into the buffer and the last block is only offset rows tall,
		// so text enters from below; each line draws font height + 2 rows and skips the spacing
		// rows.
		int blockCount = scrollPixels.length / (130 * (charSizeTable[1][1] + 10));
		for (int block = 0; block < blockCount; block++) {
			int blockTop = block * (charSizeTable[1][1] + 10);
			if (block == 0) {
				graphics.drawRGB(scrollPixels, scrollParams[3] * 130, 130, 0, 47, 130, charSizeTable[1][1] + 2, true);
			} else if (block + 1 == blockCount) {
				graphics.drawRGB(scrollPixels, blockTop * 130, 130, 0, 47 + blockTop - scrollParams[3], 130, scrollParams[3], true);
			} else {
				graphics.drawRGB(scrollPixels, blockTop * 130, 130, 0, 47 + blockTop - scrollParams[3], 130, charSizeTable[1][1] + 2, true);
			}
		}
		graphics.setClip(0, 0, 130, 130);
		return false;
	}

	// Returns 1 when an item is chosen, -1 on back, 0 otherwise
	public static final int handleMenuInput(int itemCount) {
		// Up (6) and down (7) wrap and are checked first, so they win over a confirm in the same
		// frame. Key 8 or 1 confirms, key 9 backs out.
		if (keyStates[6] < 0) {
			selectedItem = selectedItem == 0 ? itemCount - 1 : selectedItem - 1;
			return 0;
		}
		if (keyStates[7] < 0) {
			selectedItem = selectedItem == itemCount - 1 ? 0 : selectedItem + 1;
			return 0;
		}
		if (keyStates[8] >= 0 && keyStates[1] >= 0) {
			if (keyStates[9] < 0) {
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
		// Draw order is back to front: list 4, flagged list 3, playerBack, HUD, rope, player,
		// playerFront, list 6 and its overlays, flagged list 0, lists 1 and 2, visible list 5,
		// then the cursor.
		for (Sprite sprite = spriteLists[4]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = spriteLists[3]; sprite != null; sprite = sprite.next) {
			if ((sprite.flags & 0x200000) != 0) {
				sprite.draw();
			}
		}
		playerBack.draw();
		if (!hudHidden) {
			drawHud();
		}
		// The rope shows for steps 1..5 of animation 22 as five lines offset -2..+2 rows. Without
		// a target it grows toward the cursor point in sixths: a 60-pixel gap at step 3 reaches
		// 30.
		if (ropeStep > 0 && ropeStep < 6 && playerBack.anim.currentAnimation == 22) {
			short originX = player.x;
			short originY = player.y;
			int endX;
			int endY;
			if (player.target != null) {
				endX = player.target.x;
				endY = player.target.y;
				graphics.setColor(6710937);
				graphics.drawLine(originX, originY - 2, player.target.x, player.target.y);
				graphics.setColor(0);
				graphics.drawLine(originX, originY + 2, player.target.x, player.target.y);
				graphics.drawLine(originX, originY + 1, player.target.x, player.target.y);
				graphics.setColor(5592405);
				graphics.drawLine(originX, originY - 1, player.target.x, player.target.y);
				graphics.drawLine(originX, originY, player.target.x, player.target.y);
				graphics.setColor(0);
			} else {
				int stepX = (aimCursor.x + 10 - originX) * ropeStep / 6;
				int stepY = (aimCursor.y + 10 - originY) * ropeStep / 6;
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
		playerFront.draw();
		for (Sprite sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		// Overlays run in a second pass so no later list 6 sprite covers them.
		for (Sprite sprite = spriteLists[6]; sprite != null; sprite = sprite.next) {
			sprite.drawOverlay();
		}
		for (Sprite sprite = spriteLists[0]; sprite != null; sprite = sprite.next) {
			if ((sprite.flags & 0x200000) != 0) {
				sprite.draw();
			}
		}
		for (Sprite sprite = spriteLists[1]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = spriteLists[2]; sprite != null; sprite = sprite.next) {
			sprite.draw();
		}
		for (Sprite sprite = spriteLists[5]; sprite != null; sprite = sprite.next) {
			if (!sprite.hidden) {
				sprite.draw();
			}
		}
		if (!hudHidden) {
			aimCursor.draw();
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
		int offset = 30 + (70 - 4 * (charSizeTable[fontId][1] + 1)) / 2;
		drawText(miscBuffer[13], fontId, 65, offset, 17);
		for (int i = 0; i < 2; i++) {
			drawText(miscBuffer[14 + i], fontId, 65, offset + (i + 2) * (charSizeTable[fontId][1] + 1), 17);
		}
		drawString("> ", fontId, 49, offset + (selectedItem + 2) * (charSizeTable[fontId][1] + 1), 24);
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
			fullRedraw = true;
			setFullScreenMode(true);
		}
		repaint();
	}

	public final void hideNotify() {
		visibilityState = 0;
		stopAllSounds();
		// A hide during state 29 switches to state 30 with the selection reset.
		if (gameState == 29) {
			gameState = 30;
			fullRedraw = true;
			selectedItem = 0;
			scrollLine = -1;
		}
		clearKeys();
		suspend();
	}

	public final void showNotify() {
		// A negative visibilityState is left as it is.
		if (visibilityState >= 0) {
			visibilityState = 1;
		}
		clearKeys();
		fullRedraw = true;
		if (gameState == 29) {
			gameState = 30;
			selectedItem = 0;
			scrollLine = -1;
		}
		if (gameState == 30) {
			selectedItem = 0;
			scrollLine = -1;
		}
		fadeAlpha = 255;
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
		while (gameState != -1) {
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
				while (System.currentTimeMillis() - frameStart < frameDuration) {}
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
			tick();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("exception ").append(e).append(" ").append(debugMarker).toString());
		}
		if (Runtime.getRuntime().freeMemory() < 10000L) {
			System.gc();
		}
		// Latch the key states for this frame and age the held keys
		for (byte key = 0; key < 10; key++) {
			keyStates[key] = keyBuffer[key];
			if (keyBuffer[key] != 0) {
				if (keyBuffer[key] < 0) {
					keyBuffer[key] = 0;
				} else if (keyBuffer[key] < 126) {
					keyBuffer[key]++;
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
}
