/*
 * Drives one sprite slot as an enemy, a pushable or static object, or a short-lived effect or
 * projectile on the tile map. Map coordinates are fixed-point with 8 fractional bits, so pixel
 * values are shifted by 8 throughout. applyParams and placeAt set up an enemy or object from the
 * GameCore tables, while initFromType turns the slot into an effect or projectile. update runs
 * once per frame and dispatches on mode: wander (1) and patrol (2) pick tiles through
 * chooseDirection, tryAttack starts modes 4 to 6, and modes 5 and 6 call shoot or wanderStep when
 * their animation reaches its frame limit. takeDamage feeds the hit (3), death-sequence (13) and
 * kill paths, and render draws an optional marker under the sprite.
 */
import javax.microedition.lcdui.Graphics;

class Enemy extends Sprite implements Renderable
{
	static final byte DIR_NONE = 0;
	static final int MODE_CHASE = 1;
	static final byte DIR_UP = 1;
	static final byte ANIM_GUARD = 5;
	static final byte ANIM_HURT = 9;
	static final byte DIR_DOWN = 2;
	static final int MODE_PATROL = 2;
	static final int MODE_FLEE = 3;
	static final byte ANIM_DEATH_B = 13;
	static final byte ANIM_WARP = 14;
	static final byte ANIM_DEATH = 15;
	static final byte ANIM_ATTACK_A = 6;
	static final byte ANIM_ATTACK_B = 7;

	static final byte ANIM_WALK_UP = 4;
	static final byte ANIM_WALK_DOWN = 3;
	static final byte ANIM_WALK_LEFT = 8;
	static final byte ANIM_WALK_RIGHT = 10;

	static final byte ANIM_STAGGER = 12;

	static final byte ANIM_CHARGE = 11;
	static final int FLAG_VISIBLE = 0x01;
	static final int FLAG_MOVING = 0x0020;
	static final int FLAG_FACING = 0x40;
	static final int FLAG_SHIELD = 0x80;
	static final int FLAG_BLOCKED = 0x0200;
	static final int FLAG_ALERT = 0x0100;

	static final int FLAG_STUNNED = 0x0400;
	static final int FLAG_PAUSED = 0x0800;
	static final int FLAG_SPECIAL_HIGH = 0x2000;
	static final int FLAG_FROZEN = 0x1000;
	
	/**
	 * Only initFromType sets this, for types 10 and 11.
	 */
	int targetX;

	/**
	 * Fixed-point distance left in the current patrol tile step. chooseDirection sets it to one
	 * tile height, and update subtracts timer from it each frame.
	 */
	int snapRange;
	/**
	 * Row number into enemyTable (16 bytes per row), enemyStats (3 per row) or objectTable (5 per
	 * row), depending on kind.
	 */
	int objectIndex;
	/**
	 * Offset of this sprite's animTable block. updateSprite adds 0, 4, 8, 12 or 16 by mode plus
	 * the facing. It is -1 for kind 2.
	 */
	int animBase;
	/**
	 * Counted down once per kind-1 update and clamped at 0. For example, enemyTable byte 7 = 4
	 * gives 18 * 4 = 72 frames.
	 */
	int cooldown; //frames before the enemy may attack again

	int unusedSlot;

	/**
	 * Per-frame displacement during knockback and mode 12 slides, but the destination point in
	 * mode 14.
	 */
	int velocityX;
	int velocityY;
	
	int typeIndex;
	/**
	 * A value of -1 makes takeDamage return false without effect.
	 */
	int maxHealth;
	
	/**
	 * Bit set loaded from enemyStats or objectFlags. Its bits select the attacks, knockback,
	 * patrol, marker drawing and death style used below.
	 */
	int behaviorFlags;
	/**
	 * animTable offset of four mirror values, one per facing.
	 */
	int paletteBase;
	/**
	 * Frames left in a mode 12 slide. In patrol it counts the tiles left before the enemy drops
	 * back to wander mode.
	 */
	int slideSteps;

	int lastTarget;
	int direction;
	/**
	 * Index into slotIdents found by placeAt, or -1. render uses it to pick assetImages[8 +
	 * frameIndex].
	 */
	int frameIndex;

	/**
	 * For type 6, the low byte picks the bonusTable entry shown.
	 */
	int imageIndex;
	/**
	 * Draw order. Usually the screen Y of mapY, recomputed after every move; fixed at 1028 in mode
	 * 10 or when initFromType is given an explicit drawOrder.
	 */
	int drawFlags;
	/**
	 * Frames counted for the hit flag 2048 and for the mode 13 death sequence. phaseLimit ends
	 * mode 13 and is the blink threshold in mode 9.
	 */
	int phaseCounter;
	int phaseLimit;


	static final int FLAG_NONE = 0x00;

	/**
	 * Everything else is filled in later by applyParams or initFromType.
	 */
	Enemy(int slot)
	{
		this.slot = slot;
	}

	/**
	 * Packs up to three attack codes, one per byte, then picks one with seed % optionCount. For
	 * example, with masks 48 and 512 both passing, options = 0x102 and optionCount = 2; seed 7
	 * gives 7 % 2 = 1, shift 8, code 1, so mode 4. An attack starts only if its animTable row has
	 * a record for the current direction. On success the sprite is redrawn and cooldown is reset.
	 */
	public boolean tryAttack(int seed)
	{
		boolean started = false;
		int optionCount = 0;
		int shift = 0;
		int options = 0;
		boolean freeSlot = GameCore.hasFreeSlot();
		// Code 2 leads to mode 6 (wanderStep spawning). It needs fewer than 3 active sprites and a
		// free slot.
		if((this.behaviorFlags & 48) != 0 && GameCore.countActiveSprites() < 3 && freeSlot)
		{
			options = 2 << (shift);
			shift += 8;
			++optionCount;
		}
		// Code 3 leads to mode 5 (shoot). It is allowed only while no kind 10 or 11 projectile is
		// present.
		if((this.behaviorFlags & 448) != 0 && GameCore.countSpritesOfKind(10) == 0 && GameCore.countSpritesOfKind(11) == 0 && freeSlot)
		{
			options |= 3 << (shift);
			shift += 8;
			++optionCount;
		}
		if((this.behaviorFlags & 512) != 0)
		{
			options |= 1 << (shift);
			++optionCount;
		}

		if(optionCount > 0)
		{
			// seed is assumed non-negative; update passes a value in 0..255.
			switch(options >> ((seed % optionCount) << 3) & 255)
			{
				case 1:
					if(GameCore.animTable[this.animBase + 12 + this.direction] != -1)
					{
						this.mode = 4;
						started = true;
					}
					break;
				case 2:
					if(GameCore.animTable[this.animBase + 16 + this.direction] != -1)
					{
						this.mode = 6;
						started = true;
					}
					break;
				case 3:
					if(GameCore.animTable[this.animBase + 16 + this.direction] != -1)
					{
						this.mode = 5;
						started = true;
					}
			}
		}
		if(started)
		{
			this.updateSprite();
			this.cooldown = 18 * (GameCore.enemyTable[this.objectIndex * 16 + 7] & 255);
		}
		return started;
	}

