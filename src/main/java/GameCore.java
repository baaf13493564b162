import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCore
implements Renderable {
	static final int NO_SELECTION = -1;
	static final byte DEFAULT_LIVES = 6;
	static int savedSlot;
	static int settingsOffset;
	static int flagsOffset;
	static int saveLength;
	static byte[] managerData;
	static int stageOffset;
	static int cellCount;
	static int bitsPerCell;
	static int itemCount;
	static int itemBits;
	static int pageCount;
	static int pageOffset;
	static byte[] saveData;
	static int saveSize;
	static byte[] saveBuffer;
	static int optionFlag;
	static final byte MAGIC_VERSION = (byte)2;
	static final byte MAGIC_FORMAT = (byte)-126;
	static final int MODE_SEARCH = 3;
	static final int MODE_SHOP = 4;
	static final int MODE_BATTLE = 2;
	static final int MODE_TITLE = 1;
	static final boolean DEBUG_ENABLED = false;
	static final int LAYER_SPRITE = 4;
	static final int LAYER_MAP = 2;
	static final int ROW_ZERO = 0;
	static final int ROW_ONE = 1;
	static final String MUSIC_PREFIX = "/m";
	static final int NO_MUSIC = -1;
	private static int musicDirty;
	static int pendingMusic = NO_MUSIC;
	private static int currentMusic = NO_MUSIC;
	static final int FLAG_PAUSE_SCREEN = 4096;
	static final int FLAG_REDRAW_HUD = 2048;
	static final int FLAG_BLINK = 128;
	static final int FLAG_LOAD_DONE = 262144;
	static final int FLAG_TIMER = 16;
	static final int FLAG_SCROLL = 1024;
	static final int FLAG_FADE = 512;
	static final int FLAG_MENU_OPEN = 8;
	static final int FLAG_ACTIVE = 1;
	static final int FLAG_MODAL = 32768;
	static final int FLAG_DIRTY = 64;
	static final int FLAG_SELECTED = 4;
	static final int FLAG_VISIBLE = 256;
	static final int FLAG_FOCUS = 32;
	static final int FLAG_SOLID = 65536;
	static final int FLAG_LOCKED = 131072;
	static final int FLAG_HIDDEN = 8192;
	static final int FLAG_READY = 2;
	static final int NO_TARGET = -1;
	static final int TARGET_SELF = 0;
	static final byte STATE_ON = 1;
	static final byte STATE_OFF = 2;
	static final byte KIND_ENEMY = 8;
	static final byte KIND_ITEM = 4;
	static final int MODE_ONE = 1;
	static final int MODE_ZERO = 0;
	static final int KIND_PLAYER = 8;
	static final int KIND_NPC = 4;
	static final int KIND_TRAP = 32;
	static final int KIND_EFFECT = 16;
	static byte[] bonusTable;
	static byte[] enemyTable;
	static int[] enemyStats;
	static byte[] portraitTable;
	static byte[] assetIndex;
	static byte[] screenTable;
	static byte[] objectTable;
	static int[] objectFlags;
	static byte[] animTable;
	static byte[] pathTable;
	public static boolean useFixedText;
	static int gameState;
	static int damageFlags;
	static int scanIndex;
	static int drawCount;
	static int pendingCommand;
	static int commandDelay;
	static FrameSequence[] imageCache;
	static int selectedItem;
	static FrameSequence[] faceImages;
	static char[] textChars;
	static int[] weightTable;
	static int timerTicks;
	static int hpBarWidth;
	static int expBarWidth;
	static int stateFlags;
	static int[] effectData;
	static int[] effectKeys;
	static int effectIndex;
	static FrameSequence buttonImage;
	static Sprite menuPanel;
	static short[] choiceList;
	static FrameSequence selectorImage;
	static int[] screenParams;
	static int lastChoice;
	static int spawnCount;
	static int slotUsed;
	static int nextLevelExp;
	static PlayerEntity player;
	static int assetCount;
	static Object[] cachedBytes;
	static Object[] cachedStreams;
	static FrameSequence[] assetImages;
	static FrameSequence[] menuImages;
	static int[] slotCounters;
	static int[] slotTimers;
	static Sprite[] spriteSlots;
	static byte[] slotIdents;
	static int[] spawnData;
	static int[] spawnFlags;
	static short[] spawnX;
	static short[] spawnY;
	static byte[] slotMap;
	static int target;
	static char[] titleChars;
	static int[] drawOrder;

	static {
		musicDirty = 0;
		titleChars = null;
		screenTable = null;
		assetCount = 0;
		GameCore.enemyStats = new int[]{5, 10, 14354, 110, 18, 14482, 260, 20, 302, 1500, 30, 10402, 125, 14, 10402, 300, 20, 10402, 1500, 30, 14738, 2, 13, 131084, 18, 18, 131084, 200, 32, 131084, 60, 21, 131340, 110, 27, 131340, 7, 15, 524, 18, 18, 524, 1500, 20, 5636, 1500, 20, 5636, 330, 30, 524, 250, 26, 524, 0, 0, 2049, 0, 0, 0, 0, 0, 10241, 45, 20, 9280, 80, 21, 9232, 220, 26, 9280, 40, 12, 138886, 350, 22, 138886, 130, 22, 1040, 0, 0, 1};
		objectFlags = new int[]{16384, 0, 131072, 131072, 131072, 131072, 36864, 36864, 36864, 65536, 0, 0, 0, 16384, 0, 0, 0, 36864, 36864, 36864};
		stateFlags = 2;
		useFixedText = false;
	}

	static void initSaveDefaults() {
		for (int i = 0; i < saveData.length; ++i) {
			GameCore.saveData[i] = 0;
		}
		GameCore.saveData[0] = 1;
		GameCore.saveData[1] = 0;
		GameCore.saveData[4] = 0;
		GameCore.saveData[13] = 1;
		GameCore.saveData[14] = 1;
		GameCore.saveData[15] = 0;
		GameCore.saveData[16] = 0;
		GameCore.saveData[17] = 0;
		GameCore.saveData[18] = 0;
		GameCore.saveData[19] = 0;
		GameCore.saveData[25] = 82;
		GameCore.saveData[26] = 82;
		GameCore.saveData[27] = 71;
		GameCore.saveData[28] = -1;
		TileMapRenderer.writeInt(GameCore.saveData, 20, 0);
		GameCore.saveData[24] = 0;
		TileMapRenderer.writeInt(GameCore.saveData, 9, 0);
		TileMapRenderer.writeInt(GameCore.saveData, 5, 0);
		GameCore.saveData[29] = (byte)GameCanvas.buyCount;
		GameCore.saveData[30] = (byte)GameCanvas.multiplier;
		GameCore.nextLevelExp = PlayerEntity.expForLevel(GameCore.saveData[1] & 255);
		TileMapRenderer.writeShort(GameCore.saveData, 2, (short)PlayerEntity.maxStatFor(GameCore.saveData[1] & 255));
	}

	public static int spawn(int x, int y, int type, int param1, int param2, int param3, int mode) {
		int slotIndex = 0;
		Enemy enemy;
		while (true) {
			if (slotIndex >= 14) {
				return -1;
			}
			enemy = (Enemy)GameCore.spriteSlots[2 + slotIndex];
			if ((enemy.stateFlags & 16) == 0) break;
			++slotIndex;
		}
		switch (type) {
			case 1: {
				if (mode == 0) {
					enemy.placeAt(x, y, param1, param2);
					break;
				}
				if (mode != 1) break;
				byte compressedPos = GameCore.enemyTable[param1 * 16 + 13];
				if (compressedPos == -1) {
					return -1;
				}
				int sprIdx = compressedPos & 255;
				int sprType = GameCore.enemyTable[sprIdx * 16 + 0] & 255;
				int found = -1;
				for (int i = 0; i < GameCore.slotIdents.length; ++i) {
					if (GameCore.slotIdents[i] != sprType) continue;
					found = i;
					break;
				}
				if (found == -1) {
					return -1;
				}
				enemy.placeAt(x, y, type, sprIdx);
				enemy.stateFlags |= 1024;
				enemy.spawnIndex = -1;
				break;
			}
			case 4: 
			case 7: 
			case 8: 
			case 9: {
				enemy.initFromType(type, x, y, param2, mode, param3);
				break;
			}
			case 6: {
				int parentSlot;
				if (param1 == -1) {
					int pick = TileMapRenderer.randomRange(0, 15);
					parentSlot = GameCore.bonusTable[pick];
				} else {
					parentSlot = param1;
				}
				if (parentSlot == -1) {
					return -1;
				}
				enemy.initFromType(type, x, y, param2, parentSlot, 0);
				break;
			}
			case 10: 
			case 11: {
				enemy.initFromType(type, x, y, param3, param1, param2);
				break;
			}
			case 12: {
				enemy.initFromType(type, x, y, param2, param1, 0);
				break;
			}
		}
		return 2 + slotIndex;
	}

	public static int computeDamage(int attackerLevel, int defenderLevel, int baseDamage, int targetKind, boolean critical) {
		GameCore.damageFlags = 0;
		byte type = GameCore.saveData[15];
		int damageMult = 1;
		if (targetKind != -1 && type != 0) {
			int specialBonus = 0;
			switch (type) {
				case 1: {
					if ((targetKind & 1) != 0) {
						specialBonus = -2;
					}
					if ((targetKind & 2) == 0) break;
					specialBonus = 2;
					break;
				}
				case 2: {
					if ((targetKind & 4) != 0) {
						specialBonus = -2;
					}
					if ((targetKind & 8) == 0) break;
					specialBonus = 2;
					break;
				}
				case 3: {
					if ((targetKind & 16) != 0) {
						specialBonus = -2;
					}
					if ((targetKind & 32) == 0) break;
					specialBonus = 2;
					break;
				}
			}
			if (specialBonus != 0) {
				int rarity = 2 + GameCore.saveData[16 + (type - 1)];
				damageMult = (rarity * rarity * ((specialBonus << 10) / (1 + baseDamage / 100)) >> 10) + specialBonus / 2;
				GameCore.damageFlags = 9;
				defenderLevel = 0;
			}
		}
		int effectiveDamage = (attackerLevel * 2 / 5 + defenderLevel) * defenderLevel * defenderLevel / baseDamage / 40 * damageMult + damageMult;
		int absValue = Math.abs(effectiveDamage);
		int low;
		int high;
		if (!critical) {
			low = 35 * absValue / 100;
			high = 50 * absValue / 100;
		} else {
			low = 85 * absValue / 100;
			high = 100 * absValue / 100;
		}
		int roll = TileMapRenderer.randomRange(low, high);
		int result;
		if (effectiveDamage < 0) {
			result = -roll;
			GameCore.damageFlags = 27;
		} else {
			result = roll;
		}
		return result;
	}

	static void queueTarget(int target) {
		boolean requireKey = (target & 2048) != 0;
		if (requireKey) {
			if ((GameCore.stateFlags & 2048) == 0) {
				return;
			}
			if ((GameCore.stateFlags & 4096) == 0) {
				return;
			}
		}
		GameCore.target = target & 2047;
		GameCore.stateFlags |= 1032;
		GameCore.stateFlags &= -12289;
	}

	static void flushPending() {
		if (GameCore.pendingCommand != -1) {
			GameCore.applyCode(GameCore.pendingCommand);
			GameCore.pendingCommand = -1;
		}
	}

	static void resetState() {
		GameCore.unloadScene(false);
		TileMapRenderer.releaseLayers(0);
		TileMapRenderer.releaseUiSprite();
		GameCore.unloadAll();
		GameCore.player = null;
		GameCanvas.playState = 0;
		GameCore.releaseSprites();
		GameCore.cancelMusic();
		System.gc();
	}

	static void applyCode(int code) {
		int i;
		int p = 1;
		if (GameCore.hasSaveFlag(code)) {
			if (!TileMapRenderer.getBit(GameCore.saveData, code - 117, 0, 1, GameCore.settingsOffset)) {
				TileMapRenderer.setBit(GameCore.saveData, code - 117, 0, 1, GameCore.settingsOffset);
			} else {
				p = 0;
			}
		}
		if (p != 0) {
			i = -1;
			if (code == 135) {
				i = 2;
			} else if (code == 128) {
				i = 0;
			} else if (code == 136) {
				i = 1;
			}
			if (i != -1) {
				TileMapRenderer.setBit(GameCore.saveData, i, 0, 2, GameCore.stageOffset);
				TileMapRenderer.writeShort(GameCore.saveData, 2, (short)GameCore.player.maxEnergy);
				GameCore.stateFlags |= 2;
				GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 2);
			}
			GameCore.beginTransition(code);
		}
	}

	static void finishTurn() {
		GameCore.player.updateSprite(false);
		if ((GameCore.stateFlags & 262144) != 0) {
			GameCore.stateFlags &= -262145;
			GameCore.setBusy(false, 0, false);
		}
		GameCore.player.stateFlags &= -3;
		if ((GameCore.player.stateFlags & 2560) != 0) {
			GameCore.player.stateFlags &= -2561;
		}
		GameCanvas.playState = 1;
		if (TileMapRenderer.selectedIndex == 118) {
			GameCore.player.stateFlags &= -546;
			GameCore.player.extra = 18;
			GameCore.spawn(GameCore.player.mapX, GameCore.player.mapY, 7, -1, 1028, 0, -1);
			GameCore.player.mode = 4;
		} else if (TileMapRenderer.selectedIndex == 139) {
			GameCanvas.playState = 4;
		}
		GameCore.stateFlags &= -129;
		GameCore.stateFlags |= 1024;
		GameCore.releaseSprites();
		GameCore2.resetCache(2);
		System.gc();
	}

	static void beginTransition(int target) {
		int show = 0;
		for (int i = 0; i < 18; ++i) {
			if ((GameCore.bonusTable[28 + i] & 255) != target) continue;
			show = 1;
			break;
		}
		if (show != 0 && (GameCore.saveData[0] & 16) != 0) {
			GameCore.player.mode = 5;
			GameCore.player.updateSprite(true);
			GameCore.player.sprite.mirrorFlags = 0;
			GameCore.player.sprite.selectRecord(10);
			GameCore.player.stateFlags |= 2048;
			GameCore.target = target;
			GameCore.stateFlags |= 256;
		} else {
			if ((GameCore.stateFlags & 16) == 0) {
				GameCore.stateFlags |= 262144;
				GameCore.setBusy(true, 100000000, false);
			}
			GameCore.stateFlags |= 128;
			GameCore.player.stateFlags |= 2;
			TileMapRenderer.beginMessage(target, -1, TileMapRenderer.clipWidth);
		}
	}

	static void refreshCounters() {
		if ((GameCore.stateFlags & 131072) != 0) {
			GameCore.stateFlags &= -131073;
			GameCore.saveData[25] = GameCore.saveData[27];
			GameCore.saveData[26] = GameCore.saveData[27];
			GameCore.saveGame();
		}
	}

	static void paintFace(Graphics g) {
		if (TileMapRenderer.styleIndex < 0) {
			return;
		}
		int bottom = TileMapRenderer.screenHeight - TileMapRenderer.rowHeight;
		if (GameCore.faceImages != null && TileMapRenderer.styleIndex < GameCore.faceImages.length) {
			int height = GameCore.faceImages[TileMapRenderer.styleIndex].frames[0].getHeight();
			g.drawImage(GameCore.faceImages[TileMapRenderer.styleIndex].frames[0], TileMapRenderer.offsetX, TileMapRenderer.offsetY + bottom - height, Graphics.TOP | Graphics.LEFT);
		}
		if (TileMapRenderer.styleIndex >= 0 && GameCore.faceImages != null && TileMapRenderer.styleIndex < GameCore.faceImages.length && (GameCore.stateFlags & 8192) == 0) {
			if (TileMapRenderer.styleIndex == 16) {
				GameCore.stateFlags |= 8192;
				GameCore.requestMusic(10, 0);
			} else if (TileMapRenderer.styleIndex == 19) {
				GameCore.stateFlags |= 8192;
				GameCore.requestMusic(17, 0);
			}
		}
	}

	static void paintSprites(Graphics g) {
		int i;
		int j;
		int tmp;
		if (GameCore.drawCount == 0) {
			return;
		}
		// Sort by the low 16 bits (screen depth) so nearer sprites are drawn last.
		for (i = 0; i < GameCore.drawCount - 1; ++i) {
			for (j = i + 1; j < GameCore.drawCount; ++j) {
				if ((short)(GameCore.drawOrder[i] & 65535) <= (short)(GameCore.drawOrder[j] & 65535)) continue;
				tmp = GameCore.drawOrder[i];
				GameCore.drawOrder[i] = GameCore.drawOrder[j];
				GameCore.drawOrder[j] = tmp;
			}
		}
		for (i = 0; i < GameCore.drawCount; ++i) {
			int v = GameCore.drawOrder[i];
			j = v >> 16 & 255;
			tmp = v >> 24;
			switch (j) {
				case 0: {
					GameCore.player.render(g);
					break;
				}
				case 1: {
					((Enemy)GameCore.spriteSlots[tmp]).render(g);
				}
			}
		}
	}

	static void queueCommand(int code) {
		if (code >= 3) {
			GameCore.commandDelay = 0;
			GameCore.pendingCommand = 120 + (code - 3);
		}
	}

	static void unloadScene(boolean keepMap) {
		GameCore.drawOrder = null;
		if (!keepMap) {
			TileMapRenderer.releaseLayers(0);
			GameCore2.disposeTileSet(GameCore.menuImages[2]);
			GameCore.menuImages[2] = null;
		}
		GameCore.unloadSprites();
		GameCore.stateFlags |= 1024;
		GameCore.refreshCounters();
	}

	static void releaseSprites() {
		if (GameCore.faceImages != null) {
			for (int i = 0; i < GameCore.faceImages.length; ++i) {
				GameCore2.disposeTileSet(GameCore.faceImages[i]);
				GameCore.faceImages[i] = null;
			}
			GameCore.faceImages = null;
		}
	}

	public static void releaseResources() {
		GameCore.clearData();
		GameCore.clearCache();
		GameCore.clearBuffers();
	}

	static void setBusy(boolean busy, int ticks, boolean pauseInput) {
		int i;
		Enemy e;
		if (busy) {
			if (ticks <= 0) {
				return;
			}
			GameCore.timerTicks = ticks;
			GameCore.stateFlags |= 16;
			if (pauseInput && (GameCore.player.stateFlags & 2) == 0) {
				GameCore.stateFlags |= 32;
				GameCore.player.stateFlags |= 2;
			}
		} else {
			if ((GameCore.stateFlags & 32) != 0) {
				GameCore.player.stateFlags &= -3;
			}
			GameCore.stateFlags &= -49;
		}
		for (i = 0; i < 14; ++i) {
			e = (Enemy)GameCore.spriteSlots[2 + i];
			if ((e.stateFlags & 16) == 0) continue;
			if (busy) {
				e.stateFlags |= 2;
				continue;
			}
			e.stateFlags &= -3;
		}
	}

	public static boolean hasFreeSlot() {
		for (int i = 0; i < 14; ++i) {
			Enemy e = (Enemy)GameCore.spriteSlots[2 + i];
			if ((e.stateFlags & 16) != 0) continue;
			return true;
		}
		return false;
	}

	static void startPlayer() {
		GameCore.player = (PlayerEntity)GameCore.spriteSlots[0];
		GameCore.player.init();
		GameCore.stateFlags |= 2;
	}

	static void layoutScreen() {
		GameCanvas.flags &= -16385;
		GameCore.target = 0;
		if (GameCanvas.screenState == 19) {
			GameCore.stateFlags = 1027;
			GameCore.stateFlags &= ~0x18a00;
			GameCanvas.playState = 0;
			GameCore.setState(0);
		} else {
			GameCore.stateFlags |= 1024;
			GameCanvas.playState = 1;
			GameCore2.redrawLayer(TileMapRenderer.layers[0]);
		}
		TileMapRenderer.screenWidth = Math.min(240, TileMapRenderer.clipWidth);
		TileMapRenderer.screenHeight = Math.min(320, TileMapRenderer.clipHeight);
		TileMapRenderer.offsetX = TileMapRenderer.clipWidth - TileMapRenderer.screenWidth >> 1;
		TileMapRenderer.offsetY = TileMapRenderer.clipHeight - TileMapRenderer.screenHeight >> 1;
	}

	public static void resetSession() {
		GameCore.pendingCommand = -1;
		GameCore.player = null;
		TileMapRenderer.initLayers();
		GameCore.loadScreenTable();
		GameCore.loadResources();
	}

	static void loadFaces() {
		if (TileMapRenderer.lineChars == null) {
			return;
		}
		GameCore.faceImages = new FrameSequence[GameCore.portraitTable.length];
		// "@x" in the text marks a face image, x being its letter index.
		for (int i = 0; i < TileMapRenderer.lineChars.length; ++i) {
			if (TileMapRenderer.lineChars[i] != '@') continue;
			int c = (TileMapRenderer.lineChars[++i] | 32) - 97;
			if (c >= GameCore.faceImages.length || GameCore.faceImages[c] != null) continue;
			GameCore.faceImages[c] = TileMapRenderer.loadSprite(GameCore.portraitTable[c] & 255, 0);
		}
		TileMapRenderer.styleIndex = -1;
		if (TileMapRenderer.selectedIndex == 146) {
			TileMapRenderer.fillPlaceholders(0, 0, 10000, null);
		} else if (TileMapRenderer.selectedIndex == 147) {
			int v = GameCore.saveData[14] & 255;
			TileMapRenderer.fillPlaceholders(0, 0, v * v * 10000, null);
		} else if (TileMapRenderer.selectedIndex == 148) {
			int v = GameCore.saveData[13] & 255;
			TileMapRenderer.fillPlaceholders(0, 0, v * v * 10000, null);
		}
	}

	static void loadRoom() {
		if (GameCore.saveData[27] == -1) {
			return;
		}
		GameCore.stateFlags &= ~0x18a00;
		if (!TileMapRenderer.getBit(GameCore.saveData, (GameCore.saveData[27] & 255) - 71, 0, 1, GameCore.pageOffset)) {
			TileMapRenderer.setBit(GameCore.saveData, (GameCore.saveData[27] & 255) - 71, 0, 1, GameCore.pageOffset);
			GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 1);
		}
		FrameSequence spr = TileMapRenderer.loadSprite(22, 0);
		if (!TileMapRenderer.loadLayer(0, GameCore.saveData[27] & 255, spr, 4)) {
			return;
		}
		if (TileMapRenderer.sheetSprites[0] != spr) {
			GameCore2.disposeTileSet(spr);
			spr = null;
		}
		TileMapRenderer.setViewport(0, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight);
		GameCanvas.mapOffsetX = TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[12] >> 1;
		GameCanvas.mapOffsetY = TileMapRenderer.screenHeight - TileMapRenderer.layerInfo[13] >> 1;
		GameCore2.setViewOrigin(TileMapRenderer.layers[0], TileMapRenderer.offsetX + GameCanvas.mapOffsetX, TileMapRenderer.offsetY + GameCanvas.mapOffsetY);
		TileMapRenderer.buildCollision(0);
		GameCore.commandDelay = 0;
		if (TileMapRenderer.entryCommand == -1) {
			GameCore.pendingCommand = -1;
		} else {
			GameCore.pendingCommand = TileMapRenderer.entryCommand + 117;
		}
	}

	static void handleKeyEvent(int code) {
		if ((GameCore.stateFlags & 128) != 0) {
			TileMapRenderer.onKey(code);
		} else if (GameCanvas.playState == 1) {
			if (code == -22 || code == -21) {
				GameCanvas.screenState = 90;
				if (GameCore.selectorImage == null) {
					GameCore.selectorImage = TileMapRenderer.loadSprite(47, 0);
				}
				return;
			}
			if (code == -21 || (TileMapRenderer.keyFlags & 1) != 0) {
				if (TileMapRenderer.eventIndex != -1 && (GameCore.stateFlags & 128) == 0) {
					GameCore.commandDelay = 0;
					GameCore.pendingCommand = (TileMapRenderer.eventIndex & 0xFFF) + 117;
				}
			} else if (code == Canvas.KEY_NUM0) {
				// Cycle to the next unlocked element, or back to none.
				int t = GameCore.saveData[15];
				do {
					if (++t < 5) continue;
					t = 0;
					break;
				} while ((GameCore.saveData[0] & 1 << t) == 0);
				GameCore.saveData[15] = (byte)t;
				GameCore.stateFlags |= 2;
				GameCore.player.reloadTiles();
			} else if (code == Canvas.KEY_STAR && (GameCore.stateFlags & 256) == 0) {
				GameCanvas.playState = 9;
			}
		}
	}

	static boolean updateState() {
		if ((GameCanvas.flags & 262144) != 0 && GameCore.requestMusic(TileMapRenderer.mapMusic, 6)) {
			GameCanvas.flags &= -262145;
		}
		if ((GameCore.stateFlags & 128) == 0 || (GameCore.stateFlags & 128) != 0 && (TileMapRenderer.dirtyFlags & 1) != 0) {
			switch (GameCanvas.playState) {
				case 0: {
					GameCore.runStep();
					return true;
				}
				case 1: {
					if ((GameCore.stateFlags & 4) != 0) break;
					if ((GameCore.stateFlags & 256) != 0) {
						if ((GameCore.player.stateFlags & 2048) == 0) {
							GameCore.player.stateFlags |= 2560;
							if ((GameCore.stateFlags & 16) == 0) {
								GameCore.stateFlags |= 262144;
								GameCore.setBusy(true, 100000000, false);
							}
							GameCore.player.mode = 0;
							GameCore.stateFlags &= -257;
							GameCore.stateFlags |= 128;
							GameCore.player.stateFlags |= 2;
							TileMapRenderer.beginMessage(GameCore.target, -1, TileMapRenderer.clipWidth);
						}
					} else {
						GameCore.commandDelay = GameCore.commandDelay - 1;
						if ((GameCore.stateFlags & 512) == 0 && GameCore.commandDelay <= 0 && (GameCore.stateFlags & 2) == 0) {
							GameCore.commandDelay = 0;
							GameCore.flushPending();
						}
					}
					if ((GameCore.stateFlags & 128) != 0) {
						return false;
					}
					if ((GameCore.stateFlags & 16) != 0) {
						GameCore.timerTicks = GameCore.timerTicks - 1;
						if (GameCore.timerTicks < 0) {
							GameCore.timerTicks = 0;
							GameCore.setBusy(false, 0, false);
						}
					}
					GameCore.drawCount = 0;
					if ((GameCore.stateFlags & 4) == 0) {
						GameCore.player.update();
					}
					GameCore.player.posX = (GameCanvas.mapOffsetX << 8) + TileMapRenderer.toScreenXFixed(0, GameCore.player.mapX);
					GameCore.player.posY = (GameCanvas.mapOffsetY << 8) + TileMapRenderer.toScreenYFixed(0, GameCore.player.mapY);
					// Entry layout: slot << 24 | kind << 16 | depth.
					GameCore.drawOrder[drawCount++] = TileMapRenderer.toScreenY(0, GameCore.player.mapY >> 8) & 65535;
					for (int k = 0; k < 14; ++k) {
						Enemy e = (Enemy)GameCore.spriteSlots[2 + k];
						if ((e.stateFlags & 16) == 0) continue;
						if ((GameCore.stateFlags & 260) == 0) {
							e.update();
						}
						if ((e.stateFlags & 16) == 0) continue;
						e.posX = (GameCanvas.mapOffsetX << 8) + TileMapRenderer.toScreenXFixed(0, e.mapX);
						e.posY = (GameCanvas.mapOffsetY << 8) + TileMapRenderer.toScreenYFixed(0, e.mapY);
						if (e.drawFlags >= 1024) continue;
						GameCore.drawOrder[drawCount++] = (2 + k & 255) << 24 | 65536 | e.drawFlags & 65535;
					}
					GameCore.stateFlags |= 64;
					if ((GameCore.stateFlags & 8) != 0) {
						GameCanvas.playState = 7;
					}
					break;
				}
				case 4: {
					GameCanvas.pendingState = 6;
					GameCanvas.flags |= 0x400a;
					GameCore.resetState();
					return true;
				}
				case 5: {
					GameCore.unloadScene(false);
					byte t = GameCore.saveData[25];
					GameCore.readSaveSlot(GameCore.savedSlot, 0);
					GameCore.saveData[27] = t;
					GameCore.saveData[28] = GameCore.saveData[26];
					GameCore.player.init();
					GameCore.setState(1);
					GameCanvas.playState = 0;
					return true;
				}
				case 7: {
					GameCore.stateFlags &= -9;
					GameCore.unloadScene(false);
					GameCore.saveData[28] = GameCore.saveData[27];
					GameCore.saveData[27] = (byte)(GameCore.target & 255);
					GameCore.setState(1);
					GameCanvas.playState = 0;
					return true;
				}
				case 9: {
					GameCore.refreshCounters();
					GameCanvas.pendingState = 11;
					GameCanvas.flags |= 10;
					return true;
				}
			}
		}
		if ((GameCore.stateFlags & 128) != 0) {
			if (!TileMapRenderer.advance()) {
				if (TileMapRenderer.phase == TileMapRenderer.STATE_LOADED) {
					GameCore.loadFaces();
					TileMapRenderer.phase = TileMapRenderer.STATE_PAGES;
				} else if (TileMapRenderer.phase == TileMapRenderer.STATE_CHOICE) {
					GameCore.applyMenuResult(TileMapRenderer.selectedIndex, TileMapRenderer.stateWord >> 8 & 255, TileMapRenderer.stateWord & 255, (TileMapRenderer.stateWord >> 16 & 255) == 0);
				}
			} else {
				GameCore.finishTurn();
			}
		}
		return false;
	}

	static void paintFrame(Graphics g) {
		if ((GameCore.stateFlags & 1024) != 0) {
			GameCore.stateFlags &= ~1024;
			g.setColor(0);
			g.fillRect(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
		}
		if (GameCanvas.playState == 1 && (GameCore.stateFlags & 64) != 0 && ((GameCore.stateFlags & 128) == 0 || (GameCore.stateFlags & 128) != 0 && (TileMapRenderer.dirtyFlags & 1) != 0)) {
			TileMapRenderer.drawLayer(0, g, TileMapRenderer.offsetX + GameCanvas.mapOffsetX, TileMapRenderer.offsetY + GameCanvas.mapOffsetY, false, false);
			GameCore.paintSprites(g);
			TileMapRenderer.drawVisibleCells(0, g, TileMapRenderer.offsetX + GameCanvas.mapOffsetX, TileMapRenderer.offsetY + GameCanvas.mapOffsetY, GameCore.player.screenX, GameCore.player.screenY, GameCore.player.width, GameCore.player.height);
			for (int k = 0; k < 14; ++k) {
				Enemy e = (Enemy)GameCore.spriteSlots[2 + k];
				if ((e.stateFlags & 16) == 0 || e.drawFlags >= 1024) continue;
				TileMapRenderer.drawVisibleCells(0, g, TileMapRenderer.offsetX + GameCanvas.mapOffsetX, TileMapRenderer.offsetY + GameCanvas.mapOffsetY, e.screenX, e.screenY, e.width, e.height);
			}
			GameCore.player.paintEffect(g);
			GameCore.paintEffects(g);
			for (int k = 0; k < 14; ++k) {
				Enemy e = (Enemy)GameCore.spriteSlots[2 + k];
				if ((e.stateFlags & 16) == 0 || e.drawFlags < 1024) continue;
				e.render(g);
			}
			g.setColor(0);
			int borderX = TileMapRenderer.offsetX + GameCanvas.mapOffsetX;
			if (borderX > 0) {
				g.fillRect(0, 0, borderX + 1, TileMapRenderer.clipHeight);
				g.fillRect(TileMapRenderer.clipWidth - borderX - 1, 0, borderX + 1, TileMapRenderer.clipHeight);
			}
			int borderY = TileMapRenderer.offsetY + GameCanvas.mapOffsetY;
			if (borderY > 0) {
				g.fillRect(0, 0, TileMapRenderer.clipWidth, borderY + 1);
				g.fillRect(0, TileMapRenderer.clipHeight - borderY - 1, TileMapRenderer.clipWidth, borderY + 1);
			}
			int savedX = TileMapRenderer.offsetX;
			int savedY = TileMapRenderer.offsetY;
			TileMapRenderer.offsetY = 0;
			TileMapRenderer.offsetX = 0;
			TileMapRenderer.uiSprite.drawSprite(g, 0, 3, 6, 0, true, 0);
			if (GameCore.saveData[15] != 0) {
				GameCore.player.sprite.drawSprite(g, 5, 34, 4, 0, true, 0);
			}
			if ((GameCore.stateFlags & 2) != 0) {
				GameCore.expBarWidth = (TileMapRenderer.readInt(GameCore.saveData, 5) - TileMapRenderer.readInt(GameCore.saveData, 9)) * 38 / (GameCore.nextLevelExp - TileMapRenderer.readInt(GameCore.saveData, 9));
				GameCore.hpBarWidth = TileMapRenderer.readShort(GameCore.saveData, 2) * 38 / GameCore.player.maxEnergy;
			}
			int digitX = 13;
			int digitY = 3;
			int digits = TileMapRenderer.drawNumber(null, TileMapRenderer.readShort(GameCore.saveData, 2), 0, 0, 0, false, -1);
			digitX += 6 * (2 - digits) - 1;
			while (--digits >= 0) {
				TileMapRenderer.drawRegionImage(g, GameCore.assetImages[7].frames[0], (TileMapRenderer.digitBuffer[digits] - 48) * 8, 0, 8, 9, 0, TileMapRenderer.offsetX + digitX, TileMapRenderer.offsetY + digitY, Graphics.TOP | Graphics.LEFT);
				digitX += 6;
			}
			digitX = 13;
			digitY = 11;
			digits = TileMapRenderer.drawNumber(null, 1 + (GameCore.saveData[1] & 255), 0, 0, 0, false, -1);
			digitX += 6 * (2 - digits) - 1;
			while (--digits >= 0) {
				TileMapRenderer.drawRegionImage(g, GameCore.assetImages[7].frames[0], (TileMapRenderer.digitBuffer[digits] - 48) * 8, 0, 8, 9, 0, TileMapRenderer.offsetX + digitX, TileMapRenderer.offsetY + digitY, Graphics.TOP | Graphics.LEFT);
				digitX += 6;
			}
			digits = TileMapRenderer.drawNumber(null, TileMapRenderer.readInt(GameCore.saveData, 20), 0, 0, 0, false, -1);
			digitX = 64 - digits * 6;
			digitY = 20;
			while (--digits >= 0) {
				TileMapRenderer.drawRegionImage(g, GameCore.assetImages[7].frames[0], (TileMapRenderer.digitBuffer[digits] - 48) * 8, 0, 8, 9, 0, TileMapRenderer.offsetX + digitX, TileMapRenderer.offsetY + digitY, Graphics.TOP | Graphics.LEFT);
				digitX += 6;
			}
			g.setColor(0xFF0000);
			g.fillRect(TileMapRenderer.offsetX + 25, TileMapRenderer.offsetY + 4, GameCore.hpBarWidth, 6);
			g.setColor(65280);
			g.fillRect(TileMapRenderer.offsetX + 25, TileMapRenderer.offsetY + 13, GameCore.expBarWidth, 5);
			TileMapRenderer.offsetX = savedX;
			TileMapRenderer.offsetY = savedY;
			if (GameCanvas.softKeyImage == null) {
				try {
					GameCanvas.softKeyImage = Image.createImage("/right.png");
				}
				catch (Exception e) {}
			}
			if (GameCanvas.softKeyImage != null) {
				g.drawImage(GameCanvas.softKeyImage, GameCanvas.screenWidth() - 2, GameCanvas.screenHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
			}
			GameCore.stateFlags &= -3;
		}
		if ((GameCore.stateFlags & 128) != 0) {
			int savedX = TileMapRenderer.offsetX;
			int savedY = TileMapRenderer.offsetY;
			int savedWidth = TileMapRenderer.screenWidth;
			int savedHeight = TileMapRenderer.screenHeight;
			TileMapRenderer.offsetY = 0;
			TileMapRenderer.offsetX = 0;
			TileMapRenderer.screenWidth = TileMapRenderer.clipWidth;
			TileMapRenderer.screenHeight = TileMapRenderer.clipHeight;
			TileMapRenderer.paint(g, GameCanvas.frameCount, 0, TileMapRenderer.clipHeight - TileMapRenderer.rowHeight);
			GameCore.paintFace(g);
			TileMapRenderer.offsetX = savedX;
			TileMapRenderer.offsetY = savedY;
			TileMapRenderer.screenWidth = savedWidth;
			TileMapRenderer.screenHeight = savedHeight;
		}
	}

	static void applyMenuResult(int textId, int sel, int count, boolean keyPressed) {
		int v;
		switch (textId) {
			case 146: {
				v = TileMapRenderer.readInt(GameCore.saveData, 20);
				if (keyPressed) {
					if (sel == 1 && v >= 10000) {
						TileMapRenderer.writeInt(GameCore.saveData, 20, v - 10000);
						TileMapRenderer.pendingAction = 3;
						if (GameCore.saveData[24] < 10) {
							++GameCore.saveData[24];
						}
					} else {
						TileMapRenderer.pendingAction = 4;
					}
				} else {
					TileMapRenderer.pendingAction = sel >= count ? 4 : 2;
				}
				return;
			}
			case 147: {
				v = TileMapRenderer.readInt(GameCore.saveData, 20);
				if (keyPressed) {
					if (sel == 1) {
						int v2 = GameCore.saveData[14] & 255;
						if (v >= v2 * v2 * 10000) {
							TileMapRenderer.writeInt(GameCore.saveData, 20, v - v2 * v2 * 10000);
							TileMapRenderer.pendingAction = 3;
							if (GameCore.saveData[14] < 10) {
								GameCore.saveData[14] = (byte)(GameCore.saveData[14] + 1);
							}
							GameCore.player.recalcStats();
						} else {
							TileMapRenderer.pendingAction = 4;
						}
					} else {
						TileMapRenderer.pendingAction = 4;
					}
				} else {
					TileMapRenderer.pendingAction = sel >= count ? 4 : 2;
				}
				return;
			}
			case 148: {
				v = TileMapRenderer.readInt(GameCore.saveData, 20);
				if (keyPressed) {
					if (sel == 1) {
						int v2 = GameCore.saveData[13] & 255;
						if (v >= v2 * v2 * 10000) {
							TileMapRenderer.pendingAction = 3;
							TileMapRenderer.writeInt(GameCore.saveData, 20, v - v2 * v2 * 10000);
							if (GameCore.saveData[13] < 10) {
								GameCore.saveData[13] = (byte)(GameCore.saveData[13] + 1);
							}
							GameCore.player.recalcStats();
						} else {
							TileMapRenderer.pendingAction = 4;
						}
					} else {
						TileMapRenderer.pendingAction = 4;
					}
				} else {
					TileMapRenderer.pendingAction = sel >= count ? 4 : 2;
				}
				return;
			}
		}
	}

	static void enterGameplay() {
		GameCore.stateFlags &= -5;
		GameCore.stateFlags |= 2;
		GameCore.drawOrder = new int[20];
		GameCore.drawCount = 0;
		GameCore.player.placeAtSpawn();
		GameCore.updateVisibility();
		GameCore.clearEffects();
		GameCanvas.playState = 1;
		if ((GameCore.stateFlags & 1) != 0) {
			TileMapRenderer.keyFlags = 0;
		}
		GameCore.stateFlags &= -2;
		boolean show = true;
		if ((GameCore.stateFlags & 4096) == 0) {
			show = !GameCore.requestMusic(TileMapRenderer.mapMusic, 2);
		}
		if (GameCore.pendingCommand == -1 && show) {
			GameCore2.resetCache(2);
			System.gc();
		}
	}

	static void onEnemyKilled(int change, Enemy e) {
		if (e != null && change < 0) {
			if ((e.behaviorFlags & 2) != 0 && e.lastTarget >= 0) {
				TileMapRenderer.setBit(GameCore.saveData, e.lastTarget, 0, 1, GameCore.flagsOffset);
				GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 3);
				GameCore.stateFlags |= 4096;
			}
			switch (e.objectIndex) {
				case 0: {
					GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 16);
					GameCore.saveData[19] = 0;
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 141;
					GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 1);
					break;
				}
				case 2: {
					GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 8);
					GameCore.saveData[18] = 0;
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 143;
					GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 1);
					break;
				}
				case 4: {
					GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 2);
					GameCore.saveData[16] = 0;
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 140;
					GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 1);
					break;
				}
				case 5: {
					GameCore.saveData[0] = (byte)(GameCore.saveData[0] | 4);
					GameCore.saveData[17] = 0;
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 142;
					GameCore.saveData[4] = (byte)(GameCore.saveData[4] + 1);
					break;
				}
				case 6: {
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 139;
					break;
				}
				case 24: {
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 138;
					break;
				}
				case 25: {
					GameCore.commandDelay = 8;
					GameCore.pendingCommand = 145;
				}
			}
		}
	}

	public static int countActiveSprites() {
		int cnt = 0;
		for (int k = 0; k < 14; ++k) {
			Enemy e = (Enemy)GameCore.spriteSlots[2 + k];
			if ((e.stateFlags & 1040) != 1040) continue;
			++cnt;
		}
		return cnt;
	}

	public static int countSpritesOfKind(int kind) {
		int cnt = 0;
		for (int k = 0; k < 14; ++k) {
			Enemy e = (Enemy)GameCore.spriteSlots[2 + k];
			if ((e.stateFlags & 16) == 0 || e.kind != kind) continue;
			++cnt;
		}
		return cnt;
	}

	static void leaveState() {
		GameCore.titleChars = null;
		GameCore2.disposeTileSet(GameCore.selectorImage);
		GameCore.selectorImage = null;
		GameCore2.disposeTileSet(GameCore.buttonImage);
		GameCore.buttonImage = null;
		if (GameCore.menuPanel != null) {
			if (GameCanvas.screenState != 11 && GameCanvas.screenState != 12) {
				GameCore2.disposeTileSet(GameCore.menuPanel.sheet);
			}
			GameCore.menuPanel.dispose();
			GameCore.menuPanel = null;
		}
		TileMapRenderer.releaseLayers(1);
		GameCore.screenParams = null;
		GameCore.choiceList = null;
		TileMapRenderer.clearLines();
		if (GameCanvas.screenState == 6) {
			TileMapRenderer.releaseUiSprite();
		}
	}

	static void drawPanel(Graphics g, int w, int h, boolean middleOnly) {
		if (GameCore.selectorImage == null) {
			return;
		}
		int tiles = (w + 24 - 1) / 24;
		int left = 0;
		for (int i = 0; i < tiles; ++i) {
			if (!middleOnly) {
				TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 24, 0, 24, 48, 0, TileMapRenderer.offsetX + left, TileMapRenderer.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 24, 0, 24, 48, 1, TileMapRenderer.offsetX + left, TileMapRenderer.offsetY + h - 48, Graphics.TOP | Graphics.LEFT);
			left += 24;
		}
		if (!middleOnly) {
			TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 0, 0, 24, 48, 0, TileMapRenderer.offsetX, TileMapRenderer.offsetY, Graphics.TOP | Graphics.LEFT);
			TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 0, 0, 24, 48, 2, TileMapRenderer.offsetX + w - 24, TileMapRenderer.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void drawButtonPair(Graphics g, int x, int y, int w, int spacing) {
		if (GameCore.selectorImage == null) {
			return;
		}
		if (GameCore.screenParams != null) {
			g.setColor(GameCore.screenParams[8]);
		}
		TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 48, 0, 24, 24, 2, TileMapRenderer.offsetX + x - (w >> 1) - 24 - spacing, TileMapRenderer.offsetY + y, Graphics.TOP | Graphics.LEFT);
		TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 48, 0, 24, 24, 0, TileMapRenderer.offsetX + x + (w >> 1) + spacing, TileMapRenderer.offsetY + y, Graphics.TOP | Graphics.LEFT);
	}

	static void clearCache() {
		GameCore.screenTable = null;
	}

	static boolean scrollMarquee(Graphics g) {
		boolean re = false;
		int lineCount = GameCore.screenParams[29] >> 16;
		int y = TileMapRenderer.screenHeight - 26;
		GameCore.screenParams[26] -= 1024;
		if (GameCore.screenParams[26] < GameCore.screenParams[27]) {
			re = true;
			GameCore.screenParams[28]++;
			if (GameCore.screenParams[28] >= lineCount) {
				GameCore.screenParams[28] = 0;
			}
			GameCore.screenParams[26] = TileMapRenderer.screenWidth << 8;
			GameCore.screenParams[27] = -TileMapRenderer.measureLine((GameCore.screenParams[29] & 65535) + GameCore.screenParams[28]) << 8;
		}
		int x = GameCore.screenParams[26] >> 8;
		TileMapRenderer.drawFormatted(g, GameCore.screenParams[28] + (GameCore.screenParams[29] & 65535), x, y, 0, 0, 0);
		return re;
	}

	static void initScroll(int r, int rate, boolean down) {
		GameCore.screenParams[29] = (rate & 65535) << 16 | r & 65535;
		GameCore.screenParams[28] = 0;
		GameCore.screenParams[26] = TileMapRenderer.screenWidth << 8;
		GameCore.screenParams[27] = -TileMapRenderer.measureLine(r + GameCore.screenParams[28]) << 8;
	}

	static void loadScreenParams() {
		TileMapRenderer.screenWidth = TileMapRenderer.clipWidth;
		TileMapRenderer.screenHeight = TileMapRenderer.clipHeight;
		TileMapRenderer.offsetX = 0;
		TileMapRenderer.offsetY = 0;
		GameCore.screenParams = new int[30];
		int pos = GameCanvas.screenState * 9;
		GameCore.screenParams[0] = GameCore.screenTable[pos + 0];
		GameCore.screenParams[1] = GameCore.screenTable[pos + 1];
		GameCore.screenParams[5] = GameCore.screenTable[pos + 2];
		GameCore.screenParams[6] = GameCore.screenTable[pos + 3] & 255;
		GameCore.screenParams[13] = GameCore.screenTable[pos + 6];
		GameCore.screenParams[14] = GameCore.screenTable[pos + 7];
		GameCore.screenParams[9] = GameCore.screenTable[pos + 8] & 255;
		GameCore.screenParams[25] = GameCore.screenTable[pos + 4];
		GameCore.requestMusic(GameCore.screenParams[25], 2);
		byte colorType = GameCore.screenTable[pos + 5];
		if (colorType == 1) {
			GameCore.screenParams[8] = 0;
		} else if (colorType == 0) {
			GameCore.screenParams[8] = 0xFFFFFF;
		} else {
			GameCore.screenParams[8] = 2097228;
		}
		switch (GameCanvas.screenState) {
			case 0: {
				GameCore.screenParams[3] = 24;
				GameCore.screenParams[7] = 36;
				GameCore.screenParams[4] = 5;
				break;
			}
			case 7: {
				GameCore.screenParams[3] = 8393728;
				GameCore.screenParams[4] = 2;
				GameCore.screenParams[7] = 54;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 1;
				break;
			}
			case 2: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 12288;
				GameCore.screenParams[4] = 2;
				GameCore.screenParams[21] = 2;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 11;
				break;
			}
			case 3: {
				GameCore.screenParams[3] = 135168;
				GameCore.screenParams[4] = 2;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 1;
				break;
			}
			case 5: 
			case 14: {
				GameCore.screenParams[3] = 20480;
				break;
			}
			case 8: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 20480;
				break;
			}
			case 17: {
				GameCore.useFixedText = true;
				GameCore.screenParams[3] = 71323648;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 3;
				break;
			}
			case 16: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 71438336;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 1;
				break;
			}
			case 4: 
			case 13: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 4264960;
				if (GameCanvas.screenState == 13) {
					GameCore.screenParams[3] = GameCore.screenParams[3] | 67108864;
				}
				GameCore.screenParams[3] = GameCore.screenParams[3] | 768;
				GameCore.screenParams[18] = 0;
				GameCore.screenParams[14] = 3;
				GameCore.screenParams[11] = GameCore.validateSave() ? 1 : 0;
				GameCore.screenParams[21] = 3;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = GameCanvas.screenState == 4 ? 12 : 9;
				break;
			}
			case 1: {
				TileMapRenderer.screenWidth = Math.min(240, TileMapRenderer.clipWidth);
				TileMapRenderer.screenHeight = Math.min(320, TileMapRenderer.clipHeight);
				TileMapRenderer.offsetX = TileMapRenderer.clipWidth - TileMapRenderer.screenWidth >> 1;
				TileMapRenderer.offsetY = TileMapRenderer.clipHeight - TileMapRenderer.screenHeight >> 1;
				GameCore.screenParams[3] = 272631688;
				GameCore.screenParams[4] = 1;
				String v = "01.00.15";
				GameCore.titleChars = new char[v.length() + 1];
				int j = 0;
				while (j < v.length()) {
					GameCore.titleChars[j] = v.charAt(j);
					++j;
				}
				GameCore.titleChars[j] = '\u0000';
				break;
			}
			case 6: {
				GameCore.screenParams[3] = 272631568;
				GameCore.screenParams[7] = 90;
				break;
			}
			case 18: {
				GameCore.screenParams[3] = 536891392;
				break;
			}
			case 15: {
				GameCore.useFixedText = true;
				GameCore.screenParams[3] = 20480;
				break;
			}
			case 10: {
				GameCore.screenParams[3] = 4265984;
				GameCore.screenParams[4] = 2;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 5;
				break;
			}
			case 9: {
				GameCore.screenParams[3] = 2228224;
				break;
			}
			case 11: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 104862720;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 12;
				break;
			}
			case 12: {
				GameCore.useFixedText = false;
				GameCore.screenParams[3] = 71308288;
				GameCore.screenParams[21] = 1;
				GameCore.screenParams[22] = 3;
				GameCore.screenParams[20] = 12;
			}
		}
		GameCore.applyScreenFlags();
	}

	static void loadScreenTable() {
		GameCore.screenTable = TileMapRenderer.readLengthPrefixed(165);
	}

	public static void applyScreenFlags() {
		int maxScrollRows = (TileMapRenderer.screenHeight - 96) / TileMapRenderer.fontHeight - 1;
		if (GameCore.screenParams == null) {
			return;
		}
		if ((GameCore.screenParams[3] & 4096) != 0) {
			GameCore.selectorImage = TileMapRenderer.loadSprite(47, 0);
		}
		if ((GameCore.screenParams[3] & 8) != 0) {
			GameCore.buttonImage = TileMapRenderer.loadSprite(GameCore.screenParams[6], 0);
			if ((GameCore.screenParams[3] & 128) != 0) {
				GameCore.screenParams[10] = -GameCore.buttonImage.frames[0].getHeight();
			}
			if (GameCore.screenParams[19] == -1) {
				GameCore.screenParams[19] = TileMapRenderer.screenHeight - GameCore.buttonImage.frames[0].getHeight() >> 1;
			}
		}
		if ((GameCore.screenParams[3] & 33554432) != 0) {
			TileMapRenderer.uiSprite = new Sprite();
			TileMapRenderer.uiSprite.sheet = GameCore.assetImages[1];
			TileMapRenderer.uiSprite.regionTable = (byte[])GameCore.cachedStreams[1];
			TileMapRenderer.uiSprite.data = (byte[])GameCore.cachedBytes[1];
		}
		if (GameCore.screenParams[9] != 0) {
			TileMapRenderer.loadText(GameCore.screenParams[9]);
		}
		if ((GameCore.screenParams[3] & 3072) != 0) {
			GameCore.setupScreen();
		}
		if ((GameCore.screenParams[3] & 8192) != 0) {
			GameCore.screenParams[3] = GameCore.screenParams[3] | 65536;
			GameCore.screenParams[18] = 0;
			GameCore.initChoices();
			GameCore.screenParams[14] = GameCore.choiceList.length;
			if (GameCore.screenParams[14] > maxScrollRows) {
				GameCore.screenParams[17] = 58;
			} else {
				GameCore.screenParams[17] = TileMapRenderer.screenHeight - GameCore.screenParams[14] * TileMapRenderer.fontHeight >> 1;
			}
			GameCore.screenParams[16] = 0;
			for (int k = 0; k < GameCore.choiceList.length; ++k) {
				int v = TileMapRenderer.measureLine(GameCore.choiceList[k] & 255);
				if (v <= GameCore.screenParams[16]) {
					continue;
				}
				GameCore.screenParams[16] = v;
			}
			GameCore.screenParams[16] = TileMapRenderer.screenWidth - GameCore.screenParams[16] >> 1;
		} else if ((GameCore.screenParams[3] & 16384) != 0) {
			GameCore.screenParams[4] = GameCore.screenParams[4] & -4;
			GameCore.screenParams[14] = 1 + TileMapRenderer.drawFormatted(null, GameCore.screenParams[13], 0, 0, TileMapRenderer.fontHeight << 8 | 11, TileMapRenderer.screenWidth, 0);
			if (GameCore.screenParams[14] > maxScrollRows) {
				GameCore.screenParams[17] = 48;
			} else {
				GameCore.screenParams[17] = TileMapRenderer.screenHeight - (1 + GameCore.screenParams[14]) * TileMapRenderer.fontHeight >> 1;
			}
			GameCore.screenParams[18] = 0;
			GameCore.screenParams[14] = 2;
		} else if ((GameCore.screenParams[3] & 131072) != 0) {
			GameCore.screenParams[11] = (GameCore.screenParams[14] & 255) << 24 | (maxScrollRows & 255) << 16 | TileMapRenderer.screenWidth;
			GameCore.screenParams[15] = 0;
			GameCore.screenParams[14] = TileMapRenderer.drawFormatted(null, GameCore.screenParams[13], 0, 0, TileMapRenderer.fontHeight << 8 | 11, GameCore.screenParams[11], 0);
			if (GameCore.screenParams[14] >= maxScrollRows) {
				GameCore.screenParams[17] = 48 + TileMapRenderer.fontHeight;
				GameCore.screenParams[14] = GameCore.screenParams[14] - maxScrollRows;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 262144;
			} else {
				GameCore.screenParams[17] = TileMapRenderer.screenHeight - (GameCore.screenParams[19] + GameCore.screenParams[14] * TileMapRenderer.fontHeight) >> 1;
				GameCore.screenParams[14] = 0;
			}
		}
		if (GameCore.screenParams[22] > 0) {
			int rate = GameCore.screenParams[22] - 1;
			GameCore.initScroll(GameCore.screenParams[20], GameCore.screenParams[21], (rate & 2) != 0);
		}
		GameCore.screenParams[3] = GameCore.screenParams[3] | 97;
		TileMapRenderer.keyFlags = 0;
		GameCanvas.flags &= -65;
	}

	public static void initChoices() {
		if (GameCanvas.screenState == 2) {
			GameCore.choiceList = new short[4];
			GameCore.choiceList[0] = 1028;
			GameCore.choiceList[1] = 773;
			GameCore.choiceList[2] = 1799;
			GameCore.choiceList[3] = 2056;
		}
	}

	public static void restartIfSpecial() {
		if (GameCanvas.screenState == 12) {
			GameCore.player.updateSprite(false);
		}
	}

	public static void setupScreen() {
		if (GameCanvas.screenState != 1 && GameCanvas.screenState != 6) {
			if (GameCanvas.screenState == 7) {
				GameCore.screenParams[15] = 2;
				if ((GameCanvas.flags & 16384) != 0) {
					GameCore.screenParams[0] = 2;
					GameCanvas.flags &= -16385;
				}
				TileMapRenderer.fillPlaceholders(0, 0, 0, GameCanvas.midlet.getAppProperty("MIDlet-Version"));
			} else if (GameCanvas.screenState == 11) {
				TileMapRenderer.loadLayer(1, 114, TileMapRenderer.loadSprite(23, 0), -1);
				TileMapRenderer.setViewport(1, TileMapRenderer.layerInfo[38], TileMapRenderer.layerInfo[39]);
				TileMapRenderer.scrollTo(1, 0, 0, true, false);
				GameCore.buttonImage = TileMapRenderer.loadSprite(30, 0);
			} else if (GameCanvas.screenState == 12) {
				TileMapRenderer.loadLayer(1, 116, TileMapRenderer.loadSprite(23, 0), -1);
				TileMapRenderer.setViewport(1, TileMapRenderer.layerInfo[38], TileMapRenderer.layerInfo[39]);
				TileMapRenderer.scrollTo(1, 0, 0, true, false);
				GameCore.menuPanel = new Sprite();
				GameCore.menuPanel.sheet = GameCore.assetImages[4];
				GameCore.menuPanel.regionTable = (byte[])GameCore.cachedStreams[4];
				GameCore.menuPanel.data = (byte[])GameCore.cachedBytes[4];
				GameCore.menuPanel.selectRecord(4);
				GameCore.buttonImage = TileMapRenderer.loadSprite(40, 0);
			} else if (GameCanvas.screenState != 13 && GameCanvas.screenState != 4) {
				if (GameCanvas.screenState == 10) {
					GameCore.choiceList = new short[1];
					GameCore.choiceList[0] = 3;
					GameCore.screenParams[14] = GameCore.choiceList.length;
				}
			} else {
				TileMapRenderer.loadLayer(1, 115, TileMapRenderer.loadSprite(23, 0), -1);
				TileMapRenderer.setViewport(1, TileMapRenderer.layerInfo[38], TileMapRenderer.layerInfo[39]);
				TileMapRenderer.scrollTo(1, 0, 0, true, false);
			}
		} else {
			GameCore.screenParams[19] = TileMapRenderer.screenHeight * 24 / 320;
			GameCore.menuPanel = new Sprite();
			GameCore.menuPanel.sheet = TileMapRenderer.loadSprite(58, 0);
			GameCore.menuPanel.regionTable = TileMapRenderer.readSkipped(179);
			GameCore.menuPanel.data = TileMapRenderer.readBytes(11);
			GameCore.menuPanel.selectRecord(GameCanvas.screenState == 1 ? 49 : 9);
			FrameSequence ts = TileMapRenderer.loadSprite(22, 0);
			TileMapRenderer.loadLayer(1, 113, ts, -1);
			TileMapRenderer.loadLayer(2, 112, ts, -1);
			TileMapRenderer.setViewport(1, TileMapRenderer.layerInfo[38], TileMapRenderer.screenHeight);
			TileMapRenderer.setViewport(2, TileMapRenderer.layerInfo[72], TileMapRenderer.screenHeight);
			GameCanvas.mapOffsetX = TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[46] >> 1;
			GameCanvas.mapOffsetY = TileMapRenderer.screenHeight - TileMapRenderer.layerInfo[47] >> 1;
			GameCore2.setViewOrigin(TileMapRenderer.layers[1], TileMapRenderer.offsetX, TileMapRenderer.offsetY);
			GameCore2.setViewOrigin(TileMapRenderer.layers[2], TileMapRenderer.offsetX + (TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[72] >> 1), TileMapRenderer.offsetY);
			int x = TileMapRenderer.layerInfo[38] - TileMapRenderer.screenWidth >> 1;
			int y = TileMapRenderer.layerInfo[39] - TileMapRenderer.screenHeight >> 1;
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			TileMapRenderer.scrollTo(1, x, y, true, false);
			TileMapRenderer.scrollTo(2, 0, GameCore.screenParams[11] >> 8, true, false);
			if (GameCanvas.screenState == 6) {
				GameCore.screenParams[11] = 0;
				TileMapRenderer.loadUiSprite(54, 175, 7);
			} else {
				GameCore.screenParams[11] = TileMapRenderer.layerInfo[73] >> 1 << 8;
			}
		}
	}

	public static boolean handleMenuKey(int code, byte keys) {
		if (GameCanvas.screenState >= 11) {
			if (keys == 16) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 4;
				if ((GameCore.saveData[0] & 16) == 0 && GameCore.screenParams[1] == 12) {
					GameCore.screenParams[1] = 11;
				}
				return true;
			}
			if (keys == 32) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				if ((GameCore.saveData[0] & 16) == 0 && GameCore.screenParams[0] == 12) {
					GameCore.screenParams[0] = 13;
				}
				return true;
			}
			if (code == -22 || code == Canvas.KEY_STAR) {
				GameCore.screenParams[0] = 20;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				return true;
			}
		}
		if (GameCanvas.screenState == 4 || GameCanvas.screenState == 13) {
			if (code == Canvas.KEY_NUM0) {
				if (GameCore.screenParams[11] != 0 && (GameCore.readSaveBits(GameCore.screenParams[18], 0, 8) & 1) != 0) {
					GameCore.lastChoice = GameCore.screenParams[18];
					GameCore.screenParams[0] = GameCanvas.screenState == 4 ? 5 : 14;
					GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				}
			} else if (GameCanvas.screenState == 4 && (code == -21 || code == Canvas.KEY_STAR)) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 4;
			}
		} else if (GameCanvas.screenState == 6 && code == -22) {
			GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
		} else if (GameCanvas.screenState == 1) {
			if (code == Canvas.KEY_POUND) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 25165824;
				GameCore.screenParams[7] = 54;
			}
		} else if (GameCanvas.screenState == 10) {
			if (code == -21 || code == Canvas.FIRE || code == Canvas.KEY_NUM5) {
				GameCore.writeSave();
			} else if (keys == 16 || keys == 32) {
				switch (GameCore.choiceList[GameCore.screenParams[18]] & 255) {
					case 3: {
						if (GameCore2.togglePaused()) break;
						GameCore.requestMusic(GameCore.screenParams[25], 6);
						break;
					}
					case 4: {
						GameCore.optionFlag ^= 1;
					}
				}
			}
		}
		return false;
	}

	public static void paintMenu(Graphics g) {
		switch (GameCanvas.screenState) {
			case 1: 
			case 6: {
				TileMapRenderer.drawLayer(1, g, TileMapRenderer.offsetX, TileMapRenderer.offsetY, true, false);
				TileMapRenderer.drawLayer(2, g, TileMapRenderer.offsetX + (TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[72] >> 1), TileMapRenderer.offsetY, false, false);
				g.setColor(0);
				int x = TileMapRenderer.offsetX;
				if (x > 0) {
					g.fillRect(0, 0, x + 1, TileMapRenderer.clipHeight);
					g.fillRect(TileMapRenderer.clipWidth - x - 1, 0, x + 1, TileMapRenderer.clipHeight);
				}
				int y = TileMapRenderer.offsetY;
				if (y > 0) {
					g.fillRect(0, 0, TileMapRenderer.clipWidth, y + 1);
					g.fillRect(0, TileMapRenderer.clipHeight - y - 1, TileMapRenderer.clipWidth, y + 1);
				}
				if (GameCanvas.screenState == 1) {
					GameCore.menuPanel.drawFrame(g, TileMapRenderer.screenWidth >> 1, TileMapRenderer.screenHeight - 48);
					if (GameCanvas.frameCount % 16 < 12) {
						int blinkY = TileMapRenderer.screenHeight - 3 * TileMapRenderer.fontHeight;
						g.setColor(GameCore.screenParams[0]);
						g.fillRect(TileMapRenderer.offsetX, TileMapRenderer.offsetY + blinkY, TileMapRenderer.screenWidth, TileMapRenderer.fontHeight);
						TileMapRenderer.drawFormatted(g, 10, TileMapRenderer.screenWidth >> 1, blinkY, TileMapRenderer.fontHeight << 8 | 11, 0x10000 | TileMapRenderer.screenWidth, 0);
					}
					int footerY = TileMapRenderer.screenHeight - TileMapRenderer.fontHeight + 1;
					if ((GameCore.screenParams[3] & 16777216) != 0 && GameCore.titleChars != null) {
						char[] oldText = TileMapRenderer.lineChars;
						TileMapRenderer.lineChars = GameCore.titleChars;
						TileMapRenderer.splitLines();
						TileMapRenderer.drawFormatted(g, 0, TileMapRenderer.screenWidth >> 1, footerY, TileMapRenderer.fontHeight << 8 | 11, TileMapRenderer.screenWidth, 0);
						TileMapRenderer.lineChars = oldText;
						TileMapRenderer.splitLines();
						break;
					}
					TileMapRenderer.drawFormatted(g, 9, TileMapRenderer.screenWidth >> 1, footerY, TileMapRenderer.fontHeight << 8 | 11, 0x10000 | TileMapRenderer.screenWidth, 0);
					break;
				}
				GameCore.menuPanel.drawFrame(g, TileMapRenderer.screenWidth >> 1, TileMapRenderer.screenHeight >> 1);
				TileMapRenderer.uiSprite.drawSprite(g, (TileMapRenderer.screenWidth >> 1) - 24, (TileMapRenderer.screenHeight >> 1) - 40, 0, 0, true, 0);
				break;
			}
			case 4: 
			case 13: {
				int baseX = TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[38] >> 1;
				int y = TileMapRenderer.screenHeight - TileMapRenderer.layerInfo[39] >> 1;
				TileMapRenderer.drawLayer(1, g, TileMapRenderer.offsetX + baseX, TileMapRenderer.offsetY + y, false, false);
				for (int i = 0; i < 3; ++i) {
					if (i == GameCore.screenParams[18]) {
						TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 48, 0, 24, 24, 0, TileMapRenderer.offsetX + baseX - 24, TileMapRenderer.offsetY + y, Graphics.TOP | Graphics.LEFT);
					}
					if (GameCore.screenParams[11] != 0 && (GameCore.readSaveBits(i, 0, 8) & 1) != 0) {
						if (GameCanvas.screenState != 13) {
							GameCanvas.buyCount = GameCore.readSaveBits(i, 29, 8) & 255;
						}
						int hp = ((GameCore.readSaveBits(i, 3, 8) & 255) << 8) + (GameCore.readSaveBits(i, 2, 8) & 255);
						int maxHp = PlayerEntity.maxStatFor(GameCore.readSaveBits(i, 1, 8) & 255);
						int x = TileMapRenderer.drawFormatted(g, 6, baseX + 24 - 5, y + 6 - 2, 65536, 0, 0) + 5;
						x = TileMapRenderer.drawNumber(g, hp, x, y + 6, 0, false, -1);
						x = TileMapRenderer.drawFormatted(g, 7, x, y + 6 - 2, 65536, 0, 0);
						TileMapRenderer.drawNumber(g, maxHp, x, y + 6, 0, false, -1);
						TileMapRenderer.drawFormatted(g, 8, TileMapRenderer.drawNumber(g, GameCore.readSaveBits(i, 4, 8) & 255, baseX + 92, y + 6, 0, false, 14), y + 6 - 2, 65536, 0, 0);
					} else {
						TileMapRenderer.drawFormatted(g, 5, baseX + 16 + (66 - TileMapRenderer.measureLine(5) >> 1), y + 6 - 2, 0, 0, 0);
					}
					y += 36;
				}
				break;
			}
			case 7: {
				int y = TileMapRenderer.screenHeight - 3 * (TileMapRenderer.fontHeight + 2) >> 1;
				int i = 0;
				while (GameCore.screenParams[15] + i < TileMapRenderer.lineRanges.length && i < 3) {
					TileMapRenderer.drawFormatted(g, GameCore.screenParams[15] + i, TileMapRenderer.screenWidth >> 1, y, 11, 0, 0);
					++i;
					y += TileMapRenderer.fontHeight + 2;
				}
				break;
			}
			case 10: {
				int onWidth = TileMapRenderer.measureLine(1);
				int offWidth = TileMapRenderer.measureLine(2);
				int labelWidth = 0;
				for (int i = 0; i < GameCore.choiceList.length; ++i) {
					int w = TileMapRenderer.measureLine(GameCore.choiceList[i]);
					if (w > labelWidth) {
						labelWidth = w;
					}
				}
				int totalWidth = labelWidth + Math.max(onWidth, offWidth) + 12 + 10 + 12;
				int left = TileMapRenderer.screenWidth - totalWidth >> 1;
				int rowHeight = 4 + FontInfo.lineHeight;
				int y = 36 + (TileMapRenderer.screenHeight - 72 - GameCore.choiceList.length * rowHeight >> 1);
				int i = 0;
				int valueText = 0;
				while (i < GameCore.choiceList.length) {
					int x = left;
					TileMapRenderer.drawFormatted(g, GameCore.choiceList[i], x, y, 0, 0, 0);
					int arrowX = TileMapRenderer.drawRampV(GameCore.screenParams[18] == i ? g : null, x + (labelWidth + 10), y + 2, 6, -1, 16711680);
					arrowX += 4;
					switch (GameCore.choiceList[i]) {
						case 3: {
							valueText = !GameCore2.isPaused() ? 1 : 2;
							break;
						}
						case 4: {
							valueText = (GameCore.optionFlag & 1) != 0 ? 1 : 2;
							break;
						}
					}
					int textEnd = TileMapRenderer.drawFormatted(g, valueText, arrowX, y, 65536, 0, 0);
					textEnd += 4;
					TileMapRenderer.drawRampV(GameCore.screenParams[18] == i ? g : null, textEnd, y + 2, 6, 1, 16711680);
					++i;
					y += rowHeight;
				}
				break;
			}
			case 11: {
				int baseX = TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[38] >> 1;
				int baseY = (TileMapRenderer.screenHeight - TileMapRenderer.layerInfo[39] >> 1) + 8;
				TileMapRenderer.drawLayer(1, g, TileMapRenderer.offsetX + baseX, TileMapRenderer.offsetY + baseY, false, false);
				g.drawImage(GameCore.buttonImage.frames[0], TileMapRenderer.offsetX + baseX, TileMapRenderer.offsetY + baseY, Graphics.TOP | Graphics.LEFT);
				int yPad = -3;
				int x = TileMapRenderer.drawFormatted(g, 1, baseX + 56, baseY + 6 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, 1 + (GameCore.saveData[1] & 255), x, baseY + 6, 0, false, -1);
				x = TileMapRenderer.drawFormatted(g, 2, baseX + 56, baseY + 30 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, TileMapRenderer.readInt(GameCore.saveData, 5), x, baseY + 30, 0, false, -1);
				x = TileMapRenderer.drawFormatted(g, 3, baseX + 56, baseY + 54 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, GameCore.nextLevelExp, x, baseY + 54, 0, false, -1);
				TileMapRenderer.drawFormatted(g, 4, baseX + 4 + (42 - TileMapRenderer.measureLine(4) >> 1), baseY + 54 + yPad, 65536, 0, 0);
				x = TileMapRenderer.drawFormatted(g, 5, baseX + 10, baseY + 78 + yPad, 65536, 0, 0);
				x = TileMapRenderer.drawFormatted(g, 6, TileMapRenderer.drawNumber(g, TileMapRenderer.readShort(GameCore.saveData, 2), x, baseY + 78, 0, false, -1), baseY + 78 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, PlayerEntity.maxStatFor(GameCore.saveData[1] & 255), x, baseY + 78, 0, false, -1);
				x = TileMapRenderer.drawFormatted(g, 7, baseX + 80, baseY + 78 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, GameCore.saveData[13] & 255, x, baseY + 78, 0, false, -1);
				x = TileMapRenderer.drawFormatted(g, 8, baseX + 126, baseY + 78 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, GameCore.saveData[14] & 255, x, baseY + 78, 0, false, -1);
				TileMapRenderer.uiSprite.drawSprite(g, baseX + 24, baseY + 114, 0, 2, true, 0);
				x = TileMapRenderer.drawFormatted(g, 9, baseX + 40, baseY + 101 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, GameCore.saveData[24] & 255, x, baseY + 101, 0, false, -1);
				TileMapRenderer.uiSprite.drawSprite(g, baseX + 88, baseY + 112, 0, 0, true, 0);
				x = TileMapRenderer.drawFormatted(g, 9, baseX + 104, baseY + 101 + yPad, 65536, 0, 0);
				TileMapRenderer.drawNumber(g, TileMapRenderer.readInt(GameCore.saveData, 20), x, baseY + 101, 0, false, -1);
				break;
			}
			case 12: {
				int baseX = TileMapRenderer.screenWidth - TileMapRenderer.layerInfo[38] >> 1;
				int baseY = TileMapRenderer.screenHeight - TileMapRenderer.layerInfo[39] >> 1;
				TileMapRenderer.drawLayer(1, g, TileMapRenderer.offsetX + baseX, TileMapRenderer.offsetY + baseY, false, false);
				g.drawImage(GameCore.buttonImage.frames[0], TileMapRenderer.offsetX + baseX, TileMapRenderer.offsetY + baseY, Graphics.TOP | Graphics.LEFT);
				TileMapRenderer.drawFormatted(g, 11, baseX + 4 + (42 - TileMapRenderer.measureLine(11) >> 1), baseY + 54 - 3, 65536, 0, 0);
				for (int i = 0; i < 3; ++i) {
					GameCore.menuPanel.sheet = GameCore.menuImages[6 + i];
					GameCore.menuPanel.drawSprite(g, baseX + 57, baseY + 7, 4, 0, true, 0);
					TileMapRenderer.drawNumber(g, GameCore.saveData[16 + i] & 255, baseX + 49, baseY + 31, 0, false, 36);
					if (TileMapRenderer.getBit(GameCore.saveData, i, 0, 2, GameCore.stageOffset)) {
						TileMapRenderer.uiSprite.drawSprite(g, baseX + 66, baseY + 68, GameCore.assetIndex[186 + i] & 255, 0, true, 0);
					}
					baseX += 36;
				}
				GameCore.menuPanel.sheet = GameCore.menuImages[5];
			}
		}
	}

	public static void advanceMenu() {
		if (GameCanvas.screenState == 7) {
			GameCore.screenParams[3] = GameCore.screenParams[3] | 96;
			GameCore.screenParams[7] = 54;
			GameCore.screenParams[15] = GameCore.screenParams[15] + 3;
			if (GameCore.screenParams[15] >= TileMapRenderer.lineRanges.length) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
			}
		} else if (GameCanvas.screenState == 1) {
			GameCore.screenParams[3] = GameCore.screenParams[3] & 0xfeffffff;
		}
	}

	public static void scrollMenu() {
		if (GameCanvas.screenState == 1 || GameCanvas.screenState == 6) {
			TileMapRenderer.scrollTo(2, 0, GameCore.screenParams[11] >> 8, true, false);
			if (GameCanvas.screenState == 1) {
				GameCore.screenParams[11] = GameCore.screenParams[11] - 256;
				if (GameCore.screenParams[11] <= 0) {
					GameCore.screenParams[11] = TileMapRenderer.layerInfo[73] >> 1 << 8;
				}
				GameCore.menuPanel.advanceFrame();
			} else {
				GameCore.screenParams[11] = GameCore.screenParams[11] + 256;
				if (GameCore.screenParams[11] >= TileMapRenderer.layerInfo[73] >> 1 << 8) {
					GameCore.screenParams[11] = 0;
				}
				GameCore.menuPanel.advanceFrame();
			}
		}
	}

	public static void confirmSelection() {
		switch (GameCanvas.screenState) {
			case 4: {
				GameCore.savedSlot = GameCore.screenParams[18];
				if ((GameCore.readSaveBits(GameCore.savedSlot, 0, 8) & 1) == 0) {
					GameCore.initSaveDefaults();
					GameCore.readSaveSlot(GameCore.savedSlot, 1);
					GameCore.writeSave();
				} else {
					GameCore.readSaveSlot(GameCore.savedSlot, 0);
					GameCore.saveData[27] = GameCore.saveData[25];
					GameCore.saveData[28] = GameCore.saveData[26];
					GameCanvas.buyCount = GameCore.saveData[29];
					GameCanvas.multiplier = GameCore.saveData[30];
				}
				GameCore.screenParams[11] = GameCore.validateSave() ? 1 : 0;
				GameCore.screenParams[0] = 9;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				GameCanvas.startOverlay(0);
				return;
			}
			case 13: {
				GameCore.savedSlot = GameCore.screenParams[18];
				GameCore.saveGame();
				GameCore.screenParams[11] = GameCore.validateSave() ? 1 : 0;
				GameCore.screenParams[0] = 13;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				return;
			}
			case 5: 
			case 8: 
			case 14: 
			case 15: 
			case 17: 
			case 18: {
				if (GameCore.screenParams[18] == 0) {
					if (GameCanvas.screenState == 15 || GameCanvas.screenState == 17) {
						GameCore.saveGame();
						GameCore.resetState();
						GameCore.screenParams[0] = 2;
					} else if (GameCanvas.screenState == 5 || GameCanvas.screenState == 14) {
						GameCore.writeSaveBits(GameCore.lastChoice, 0, 0, 8);
						GameCore.writeSave();
						GameCore.screenParams[0] = GameCanvas.screenState == 5 ? 4 : 13;
					} else if (GameCanvas.screenState == 18) {
						GameCore2.setPaused(false);
						GameCore.cancelMusic();
					}
					GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
					break;
				}
				if (GameCanvas.screenState == 15 || GameCanvas.screenState == 17) {
					GameCore.screenParams[0] = 20;
					GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
					break;
				}
				if (GameCanvas.screenState == 18) {
					GameCore2.setPaused(true);
					GameCanvas.queueMusicRestart(true);
					GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
					break;
				}
				if (GameCore.screenParams[1] == -1) break;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 4;
			}
		}
	}

	public static void handleNav(int code) {
		if (GameCore.screenParams == null || (GameCore.screenParams[3] & 1) == 0) {
			return;
		}
		if ((GameCore.screenParams[3] & 4194304) != 0 && GameCore.handleMenuKey(code, TileMapRenderer.keyFlags)) {
			return;
		}
		if (code == -21 || code == Canvas.KEY_STAR) {
			if ((GameCore.screenParams[3] & 1572864) != 0 || (GameCore.screenParams[4] & 2) != 0) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 4;
			} else if ((GameCore.screenParams[4] & 4) != 0) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
			}
		} else if (TileMapRenderer.keyFlags == 4) {
			if ((GameCore.screenParams[3] & 65536) != 0) {
				--GameCore.screenParams[18];
				if (GameCore.screenParams[18] < 0) {
					GameCore.screenParams[18] = GameCore.screenParams[14] - 1;
				}
			} else if ((GameCore.screenParams[3] & 262144) != 0) {
				if (GameCore.screenParams[15] > 0) {
					--GameCore.screenParams[15];
				}
			} else if ((GameCore.screenParams[3] & 16384) != 0) {
				GameCore.screenParams[18] = 0;
			}
		} else if (TileMapRenderer.keyFlags == 8) {
			if ((GameCore.screenParams[3] & 65536) != 0) {
				++GameCore.screenParams[18];
				if (GameCore.screenParams[18] >= GameCore.screenParams[14]) {
					GameCore.screenParams[18] = 0;
				}
			} else if ((GameCore.screenParams[3] & 262144) != 0) {
				if (GameCore.screenParams[15] < GameCore.screenParams[14]) {
					++GameCore.screenParams[15];
				}
			} else if ((GameCore.screenParams[3] & 16384) != 0) {
				GameCore.screenParams[18] = 1;
			}
		} else if ((code == -22 || TileMapRenderer.keyFlags == 1) && (GameCore.screenParams[3] & 524288) == 0) {
			if ((GameCore.screenParams[4] & 1) != 0) {
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
			} else if ((GameCore.screenParams[3] & 8192) != 0) {
				GameCore.screenParams[0] = GameCore.choiceList[GameCore.screenParams[18]] >> 8;
				GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
			} else if ((GameCore.screenParams[3] & 81920) != 0) {
				GameCore.confirmSelection();
			}
		}
		GameCore.screenParams[3] = GameCore.screenParams[3] | 96;
	}

	public static boolean tickScreen() {
		if (GameCore.screenParams == null) {
			return false;
		}
		if ((GameCanvas.flags & 262144) != 0 && GameCore.requestMusic(GameCore.screenParams[25], 6)) {
			GameCanvas.flags &= -262145;
		}
		GameCore.screenParams[24] = GameCore.screenParams[24] + 1;
		if ((GameCore.screenParams[3] & 1) == 0) {
			return false;
		}
		if ((GameCore.screenParams[3] & 134217728) != 0) {
			GameCore.setupScreen();
			return false;
		}
		if ((GameCore.screenParams[3] & 268435456) != 0) {
			GameCore.scrollMenu();
		}
		if (GameCore.screenParams[7] > 0) {
			GameCore.screenParams[7] = GameCore.screenParams[7] - 1;
			if (GameCore.screenParams[7] <= 0) {
				GameCore.screenParams[7] = 0;
				if ((GameCore.screenParams[3] & 8388608) != 0) {
					GameCore.advanceMenu();
				}
				if ((GameCore.screenParams[3] & 16) != 0) {
					GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
				}
			}
		}
		if ((GameCanvas.flags & 64) != 0 && (GameCore.screenParams[3] & 6) != 0) {
			GameCanvas.flags |= 10;
			GameCore.screenParams[3] = GameCore.screenParams[3] & -2;
			GameCanvas.pendingState = (GameCore.screenParams[3] & 2) == 0 && GameCore.screenParams[1] != -1 ? GameCore.screenParams[1] : GameCore.screenParams[0];
			if ((GameCore.screenParams[3] & 3072) != 0) {
				GameCore.restartIfSpecial();
			}
			GameCore.leaveState();
			if (GameCanvas.pendingState == -1) {
				GameCanvas.flags |= 256;
				return true;
			}
		}
		return false;
	}

	public static void paintScreen(Graphics g) {
		if (GameCore.screenParams == null || (GameCore.screenParams[3] & 1) == 0) {
			return;
		}
		GameCanvas.flags |= 64;
		if ((GameCore.screenParams[3] & 32) != 0) {
			g.setColor(GameCore.screenParams[8]);
			g.fillRect(0, 0, TileMapRenderer.clipWidth, TileMapRenderer.clipHeight);
			if ((GameCore.screenParams[3] & 512) == 0) {
				GameCore.screenParams[3] = GameCore.screenParams[3] & -33;
			}
		}
		if ((GameCore.screenParams[3] & 262144) != 0) {
			if (GameCore.screenParams[15] > 0) {
				TileMapRenderer.drawRampH(g, TileMapRenderer.screenWidth - 6 - 1, 53, 6, -1, 16711680);
			}
			if (GameCore.screenParams[15] < GameCore.screenParams[14]) {
				TileMapRenderer.drawRampH(g, TileMapRenderer.screenWidth - 6 - 1, TileMapRenderer.screenHeight - 52 + 1, 6, 1, 16711680);
			}
		}
		if ((GameCore.screenParams[3] & 1024) != 0) {
			GameCore.paintMenu(g);
		}
		if ((GameCore.screenParams[3] & 4096) != 0) {
			if ((GameCore.screenParams[3] & 536870912) == 0) {
				GameCore.drawPanel(g, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight, false);
			}
			if (GameCore.screenParams[5] != -1) {
				if (!GameCore.useFixedText) {
					TileMapRenderer.drawFormatted(g, GameCore.screenParams[5], TileMapRenderer.screenWidth >> 1, (36 - TileMapRenderer.fontHeight >> 1) + 1, 11, 0, 0);
				} else {
					g.setColor(0xFFFFFF);
					g.drawString("\u56de\u4e3b\u83dc\u5355", TileMapRenderer.screenWidth >> 1, (36 - TileMapRenderer.fontHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
				}
			}
			if (GameCore.screenParams[22] > 0 && (GameCore.screenParams[22] - 1 & 2) != 0) {
				if ((GameCore.screenParams[3] & 536870912) == 0) {
					GameCore.drawPanel(g, TileMapRenderer.screenWidth, TileMapRenderer.screenHeight, true);
				}
				GameCore.scrollMarquee(g);
			}
		}
		if ((GameCore.screenParams[3] & 8) != 0) {
			if ((GameCore.screenParams[3] & 128) != 0) {
				if (GameCore.screenParams[10] < GameCore.screenParams[19]) {
					GameCore.screenParams[10] = GameCore.screenParams[10] + 4;
				}
				int w = GameCore.buttonImage.frames[0].getWidth();
				g.drawImage(GameCore.buttonImage.frames[0], TileMapRenderer.offsetX + (TileMapRenderer.screenWidth - w >> 1), TileMapRenderer.offsetY + GameCore.screenParams[10], Graphics.TOP | Graphics.LEFT);
			} else {
				TileMapRenderer.drawSpriteAligned(g, GameCore.buttonImage, (byte)15);
			}
		}
		if ((GameCore.screenParams[3] & 8192) != 0) {
			int y = GameCore.screenParams[17];
			int i = 0;
			while (i < GameCore.choiceList.length) {
				if (i == GameCore.screenParams[18]) {
					TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 48, 0, 24, 24, 0, TileMapRenderer.offsetX + GameCore.screenParams[16] - 24 - 2, TileMapRenderer.offsetY + y - 12 + (TileMapRenderer.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
				TileMapRenderer.drawFormatted(g, GameCore.choiceList[i] & 255, GameCore.screenParams[16], y, 0, 0, 0);
				y += TileMapRenderer.fontHeight;
				++i;
			}
		} else if ((GameCore.screenParams[3] & 16384) != 0) {
			int gap = 29;
			int y = GameCore.screenParams[17];
			if (!GameCore.useFixedText) {
				y = TileMapRenderer.drawFormatted(g, GameCore.screenParams[13], TileMapRenderer.screenWidth >> 1, y, TileMapRenderer.fontHeight << 8 | 11, TileMapRenderer.screenWidth, 0);
			} else {
				g.setColor(0xFFFFFF);
				g.drawString("\u786e\u5b9a\uff1f", TileMapRenderer.screenWidth >> 1, y - 15, Graphics.HCENTER | Graphics.TOP);
			}
			int rowY = y + (TileMapRenderer.fontHeight >> 1);
			int x = (TileMapRenderer.screenWidth - TileMapRenderer.measureLine(2)) / 2 - gap;
			TileMapRenderer.drawRegionImage(g, GameCore.selectorImage.frames[0], 48, 0, 24, 24, 0, TileMapRenderer.offsetX + x, TileMapRenderer.offsetY + rowY + (TileMapRenderer.fontHeight + 1 - 24 >> 1) + (GameCore.screenParams[18] == 0 ? 0 : 1) * (TileMapRenderer.fontHeight + 1), Graphics.TOP | Graphics.LEFT);
			int textX = x + gap;
			TileMapRenderer.drawFormatted(g, 1, textX, rowY, 0, 0, 0);
			TileMapRenderer.drawFormatted(g, 2, textX, rowY + (TileMapRenderer.fontHeight + 1), 0, 0, 0);
		} else if ((GameCore.screenParams[3] & 131072) != 0) {
			GameCore.screenParams[23] = TileMapRenderer.drawFormatted(g, GameCore.screenParams[13], TileMapRenderer.screenWidth >> 1, GameCore.screenParams[17], TileMapRenderer.fontHeight << 8 | 11, GameCore.screenParams[11], GameCore.screenParams[15]);
		}
		if ((GameCore.screenParams[3] & 2048) != 0) {
			GameCore.paintMenu(g);
		}
		if ((GameCore.screenParams[3] & 67108864) != 0) {
			GameCore.drawButtonPair(g, TileMapRenderer.screenWidth >> 1, TileMapRenderer.screenHeight - 30, TileMapRenderer.screenWidth - 48, 0);
		}
		if ((GameCore.screenParams[3] & 256) == 0) {
			GameCore.screenParams[3] = GameCore.screenParams[3] & -65;
		}
		if ((GameCore.screenParams[3] & 2097152) != 0) {
			GameCore.screenParams[3] = GameCore.screenParams[3] | 2;
		}
	}

	static void updateVisibility() {
		int i;
		int x0 = TileMapRenderer.layerInfo[10];
		int y0 = TileMapRenderer.layerInfo[11];
		int x1 = x0 + TileMapRenderer.layerInfo[12];
		int y1 = y0 + TileMapRenderer.layerInfo[13];
		for (i = 0; i < GameCore.spawnFlags.length; ++i) {
			GameCore.spawnFlags[i] = GameCore.spawnFlags[i] & -5;
		}
		int offset = 0;
		GameCore.spawnCount = 0;
		// Each collision record is five shorts: a type word, then left, top, right and bottom.
		for (int k = 0; k < TileMapRenderer.collisionCount; ++k) {
			if ((TileMapRenderer.collisionRecords[offset] & 57344) == 0) {
				++offset;
				short cx0 = TileMapRenderer.collisionRecords[offset++];
				short cy0 = TileMapRenderer.collisionRecords[offset++];
				short cx1 = TileMapRenderer.collisionRecords[offset++];
				short cy1 = TileMapRenderer.collisionRecords[offset++];
				if (x1 >= cx0 && y1 >= cy0 && x0 <= cx1 && y0 <= cy1) {
					for (i = 0; i < GameCore.spawnFlags.length; ++i) {
						if ((GameCore.spawnFlags[i] & 5) != 0 || GameCore.spawnX[i] < cx0 || GameCore.spawnX[i] > cx1 || GameCore.spawnY[i] < cy0 || GameCore.spawnY[i] > cy1) continue;
						GameCore.spawnFlags[i] = GameCore.spawnFlags[i] | 4;
					}
				}
			} else {
				offset += 5;
			}
		}
		for (i = 0; i < GameCore.spawnFlags.length; ++i) {
			if ((GameCore.spawnFlags[i] & 1) != 0 || (GameCore.spawnFlags[i] & 2) == 0 || (GameCore.spawnFlags[i] & 4) != 0) continue;
			int sidx = GameCore.spawnData[i] & 255;
			Enemy se = (Enemy)GameCore.spriteSlots[sidx];
			GameCore.spawnData[se.spawnIndex] = GameCore.spawnData[se.spawnIndex] & 65535;
			GameCore.spawnData[se.spawnIndex] = GameCore.spawnData[se.spawnIndex] | se.health << 16;
			GameCore.spawnX[i] = (short)(se.mapX >> 8);
			GameCore.spawnY[i] = (short)(se.mapY >> 8);
			se.deactivate();
			GameCore.onEnemyKilled(-1, null);
			GameCore.spawnFlags[i] = GameCore.spawnFlags[i] & -3;
		}
		for (i = 0; i < GameCore.spawnFlags.length; ++i) {
			if ((GameCore.spawnFlags[i] & 1) != 0 || (GameCore.spawnFlags[i] & 2) != 0 || (GameCore.spawnFlags[i] & 4) == 0) continue;
			int ss = GameCore.spawnFlags[i] >> 24 & 255;
			int v = GameCore.spawnFlags[i] >> 16 & 255;
			int k = GameCore.spawnFlags[i] >> 8 & 255;
			int idx = GameCore.spawn(GameCore.spawnX[i] << 8, GameCore.spawnY[i] << 8, 1, v, k, ss, 0);
			if (idx == -1) {
				return;
			}
			Enemy e = (Enemy)GameCore.spriteSlots[idx];
			e.spawnIndex = (byte)i;
			e.lastTarget = GameCore.spawnData[i] >> 8 & 255;
			e.health = GameCore.spawnData[i] >> 16;
			GameCore.spawnData[i] = GameCore.spawnData[i] & -256;
			GameCore.spawnData[i] = GameCore.spawnData[i] | idx & 255;
			GameCore.spawnFlags[i] = GameCore.spawnFlags[i] | 2;
		}
	}

	static void addEffect(int value, int x, int y, int row, int spread, int lift) {
		if (GameCore.effectKeys[GameCore.effectIndex] != -1) {
			return;
		}
		int v = TileMapRenderer.randomRange(0, spread) - (spread >> 1);
		GameCore.effectKeys[GameCore.effectIndex] = x + v << 16 | y - lift & 65535;
		GameCore.effectData[GameCore.effectIndex] = 10;
		GameCore.effectData[GameCore.effectIndex] = GameCore.effectData[GameCore.effectIndex] | (row & 255) << 8;
		GameCore.effectData[GameCore.effectIndex] = GameCore.effectData[GameCore.effectIndex] | (Math.abs(value) & 65535) << 16;
		++GameCore.effectIndex;
		if (GameCore.effectIndex >= GameCore.effectKeys.length) {
			GameCore.effectIndex = 0;
		}
	}

	static void allocArrays() {
		GameCore.assetImages = new FrameSequence[14];
		GameCore.cachedStreams = new Object[14];
		GameCore.slotCounters = new int[4];
		GameCore.slotTimers = new int[16];
		GameCore.menuImages = new FrameSequence[9];
		GameCore.spriteSlots = new Sprite[16];
		GameCore.cachedBytes = new Object[12];
		GameCore.slotIdents = new byte[6];
		GameCore.clearDisplay();
	}

	static void releaseSlot(Enemy e) {
		if (e.spawnIndex != -1) {
			GameCore.spawnFlags[e.spawnIndex] = GameCore.spawnFlags[e.spawnIndex] | 1;
		}
	}

	static void paintEffects(Graphics g) {
		for (int i = 0; i < GameCore.effectKeys.length; ++i) {
			if (GameCore.effectKeys[i] == -1) continue;
			int ex = GameCore.effectKeys[i] >> 16;
			int ey = GameCore.effectKeys[i] & 65535;
			int px = TileMapRenderer.offsetX + GameCanvas.mapOffsetX + TileMapRenderer.toScreenX(0, ex);
			int py = TileMapRenderer.offsetY + GameCanvas.mapOffsetY + TileMapRenderer.toScreenY(0, ey);
			int t = (GameCore.effectData[i] & -65536) >> 16;
			int type = (GameCore.effectData[i] & 65280) >> 8;
			int life = GameCore.effectData[i] & 255;
			int size = TileMapRenderer.drawNumber(null, t, 0, 0, 0, false, -1);
			int left = 0;
			while (--size >= 0) {
				TileMapRenderer.drawRegionImage(g, GameCore.assetImages[7].frames[0], (TileMapRenderer.digitBuffer[size] - 48) * 8, type, 8, 9, 0, px + left, py, Graphics.TOP | Graphics.LEFT);
				left += 6;
			}
			if (--life <= 0) {
				GameCore.effectKeys[i] = -1;
			} else {
				// Float the number upwards by five pixels per frame.
				ey -= 5;
				GameCore.effectKeys[i] = (GameCore.effectKeys[i] & -65536) + (ey & 65535);
				GameCore.effectData[i] = (GameCore.effectData[i] & -256) + (life & 255);
			}
		}
	}

	static void clearBuffers() {
		GameCore.assetIndex = null;
		GameCore.animTable = null;
		GameCore.pathTable = null;
		GameCore.enemyTable = null;
		GameCore.objectTable = null;
		GameCore.bonusTable = null;
		GameCore.portraitTable = null;
		GameCore.textChars = null;
		GameCore.weightTable = null;
	}

	static void unloadSprites() {
		if (GameCore.imageCache != null) {
			for (int i = 0; i < GameCore.imageCache.length; ++i) {
				GameCore2.disposeTileSet(GameCore.imageCache[i]);
				GameCore.imageCache[i] = null;
			}
			GameCore.imageCache = null;
		}
		for (int i = 0; i < 14; ++i) {
			Enemy e = (Enemy)GameCore.spriteSlots[2 + i];
			if (e == null) continue;
			e.onUpdate();
			GameCore.spriteSlots[2 + i] = null;
		}
		for (int i = 0; i < 6; ++i) {
			GameCore.cachedBytes[6 + i] = null;
			GameCore.cachedStreams[8 + i] = null;
			GameCore2.disposeTileSet(GameCore.assetImages[8 + i]);
			GameCore.assetImages[8 + i] = null;
		}
		GameCore.spawnFlags = null;
		GameCore.spawnData = null;
		GameCore.spawnX = null;
		GameCore.spawnY = null;
	}

	static void unloadAll() {
		if (GameCore.spriteSlots != null) {
			for (int i = 0; i < GameCore.spriteSlots.length; ++i) {
				if (GameCore.spriteSlots[i] == null) continue;
				GameCore.spriteSlots[i].destroy();
				GameCore.spriteSlots[i] = null;
			}
			GameCore.clearDisplay();
		}
		if (GameCore.imageCache != null) {
			for (int i = 0; i < GameCore.imageCache.length; ++i) {
				GameCore2.disposeTileSet(GameCore.imageCache[i]);
				GameCore.imageCache[i] = null;
			}
			GameCore.imageCache = null;
		}
		GameCore.spriteSlots = null;
		GameCore.assetImages = null;
		GameCore.cachedStreams = null;
		GameCore.slotCounters = null;
		GameCore.slotTimers = null;
		GameCore.menuImages = null;
		GameCore.cachedBytes = null;
		GameCore.slotIdents = null;
	}

	static int getState() {
		return gameState;
	}

	static void advanceState() {
		++gameState;
	}

	static void allocEffects(int n) {
		GameCore.effectKeys = new int[n];
		GameCore.effectData = new int[n];
		for (int i = 0; i < GameCore.effectKeys.length; ++i) {
			GameCore.effectKeys[i] = -1;
		}
		GameCore.effectIndex = 0;
	}

	static void setupSlot(int slot, int assetIndex, int dataIndex, FrameSequence spr, FrameSequence anchor, int kind) {
		GameCore.spriteSlots[slot].kind = kind;
		GameCore.spriteSlots[slot].sheet = GameCore.assetImages[assetIndex];
		GameCore.spriteSlots[slot].regionTable = (byte[])GameCore.cachedStreams[assetIndex];
		GameCore.spriteSlots[slot].data = (byte[])GameCore.cachedBytes[dataIndex];
		if (spr != null) {
			GameCore.spriteSlots[slot].sheet = spr;
		}
		GameCore.spriteSlots[slot].loopMode = 2;
		GameCore.spriteSlots[slot].reset(-65536);
	}

	static void copySlot(int dest, int src, int kind) {
		GameCore.spriteSlots[dest].kind = kind;
		GameCore.spriteSlots[dest].sheet = GameCore.spriteSlots[src].sheet;
		GameCore.spriteSlots[dest].regionTable = GameCore.spriteSlots[src].regionTable;
		GameCore.spriteSlots[dest].data = GameCore.spriteSlots[src].data;
		GameCore.spriteSlots[dest].loopMode = 2;
	}

	static void clearDisplay() {
		int i;
		if (GameCore.assetImages != null) {
			for (i = 0; i < GameCore.assetImages.length; ++i) {
				GameCore2.disposeTileSet(GameCore.assetImages[i]);
				GameCore.assetImages[i] = null;
			}
		}
		if (GameCore.cachedStreams != null) {
			for (i = 0; i < GameCore.cachedStreams.length; ++i) {
				GameCore.cachedStreams[i] = null;
			}
		}
		if (GameCore.slotCounters != null) {
			for (i = 0; i < GameCore.slotCounters.length; ++i) {
				GameCore.slotCounters[i] = 0;
			}
		}
		if (GameCore.slotTimers != null) {
			for (i = 0; i < GameCore.slotTimers.length; ++i) {
				GameCore.slotTimers[i] = 0;
			}
		}
		if (GameCore.menuImages != null) {
			for (i = 0; i < GameCore.menuImages.length; ++i) {
				GameCore2.disposeTileSet(GameCore.menuImages[i]);
				GameCore.menuImages[i] = null;
			}
		}
		if (GameCore.cachedBytes != null) {
			for (i = 0; i < GameCore.cachedBytes.length; ++i) {
				GameCore.cachedBytes[i] = null;
			}
		}
		GameCore.assetCount = 0;
	}

	static void countSpawns() {
		int cnt = 0;
		int offset = 0;
		for (int k = 0; k < TileMapRenderer.collisionCount; ++k) {
			int t = TileMapRenderer.collisionRecords[offset] & 57344;
			if (t == 32768 || t == 49152 && (TileMapRenderer.collisionRecords[offset] & 4096) == 0) {
				++cnt;
			}
			offset += 5;
		}
		GameCore.spawnFlags = new int[cnt];
		GameCore.spawnData = new int[cnt];
		GameCore.spawnX = new short[cnt];
		GameCore.spawnY = new short[cnt];
		for (int k = 0; k < cnt; ++k) {
			GameCore.spawnFlags[k] = 1;
		}
	}

	static void initSlots() {
		GameCore.countSpawns();
		for (int i = 0; i < 14; ++i) {
			GameCore.spriteSlots[2 + i] = new Enemy(2 + i);
		}
		for (int i = 0; i < GameCore.slotIdents.length; ++i) {
			GameCore.slotIdents[i] = -1;
		}
		GameCore.imageCache = new FrameSequence[48];
		for (int i = 0; i < GameCore.imageCache.length; ++i) {
			GameCore.imageCache[i] = null;
		}
		GameCore.slotMap = new byte[31];
		for (int i = 0; i < GameCore.slotMap.length; ++i) {
			GameCore.slotMap[i] = -1;
		}
		scanIndex = 0;
		GameCore.slotUsed = 0;
		selectedItem = -1;
		GameCore.spawnCount = 0;
	}

	static void loadResources() {
		GameCore.assetIndex = TileMapRenderer.readLengthPrefixed(164);
		GameCore.animTable = TileMapRenderer.readLengthPrefixed(167);
		GameCore.pathTable = TileMapRenderer.readLengthPrefixed(168);
		GameCore.enemyTable = TileMapRenderer.readLengthPrefixed(162);
		GameCore.objectTable = TileMapRenderer.readLengthPrefixed(166);
		GameCore.bonusTable = TileMapRenderer.readLengthPrefixed(161);
		GameCore.portraitTable = TileMapRenderer.readLengthPrefixed(163);
	}

	static void runStep() {
		switch (gameState) {
			case 0: {
				GameCore.allocArrays();
				GameCore.loadAssets();
				GameCore.allocEffects(4);
				GameCore.startPlayer();
				break;
			}
			case 1: {
				GameCore.loadRoom();
				GameCore.initSlots();
				break;
			}
			case 2: {
				GameCore.processSprites(false, false, true);
				GameCore.processSprites(false, false, false);
				break;
			}
			case 3: {
				GameCore.slotMap = null;
				GameCore.enterGameplay();
			}
		}
		++gameState;
	}

	static void loadAssets() {
		int v = 0;
		for (int i = 0; i < 6; ++i) {
			GameCore.assetImages[i] = TileMapRenderer.loadSprite(GameCore.assetIndex[v + 0] & 255, GameCore.assetIndex[v + 5]);
			v += 6;
		}
		GameCore.assetImages[6] = TileMapRenderer.loadSprite(67, 0);
		GameCore.assetImages[7] = TileMapRenderer.loadSprite(66, 0);
		GameCore.menuImages[1] = GameCore.assetImages[3];
		GameCore.menuImages[3] = GameCore.assetImages[0];
		GameCore.menuImages[4] = GameCore.assetImages[1];
		GameCore.menuImages[5] = GameCore.assetImages[4];
		GameCore.menuImages[6] = GameCore2.patchTileSet(GameCore.assetImages[4], TileMapRenderer.readPalette(199), -1);
		GameCore.menuImages[7] = GameCore2.patchTileSet(GameCore.assetImages[4], TileMapRenderer.readPalette(200), -1);
		GameCore.menuImages[8] = GameCore2.patchTileSet(GameCore.assetImages[4], TileMapRenderer.readPalette(198), -1);
		v = 0;
		for (int i = 0; i < 6; ++i) {
			GameCore.cachedStreams[i] = TileMapRenderer.readSkipped(GameCore.assetIndex[v + 1] & 255);
			v += 6;
		}
		v = 0;
		for (int i = 0; i < 6; ++i) {
			GameCore.cachedBytes[i] = TileMapRenderer.readBytes(GameCore.assetIndex[v + 2] & 255);
			v += 6;
		}
		TileMapRenderer.uiSprite = new Sprite();
		TileMapRenderer.uiSprite.sheet = GameCore.assetImages[1];
		TileMapRenderer.uiSprite.regionTable = (byte[])GameCore.cachedStreams[1];
		TileMapRenderer.uiSprite.data = (byte[])GameCore.cachedBytes[1];
		GameCore.spriteSlots[0] = new PlayerEntity();
		GameCore.setupSlot(0, 0, 0, null, null, 0);
		GameCore.slotCounters[0] = 0;
		GameCore.slotCounters[1] = 0;
		GameCore.spriteSlots[0].applyParams(GameCore.slotCounters);
	}

	static boolean placeSprite(int slot, int type, int tile, int item, boolean inBounds, int gold, boolean force) {
		boolean loaded = false;
		int resource;
		int cacheBase;
		if (slot != 1 && slot != 2) {
			resource = GameCore.objectTable[type * 5 + 0] & 255;
			cacheBase = 28;
		} else {
			resource = GameCore.enemyTable[type * 16 + 0] & 255;
			cacheBase = 0;
		}
		int loadedIndex = GameCore.slotMap[resource];
		if (loadedIndex == -1 && GameCore.slotUsed < 6) {
			if (slot == 1) {
				GameCore.selectedItem = GameCore.enemyTable[type * 16 + 13];
				if (GameCore.selectedItem != -1) {
					GameCore.selectedItem &= 255;
				}
			}
			GameCore.slotIdents[GameCore.slotUsed] = (byte)resource;
			if (force) {
				GameCore.assetImages[8 + GameCore.slotUsed] = TileMapRenderer.loadSprite(GameCore.assetIndex[resource * 6 + 0] & 255, GameCore.assetIndex[resource * 6 + 5]);
				GameCore.cachedStreams[8 + GameCore.slotUsed] = TileMapRenderer.readSkipped(GameCore.assetIndex[resource * 6 + 1] & 255);
			} else {
				byte dataId = GameCore.assetIndex[resource * 6 + 2];
				GameCore.cachedBytes[6 + GameCore.slotUsed] = dataId == -1 ? null : TileMapRenderer.readBytes(dataId & 255);
			}
			GameCore.slotMap[resource] = (byte)GameCore.slotUsed;
			loadedIndex = GameCore.slotUsed++;
			loaded = true;
		}
		if (force) {
			if (GameCore.imageCache[type + cacheBase] == null) {
				byte key;
				if (slot != 1 && slot != 2) {
					key = GameCore.objectTable[type * 5 + 1];
				} else {
					key = GameCore.enemyTable[type * 16 + 1];
				}
				if (key == -1) {
					GameCore.imageCache[type + cacheBase] = GameCore.assetImages[8 + loadedIndex];
				} else {
					GameCore.imageCache[type + cacheBase] = GameCore2.patchTileSet(GameCore.assetImages[8 + loadedIndex], TileMapRenderer.readPalette(key & 255), -1);
				}
			}
		} else if (inBounds) {
			int health = 0;
			if (slot == 1) {
				health = 5 * (GameCore.enemyTable[type * 16 + 6] & 255);
				GameCore.onEnemyKilled(1, null);
			}
			GameCore.spawnX[GameCore.spawnCount] = (short)tile;
			GameCore.spawnY[GameCore.spawnCount] = (short)item;
			GameCore.spawnFlags[GameCore.spawnCount] = (loadedIndex & 255) << 24 | (slot & 255) << 16 | (type & 255) << 8;
			GameCore.spawnData[GameCore.spawnCount] = health << 16 | (gold & 255) << 8;
			++GameCore.spawnCount;
		}
		return loaded;
	}

	static void processSprites(boolean resume, boolean checkInterval, boolean createEntities) {
		int bitIndex = -1;
		if (!resume) {
			scanIndex = 0;
			slotUsed = 0;
			selectedItem = -1;
			GameCore.spawnCount = 0;
			for (int i = 0; i < GameCore.slotMap.length; ++i) {
				GameCore.slotMap[i] = -1;
			}
		}
		int recordEnd = TileMapRenderer.collisionCount * 5;
		while (scanIndex < recordEnd) {
			int recordType = TileMapRenderer.collisionRecords[scanIndex] & 57344;
			if (recordType != 32768 && (recordType != 49152 || (TileMapRenderer.collisionRecords[scanIndex] & 4096) != 0)) {
				scanIndex += 5;
				continue;
			}
			int skip = 0;
			int kind;
			int type;
			if (recordType == 32768) {
				kind = 1;
				short v = TileMapRenderer.collisionRecords[scanIndex];
				type = (v & 1984) >> 6;
				if (type == 19) {
					skip = 1;
				} else {
					if ((GameCore.enemyStats[type * 3 + 2] & 1) == 0 && !checkInterval) {
						kind = 1;
					} else {
						kind = 2;
					}
					bitIndex = GameCore.enemyFlagIndex((GameCore.saveData[27] & 255) - 71, v & 63);
					if ((GameCore.enemyStats[type * 3 + 2] & 2) != 0) {
						GameCore.stateFlags |= 2048;
					}
					if (TileMapRenderer.getBit(GameCore.saveData, bitIndex, 0, 1, GameCore.flagsOffset)) {
						if ((GameCore.stateFlags & 2048) != 0) {
							GameCore.stateFlags |= 4096;
						}
						skip = 1;
					}
				}
			} else {
				kind = 3;
				short v = TileMapRenderer.collisionRecords[scanIndex];
				type = (v & 1984) >> 6;
				if ((GameCore.objectFlags[type] & 16384) != 0) {
					skip = 1;
				}
				bitIndex = GameCore.objectFlagIndex((GameCore.saveData[27] & 255) - 71, v & 63);
				if (TileMapRenderer.getBit(GameCore.saveData, bitIndex, 0, 1, 31)) {
					skip = 1;
				}
			}
			if (skip != 0) {
				scanIndex += 5;
				continue;
			}
			++scanIndex;
			short left = TileMapRenderer.collisionRecords[scanIndex++];
			short top = TileMapRenderer.collisionRecords[scanIndex++];
			int centerX = left + TileMapRenderer.collisionRecords[scanIndex++];
			int bottom = TileMapRenderer.collisionRecords[scanIndex++];
			int x = centerX >> 1;
			--bottom;
			if (GameCore.placeSprite(kind, type, x, bottom, true, bitIndex, createEntities) && resume) {
				--gameState;
				break;
			}
			if (selectedItem == -1) continue;
			if (GameCore.placeSprite(1, selectedItem, 0, 0, false, bitIndex, createEntities) && resume) {
				selectedItem = -1;
				--gameState;
				break;
			}
			selectedItem = -1;
		}
	}

	static void clearEffects() {
		GameCore.effectIndex = 0;
		for (int i = 0; i < GameCore.effectKeys.length; ++i) {
			GameCore.effectKeys[i] = -1;
		}
	}

	static void setState(int newState) {
		gameState = newState;
	}

	static int checksum(int start, int length) {
		int sum = 0;
		for (int i = start; i < start + length; ++i) {
			sum += GameCore.saveBuffer[i];
		}
		return sum;
	}

	static void clearData() {
		GameCore.managerData = null;
		GameCore.saveData = null;
		GameCore.saveBuffer = null;
	}

	static int enemyFlagIndex(int pageIndex, int value) {
		GameCore2.setBitBuffer(GameCore.managerData);
		GameCore2.bitPosition = 6 + GameCore.pageCount * 2 + pageIndex * 2 << 3;
		return value + GameCore2.readBits(16);
	}

	static int objectFlagIndex(int pageIndex, int value) {
		GameCore2.setBitBuffer(GameCore.managerData);
		GameCore2.bitPosition = 6 + pageIndex * 2 << 3;
		return value + GameCore2.readBits(16);
	}

	static void loadSaveData() {
		GameCore.optionFlag = 1;
		ByteSource in = TileMapRenderer.openResource(21);
		if (in != null) {
			GameCore.managerData = GameCore2.readBytes(in, GameCore2.sizeOf(in));
			in.data = null;
			GameCore2.setBitBuffer(GameCore.managerData);
			GameCore.pageCount = GameCore2.readBits(8);
			GameCore.cellCount = GameCore2.readBits(8);
			GameCore.itemBits = GameCore2.readBits(16);
			GameCore.itemCount = GameCore2.readBits(16);
			GameCore.bitsPerCell = 3;
		}
		GameCore.saveSize = 31 + (1 * GameCore.itemBits + 7 >> 3);
		GameCore.settingsOffset = GameCore.saveSize;
		GameCore.saveSize += 1 * GameCore.cellCount + 7 >> 3;
		GameCore.flagsOffset = GameCore.saveSize;
		GameCore.saveSize += 1 * GameCore.itemCount + 7 >> 3;
		GameCore.stageOffset = GameCore.saveSize;
		GameCore.saveSize += 2 * GameCore.bitsPerCell + 7 >> 3;
		GameCore.pageOffset = GameCore.saveSize;
		GameCore.saveSize += 1 * GameCore.pageCount + 7 >> 3;
		GameCore.saveLength = 3 * GameCore.saveSize;
		GameCore.saveBuffer = new byte[GameCore.saveLength + 8];
		GameCore.saveData = new byte[GameCore.saveSize];
		GameCore.initSaveDefaults();
	}

	static boolean hasSaveFlag(int code) {
		GameCore2.setBitBuffer(GameCore.managerData);
		GameCore2.bitPosition = (6 + GameCore.pageCount * 4 << 3) + (code - 117);
		return GameCore2.readBits(1) != 0;
	}

	// Header: three magic bytes, the option byte and a checksum over the three save slots.
	static boolean validateSave() {
		GameCore2.setBitBuffer(GameCore.saveBuffer);
		GameCore2.bitPosition = 0;
		byte v = (byte)GameCore2.readBits(8);
		byte w = (byte)GameCore2.readBits(8);
		byte u = (byte)GameCore2.readBits(8);
		GameCore.optionFlag = GameCore2.readBits(8);
		int sum = (GameCore2.readBits(16) << 16) + GameCore2.readBits(16);
		if (v == 6 && w == 2 && u == -126) {
			return GameCore.checksum(8, GameCore.saveLength) == sum;
		}
		return false;
	}

	static int readSaveBits(int slot, int bitOffset, int bits) {
		GameCore2.setBitBuffer(GameCore.saveBuffer);
		GameCore2.bitPosition = 8 + slot * GameCore.saveSize + bitOffset << 3;
		return GameCore2.readBits(bits);
	}

	static void loadSaveBuffer() {
		GameCore2.loadSaveRecord(GameCore.saveBuffer);
	}

	static void readSaveSlot(int slot, int direction) {
		GameCore2.setBitBuffer(GameCore.saveBuffer);
		GameCore2.bitPosition = 8 + slot * GameCore.saveSize << 3;
		if (direction == 0) {
			int i = 0;
			while (i < GameCore.saveSize) {
				GameCore.saveData[i] = (byte)GameCore2.readBits(8);
				++i;
			}
		} else if (direction == 1) {
			int i = 0;
			while (i < GameCore.saveSize) {
				GameCore2.writeBits(GameCore.saveData[i] & 255, 8);
				++i;
			}
		}
	}

	static void writeSaveBits(int slot, int bitOffset, int value, int bits) {
		GameCore2.setBitBuffer(GameCore.saveBuffer);
		GameCore2.bitPosition = 8 + slot * GameCore.saveSize + bitOffset << 3;
		GameCore2.writeBits(value, bits);
	}

	static void writeSave() {
		GameCore2.setBitBuffer(GameCore.saveBuffer);
		GameCore2.bitPosition = 0;
		GameCore2.writeBits(6, 8);
		GameCore2.writeBits(2, 8);
		GameCore2.writeBits(-126, 8);
		GameCore2.writeBits(GameCore.optionFlag, 8);
		int t = GameCore.checksum(8, GameCore.saveLength);
		GameCore2.writeBits(t >> 16, 16);
		GameCore2.writeBits(t & 65535, 16);
		GameCore2.saveSaveRecord(GameCore.saveBuffer);
	}

	static void saveGame() {
		GameCore.saveData[29] = (byte)GameCanvas.buyCount;
		GameCore.saveData[30] = (byte)GameCanvas.multiplier;
		GameCore.loadSaveBuffer();
		GameCore.readSaveSlot(GameCore.savedSlot, 1);
		GameCore.writeSave();
	}

	public static void onAppStart() {
	}

	public static boolean isMusicLooping() {
		return GameCore2.loopMusic;
	}

	public static int getDefaultMode() {
		return 0;
	}

	public static int getMaxVersion() {
		return 1;
	}

	static void updateMusic() {
		if ((musicDirty & 1) == 0 || GameCore.pendingMusic == NO_MUSIC || GameCore2.loopMusic && GameCore.pendingMusic == currentMusic) {
			return;
		}
		musicDirty &= -2;
		currentMusic = GameCore.pendingMusic;
		GameCore2.stopMusic();
		StringBuffer name = new StringBuffer(4).append(MUSIC_PREFIX).append(currentMusic);
		GameCore2.playMusic(GameCanvas.midlet, name.toString());
		System.gc();
	}

	public static void setMusicFlags(int flags) {
		GameCore2.loopMusic = (flags & 2) != 0;
		if ((flags & 4) != 0) {
			currentMusic = NO_MUSIC;
		}
	}

	static boolean requestMusic(int music, int flags) {
		if (music != NO_MUSIC) {
			pendingMusic = music;
			musicDirty |= 1;
			GameCore2.loopMusic = (flags & 2) != 0;
			if ((flags & 4) != 0) {
				currentMusic = NO_MUSIC;
			}
			return true;
		}
		return false;
	}

	public static void onEvent(int code) {
	}

	static void cancelMusic() {
		GameCore2.stopMusic();
		GameCore2.loopMusic = false;
		currentMusic = NO_MUSIC;
		pendingMusic = NO_MUSIC;
		musicDirty &= -2;
	}
}
