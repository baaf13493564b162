package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Field-mode entity: units ({@code A == 1} or {@code A == 2}), objects
 * ({@code A == 3}) and the short-lived effects and projectiles created by
 * {@link #spawn(int, int, int, int, int, int)}. Positions {@code B}/{@code C}
 * are 8.8 fixed point.
 */
final class Actor extends DialogBox implements GameConfig {

	/**
	 * Reset to {@code -1} by {@link #setup(int[])}.
	 */
	int lastTarget;

	/**
	 * Max HP. {@code y} is current. {@code -1} for actors that cannot be damaged.
	 */
	int maxHealth;

	/**
	 * Remaining distance of the current grid step while walking.
	 */
	private int stepBudget;

	/**
	 * Row of this actor in the unit or object tables.
	 */
	int typeId;

	/**
	 * Knockback velocity on Y, or the target Y of a homing projectile.
	 */
	int velocityY;

	/**
	 * Knockback velocity on X, or the target X of a homing projectile.
	 */
	int velocityX;

	/**
	 * Behaviour flags read from the unit or object tables.
	 */
	int flags;

	/**
	 * Facing: 0 up, 1 right, 2 down, 3 left.
	 */
	private int direction;

	/**
	 * Render depth.
	 */
	int depth;

	/**
	 * Parameter of the death puff effect (spawn type 6); selects its sprite.
	 */
	int kind;

	/**
	 * Offset of the per-direction flip entries in the animation table.
	 */
	private int tableBase;

	/**
	 * Offset of the per-direction frame entries in the animation table.
	 */
	private int frameBase;

	/**
	 * Idle/step counter used by the wander logic and the timed slide state.
	 */
	int moveCounter;

	/**
	 * Attack cooldown in ticks.
	 */
	private int cooldown;

	/**
	 * Tick counter for the hit grace period and the destruction sequence.
	 */
	private int stateTimer;

	/**
	 * Lifetime limit of timed states.
	 */
	private int timeLimit;

	/**
	 * Row in the resource table, {@code -1} for spawned effects.
	 */
	int typeIndex;

	/**
	 * Index of the loaded sprite slot, {@code -1} if none.
	 */
	private int slot;

	/**
	 * Speed of a homing projectile (spawn types 10 and 11).
	 */
	int originTile;

	/**
	 * Deactivates the actor: clears the active bit 0x10 of {@code v} and
	 * resets the state to 0.
	 */
	public final void deactivate() {
		v &= ~0x10;
		t_2 = 0;
		DialogBox.a(this, 31, 0);
	}

	/**
	 * Facing from this actor toward the given point.
	 */
	private int direction_toward(int tx, int ty) {
		int dx = B - tx;
		int dy = C - ty;
		// Ties go to the horizontal facing.
		if (Math.abs(dx) < Math.abs(dy))
			return dy > 0 ? 0 : 2;
		return dx > 0 ? 3 : 1;
	}

	/**
	 * @param z ordinal in the actor pool
	 */
	Actor(int z) {
		this.z = z;
	}

	/**
	 * Randomly picks one of the attacks allowed by {@link #flags} and starts
	 * it if the matching animation exists.
	 */
	private boolean tryStartAttack(int roll) {
		boolean started = false;
		int count = 0;
		int shift = 0;
		int choices = 0;
		boolean spawnAllowed = GameScreen2.canSpawnMore();
		// Summon only while fewer than 3 units are active; fire projectiles only while no type 10
		// or 11 actor exists.
		if ((flags & 0x30) != 0 && GameScreen2.countActiveUnits() < 3 && spawnAllowed) {
			choices = 2;
			shift += 8;
			count++;
		}
		if ((flags & 0x1c0) != 0 && GameScreen2.countActorsOfKind(10) == 0 && GameScreen2.countActorsOfKind(11) == 0
				&& spawnAllowed) {
			choices |= 3 << shift;
			shift += 8;
			count++;
		}
		if ((flags & 0x200) != 0) {
			choices |= 1 << shift;
			count++;
		}
		if (count > 0) {
			// choices holds one option per byte, in the order they were added, and roll % count
			// picks a byte. E.g. with summon and projectile both allowed, choices = 0x302 and
			// count = 2, so roll 7 picks byte 1, option 3 (state 5).
			switch (choices >> (roll % count << 3) & 0xff) {
				case 1:
					if (GameScreen2.animTable[frameBase + 12 + direction] != -1) {
						t_2 = 4;
						started = true;
					}
					break;
				case 2:
					if (GameScreen2.animTable[frameBase + 16 + direction] != -1) {
						t_2 = 6;
						started = true;
					}
					break;
				case 3:
					if (GameScreen2.animTable[frameBase + 16 + direction] != -1) {
						t_2 = 5;
						started = true;
					}
					break;
				default:
					break;
			}
		}
		if (started) {
			refreshFrame();
			// E.g. table byte 4 gives a 48-tick cooldown.
			cooldown = 12 * (GameScreen2.entityTable[(typeId << 4) + 7] & 0xff);
		}
		return started;
	}

	/**
	 * Grid-snap an X coordinate to the centre of its tile.
	 * {@code layerParams[6]} is the tile width.
	 */
	public static int snap_to_leader_grid(int leaderPos) {
		int tileSize = GameScreen.layerParams[6];
		// With a 16 px tile, 0x2A80 (42.5 px) falls in tile 2, whose centre is 40 px, giving
		// 0x2800. The fraction is dropped.
		return ((leaderPos >> 8) / tileSize * tileSize + (tileSize >> 1)) << 8;
	}

	/**
	 * Grid-snap a Y coordinate to the centre of its tile.
	 * {@code layerParams[7]} is the tile height.
	 */
	public static int snap_to_vertical_grid(int leaderPos) {
		int tileSize = GameScreen.layerParams[7];
		return ((leaderPos >> 8) / tileSize * tileSize + (tileSize >> 1)) << 8;
	}

	/**
	 * Applies damage. Returns {@code false} for actors without health.
	 */
	public final boolean takeDamage(int amount, boolean triggersAlert, int element) {
		if (maxHealth == -1)
			return false;
		if ((v & 0x800) != 0)
			return true; // hit grace period
		int ox = l << 8;
		int oy = m << 8;
		// Mirror the hit offset when the sprite is flipped horizontally (q_2 bit 2).
		if ((q_2 & 2) != 0)
			ox = -ox;
		GameScreen2.spawnActor(B + ox, C + oy, 4, -1, 1027, q_2, -1);
		GameScreen2.addEffect(amount, (B + ox) >> 8, (C + oy) >> 8, element, r >> 1, n >> 1); // damage popup effect
		y -= amount;
		// Clamp to 0..maxHealth; a negative amount heals up to the maximum.
		if (y < 0) {
			y = 0;
		} else if (y > maxHealth) {
			y = maxHealth;
		}
		if (y <= 0) {
			// Actor destroyed
			GameScreen2.playerUnit.a(maxHealth * 3);
			if ((flags & 0x40002) != 0) {
				GameScreen2.stateFlags |= 0x200;
				if ((flags & 2) != 0) {
					// Actors 2..15: every other active kind-1 unit and homing projectile is
					// removed along with this one.
					for (int i = 0; i < 14; i++) {
						Actor e = (Actor) GameScreen2.actors[i + 2];
						if (e == this || (e.v & 0x10) == 0) {
							continue;
						}
						if (e.A != 1 && e.A != 10 && e.A != 11) {
							continue;
						}
						GameScreen2.onUnitRemoved(-1, null);
						e.die(true, false);
					}
				}
				GameScreen2.playerUnit.v |= 2;
				DialogBox.a(this, 31, 0);
				t_2 = 13;
				stateTimer = 0;
				N = 0;
				timeLimit = 24;
				// 0x800 makes later hits return early while the sequence runs.
				v |= 0x804;
				GameScreen2.requestLoad(11, 0);
			} else {
				GameScreen2.onUnitRemoved(-1, this);
				die(true, true);
			}
		} else {
			// Actor takes a hit: stagger animation and optional knockback
			if (GameScreen2.animTable[frameBase + 8 + s] != -1) {
				t_2 = 3;
				refreshFrame();
			}
			v |= 0x800;
			stateTimer = 0;
			if (triggersAlert && (flags & 8) != 0 && (v & 0x20) == 0) {
				v |= 0x20;
				velocityY = 0;
				velocityX = 0;
				if (GameScreen2.playerUnit.s == 0) {
					velocityY = -2048;
				} else if (GameScreen2.playerUnit.s == 2) {
					velocityY = 2048;
				} else if (GameScreen2.playerUnit.s == 3) {
					velocityX = -2048;
				} else if (GameScreen2.playerUnit.s == 1) {
					velocityX = 2048;
				}
			}
		}
		return true;
	}

	/**
	 * Spawns an effect or projectile of the given type at the given position.
	 * Types 10 and 11 are homing projectiles: type 11 targets the player
	 * unit, type 10 a point offset by the packed {@code extra} value. A
	 * {@code depth} of {@code -1} derives the render depth from the position.
	 */
	public final void spawn(int type, int spawnX, int spawnY, int depth, int spread, int extra) {
		B = spawnX;
		C = spawnY;
		int animResId = -1, moveType = 0, spriteResId = -1;
		typeIndex = -1;
		int flip = 0;
		v = 0x11;
		flags = 0;
		int w_local, x_local, kind_local;
		switch (type) {
			case 4:
				w_local = x_local = 2;
				animResId = spread;
				t_2 = 7;
				moveType = 6;
				kind_local = 0;
				flip = extra;
				break;
			case 6:
				kind = spread;
				w_local = x_local = 1;
				animResId = 4;
				t_2 = 9;
				N = 108;
				timeLimit = 36;
				moveType = 0;
				spriteResId = GameScreen2.spawnTable[16 + (kind & 0xff)] & 0xff;
				kind_local = 4;
				break;
			case 7:
				w_local = x_local = 2;
				animResId = spread;
				t_2 = 8;
				moveType = 10;
				kind_local = 0;
				break;
			case 9:
				w_local = x_local = 1;
				animResId = 4;
				t_2 = 11;
				moveType = 8;
				kind_local = 0;
				break;
			case 10:
			case 11:
				w_local = x_local = 5;
				t_2 = 14;
				// spread packs the speed in pixels per tick above bit 8, of which state 14 uses
				// the low byte, and the frame-row index in its low byte.
				originTile = spread >> 8;
				frameBase = 92 + ((spread & 0xff) << 2);
				tableBase = 8;
				v |= 0x1000;
				if (type == 11) {
					velocityX = GameScreen2.playerUnit.B;
					velocityY = GameScreen2.playerUnit.C;
				} else {
					// extra packs a signed X offset in its high 16 bits and a signed Y offset in
					// its low 16 bits, each in units of 0x60 px. E.g. 0x0001FFFF aims 96 px right
					// and 96 px up.
					velocityX = B + ((extra >> 16) * 0x60 << 8);
					velocityY = C + ((short) extra * 0x60 << 8);
				}
				direction = direction_toward(velocityX, velocityY);
				kind_local = 2;
				break;
			case 12:
				w_local = x_local = 1;
				animResId = 4;
				t_2 = 9;
				moveType = spread;
				kind_local = 0;
				N = 12;
				timeLimit = N + 1;
				break;
			default:
				w_local = x_local = 3;
				animResId = 1;
				t_2 = 8;
				moveType = 0;
				kind_local = 0;
				break;
		}
		GameScreen2.createActor(z, w_local, x_local, animResId == -1 ? null : GameScreen2.frameImages[animResId], type);
		w = GameScreen.tileX(0, B);
		x = GameScreen.tileY(0, C);
		// Clear bit 0x10000, which setup may have set from flag 2048.
		k_2 &= 0xFFFEFFFF;
		DialogBox.a(this, 31, kind_local);
		d(0xFFFF0000);
		if ((v & 0x1000) != 0) {
			refreshFrame();
		} else {
			a((byte) 0, (byte) flip);
			v &= 0xfffffffb;
			e(moveType);
			if (spriteResId != -1) {
				f(spriteResId);
				v |= 4;
			}
		}
		if (depth != -1) {
			this.depth = depth;
			return;
		}
		// Without a given depth, sort by the screen Y of the position.
		this.depth = GameScreen.localY(0, C >> 8);
	}

	// ---- AI: choose the next state after an animation or idle period ends ----
	private void pickNextAction() {
		N = 0;
		t_2 = 0;
		v &= 0xffffffdf;
		if (A == 3 || A == 2) {
			byte resId;
			if ((resId = GameScreen2.resourceTable[typeIndex * 6 + 4]) != -1) {
				if ((M & 0x10) != 0) {
					// Mark the actor's tile in layer 0 while it exists; die sets it back to 0.
					GameScreen.setTile(0, snap_to_leader_grid(B), snap_to_vertical_grid(C), (byte) 1);
				}
				v &= 0xfffffffb;
				a((byte) (1 << s), GameScreen2.animTable[tableBase + s]);
				e(resId & 0xff);
			}
		} else if (A == 1) {
			if ((flags & 4) != 0) {
				B = snap_to_leader_grid(B);
				C = snap_to_vertical_grid(C);
				t_2 = 2;
				// Walk speed per tick in 8.8 is the table byte minus one pixel, plus one pixel
				// once alerted (bit 64). E.g. byte 3 gives 512, or 768 when alerted.
				K = ((GameScreen2.entityTable[(typeId << 4) + 4] & 0xff) - 1) << 8;
				L = K;
				if ((v & 64) != 0) {
					K += 256;
					L += 256;
				}
				int roll = TileEngine.random.nextInt() & 255;
				this.chooseDirection(roll % 4 << 2, roll, direction);
			} else {
				t_2 = 1;
				N = GameScreen.randomInt(8, 16);
				moveCounter = GameScreen.randomInt(2, 12);
			}
			this.refreshFrame();
		}
		w = GameScreen.tileX(0, B);
		x = GameScreen.tileY(0, C);
	}

	// ---- Destruction / cleanup ----
	public final void die(boolean deactivate, boolean spawnRemains) {
		// Copy v first: spawn(7) below resets v, and the 0x400 test for remains must see the value
		// from before.
		int vk = this.v;
		if ((vk & 0x400) == 0) {
			GameScreen2.markSlotBusy(this);
		}
		if ((M & 0x10) != 0) {
			GameScreen.setTile(0, snap_to_leader_grid(B), snap_to_vertical_grid(C), (byte) 0);
		}
		// true replaces this actor, in the same pool slot, with a type 7 effect; false just
		// switches it off.
		if (deactivate) {
			this.spawn(7, B, C, 0x404, -1, 0);
		} else {
			this.deactivate();
		}
		if (spawnRemains && (vk & 0x400) == 0) {
			GameScreen2.spawnActor(B, C, 6, -1, -1, 0, -1);
		}
	}

	// ---- Plan: pick a free direction, chasing the player when alerted ----
	private void chooseDirection(int tableOffset, int roll, int facing) {
		int blocked = GameScreen.probeDirections(0, B, C, false);
		v &= 0xffffff7f;
		stepBudget = GameScreen.layerParams[7] << 8;
		byte chosen;
		if ((v & 0x40) == 0) {
			// Non-alerted units try the four directions of a textTable row in order. roll % 6 == 0
			// starts one entry later.
			int start = roll % 6 == 0 ? 1 : 0;
			byte first = GameScreen2.textTable[tableOffset + start % 4];
			byte second = GameScreen2.textTable[tableOffset + (start + 1) % 4];
			byte third = GameScreen2.textTable[tableOffset + (start + 2) % 4];
			byte fourth = GameScreen2.textTable[tableOffset + (start + 3) % 4];
			if ((blocked & 1 << first) == 0) {
				chosen = first;
			} else if ((blocked & 1 << second) == 0) {
				chosen = second;
			} else if ((blocked & 1 << third) == 0) {
				chosen = third;
			} else if ((blocked & 1 << fourth) == 0) {
				chosen = fourth;
			} else {
				chosen = -1;
			}
		} else {
			int targetX = (GameScreen2.playerUnit.B >> 8) / GameScreen.layerParams[6] * GameScreen.layerParams[6]
					+ (GameScreen.layerParams[6] >> 1) << 8;
			int targetY = (GameScreen2.playerUnit.C >> 8) / GameScreen.layerParams[7] * GameScreen.layerParams[7]
					+ (GameScreen.layerParams[7] >> 1) << 8;
			int distX = Math.abs(B - targetX);
			int distY = Math.abs(C - targetY);
			// Alerted units stop once they are within one step, on both axes, of the centre of the
			// player's tile.
			if (distX >= stepBudget || distY >= stepBudget) {
				int second;
				int fourth;
				int first;
				int last;
				// Horizontal leads only when the X gap is larger and roll is even; otherwise
				// vertical leads. The try order is toward on the lead axis, toward on the other,
				// away on the other, then away on the lead.
				if (distX > distY && (roll & 1) == 0) {
					if (C < GameScreen2.playerUnit.C) {
						second = 2;
						fourth = 0;
					} else {
						second = 0;
						fourth = 2;
					}
					if (B < GameScreen2.playerUnit.B) {
						first = 1;
						last = 3;
					} else {
						first = 3;
						last = 1;
					}
				} else {
					if (B < GameScreen2.playerUnit.B) {
						second = 1;
						fourth = 3;
					} else {
						second = 3;
						fourth = 1;
					}
					if (C < GameScreen2.playerUnit.C) {
						first = 2;
						last = 0;
					} else {
						first = 0;
						last = 2;
					}
				}
				if ((blocked & 1 << first) == 0) {
					chosen = (byte) first;
				} else if ((blocked & 1 << second) == 0) {
					chosen = (byte) second;
				} else if ((blocked & 1 << fourth) == 0) {
					chosen = (byte) fourth;
				} else if ((blocked & 1 << last) == 0) {
					chosen = (byte) last;
				} else {
					chosen = -1;
				}
			} else {
				chosen = -1;
			}
		}
		// With no free direction, set 0x80, keep the facing and idle for 10, 15 or 20 ticks.
		if (chosen == -1) {
			v |= 0x80;
			stepBudget = 0;
			s = facing;
			t_2 = 1;
			N = 10 + 5 * (roll % 3);
			return;
		}
		direction = chosen;
		// u_2 holds one bit per direction: 1 up, 2 right, 4 down, 8 left, matching the step code
		// in update.
		u_2 = (byte) (1 << chosen);
	}

	/**
	 * Starts the state-10 movement toward the origin.
	 */
	public final void launch() {
		DialogBox.a(this, 31, 0);
		K = 3072;
		t_2 = 10;
	}

	private void refreshFrame() {
		// Select animation frame from frame group and direction
		int offset;
		switch (t_2) {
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
			default:
				offset = 0;
				break;
		}
		int facing = direction;
		// Alerted units face the player unless flag 8192 is set.
		if ((v & 0x40) != 0 && (flags & 8192) == 0) {
			facing = direction_toward(GameScreen2.playerUnit.B, GameScreen2.playerUnit.C);
		}
		byte frame;
		// Each state has a group of four facings at frameBase + 0/4/8/12/16. A missing (-1) entry
		// falls back to group 0 for that facing.
		if ((frame = GameScreen2.animTable[frameBase + offset + facing]) == -1) {
			frame = GameScreen2.animTable[frameBase + facing];
		}
		// Reset the sprite only when the frame or the flip actually differs.
		if (g() != frame || q_2 != GameScreen2.animTable[tableBase + facing]) {
			a(u_2, GameScreen2.animTable[tableBase + facing]);
			e(frame);
		}
	}

	// ---- Setup from a spawn record and sprite slot lookup ----
	public final void selectSprite(int posX, int posY, int actorKind, int actorType) {
		// Load sprite from resource pool and initialise sprite components
		GameScreen2.playerState[0] = posX;
		GameScreen2.playerState[1] = posY;
		GameScreen2.playerState[2] = actorKind;
		GameScreen2.playerState[3] = actorType;
		// setup reads its spec from playerState, whose first four entries were overwritten above.
		this.setup(GameScreen2.playerState);
		int resourceId;
		int imageOffset;
		if (A != 1 && A != 2) {
			resourceId = GameScreen2.objectTable[actorType * 5] & 255;
			imageOffset = 28;
		} else {
			resourceId = GameScreen2.entityTable[actorType << 4] & 255;
			imageOffset = 0;
		}
		// If the resource is not loaded, no sprite is attached and pickNextAction is not run.
		for (int i = 0; i < GameScreen2.loadedSlots.length; ++i) {
			if (GameScreen2.loadedSlots[i] == resourceId) {
				GameScreen2.createActor(z, i + 8, i + 6, GameScreen2.imageCache[typeId + imageOffset], A);
				slot = i;
				pickNextAction();
				return;
			}
		}
	}

	/**
	 * Render: draws the shadow below the sprite when needed, then calls
	 * {@link DialogBox#a(Graphics)} and widens the bounds to cover the
	 * shadow. Inactive actors ({@code v} bit 0x10 clear) are not drawn.
	 */
	@Override
	public final void a(Graphics g) {
		int shadowX = 0;
		int shadowY = 0;
		boolean showShadow = (flags & 131072) != 0 || A == 10 || A == 11;
		// Skip paint if inactive
		if ((v & 16) == 0) {
			return;
		}
		if (showShadow) {
			shadowX = GameScreen.originX + (w >> 8) - 6;
			shadowY = GameScreen.originY + (x >> 8) - 4;
			if (A == 1 && (typeId == 24 || typeId == 25)) {
				shadowY += m;
			}
			// Anchor 20 is TOP | LEFT. The shadow is 12 x 8 px, the size used to widen the bounds
			// below.
			g.drawImage(GameScreen2.spriteImages[6].a[0], shadowX, shadowY, 20);
		}
		if (A == 1) {
			o_2 = GameScreen2.imageCache[typeId];
		} else if (A == 3 && typeId == 14) {
			if ((GameScreen2.stateFlags & 32768) != 0) {
				o_2 = GameScreen2.imageCache[typeId + 28];
			} else {
				o_2 = GameScreen2.spriteImages[8 + slot];
			}
		}
		super.a(g);
		if (showShadow) {
			// Widen the bounds so the 12 x 8 shadow area is covered too.
			if (shadowX + 12 > i_2 + r) {
				r = shadowX + 12 - i_2;
			}
			if (shadowY + 8 > j + n) {
				n = shadowY + 8 - j;
			}
			if (shadowX < i_2) {
				r += i_2 - shadowX;
				i_2 = shadowX;
			}
			if (shadowY < j) {
				n += j - shadowY;
				j = shadowY;
			}
		}
	}

	/**
	 * Init the actor from a spawn record: {@code spec[0]}/{@code spec[1]}
	 * position, {@code spec[2]} actor kind ({@code A}), {@code spec[3]}
	 * {@link #typeId}.
	 */
	public final void setup(int[] spec) {
		lastTarget = -1;
		slot = -1;
		A = (byte) spec[2];
		typeId = spec[3];
		v = 17;
		flags = 0;
		cooldown = 48;
		if (A == 3) {
			typeIndex = GameScreen2.objectTable[typeId * 5] & 255;
			flags = GameScreen2.typeFlags[typeId];
			DialogBox.a(this, 31, GameScreen2.objectTable[typeId * 5 + 2] & 255);
			tableBase = 0;
		} else {
			if (A == 1 || A == 2) {
				typeIndex = GameScreen2.entityTable[typeId << 4] & 255;
				flags = GameScreen2.unitStats[typeId * 3 + 2];
				DialogBox.a(this, 31, GameScreen2.entityTable[(typeId << 4) + 11] & 255);
				if (A == 2) {
					maxHealth = -1;
					frameBase = -1;
				} else {
					// E.g. table byte 20 gives 100 HP.
					maxHealth = 5 * (GameScreen2.entityTable[(typeId << 4) + 6] & 255);
					frameBase = 4 * (GameScreen2.resourceTable[typeIndex * 6 + 3] & 255);
				}
				v &= 0xfffffffb;
				tableBase = (GameScreen2.entityTable[(typeId << 4) + 12] & 255) << 2;
			}
		}
		y = maxHealth;
		B = spec[0];
		C = spec[1];
		direction = 2;
		s = 2;
		if ((flags & 2048) != 0) {
			k_2 |= 65536;
		}
		if ((flags & 4096) != 0) {
			k_2 |= 0xc0000;
		}
	}

	/**
	 * Update actor state: knockback slide, state machine (attacks, effects,
	 * projectiles, destruction sequence) and the per-tick unit AI.
	 */
	public final int update() {
		if (GameScreen2.checkStamp19()) {
			return 0;
		}
		int roll = TileEngine.random.nextInt() & 255;
		if ((v & 0x10) != 0 && (v & 2) == 0) {
			// stateTimer is shared with the destruction sequence, so the grace bit is not counted
			// down in state 13. There 0x800 stays set and blocks further damage.
			if ((v & 0x800) != 0 && t_2 != 13) {
				++stateTimer;
				if (stateTimer > 1) {
					v &= 0xfffff7ff;
				}
			}
			if ((v & 0x20) != 0) {
				// knockback slide: decelerate each tick and snap to the grid
				// once the speed is spent or the next tile is blocked
				boolean stopped = false;
				int nb = B + velocityX;
				int ny = C + velocityY;
				if (nb < 0) {
					nb = 0;
				} else if (nb > GameScreen.layerParams[4] << 8) {
					nb = GameScreen.layerParams[4] << 8;
				}
				if (ny < 0) {
					ny = 0;
				} else if (ny > GameScreen.layerParams[5] << 8) {
					ny = GameScreen.layerParams[5] << 8;
				}
				// A non-zero tile at the new point ends the slide without moving there.
				if (GameScreen.getTileValue(0, nb, ny) != 0) {
					stopped = true;
				} else {
					B = nb;
					C = ny;
					if (velocityX != 0) {
						// Each tick the slide first moves, then slows by 2 px (512). From 2048 it
						// moves 8, 6, 4, 2 and 1 px, 21 px in all, and stops on the 256 step. Only
						// one axis decays, X first; takeDamage sets just one of them.
						if (Math.abs(velocityX) <= 256) {
							stopped = true;
						} else if (Math.abs(velocityX) - 512 < 256) {
							velocityX = velocityX > 0 ? 256 : -256;
						} else {
							velocityX -= velocityX > 0 ? 512 : -512;
						}
					} else if (velocityY != 0) {
						if (Math.abs(velocityY) <= 256) {
							stopped = true;
						} else if (Math.abs(velocityY) - 512 < 256) {
							velocityY = velocityY > 0 ? 256 : -256;
						} else {
							velocityY -= velocityY > 0 ? 512 : -512;
						}
					}
				}
				if (stopped) {
					v &= 0xffffffdf;
					B = snap_to_leader_grid(B);
					C = snap_to_vertical_grid(C);
				}
			}
			switch (t_2) {
				case 3:
				case 4:
					if (DialogBox.a(this)) {
						pickNextAction();
					}
					break;
				case 5:
				case 6:
					if (DialogBox.a(this)) {
						pickNextAction();
					} else if (DialogBox.b(this)) {
						if (t_2 == 5) {
							// fire projectiles from the weapon offset
							int offsetX = GameScreen2.entityTable[(typeId << 4) + 14];
							int offsetY = GameScreen2.entityTable[(typeId << 4) + 15];
							if ((q_2 & 2) != 0) {
								offsetX = -offsetX;
							}
							if ((q_2 & 1) != 0) {
								offsetY = -offsetY;
							}
							int shotX = B + (offsetX + l << 8);
							int shotY = C + (offsetY + m << 8);
							int shotKind = 10;
							if ((flags & 0xc0) != 0 && (flags & 0x100) != 0) {
								shotKind = (roll & 1) == 0 ? 10 : 11;
							} else if ((flags & 0x100) != 0) {
								shotKind = 11;
							}
							byte shotLow;
							if ((shotLow = GameScreen2.entityTable[(typeId << 4) + 8]) != -1) {
								int shotParams = (shotLow & 255)
										| (GameScreen2.entityTable[(typeId << 4) + 9] & 255) << 8
										| (GameScreen2.entityTable[(typeId << 4) + 10] & 255) << 16;
								if (shotKind == 10) {
									// Mask the sign-extended low half to 16 bits so a negative Y
									// offset does not borrow from the X offset in the high half.
									GameScreen2.spawnActor(shotX, shotY, 10, shotParams, (GameScreen2.textTable[28] << 16) + ((short) GameScreen2.textTable[29] & 0xffff), 1028, 0);
									if ((flags & 128) != 0) {
										GameScreen2.spawnActor(shotX, shotY, 10, shotParams, (GameScreen2.textTable[30] << 16) + ((short) GameScreen2.textTable[31] & 0xffff), 1028, 0);
										GameScreen2.spawnActor(shotX, shotY, 10, shotParams, (GameScreen2.textTable[32] << 16) + ((short) GameScreen2.textTable[33] & 0xffff), 1028, 0);
									}
								} else {
									GameScreen2.spawnActor(shotX, shotY, 11, shotParams, 1, 1028, 0);
								}
							}
							cooldown = 12 * (GameScreen2.entityTable[(typeId << 4) + 7] & 255);
						} else {
							// summon up to three units of the same type
							int active = GameScreen2.countActiveUnits();
							if (active < 3) {
								int offsetX = GameScreen2.entityTable[(typeId << 4) + 14];
								int offsetY = GameScreen2.entityTable[(typeId << 4) + 15];
								if ((q_2 & 2) != 0) {
									offsetX = -offsetX;
								}
								if ((q_2 & 1) != 0) {
									offsetY = -offsetY;
								}
								int summonX = B + (offsetX + l << 8);
								int summonY = C + (offsetY + m << 8);
								// Up to three summons per trigger. It stops when a spawn fails,
								// when three units are active, or after one if flag 16 is set.
								for (int attempt = 0; attempt < 3; ++attempt) {
									if (GameScreen2.spawnActor(summonX, summonY, 1, typeId, -1, 0, 1) == -1) {
										break;
									}
									++active;
									if (active >= 3 || (flags & 16) != 0) {
										break;
									}
								}
							}
							cooldown = 12 * (GameScreen2.entityTable[(typeId << 4) + 7] & 255);
						}
					}
					break;
				case 7:
				case 8:
				case 11:
					if (DialogBox.a(this)) {
						deactivate();
					}
					return 0;
				case 9:
					// Type 6 counts 108 ticks and calls h() for the last 36. Type 12 counts 12 and
					// calls h() from the first tick.
					--N;
					if (N < timeLimit) {
						h();
					}
					if (N <= 0) {
						deactivate();
					}
					return 0;
				case 10:
					// Speed grows by 4 px per tick. launch starts K at 12 px, so the first move
					// gets 16 px.
					K += 1024;
					if (this.moveTowards(0, 0, K)) {
						deactivate();
					}
					depth = 1028;
					return 0;
				case 12:
					B += velocityX;
					C += velocityY;
					--moveCounter;
					if (moveCounter <= 0) {
						moveCounter = 0;
						t_2 = 0;
					}
					depth = GameScreen.localY(0, C >> 8);
					return 0;
				case 13:
					// destruction sequence: scatter explosions, then remove
					++stateTimer;
					if (stateTimer >= timeLimit) {
						GameScreen2.onUnitRemoved(-1, this);
						this.die(false, false);
						GameScreen2.stateFlags &= 0xfffffdff;
						// Undo the bits set when the destruction sequence began.
						GameScreen2.playerUnit.v &= 0xfffffffd;
					} else {
						int sparkX = l + GameScreen.randomInt(0, r) - (r >> 1);
						int sparkY = m + GameScreen.randomInt(0, n) - (n >> 1);
						GameScreen2.spawnActor(B + (sparkX << 8), C + (sparkY << 8), 8, -1, 1028, 0, 0);
					}
					return 0;
				case 14:
					// Speed in whole pixels comes from the low byte of originTile.
					if (this.moveTowards(velocityX, velocityY, (originTile & 255) << 8)) {
						deactivate();
					}
					return 0;
				default:
					break;
			}
			if (A == 1) {
				// Bits 0x100 (in sight) and 0x200 (in attack range) are recomputed every tick.
				v &= 0xfffffcff;
				int distX = Math.abs((B >> 8) - (GameScreen2.playerUnit.B >> 8));
				int distY = Math.abs((C >> 8) - (GameScreen2.playerUnit.C >> 8));
				// Compared squared in whole pixels, so no square root is needed. E.g. range 40
				// covers gaps with dx² + dy² < 1600.
				int distSq = distX * distX + distY * distY;
				int sightRange = GameScreen2.entityTable[(typeId << 4) + 2] & 255;
				if (distSq < sightRange * sightRange) {
					v |= 256;
					if ((flags & 1024) != 0) {
						// Flag 1024 uses a box overlap of the player's and this actor's bounds
						// instead of the attack range.
						if (GameScreen2.playerUnit.B + GameScreen2.playerUnit.p_2[2] >= B + p_2[8] && GameScreen2.playerUnit.C + GameScreen2.playerUnit.p_2[3] >= C + p_2[9]
								&& GameScreen2.playerUnit.B + GameScreen2.playerUnit.p_2[0] <= B + p_2[10] && GameScreen2.playerUnit.C + GameScreen2.playerUnit.p_2[1] <= C + p_2[11]) {
							v |= 512;
						}
					} else {
						int attackRange = GameScreen2.entityTable[(typeId << 4) + 3] & 255;
						if (distSq < attackRange * attackRange) {
							v |= 512;
						}
					}
				}
				if ((v & 256) != 0 && (v & 64) == 0) {
					v |= 0x40;
					refreshFrame();
				}
				cooldown--;
				if (cooldown < 0) {
					cooldown = 0;
				}
				if (t_2 == 1) {
					if (--N <= 0) {
						pickNextAction();
					} else if (cooldown == 0 && (v & 512) != 0) {
						this.tryStartAttack(roll);
					}
				} else if (t_2 == 2) {
					if ((v & 32) == 0) {
						int stepY = 0;
						int stepX = 0;
						if ((u_2 & 1) != 0) {
							stepY = -L;
						} else if ((u_2 & 4) != 0) {
							stepY = L;
						}
						if ((u_2 & 8) != 0) {
							stepX = -K;
						} else if ((u_2 & 2) != 0) {
							stepX = K;
						}
						// The budget is spent before moving, so a step that would overdraw it is
						// dropped and the actor snaps instead. E.g. with a 16 px tile and K = 512,
						// the budget is 4096: eight steps are taken and the ninth snaps.
						stepBudget -= K;
						if (stepBudget >= 0) {
							B += stepX;
							C += stepY;
							if (B < 0) {
								B = 0;
							} else if (B > GameScreen.layerParams[4] << 8) {
								B = GameScreen.layerParams[4] << 8;
							}
							if (C < 0) {
								C = 0;
							} else if (C > GameScreen.layerParams[5] << 8) {
								C = GameScreen.layerParams[5] << 8;
							}
						} else {
							B = snap_to_leader_grid(B);
							C = snap_to_vertical_grid(C);
							stepBudget = 0;
							boolean attacked = false;
							if (cooldown == 0 && (v & 512) != 0 && this.tryStartAttack(roll)) {
								attacked = true;
							}
							if (!attacked && (v & 64) == 0) {
								--moveCounter;
								if (moveCounter <= 0) {
									moveCounter = GameScreen.randomInt(2, 12);
									N = GameScreen.randomInt(8, 16);
									t_2 = 1;
								}
							}
							if (t_2 == 2) {
								this.chooseDirection(direction << 2, roll, direction);
							}
						}
						this.refreshFrame();
					}
				}
			}
			depth = GameScreen.localY(0, C >> 8);
			return 0;
		}
		return 0;
	}

	/**
	 * Advance B/C toward ({@code targetX},{@code targetY}) by up to
	 * {@code speed}, using an integer Bresenham-style line walk. Returns
	 * {@code true} once the target is reached or the actor touches the map
	 * border.
	 */
	private boolean moveTowards(int targetX, int targetY, int speed) {
		boolean arrived = false;
		int newX = B;
		int newY = C;
		int dx = targetX - newX;
		int dy = targetY - newY;
		int signX = dx < 0 ? -1 : 1;
		int signY = dy < 0 ? -1 : 1;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		if (absX == 0 && absY == 0) {
			arrived = true;
		} else if (absX < 8) {
			int step = Math.min(absY, speed >> 1);
			if (absY != 0) {
				newY += step * signY;
			}
		} else if (absY < 8) {
			int step = Math.min(absX, speed >> 1);
			if (absX != 0) {
				newX += step * signX;
			}
		} else {
			int curX = B;
			int curY = C;
			int stepX = newX > targetX ? -256 : 256;
			int stepY = newY > targetY ? -256 : 256;
			int budget = speed >> 8;
			if (absX >= absY) {
				int inc = absY << 1;
				int dec = inc - (absX << 1);
				int err = inc - absX;
				// Bresenham walk in whole pixels: the budget is speed >> 8 and a diagonal step
				// costs two. Each pass stores the point before it steps, so the result is the last
				// stored point, not the one after the final step.
				for (; absX >= 0 && budget > 0; absX--) {
					newX = curX;
					newY = curY;
					curX += stepX;
					budget--;
					if (err > 0) {
						curY += stepY;
						budget--;
						err += dec;
					} else {
						err += inc;
					}
				}
				if (stepX > 0) {
					// Passing the target on the major axis counts as arrival; the minor axis is
					// then set to the target exactly.
					if (newX >= targetX) {
						arrived = true;
						newY = targetY;
					}
				} else if (newX <= targetX) {
					arrived = true;
					newY = targetY;
				}
			} else {
				int inc = absX << 1;
				int dec = inc - (absY << 1);
				int err = inc - absY;
				for (; absY >= 0 && budget > 0; absY--) {
					newX = curX;
					newY = curY;
					curY += stepY;
					budget--;
					if (err > 0) {
						curX += stepX;
						budget--;
						err += dec;
					} else {
						err += inc;
					}
				}
				if (stepY > 0) {
					if (newY >= targetY) {
						arrived = true;
						newX = targetX;
					}
				} else if (newY <= targetY) {
					arrived = true;
					newX = targetX;
				}
			}
		}
		// Reaching or passing any map edge also counts as arrival; the position is not clamped
		// here.
		if (newX <= 0) {
			arrived = true;
		} else if (newX >= GameScreen.layerParams[4] << 8) {
			arrived = true;
		}
		if (newY <= 0) {
			arrived = true;
		} else if (newY >= GameScreen.layerParams[5] << 8) {
			arrived = true;
		}
		B = newX;
		C = newY;
		depth = GameScreen.localY(0, C >> 8);
		return arrived;
	}

}