	/**
	 * Clearing bit 0x10 makes update and render skip this sprite until it is set up again.
	 * setExtFlags is passed mask 0x1f and value 0.
	 */
	public void deactivate()
	{
		this.stateFlags &= ~0x10;
		this.mode = 0;
		setExtFlags(this,0x1f,0);
	}

	/**
	 * Spawns more sprites of this objectIndex at the launch point from enemyTable bytes 14 and 15,
	 * mirrored with the sprite. It stops when spawn returns -1, when the active count reaches 3,
	 * or after one spawn if behavior bit 16 is set. For example, with 1 active sprite, two spawns
	 * are made. The cooldown resets even if nothing spawned.
	 */
	public void wanderStep(int seed)
	{
		int activeCount = GameCore.countActiveSprites();
		if (activeCount < 3)
		{
			int x = GameCore.enemyTable[this.objectIndex * 16 + 14];
			int y = GameCore.enemyTable[this.objectIndex * 16 + 15];

			if((this.mirrorFlags & 2) != 0)
			{
				x = -x;
			}

			if((this.mirrorFlags & 1) != 0)
			{
				y = -y;
			}

			// The offsets are in pixels and are shifted into fixed-point before being added to the
			// map position.
			x = this.mapX + ((x + this.offsetX) << 8);
			y = this.mapY + ((y + this.offsetY) << 8);
			for (int attempt = 0; attempt < 3; ++attempt)
			{
				int spawned = GameCore.spawn(x, y, 1, this.objectIndex, -1, 0, 1);
				if (spawned == -1)
				{
					break;
				}
				if (++activeCount >= 3)
				{
					break;
				}
				if ((this.behaviorFlags & 16) != 0)
				{
					break;
				}
			}
		}
		this.cooldown = 18 * (GameCore.enemyTable[this.objectIndex * 16 + 7] & 255);
	}

	public int contactDamage(int defense)
	{
		// Kinds 10 and 11 are projectiles that are used up on contact.
		if (this.kind == 10 || this.kind == 11)
		{
			this.deactivate();
			this.extra = 0;
			GameCore.damageFlags = 0;
			// Returns bits 8 to 15 of targetX. With an initFromType param of 0x0A0302, targetX is
			// 0x0A03, so the speed is 3 and the damage is 10.
			return targetX >> 8 & 255;
		}
		else
		{
			// Other kinds compute damage from enemyTable byte 6, enemyStats column 1, the target's
			// defense and behavior bit 2.
			return GameCore.computeDamage(GameCore.enemyTable[this.objectIndex * 16 + 6] & 255, GameCore.enemyStats[this.objectIndex * 3 + 1], defense, -1, (this.behaviorFlags & 2) != 0);
		}
	}

	public int getDefense()
	{
		return GameCore.enemyStats[this.objectIndex * 3 + 0];
	}

	public int getElement()
	{
		return GameCore.enemyTable[this.objectIndex * 16 + 5] & 255;
	}

	/**
	 * Returns 0 up, 1 right, 2 down, 3 left, by the larger axis difference; ties go horizontal.
	 * For example, dx = -512 and dy = 256 give 1.
	 */
	public int directionTo(int x, int y)
	{
		int dx = this.mapX - x;
		int dy = this.mapY - y;
		if(Math.abs(dx) < Math.abs(dy))
		{
			if(dy > 0)
			{

				return 0;
			}
			return 2;
		}
		else
		{
			if(dx > 0)
			{
				return 3;
			}

			return 1;
		}
	}

	/**
	 * Returns the center of the tile containing value, in fixed-point, using layerInfo[6] as the
	 * tile width. For example, with tile 16 and value 10880 (42.5 px): 42 / 16 = 2, 2 * 16 + 8 =
	 * 40, so the result is 10240.
	 */
	public int snapToTileX(int value)
	{
		int tileSize = TileMapRenderer.layerInfo[6];
		return ((value >> 8) / tileSize * tileSize + (tileSize >> 1)) << 8;
	}

	public int snapToTileY(int value)
	{
		int tileSize = TileMapRenderer.layerInfo[7];
		return ((value >> 8) / tileSize * tileSize + (tileSize >> 1)) << 8;
	}
	
	/**
	 * Returns false only for a sprite with maxHealth -1. While flag 0x800 is set, the hit is
	 * swallowed but true is returned. Health is clamped to 0..maxHealth, so negative damage heals
	 * up to the maximum.
	 */
	public boolean takeDamage(int sourceX, int sourceY, int damage, boolean knockback, int effectType)
	{
		if(this.maxHealth == -1)
		{
			return false;
		}
		if((this.stateFlags & FLAG_PAUSED) != 0)
		{
			return true;
		}

		// The hit point is the sprite's offset, flipped horizontally only when mirrored.
		int hitX = this.offsetX << 8;
		int hitY = this.offsetY << 8;

		if((this.mirrorFlags & 2) != 0)
		{
			hitX = -hitX;
		}


		int effectFlags = 1027;
		GameCore.spawn(this.mapX + hitX, this.mapY + hitY, 4, -1, effectFlags, this.mirrorFlags, -1);
		GameCore.addEffect(damage, this.mapX + hitX >> 8, this.mapY + hitY >> 8, effectType, this.width >> 1, this.height >> 1);
		this.health -= damage;
		if(this.health < 0)
		{
			this.health = 0;
		}
		else if(this.health > this.maxHealth)
		{
			this.health = this.maxHealth;
		}

		if(this.health <= 0)
		{
			// For example, maxHealth 20 grants 60 experience.
			GameCore.player.gainExperience(this.maxHealth * 3);

			// 262146 is 0x40002. Either bit gives the long mode 13 death instead of an immediate
			// kill, and sets player flag 2 until update ends the sequence.
			if((this.behaviorFlags & 262146) != 0)
			{
				GameCore.stateFlags |= 512;
				if((this.behaviorFlags & 2) != 0)
				{
					// Bit 2 also kills every other active kind 1, 10 or 11 sprite in slots 2 to
					// 15.
					for(int slot = 0; slot < 14; ++slot)
					{
						Enemy other;
						if((other = (Enemy)GameCore.spriteSlots[2 + slot]) != this && (other.stateFlags & 0x10) != 0 && (other.kind == 1 || other.kind == 10 || other.kind == 11))
						{
							GameCore.onEnemyKilled(-1, null);
							other.kill(true, false);
						}
					}
				}

				GameCore.player.stateFlags |= 2;

				this.setExtFlags(this,0x1f,0);
				this.mode = ANIM_DEATH_B;
				this.phaseCounter = 0;
				this.extra = 0;
				this.phaseLimit = 36; //max countdown
				// 2052 includes 0x800, so further hits are ignored. update never clears 0x800
				// while the mode is 13.
				this.stateFlags |= 2052;
				GameCore.requestMusic(11, 0);
			}
			else
			{
				GameCore.onEnemyKilled(-1, this);
				this.kill(true, true);
			}
		}
		else
		{
			if(GameCore.animTable[this.animBase + 8 + this.facing] != -1)
			{
				this.mode = 3;
				this.updateSprite();
			}

			// update clears this after two frames (the counter goes 1, then 2), so hits in between
			// are ignored.
			this.stateFlags |= 2048;

			this.phaseCounter = 0;

			if(knockback)
			{
				// Knockback happens only with behavior bit 8 and when no knockback is running. It
				// pushes 15 px per frame in the player's facing direction, which applyVelocity
				// then decays.
				if((this.behaviorFlags & 8) != 0)
				{
					if((this.stateFlags & 32) == 0)
					{
						this.stateFlags |= 0x0020;
						this.velocityY = 0;
						this.velocityX = 0;
						if(GameCore.player.facing == 0)
						{
							this.velocityY = -3840;
						}
						else if(GameCore.player.facing == 2)
						{
							this.velocityY = 3840;
						}
						else if(GameCore.player.facing == 3)
						{
							this.velocityX = -3840;
						}
						else if(GameCore.player.facing == 1)
						{
							this.velocityX = 3840;
						}
					}
				}
			}

		}
		return true;
	}

	/**
	 * Turns this slot into an effect or projectile. Types 4, 7 and 9 play one animation (modes 7,
	 * 8, 11), types 6 and 12 blink then vanish (mode 9), and types 10 and 11 fly to a point (mode
	 * 14). stateFlags 17 includes the active bit 0x10.
	 */
	public void initFromType(int type, int x, int y, int drawOrder, int param, int variant)
	{
		this.mapX = x;
		this.mapY = y;
		int imageId = -1;
		int record = 0;
		int entry = -1;
		this.typeIndex = -1;
		int mirror = 0;

		this.stateFlags = 17;
		this.behaviorFlags = FLAG_NONE;

		int assetSlot;
		int dataSlot;
		int extFlag;

		switch(type)
		{
			case 4:
				assetSlot = dataSlot = 2;
				imageId = param;
				this.mode = 7;
				record = 6;
				extFlag = 0;
				mirror = variant;
				break;
			case 6:
				imageIndex = param;
				assetSlot = dataSlot = 1;
				imageId = 4;
				this.mode = 9;
				this.extra = 162;
				// The sprite lives 162 frames and blinks once extra drops below 54, that is,
				// during the last 54 frames.
				this.phaseLimit = 54;
				record = 0;
				entry = GameCore.bonusTable[16 + (imageIndex & 255)] & 255;
				extFlag = 4;
				break;
			case 7:
				assetSlot = dataSlot = 2;
				imageId = param;
				this.mode = 8;
				record = 10;
				extFlag = 0;
				break;
			case 9:
				assetSlot = dataSlot = 1;
				imageId = 4;
				this.mode = 11;
				record = 8;
				extFlag = 0;
				break;
			case 10:
			case 11:
				assetSlot = dataSlot = 5;
				this.mode = 14; //ANIM_WARP
				// The low byte of targetX is the mode 14 speed in whole pixels, and contactDamage
				// returns the next byte.
				this.targetX = (param >> 8);
				this.animBase = 92 + (param & 255) * 4; //table row offset
				this.paletteBase = 8;
				this.stateFlags |= FLAG_FROZEN;
				// Type 11 aims at the player's position at spawn time.
				if(type == 11)
				{
					this.velocityX = GameCore.player.mapX;
					this.velocityY = GameCore.player.mapY;
				}
				else
				{
					// Type 10 aims at a point offset by the signed high and low 16-bit halves of
					// variant, times 192 px. For example, variant 0x0001FFFF aims 192 px right and
					// 192 px up, and directionTo gives 1 because the axes tie.
					this.velocityX = this.mapX + ((short)(variant >> 16) * 192 << 8);
					this.velocityY = this.mapY + ((short)(variant & 65535) * 192 << 8);
				}
				this.direction = directionTo(this.velocityX, this.velocityY);
				extFlag = 2;
				break;
			case 12:
				assetSlot = dataSlot = 1;
				imageId = 4;
				this.mode = 9;
				record = param; //frameset
				extFlag = 0;
				this.extra = 18;
				// phaseLimit is above extra, so a type 12 sprite blinks for its whole life.
				this.phaseLimit = this.extra + 1;
				break;
			default:
				assetSlot = dataSlot = 3;
				imageId = 1;
				this.mode = 8;
				record = 0;
				extFlag = 0;
				break;
		}

		GameCore.setupSlot(this.slot, assetSlot, dataSlot, imageId == -1 ? null : GameCore.menuImages[imageId], null, type);

		this.posX = TileMapRenderer.toScreenXFixed(0, this.mapX);
		this.posY = TileMapRenderer.toScreenYFixed(0, this.mapY);

		this.flags &= ~FLAG_COPY;

		this.setExtFlags(this,31,extFlag);

		this.reset(-65536);

		// Frozen sprites take their record from animTable through updateSprite. The others select
		// a fixed record and optional entry.
		if((this.stateFlags & FLAG_FROZEN) != 0)
		{
			this.updateSprite();
		}
		else
		{
			this.setLayerAndMirror((byte)0,(byte)mirror);
			this.stateFlags &= ~0x4;
			this.selectRecord(record);
			if(entry != -1)
			{
				this.setEntry(entry);
				this.stateFlags |= 0x4;
			}
		}
		// A drawOrder of -1 means the order follows the screen Y.
		if(drawOrder == -1)
		{
			drawFlags = TileMapRenderer.toScreenY(0, mapY >> 8) ;
		} else {
			drawFlags = drawOrder;
		}
	}

	/**
	 * Returns to the idle behavior. Kinds 2 and 3 show their static assetIndex record, and may
	 * mark their tile solid when extFlags bit 16 is set. Kind 1 either patrols (behavior bit 4)
	 * from a tile center or wanders in mode 1 for a random count of frames.
	 */
	public void chooseNextAction()
	{
		this.extra = 0;
		this.mode = 0;
		this.stateFlags &= ~0x0020;
		if(this.kind == 3 || this.kind == 2)
		{
			byte record;
			if((record = GameCore.assetIndex[this.typeIndex * 6 + 4]) != -1)
			{
				if((this.extFlags & 16) != 0)
				{
					TileMapRenderer.setCollisionAt(0, this.snapToTileX(this.mapX), this.snapToTileY(this.mapY), (byte)1);
				}

				this.stateFlags &= ~0x4;
				this.setLayerAndMirror((byte) (1 << this.facing), GameCore.animTable[this.paletteBase + this.facing]);

				this.selectRecord(record & 255);
			}
		} else if(this.kind == 1)
		{
			if((this.behaviorFlags & 4) != 0)
			{
				this.mapX = this.snapToTileX(this.mapX);
				this.mapY = this.snapToTileY(this.mapY);
				this.mode = 2;
				// Patrol speed is enemyTable byte 4 minus 1, in pixels per frame; timer drives x
				// and repeatCount drives y. For example, byte 4 = 3 gives 512, or 768 once the
				// enemy is alerted (0x40).
				this.timer = this.repeatCount = ((GameCore.enemyTable[this.objectIndex * 16 + 4] & 255) - 1) << 8; //patrol speed
				if((this.stateFlags & 0x0040) != 0)
				{
					this.timer += 256;
					this.repeatCount += 256;
				}

				int seed = GameCore2.random.nextInt() & 255;
				// The seed picks one of four 4-entry rows of pathTable.
				this.chooseDirection((seed % 4) * 4, seed, this.direction);
			}
			else
			{
				this.mode = 1;
				this.extra = TileMapRenderer.randomRange(8, 16);
				this.slideSteps = TileMapRenderer.randomRange(2, 12);
			}
			this.updateSprite();
		}
		this.posX = TileMapRenderer.toScreenXFixed(0, this.mapX);
		this.posY = TileMapRenderer.toScreenYFixed(0, this.mapY);
	}

	/**
	 * A sprite with FLAG_STUNNED keeps its slot and spawns no effect. The saved flags are checked
	 * because initFromType resets stateFlags.
	 */
	public void kill(boolean showDeath, boolean withEffect)
	{
		int previousFlags = this.stateFlags;
		if((previousFlags & FLAG_STUNNED) == 0)
		{
			GameCore.releaseSlot(this);
		}

		// Removes the solid tile that chooseNextAction placed for extFlags bit 16.
		if((this.extFlags & 16) != 0)
		{
			TileMapRenderer.setCollisionAt(0, this.snapToTileX(this.mapX), this.snapToTileY(this.mapY), (byte)0);
		}

		if(showDeath)
		{
			// Becomes a type 7 effect in place, drawn at order 1028.
			this.initFromType(7, this.mapX, this.mapY, 1028, -1, 0);
		}
		else
		{
			this.deactivate();
		}

		if(withEffect && (previousFlags & FLAG_STUNNED) == 0)
		{
			GameCore.spawn(this.mapX, this.mapY, 6, -1, -1, 0, -1);
		}

	}

	/**
	 * Picks the next patrol direction from the blocked-neighbor mask. Unalerted sprites try the
	 * four pathTable entries of row tableOffset, rotated by one when seed % 6 == 0. Alerted
	 * sprites head for the player's tile center. If nothing is free, or the player is within one
	 * tile, the sprite faces fallback and wanders in mode 1 for 10, 15 or 20 frames.
	 */
	public void chooseDirection(int tableOffset, int seed, int fallback)
	{
		byte chosen = -1;
		int blocked = TileMapRenderer.neighborMask(0, this.mapX, this.mapY, false);
		this.stateFlags &= ~0x0080;
		// One tile height, used as the step length for both axes.
		this.snapRange = TileMapRenderer.layerInfo[7] << 8;
		if((this.stateFlags & 0x0040) == 0)
		{
			int rotation = 0;
			if(seed % 6 == 0)
			{
				rotation = 1;
			}
			byte first = GameCore.pathTable[tableOffset + rotation % 4];
			byte second = GameCore.pathTable[tableOffset + (rotation + 1) % 4];
			byte third = GameCore.pathTable[tableOffset + (rotation + 2) % 4];
			byte fourth = GameCore.pathTable[tableOffset + (rotation + 3) % 4];
			if((blocked & 1 << first) == 0)
			{
				chosen = first;
			}
			else if((blocked & 1 << second) == 0)
			{
				chosen = second;
			}
			else if((blocked & 1 << third) == 0)
			{
				chosen = third;
			}
			else if((blocked & 1 << fourth) == 0)
			{
				chosen = fourth;
			}
		}
		else
		{
			int playerTileX = (GameCore.player.mapX >> 8) / TileMapRenderer.layerInfo[6] * TileMapRenderer.layerInfo[6] + (TileMapRenderer.layerInfo[6] >> 1) << 8;
			int playerTileY = (GameCore.player.mapY >> 8) / TileMapRenderer.layerInfo[7] * TileMapRenderer.layerInfo[7] + (TileMapRenderer.layerInfo[7] >> 1) << 8;
			int distX = Math.abs(this.mapX - playerTileX);
			int distY = Math.abs(this.mapY - playerTileY);
			if(distX < this.snapRange && distY < this.snapRange)
			{
				chosen = -1;
			}
			else
			{
				int firstChoice;
				int secondChoice;
				int thirdChoice;
				int lastChoice;
				// The horizontal axis is tried first only when it is the longer one and the seed
				// is even. For example, an enemy up-left of the player tries right, down, up, then
				// left.
				if(distX > distY && (seed & 1) == 0)
				{
					if(this.mapY < GameCore.player.mapY)
					{
						secondChoice = 2;
						thirdChoice = 0;
					}
					else
					{
						secondChoice = 0;
						thirdChoice = 2;
					}
					if(this.mapX < GameCore.player.mapX)
					{
						firstChoice = 1;
						lastChoice = 3;
					}
					else
					{
						firstChoice = 3;
						lastChoice = 1;
					}
				}
				else
				{
					if(this.mapX < GameCore.player.mapX)
					{
						secondChoice = 1;
						thirdChoice = 3;
					}
					else
					{
						secondChoice = 3;
						thirdChoice = 1;
					}
					if(this.mapY < GameCore.player.mapY)
					{
						firstChoice = 2;
						lastChoice = 0;
					}
					else
					{
						firstChoice = 0;
						lastChoice = 2;
					}
				}
				if((blocked & 1 << firstChoice) == 0)
				{
					chosen = (byte) firstChoice;
				}
				else if((blocked & 1 << secondChoice) == 0)
				{
					chosen = (byte) secondChoice;
				}
				else if((blocked & 1 << thirdChoice) == 0)
				{
					chosen = (byte) thirdChoice;
				}
				else if((blocked & 1 << lastChoice) == 0)
				{
					chosen = (byte) lastChoice;
				}
			}
		}
		if(chosen == -1)
		{
			this.stateFlags |= 0x0080;
			this.snapRange = 0;
			this.facing = fallback;

			this.mode = 1;
			this.extra = 10 + 5 * (seed % 3);
		}
		else
		{
			this.direction = chosen;
			// priority holds the direction as a bit (1 up, 2 right, 4 down, 8 left) for the patrol
			// step in update.
			this.priority = (byte) (1 << chosen);
		}
	}

	/**
	 * Pushes the object one tile in pushDirection over four mode 12 frames, only if it is not
	 * already sliding and the target tile has no collision. The collision marker moves to the
	 * target tile at once. For example, a 16 px tile gives 4096, quartered to 1024 per frame.
	 */
	public boolean startSlide(int pushDirection)
	{
		if(this.mode != 12)
		{
			this.velocityY = 0;
			this.velocityX = 0;
			if(pushDirection == 0)
			{
				this.velocityY = -(TileMapRenderer.layerInfo[7] << 8);
			}
			else if(pushDirection == 2)
			{
				this.velocityY = TileMapRenderer.layerInfo[7] << 8;
			}
			else if(pushDirection == 3)
			{
				this.velocityX = -(TileMapRenderer.layerInfo[6] << 8);
			}
			else if(pushDirection == 1)
			{
				this.velocityX = TileMapRenderer.layerInfo[6] << 8;
			}
			if(TileMapRenderer.getCollisionAt(0,this.mapX + this.velocityX, this.mapY + this.velocityY) == 0)
			{
				int tileX = this.snapToTileX(this.mapX);
				int tileY = this.snapToTileY(this.mapY);
				TileMapRenderer.setCollisionAt(0,tileX, tileY, (byte)0);
				TileMapRenderer.setCollisionAt(0,tileX + this.velocityX, tileY + this.velocityY, (byte)1);
				this.mode = 12;
				this.slideSteps = 4;
				this.velocityX >>= 2;
				this.velocityY >>= 2;
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves by the velocity, clamped to the map extent in layerInfo[4] and [5], and decays only
	 * the x velocity when it is nonzero. It returns true when blocked or when the move was 1 px or
	 * less. For example, 15 px knockback moves 15, 10, 5, then 1 px, 31 px in all; update then
	 * snaps to the tile center.
	 */
	public boolean applyVelocity()
	{
		boolean finished = false;
		int newX = this.mapX + this.velocityX;
		int newY = this.mapY + this.velocityY;
		if(newX < 0)
		{
			newX = 0;
		}
		else if(newX > TileMapRenderer.layerInfo[4] << 8)
		{
			newX = TileMapRenderer.layerInfo[4] << 8;
		}
		if(newY < 0)
		{
			newY = 0;
		}
		else if(newY > TileMapRenderer.layerInfo[5] << 8)
		{
			newY = TileMapRenderer.layerInfo[5] << 8;
		}
		// A blocked target cell stops the move without changing the position.
		if(TileMapRenderer.getCollisionAt(0,newX, newY) != 0)
		{
			finished = true;
		}
		else
		{
			this.mapX = newX;
			this.mapY = newY;
			if(this.velocityX != 0)
			{
				if(Math.abs(this.velocityX) <= 256)
				{
					finished = true;
				}
				else if(Math.abs(this.velocityX) - (5 << 8) < 1 << 8)
				{
					this.velocityX = this.velocityX > 0 ? 256 : -256;
				}
				else
				{
					this.velocityX -= this.velocityX > 0 ? (5 << 8) : -(5 << 8);
				}
			}
			else if(this.velocityY != 0)
			{
				if(Math.abs(this.velocityY) <= 256)
				{
					finished = true;
				}
				else if(Math.abs(this.velocityY) - (5 << 8) < 1 << 8)
				{
					this.velocityY = this.velocityY > 0 ? 256 : -256;
				}
				else
				{
					this.velocityY -= this.velocityY > 0 ? (5 << 8) : -(5 << 8);
				}
			}
		}
		return finished;
	}

	/**
	 * Mode 10 adds 1024 to timer each frame before moveToward(0, 0, timer), so the first step has
	 * a 16 px budget. The sprite deactivates when it reaches the map origin or an edge.
	 */
	public void startCharge()
	{
		this.setExtFlags(this,31,0);
		this.timer = 3072; //initial charge speed
		this.mode = 10;
	}

	/**
	 * Chooses the animTable record for the mode and facing, and reselects only when the record or
	 * mirror differs, so an unchanged pose is left as it is. The layer comes from priority, which
	 * chooseDirection sets.
	 */
	public void updateSprite()
	{
		byte record;
		int offset;
		switch(this.mode)
		{
			case 2:
				offset = 4;
				break;
			case 3:
				offset = 8;
				break;
			case 4:
				offset = 12;
				break;
			case 5:
			case 6:
				offset = 16;
				break;
			case 14:
				offset = 0;
				break;
			default:
				offset = 0;
		}

		int facing;
		// Alerted enemies face the player unless behavior bit 8192 is set. this.facing itself is
		// not changed.
		if((this.stateFlags & 64) != 0 && (this.behaviorFlags & 8192) == 0) //face the player once it has come near
		{
			facing = this.directionTo(GameCore.player.mapX, GameCore.player.mapY);
		} else {
			facing = this.direction;
		}

		// animTable rows hold four records, one per facing. A -1 in the mode's row falls back to
		// the base row.
		if((record = GameCore.animTable[this.animBase + offset + facing]) == -1)
		{
			record = GameCore.animTable[this.animBase + 0 + facing];
		}
		if(this.getRecordIndex() != record || this.mirrorFlags != GameCore.animTable[this.paletteBase + facing])
		{
			this.setLayerAndMirror((byte) this.priority, GameCore.animTable[this.paletteBase + facing]);
			this.selectRecord(record);
		}
	}

	/**
	 * Fires from the same launch point as wanderStep. With both 0xC0 and 0x100, the seed parity
	 * picks spread shots (10) or an aimed shot (11). 0x100 alone gives 11, and anything else gives
	 * 10.
	 */
	public void shoot(int seed)
	{
		int shotX;
		int shotY;
		int offX = GameCore.enemyTable[this.objectIndex * 16 + 14];
		int offY = GameCore.enemyTable[this.objectIndex * 16 + 15];
		if((this.mirrorFlags & 2) != 0)
		{
			offX = -offX;
		}
		if((this.mirrorFlags & 1) != 0)
		{
			offY = -offY;
		}
		shotX = this.mapX + ((offX + this.offsetX) << 8);
		shotY = this.mapY + ((offY + this.offsetY) << 8);
		int action = 10;
		if((this.behaviorFlags & 0x00c0) != 0 && (this.behaviorFlags & 0x0100) != 0)
		{
			action = (seed & 1) == 0 ? 10 : 11;
		} else if((this.behaviorFlags & 0x0100) != 0)
		{
			action = 11;
		}

		byte lowByte;
		// A byte 8 of -1 means this enemy has no projectile.
		if((lowByte = GameCore.enemyTable[this.objectIndex * 16 + 8]) != -1)
		{
			// Packs enemyTable bytes 8, 9 and 10 as the param that initFromType splits into
			// animation row, speed and damage.
			int projectile = lowByte & 255 | (GameCore.enemyTable[this.objectIndex * 16 + 9] & 255) << 8 | (GameCore.enemyTable[this.objectIndex * 16 + 10] & 255) << 16;

			if(action == 10)
			{
				int base = 28;
				// Each pair at pathTable[28..33] gives the high and low 16 bits of a shot
				// parameter. Flag 0x80 adds the second and third pairs as two more shots.
				GameCore.spawn(shotX, shotY, 10, projectile, (GameCore.pathTable[base + 0] << 16) + ((short)GameCore.pathTable[base + 1] & 0xffff), 1028, 0);

				// Each value has the shape initFromType type 10 unpacks from variant. The & 0xffff
				// keeps a sign-extended -1 as 0xFFFF, so a pair (0, -1) is 0x0000FFFF: aimed 192
				// px straight up.
				if((this.behaviorFlags & 0x0080) != 0)
				{
					GameCore.spawn(shotX, shotY, 10, projectile, (GameCore.pathTable[base + 2] << 16) + ((short)GameCore.pathTable[base + 3] & 0xffff), 1028, 0);
					GameCore.spawn(shotX, shotY, 10, projectile, (GameCore.pathTable[base + 4] << 16) + ((short)GameCore.pathTable[base + 5] & 0xffff), 1028, 0);
				}
			}
			else
			{
				GameCore.spawn(shotX, shotY, 11, projectile, 1, 1028, 0);
			}
		}

		this.cooldown = 18 * (GameCore.enemyTable[this.objectIndex * 16 + 7] & 255);
	}

	/**
	 * Passes [x, y, kind, index] through the shared slotCounters array to applyParams. If no
	 * slotIdents entry matches the identifier, no asset slot is set and chooseNextAction is not
	 * called.
	 */
	public void placeAt(int x, int y, int type, int index)
	{
		GameCore.slotCounters[0] = x;
		GameCore.slotCounters[1] = y;
		GameCore.slotCounters[2] = type;
		GameCore.slotCounters[3] = index;

		this.applyParams(GameCore.slotCounters);

		int ident;
		int imageOffset;
		// Objects read objectTable and use images 28 places further into imageCache.
		if((this.kind != 1) && (this.kind != 2))
		{
			ident = GameCore.objectTable[index * 5 + 0] & 255;
			imageOffset = 28;
		}
		else
		{
			ident = GameCore.enemyTable[index * 16 + 0] & 255;
			imageOffset = 0;
		}

		for(int idx = 0; idx < GameCore.slotIdents.length; ++idx)
		{
			if(GameCore.slotIdents[idx] == ident)
			{
				GameCore.setupSlot(this.slot, idx + 8, idx + 6, GameCore.imageCache[this.objectIndex + imageOffset], null, this.kind);
				this.frameIndex = idx;
				this.chooseNextAction();
				return;
			}
		}
	}

	@Override
	public void render(Graphics g)
	{
		int markX = 0;
		int markY = 0;
		boolean drawMarker = false;
		if((this.behaviorFlags & 131072) != 0 || this.kind == 10 || this.kind == 11) //custom draw sprite
		{
			drawMarker = true;
		}

		if ((this.stateFlags & 0x10) == 0)
		{
			return;
		} else {

			if(drawMarker)
			{
				markX = TileMapRenderer.offsetX + (this.posX >> 8) - (24 >> 1);
				markY = TileMapRenderer.offsetY + (this.posY >> 8) - (14 >> 1);
				if(this.kind == 1 && (this.objectIndex == 24 || this.objectIndex == 25))
				{
					markY += this.offsetY;
				}

				g.drawImage(GameCore.assetImages[6].frames[0], markX, markY, Graphics.TOP | Graphics.LEFT);
			}

			if(this.kind == 1)
			{
				this.sheet = GameCore.imageCache[this.objectIndex];
			}
			else if(this.kind == 3)
			{
				if(this.objectIndex == 14)
				{
					if((GameCore.stateFlags & 32768) != 0)
					{
						this.sheet = GameCore.imageCache[this.objectIndex + 28];
					}
					else
					{
						this.sheet = GameCore.assetImages[8 + this.frameIndex];
					}
				}
			}

			super.render(g);
			// Grows the screen rectangle from super.render to cover the marker. For example,
			// screenX 100, width 16 and markX 96 give width 20, then 24 with screenX 96.
			if(drawMarker)
			{
				int edge;
				if((edge = markX + 24) > this.screenX + this.width)
				{
					this.width = edge - this.screenX;
				}

				if((edge = markY + 14) > this.screenY + this.height)
				{
					this.height = edge - this.screenY;
				}

				if(markX < this.screenX)
				{
					this.width += this.screenX - markX;
					this.screenX = markX;
				}

				if(markY < this.screenY)
				{
					this.height += this.screenY - markY;
					this.screenY = markY;
				}

			}
			return;
		}
	}

	public void onUpdate()
	{
		this.deactivate();
		this.recycle();
	}

	/**
	 * params holds x, y, kind and table index. The cooldown of 72 blocks attacks for the first 72
	 * frames. For example, enemyTable byte 6 = 4 gives maxHealth 20.
	 */
	public void applyParams(int[] params)
	{
		lastTarget = -1;
		this.frameIndex = -1;
		this.kind = (byte)params[2];
		this.objectIndex = params[3];
		this.stateFlags = 17;
		this.behaviorFlags = 0;
		this.cooldown = 72;

		if(this.kind == 3)
		{
			this.typeIndex = GameCore.objectTable[this.objectIndex * 5 + 0] & 255;
			this.behaviorFlags = GameCore.objectFlags[this.objectIndex];
			setExtFlags(this,31,GameCore.objectTable[this.objectIndex * 5 + 2] & 255);
			this.paletteBase = 0;
		} else if((this.kind == 1) || (this.kind == 2))
		{
			this.typeIndex = GameCore.enemyTable[this.objectIndex * 16 + 0] & 255;
			this.behaviorFlags = GameCore.enemyStats[this.objectIndex * 3 + 2];
			setExtFlags(this,31,GameCore.enemyTable[this.objectIndex * 16 + 11] & 255);
			if(this.kind == 2)
			{
				this.maxHealth = -1;
				this.animBase = -1;
			}
			else
			{
				this.maxHealth = 5 * (GameCore.enemyTable[this.objectIndex * 16 + 6] & 255);
				this.animBase = 4 * (GameCore.assetIndex[this.typeIndex * 6 + 3] & 255);
			}

			this.stateFlags &= ~0x4;
			this.paletteBase = (GameCore.enemyTable[this.objectIndex * 16 + 12] & 255) * 4;
		}

		this.health = this.maxHealth;
		this.mapX = params[0];
		this.mapY = params[1];
		this.direction = 2;
		this.facing = 2;

		if((this.behaviorFlags & 2048) != 0)
		{
			this.flags |= FLAG_COPY;
		}

		if((this.behaviorFlags & 4096) != 0)
		{
			this.flags |= 0xc0000;
		}

	}

	/**
	 * Runs one frame for an active sprite (0x10) that does not have flag 2 set, and always returns
	 * 0. Modes 7 to 14 return early, so only modes 0 to 6 reach the kind-1 AI.
	 */
	public int update()
	{
		int seed = GameCore2.random.nextInt() & 255;
		if((this.stateFlags & 16) != 0 && (this.stateFlags & 2) == 0)
		{
			if((this.stateFlags & 2048) != 0 && this.mode != 13)
			{
				if(++this.phaseCounter > 1)
				{
					this.stateFlags &= ~2048;
				}
			}

			// Knockback runs alongside any mode and ends snapped to a tile center.
			if((this.stateFlags & 32) != 0)
			{
				if(this.applyVelocity())
				{
					this.stateFlags &= ~0x0020;
					this.mapX = this.snapToTileX(this.mapX);
					this.mapY = this.snapToTileY(this.mapY);
				}
			}

			switch(this.mode)
			{
				case 3: //taking hit
				case 4: //attack
					if(Sprite.hasPendingFrame(this)) //finished animating
					{
						this.chooseNextAction();
					}
					break;
				case 5: //shoot
				case 6:
					if(Sprite.hasPendingFrame(this))
					{
						this.chooseNextAction();
					}
					else
					{
						// The attack acts on the frame its animation reaches the frame limit.
						if(Sprite.isAtFrameLimit(this))
						{
							if(this.mode == 5) {
								this.shoot(seed);

							} else { //mode == 6
								this.wanderStep(seed);
							}
						}
					}
					break;
				case 7:
				case 8:
				case 11:
					if(Sprite.hasPendingFrame(this))
					{
						this.deactivate();
					}
					return 0;
				case 9: //blink, then vanish
					--this.extra;

					if(this.extra < this.phaseLimit)
					{
						this.toggleEnabled();
					}

					if(this.extra <= 0)
					{
						this.deactivate();
					}
					return 0;
				case 10: //charge
					this.timer += 1024;
					if(this.moveToward(0, 0, this.timer))
					{
						this.deactivate();
					}

					this.drawFlags = 1028;
					return 0;
				case 12:
					this.mapX += this.velocityX;
					this.mapY += this.velocityY;
					if(--this.slideSteps <= 0)
					{
						this.slideSteps = 0;
						this.mode = 0;
					}

					this.drawFlags = TileMapRenderer.toScreenY(0, this.mapY >> 8) ;
					return 0;
				// Each frame spawns a burst at a random point within the sprite bounds. At
				// phaseLimit it removes the sprite and clears the flags takeDamage set.
				case 13: //death effect
					++this.phaseCounter;
					if(this.phaseCounter >= this.phaseLimit)
					{
						GameCore.onEnemyKilled(-1, this);
						this.kill(false, false);
						GameCore.stateFlags &= ~512;
						GameCore.player.stateFlags &= ~2;
					}
					else
					{
						int burstX = this.offsetX + TileMapRenderer.randomRange(0, this.width) - (this.width >> 1);
						int burstY = this.offsetY + TileMapRenderer.randomRange(0, this.height) - (this.height >> 1);
						GameCore.spawn(this.mapX + (burstX << 8), this.mapY + (burstY << 8), 8, -1, 1028, 0, 0);
					}
					return 0;
				case 14: //move to waypoint
					if(this.moveToward(this.velocityX, this.velocityY, (this.targetX & 255) << 8))
					{
						this.deactivate();
					}
					return 0;
			}

			if(this.kind == 1)
			{
				// -769 clears 256 (player within detection radius, byte 2) and 512 (player in
				// attack range), which are recomputed below.
				this.stateFlags &= -769;

				int distX = Math.abs((this.mapX >> 8) - (GameCore.player.mapX >> 8));
				int distY = Math.abs((this.mapY >> 8) - (GameCore.player.mapY >> 8));
				int distSq;
				int range;
				// The comparison is strict and in squared pixels. For example, a radius of 80 with
				// the player 48 and 64 px away gives 6400, not below 6400, so no detection.
				if((distSq = distX * distX + distY * distY) < (range = GameCore.enemyTable[this.objectIndex * 16 + 2] & 255) * range)
				{
					this.stateFlags |= 256;
					// With bit 1024, attack range means the player's bounds overlap this sprite's
					// bounds entries 8 to 11.
					if((this.behaviorFlags & 1024) != 0)
					{
						if(GameCore.player.mapX + GameCore.player.bounds[2] >= this.mapX + this.bounds[8]
								&& GameCore.player.mapY + GameCore.player.bounds[3] >= this.mapY + this.bounds[9]
								&& GameCore.player.mapX + GameCore.player.bounds[0] <= this.mapX + this.bounds[10]
								&& GameCore.player.mapY + GameCore.player.bounds[1] <= this.mapY + this.bounds[11])
						{
							this.stateFlags |= 512;
						}

					}
					else if(distSq < (range = GameCore.enemyTable[this.objectIndex * 16 + 3] & 255) * range)
					{
						this.stateFlags |= 512;
					}
				}

				if((this.stateFlags & 256) != 0)
				{
					// The alert bit stays set until applyParams or initFromType resets stateFlags.
					// It speeds up patrol and switches chooseDirection to chasing.
					if((this.stateFlags & 0x0040) == 0)
					{
						this.stateFlags |= 0x0040;
						this.updateSprite();
					}
				}

				if(--this.cooldown < 0)
				{
					this.cooldown = 0;
				}

				if(this.mode == 1)
				{
					if(--this.extra <= 0)
					{
						this.chooseNextAction();
					}
					else if(this.cooldown == 0 && (this.stateFlags & 512) != 0)
					{
						this.tryAttack(seed);
					}
				}
				else if(this.mode == 2)
				{
					// Patrol pauses while knockback is moving the sprite.
					if((this.stateFlags & FLAG_MOVING) == 0)
					{
						int stepY = 0;
						int stepX = 0;
						if((this.priority & 1) != 0)
						{
							stepY = -this.repeatCount;
						}
						else if((this.priority & 4) != 0)
						{
							stepY = this.repeatCount;
						}

						if((this.priority & 8) != 0)
						{
							stepX = -this.timer;
						}
						else if((this.priority & 2) != 0)
						{
							stepX = this.timer;
						}

						// A step is taken while snapRange stays non-negative. For example, 4096 at
						// 512 per step allows 8 steps, or 16 px, and the ninth frame snaps to the
						// tile.
						if((this.snapRange -= this.timer) >= 0)
						{
							this.mapX += stepX;
							this.mapY += stepY;
							if(this.mapX < 0)
							{
								this.mapX = 0;
							}
							else if(this.mapX > TileMapRenderer.layerInfo[4] << 8)
							{
								this.mapX = TileMapRenderer.layerInfo[4] << 8;
							}

							if(this.mapY < 0)
							{
								this.mapY = 0;
							}
							else if(this.mapY > TileMapRenderer.layerInfo[5] << 8)
							{
								this.mapY = TileMapRenderer.layerInfo[5] << 8;
							}
						}
						else
						{
							this.mapX = this.snapToTileX(this.mapX);
							this.mapY = this.snapToTileY(this.mapY);
							this.snapRange = 0;
							boolean attacked = false;
							if(this.cooldown == 0 && (this.stateFlags & FLAG_BLOCKED) != 0)
							{
								attacked = this.tryAttack(seed);
							}

							if(!attacked)
							{
								if((this.stateFlags & FLAG_FACING) == 0)
								{
									if(--this.slideSteps <= 0)
									{
										this.slideSteps = TileMapRenderer.randomRange(2, 12);
										this.extra = TileMapRenderer.randomRange(8, 16);
										this.mode = 1;
									}
								}
							}

							// tryAttack or the wander switch may have changed the mode, so a new
							// direction is picked only if still patrolling.
							if(this.mode == 2)
							{
								this.chooseDirection(this.direction * 4, seed, this.direction);
							}
						}

						this.updateSprite();
					}
				}
			}
			this.drawFlags = TileMapRenderer.toScreenY(0, this.mapY >> 8) ;
		}
		return 0;
	}

	/**
	 * Moves toward the destination and returns true on arrival or at any map edge. If either axis
	 * differs by under 8 fixed-point units, it moves straight on the other axis by half the speed.
	 * Otherwise a Bresenham walk spends speed >> 8 pixel steps, and a diagonal step costs two.
	 * Passing the destination on the major axis snaps the minor axis to it.
	 */
	boolean moveToward(int destX, int destY, int speed)
	{
		boolean arrived = false;
		int x = this.mapX;
		int y = this.mapY;
		int dx = destX - x;
		int dy = destY - y;
		int signX = dx < 0 ? -1 : 1;
		int signY = dy < 0 ? -1 : 1;
		int distX = Math.abs(dx);
		int distY = Math.abs(dy);
		if(distX == 0 && distY == 0)
		{
			arrived = true;
		}
		else if(distX < 8)
		{
			int step = Math.min(distY, speed >> 1);
			if(distY != 0)
			{
				y += step * signY;
			}
		}
		else if(distY < 8)
		{
			int step = Math.min(distX, speed >> 1);
			if(distX != 0)
			{
				x += step * signX;
			}
		}
		else
		{
			int nextX = this.mapX;
			int nextY = this.mapY;
			int incX = x > destX ? -256 : 256;
			int incY = y > destY ? -256 : 256;
			int budget = speed >> 8;
			int twiceMinor;
			int errorStep;
			int error;
			// Bresenham walk, spending the speed budget one unit per axis step
			if(distX >= distY)
			{
				twiceMinor = distY << 1;
				errorStep = twiceMinor - (distX << 1);
				error = twiceMinor - distX;

				while(distX >= 0 && budget > 0)
				{
					x = nextX;
					y = nextY;
					nextX += incX;
					--budget;

					if(error > 0)
					{
						nextY += incY;
						--budget;
						error += errorStep;
					}
					else
					{
						error += twiceMinor;
					}
					--distX;
				}

				if(incX > 0)
				{
					if(x >= destX)
					{
						arrived = true;
						y = destY;
					}
				}
				else if(x <= destX)
				{
					arrived = true;
					y = destY;
				}
			}
			else
			{
				twiceMinor = distX << 1;
				errorStep = twiceMinor - (distY << 1);
				error = twiceMinor - distY;

				while(distY >= 0 && budget > 0)
				{
					x = nextX;
					y = nextY;
					nextY += incY;
					--budget;
					if(error > 0)
					{
						nextX += incX;
						--budget;
						error += errorStep;
					}
					else
					{
						error += twiceMinor;
					}
					--distY;
				}

				if(incY > 0)
				{
					if(y >= destY)
					{
						arrived = true;
						x = destX;
					}
				}
				else if(y <= destY)
				{
					arrived = true;
					x = destX;
				}
			}
		}

		if(x <= 0)
		{
			arrived = true;
		}
		else if(x >= TileMapRenderer.layerInfo[4] << 8)
		{
			arrived = true;
		}

		if(y <= 0)
		{
			arrived = true;
		}
		else if(y >= TileMapRenderer.layerInfo[5] << 8)
		{
			arrived = true;
		}

		this.mapX = x;
		this.mapY = y;
		this.drawFlags = TileMapRenderer.toScreenY(0, this.mapY >> 8) ;
		return arrived;
	}
}
