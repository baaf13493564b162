import javax.microedition.lcdui.Graphics;

/** The player-controlled character entity. */
class PlayerEntity extends Sprite implements Renderable {
    /** Sprite used to draw the attack effect. */
    Sprite sprite = new Sprite();
    /** Maximum health for the current level. */
    int maxEnergy;

    /** Attack power derived from the player's level. */
    int attackPower;
    /** Defence derived from the player's level. */
    int defense;
    /** Horizontal knock-back offset (fixed point) currently applied. */
    int knockbackX;
    /** Vertical knock-back offset (fixed point) currently applied. */
    int knockbackY;
    /** Current step of the attack combo. */
    int attackStep;
    /** Steps left before the player switches to the faster movement speed. */
    int recoverTimer;

    static final byte DIR_DOWN = 0;

    static final byte DIR_LEFT = 1;

    static final byte DIR_UP = 2;

    static final byte DIR_RIGHT = 3;

    static final byte STATE_ATTACK = 4;

    static final byte STATE_HURT = 5;

    static final byte STATE_DEAD = 6;

    static final int FLAG_ACTIVE = 1;

    static final int FLAG_MOVING = 2;

    static final int FLAG_SELECTED = 4;

    static final int FLAG_SOLID = 8;

    static final int FLAG_ATTACKING = 32;

    static final int FLAG_HIT = 256;

    static final int FLAG_TARGETED = 512;

    static final int FLAG_CHARGED = 1024;

    static final int FLAG_LOCKED = 4096;

    static final int FLAG_DISABLED = 2048;

    static final int FLAG_HIDDEN = 128;

    static final int FLAG_FROZEN = 64;

    /**
     * Handle an attack hitting a special map object.
     *
     * @param e the object that was hit
     */
    public void applyTileEffect(Enemy e) {
        // Type 25 objects react only to a matching class. Object 9 slides for class 4, and objects
        // 12, 11 and 10 are destroyed by classes 1, 2 and 3.
        byte playerClass = GameCore.saveData[15];
        if (e.typeIndex == 25) {
            if (e.objectIndex == 9 && playerClass == 4) {
                e.startSlide(facing);
            } else if ((e.objectIndex == 11 && playerClass == 2) ||
                (e.objectIndex == 12 && playerClass == 1) ||
                (e.objectIndex == 10 && playerClass == 3)) {
                if (e.lastTarget != -1) {
                    TileMapRenderer.setBit(GameCore.saveData, e.lastTarget, 0, 1, 31);
                }
                e.kill(true, false);
            }
        } else if (e.typeIndex == 24 || e.typeIndex == 30) {
            // objectTable holds five bytes per object, and bytes 3 and 4 give a save bit and a
            // record.
            int t = GameCore.objectTable[e.objectIndex * 5 + 3] & 0xff;
            int act = GameCore.objectTable[e.objectIndex * 5 + 4] & 0xff;
            if (!TileMapRenderer.getBit(GameCore.saveData, t, 0, 2, GameCore.stageOffset)) {
                // A kind-12 sprite starts only if none exists, so repeated hits spawn no
                // duplicates.
                if (GameCore.countSpritesOfKind(12) == 0) {
                    int k = GameCore.assetIndex[186 + t] & 0xff;
                    GameCore.spawn(e.mapX, e.mapY, 12, k, 1028, 0, -1);
                }
            } else if (act != -1 && e.getRecordIndex() != act) {
                e.selectRecord(act);
            }
        }
    }

    /**
     * Award experience to the player and level up if the experience threshold
     * is reached. Updates derived statistics and triggers a level-up animation.
     *
     * @param gain amount of experience gained
     */
    public void gainExperience(int gain) {
        // Bit 2 of GameCore.stateFlags requests a HUD refresh.
        GameCore.stateFlags |= 2;

        int exp = TileMapRenderer.readInt(GameCore.saveData, 5);
        gain *= GameCanvas.multiplier;

        exp += gain;
        TileMapRenderer.writeInt(GameCore.saveData, 5, exp);

        // nextLevelExp is the total needed for the next level. Only one level is gained per call even
        // if exp passes several thresholds, and the level byte stops at 255.
        if (exp >= GameCore.nextLevelExp) {
            if ((GameCore.saveData[1] & 0xff) < 255) {
                GameCore.saveData[1] = (byte) ((GameCore.saveData[1] & 0xff) + 1);
            }
            TileMapRenderer.writeInt(GameCore.saveData, 9, exp);

            GameCore.nextLevelExp = expForLevel(GameCore.saveData[1] & 0xff);

            // recalcStats also refills health to the new maximum.
            recalcStats();

            this.mode = 0;
            // 0x720 clears FLAG_ATTACKING, FLAG_HIT, FLAG_TARGETED and FLAG_CHARGED, cancelling any
            // attack.
            this.stateFlags &= ~0x720;

            GameCore.spawn(this.mapX, this.mapY + 512, 9, -1, 1028, 0, -1);
        }
    }

    /**
     * Run the attack: start or advance the combo, spawn the attack effect,
     * hit enemies in reach and update the map cells covered by the attack.
     */
    void updateAttack() {
        // Runs each frame while the attack button (keyFlags bit 1) is held or an attack is
        // under way (FLAG_ATTACKING). The first call starts the combo, and later calls advance it
        // only once the current animation has finished.
        byte playerClass = GameCore.saveData[15];
        // 0x1020 sets FLAG_ATTACKING and 0x1000, which marks the frame on which a combo step begins.
        // 0x500 clears FLAG_CHARGED and FLAG_HIT left over from an earlier attack.
        if ((this.stateFlags & FLAG_ATTACKING) == 0) {
            this.stateFlags |= 0x1020;
            this.stateFlags &= ~0x500;

            this.mode = 3;
            attackStep = 0;

            // animTable holds four entries per animation, one for each facing (0-3).
            // Class 4 uses standing record 12. The others use 20 + attackStep * 4, so step 1
            // facing 2 gives 26.
            int j = (playerClass == 4) ? 12 : (20 + attackStep * 4);
            this.selectRecord(GameCore.animTable[j + facing] & 0xff);
        } else if (Sprite.hasPendingFrame(this) || attackStep > 2) {
            this.stateFlags |= 0x1000;

            attackStep++;

            int record;
            // The combo only moves to the next step if the previous step hit, since takeDamage's
            // result sets FLAG_HIT. A miss or step 3 ends it.
            if (attackStep <= 2 && (this.stateFlags & 0x100) != 0) { // 攻击未结束
                int i = (playerClass == 4) ? 12 : (20 + attackStep * 4);
                record = GameCore.animTable[i + facing] & 0xff;

                this.stateFlags &= ~0x100;
            } else {// 攻击动作结束
                attackStep = 3;

                record = GameCore.animTable[12 + facing] & 0xff;//站立

                // While the attack button is held, mode and the attack flags are kept, so the next
                // call starts a new combo.
                if ((TileMapRenderer.keyFlags & 1) == 0) {
                    this.mode = 0;
                    this.stateFlags &= ~0x520;
                }
            }
            if (getRecordIndex() != record) {
                selectRecord(record);
            }
            // Step 3 is the idle end of the combo, and no hits are tested on that frame.
            if (attackStep == 3) return;
        }

        // Start the attack effect sprite
        if ((this.stateFlags & 0x1000) != 0) {
            // Class 0 shows the effect only on the third hit (step 2), while other classes show it
            // on every step. 0x600 enables drawing and the second hit pass.
            if ((playerClass == 0 && attackStep == 2) || playerClass > 0) {
                this.sprite.mirrorFlags = GameCore.animTable[facing];

                int skillOffset = 0;
                if (playerClass != 0) {
                    // The skill byte for class c is saveData[15 + c]. Its value >> 1 is clamped to
                    // 0..2, and each tier lies 20 records further on. Example: class 2 with skill
                    // byte 3 gives tier 1, index 32 + 20 + 8 = 60 plus facing.
                    int level = ((GameCore.saveData[16 + (playerClass - 1)] >> 1));
                    if (level < 0) level = 0;
                    else if (level > 2) level = 2;
                    skillOffset = level * (5 * 4);
                }
                int i = 32 + skillOffset + 4 * GameCore.saveData[15];
                this.sprite.selectRecord(GameCore.animTable[i + facing] & 0xff);

                this.stateFlags |= 0x600;
            }
        }

        // Pass 0 tests the player's attack box (bounds 4..7). Pass 1 tests the effect sprite's box
        // at the player's position, and runs only for classes other than 0 while bit 0x200 is set.
        for (int i = 0; i < 2; i++) {
            int x1, y1, x2, y2;
            if (i == 0) {
                x1 = this.mapX + this.bounds[4];
                y1 = this.mapY + this.bounds[5];
                x2 = this.mapX + this.bounds[6];
                y2 = this.mapY + this.bounds[7];
            } else {
                x1 = this.mapX + sprite.bounds[4];
                y1 = this.mapY + sprite.bounds[5];
                x2 = this.mapX + sprite.bounds[6];
                y2 = this.mapY + sprite.bounds[7];
            }

            for (int j = 0; j < 14; j++) {
                Enemy e = (Enemy) GameCore.spriteSlots[2 + j];
                // Targets need flags bit 2, stateFlags bit 0x10 and extFlags bit 8, and must not
                // have stateFlags bit 0x800.
                if ((e.flags & 0x2) == 0
                    || (e.stateFlags & 0x800) != 0
                    || (e.stateFlags & 0x10) == 0
                    || (e.extFlags & 8) == 0) continue;

                if ((e.mapX + e.bounds[2] < x1) ||
                    (e.mapY + e.bounds[3] < y1) ||
                    (e.mapX + e.bounds[0] > x2) ||
                    (e.mapY + e.bounds[1] > y2)) {
                    continue;
                }
                // Kind 3 objects go to applyTileEffect for every class. Otherwise class 4 deals no
                // damage.
                if (e.kind == 3) {
                    this.applyTileEffect(e);
                } else if (playerClass != 4) {
                    int dmg = calcDamage(e, this.attackStep == 2);

                    // For class 3, a positive result heals the player by the same amount, clamped
                    // to 0..maxEnergy. A negative result raises the enemy's health by its
                    // magnitude, clamped to 0..maxHealth, and the player takes that much damage.
                    if (playerClass == 3) {
                        if (dmg < 0) {
                            e.health += (-dmg);
                            // Adjust enemy HP
                            if (e.health < 0) e.health = 0;
                            else if (e.health > e.maxHealth) e.health = e.maxHealth;

                            GameCore.addEffect(-dmg,
                                (e.mapX + e.offsetX) >> 8,
                                (e.mapY + e.offsetY) >> 8,
                                GameCore.damageFlags, e.width, e.height >> 1);
                            if (applyDamage(-dmg, false, 0)) {
                                // Setting playerClass to 0 lets the check after the inner loop end
                                // both passes once the player has died.
                                playerClass = 0;
                                break;
                            }
                            continue;
                        }

                        if (e.takeDamage(this.mapX, this.mapY, dmg, this.attackStep == 2, GameCore.damageFlags)) {
                            this.stateFlags |= 0x100;
                        }
                        GameCore.addEffect(dmg, this.mapX >> 8, this.mapY >> 8, 27, this.width, this.height >> 1);

                        // Heal the player by the damage dealt
                        int hp = TileMapRenderer.readShort(GameCore.saveData, 2) + dmg;
                        if (hp < 0) hp = 0;
                        else if (hp > this.maxEnergy) hp = maxEnergy;
                        TileMapRenderer.writeShort(GameCore.saveData, 2, (short) hp);
                        GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;
                    } else {
                        // For other classes a negative result also raises the enemy's health
                        // instead of calling takeDamage.
                        if (dmg < 0) {
                            GameCore.addEffect(-dmg, e.mapX + e.offsetX >> 8, e.mapY + e.offsetY >> 8, GameCore.damageFlags, e.width, e.height >> 1);
                            e.health -= dmg;
                            // Adjust enemy HP
                            if (e.health < 0) e.health = 0;
                            else if (e.health > e.maxHealth) e.health = e.maxHealth;
                        } else {
                            if (e.takeDamage(this.mapX, this.mapY, dmg, this.attackStep == 2, GameCore.damageFlags)) {
                                this.stateFlags |= 0x100;
                            }
                        }
                    }
                }
            }
            if (playerClass == 0 || (this.stateFlags & 0x200) == 0) break;
        }

        // Update the map cells covered by the attack
        int x1 = this.mapX + this.bounds[4];
        int y1 = this.mapY + this.bounds[5];
        int x2 = this.mapX + this.bounds[6];
        int y2 = this.mapY + this.bounds[7];
        // findCells packs each result as position << 8 | state, where pos is a row-major cell
        // index. Example: layer width 20 and pos 45 give ty 2, tx 5.
        int tileCount = TileMapRenderer.findCells(0, GameCore.slotTimers, x1, y1, x2, y2);
        if (tileCount > 0) {
            int i;
            for (i = 0; i < tileCount; i++) {
                int result = GameCore.slotTimers[i];
                int st = result & 0xff;
                int pos = result >> 8;
                int ty = pos / TileMapRenderer.layerInfo[1];
                int tx = pos - ty * TileMapRenderer.layerInfo[1];
                int v1 = st + 1;
                // The new value (st + 1) << 2 leaves the low two bits at 0, which
                // moveWithCollision treats as passable.
                TileMapRenderer.collisionGrid[pos] = (byte) (v1 << 2);
                GameCore2.setTile(TileMapRenderer.layers[0], tx, ty, 11, 0);
                // This is the tile centre in fixed point. Example: 16 px tiles and tx 5 give (80 +
                // 8) << 8 = 22528.
                int px = ((tx * TileMapRenderer.layerInfo[6] + (TileMapRenderer.layerInfo[6] >> 1)) << 8);
                int py = ((ty * TileMapRenderer.layerInfo[7] + (TileMapRenderer.layerInfo[7] >> 1)) << 8);
                if (st != 13) GameCore.spawn(px, py, 6, -1, -1, 0, -1);
                GameCore.spawn(px, py, 8, -1, 1028, 0, 0);
            }
        }

        // setBusy runs only on a frame that began a combo step and still has FLAG_HIT. Step 1
        // passes 1 and any other step passes 2.
        if ((this.stateFlags & 0x1100) == 0x1100) {
            int j;
            if (this.attackStep == 0) j = 2;
            else if (this.attackStep == 1) j = 1;
            else j = 2;
            GameCore.setBusy(true, j, true);
        }
        // 0x1000 lasts only for the frame on which the step started.
        this.stateFlags &= ~0x1000;
    }

    /**
     * Check for contact with enemies or items and handle the resulting
     * damage or pickup.
     *
     * @return {@code true} if the mode changed or the player took contact damage
     */
    public boolean checkInteractions() {
        int x1 = this.mapX + this.bounds[0];
        int y1 = this.mapY + this.bounds[1];
        int x2 = this.mapX + this.bounds[2];
        int y2 = this.mapY + this.bounds[3];

        byte dir = mode;// Remember the current mode
        boolean flag = false;
        for (int i = 0; i < 14; i++) {
            Enemy e = (Enemy) GameCore.spriteSlots[2 + i];
            if ((e.stateFlags & 0x10) == 0) continue;
            // Contact damage is skipped while FLAG_FROZEN is set. Enemies are tested with their
            // bounds 4..7, and the loop stops at the first contact. Pickups use bounds 0..3, and
            // several may be taken in one call.
            if ((this.stateFlags & FLAG_FROZEN) == 0 && (e.extFlags & 2) != 0) {
                if ((e.mapX + e.bounds[6] < x1) ||
                    (e.mapY + e.bounds[7] < y1) ||
                    (e.mapX + e.bounds[4] > x2) ||
                    (e.mapY + e.bounds[5] > y2)) {
                    continue;
                }

                // Take contact damage from the enemy
                applyDamage(e.contactDamage(defense), true, GameCore.damageFlags);
                flag = true;
                break;
            } else if ((e.extFlags & 4) != 0) {
                // Collide and collect
                if ((e.mapX + e.bounds[2] < x1) ||
                    (e.mapY + e.bounds[3] < y1) ||
                    (e.mapX + e.bounds[0] > x2) ||
                    (e.mapY + e.bounds[1] > y2)) {
                    continue;
                }

                useItem(e);
            }
        }
        // mode is compared with its value before the loop, so a death that changes mode also
        // reports true.
        return (this.mode != dir) || flag;
    }

    /**
     * Check for tile events or interactions at the specified world coordinates.
     *
     * @param x1 left boundary
     * @param y1 top boundary
     * @param x2 right boundary
     * @param y2 bottom boundary
     * @return {@code true} if any tile interaction triggered
     */
    public boolean handleTouch(int x1, int y1, int x2, int y2) {
        // Only one rule is handled per call, in the order solid, event, hazard.
        if (TileMapRenderer.countRules(x1, y1, x2, y2) != 0) {
            if (TileMapRenderer.solidIndex != -1) {
                GameCore.queueTarget(TileMapRenderer.solidIndex);
            } else if (TileMapRenderer.eventIndex != -1 && (GameCore.stateFlags & 0x80) == 0
                && (TileMapRenderer.eventIndex & 0x1000) != 0) {
                // An event fires only with bit 0x1000 set and GameCore.stateFlags bit 0x80 clear.
                // The low 12 bits plus 117 give the command, so 0x1005 gives 122.
                GameCore.commandDelay = 0;
                GameCore.pendingCommand = (TileMapRenderer.eventIndex & 0xfff) + 117;
            } else if (TileMapRenderer.hazardIndex != -1) {
                if (TileMapRenderer.hazardIndex == 1) {
                    //Step on a healing point
                    if ((GameCore.stateFlags & 0x8000) == 0) {
                        // 0x8000 and 0x20000 are set once on entering a healing point.
                        GameCore.stateFlags |= 0x20000;
                        GameCore.stateFlags |= 0x8000;
                    }
                    int val16 = TileMapRenderer.readShort(GameCore.saveData, 2);
                    if (val16 < maxEnergy) {
                        // 0x10000 stays set while health is still rising, and render() blinks the
                        // player meanwhile. Healing is 2 per call, up to maxEnergy.
                        GameCore.stateFlags |= 0x10000;
                        val16 += 2;
                        if (val16 > maxEnergy) {
                            val16 = maxEnergy;
                        }
                        TileMapRenderer.writeShort(GameCore.saveData, 2, (short) val16);
                        GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;
                    } else {
                        GameCore.stateFlags &= ~0x10000;
                    }
                }
            }
            return true;
        }
        // Leaving every rule clears 0x8000 and 0x10000, so the next healing point sets 0x20000
        // again.
        GameCore.stateFlags &= ~0x18000;
        return false;
    }

    /**
     * Draw the attack effect sprite while it is active.
     *
     * @param g graphics context to draw upon
     */
    public void paintEffect(Graphics g) {
        // The effect is drawn while bit 0x200 or 0x800 is set and stops once its animation ends,
        // unless GameCore.stateFlags bit 0x80 is set.
        if ((this.stateFlags & 0x0a00) != 0) {
            sprite.drawFrame(g, this.posX >> 8, this.posY >> 8);
            sprite.advanceFrame();
            if (Sprite.hasPendingFrame(sprite) && (GameCore.stateFlags & 0x80) == 0) {
                this.stateFlags &= ~0xa00;
            }
        }
    }

    /**
     * Calculate the damage dealt by the player's attack on an enemy.
     *
     * @return damage computed from the player's level and attack power
     */
    public int calcDamage(Enemy o, boolean attack) {
        // The result may be negative, and callers then raise the enemy's health instead of
        // damaging it.
        return GameCore.computeDamage(GameCore.saveData[1] & 0xff, this.attackPower, o.getDefense(), o.getElement(), attack);
    }

    /**
     * Maximum health for a given player level.
     */
    static int maxStatFor(int lv) {
        // Example: level 10 with buyCount 2 gives 20 + 9 + 10 = 39.
        return lv * 2 + 9 + GameCanvas.buyCount * 5;
    }

    /**
     * Experience required to reach a level.
     *
     * @param level target level
     * @return total experience needed
     */
    public static int expForLevel(int level) {
        // Level 0 needs 600, level 1 needs (2*200 + 200)*3 = 1800, level 2 needs 4200.
        return (level * (level + 1) * 200 + 200) * 3;
    }

    /**
     * Apply damage to the entity and trigger death/knockback if necessary.
     *
     * @param dmg      amount of damage to apply
     * @param hurt     whether to knock the player back
     * @param hitColor effect type used for the damage number
     * @return {@code true} if the entity died
     */
    public boolean applyDamage(int dmg, boolean hurt, int hitColor) {
        // Invulnerability zeroes the damage, but the number, blood effect and death check still run.
        if (GameCanvas.invulnerable) dmg = 0;
        // Health is a short at saveData offset 2, clamped to 0..maxEnergy, so a negative dmg
        // heals.
        int val16 = TileMapRenderer.readShort(GameCore.saveData, 2) - dmg;
        if (val16 < 0) val16 = 0;
        else if (val16 > this.maxEnergy) val16 = maxEnergy;
        TileMapRenderer.writeShort(GameCore.saveData, 2, (short) val16);
        GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;
        GameCore.addEffect(dmg, this.mapX >> 8, this.mapY >> 8, hitColor, this.width, this.height >> 1);

        GameCore.spawn(this.mapX, this.mapY, 4, -1, 1027, this.mirrorFlags, -1);//Blood effect
        GameCanvas.onIdle();

        // Death uses up one stored resurrection from saveData[24]. With none left, a message is
        // shown and screenState becomes 105.
        if (TileMapRenderer.readShort(GameCore.saveData, 2) <= 0) { // Dead
            if (GameCore.saveData[24] == 0) {
                this.stateFlags |= FLAG_ACTIVE;

                if (GameCanvas.messageLines != null) {
                    GameCanvas.messageLines.removeAllElements();
                }
                GameCanvas.messageLines = GameCanvas.wrapText("\u7a0d\u5fae\u758f" +
                        "\u5ffd\u7adf\u7136\u6b7b\u4e86\uff1f\u7acb\u523b\u539f\u5730" +
                        "\u590d\u6d3b\uff0c\u4e0d\u6389\u91d1\u94b1\uff0c\u4e0d\u51cf\u7ecf" +
                        "\u9a8c\uff0c\u8fd8\u8840\u5168\u6ee1\uff0c\u8fd8\u9001\u4f60\u4e00\u9897" +
                        "\u957f\u5bff\u836f\uff01\u53ea\u97001\u5143\uff0c\u7acb\u523b\u91cd\u65b0" +
                        "\u6295\u5165\u6218\u6597\uff01\u7ee7\u7eed\u6e38\u620f\uff01",
                    FontInfo.font, GameCanvas.screenWidth(), "\n");
                GameCanvas.screenState = 105;
            } else {
                // Resurrection refills health and sets FROZEN (blinking, no contact damage) for 18
                // updates while mode 6 plays.
                GameCore.saveData[24]--;//Decrease by 1

                TileMapRenderer.writeShort(GameCore.saveData, 2, (short) maxEnergy);
                GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;

                this.stateFlags |= FLAG_FROZEN;
                this.stateFlags &= ~FLAG_ACTIVE;

                this.extra = 18;
                this.mode = 6;
                int i = GameCore.spawn(this.mapX, this.mapY, 6, 1, 1028, 0, -1);//Resurrection
                if (i != -1) {
                    ((Enemy) GameCore.spriteSlots[i]).startCharge();
                }
            }
            // true is returned on any death, including one followed by resurrection.
            return true;
        } else if (hurt) {
            // A hurt player gets 18 updates of FROZEN and HIDDEN. A 3072 (12 px) knock-back is
            // chosen from the facing and applied by moveWithCollision.
            this.stateFlags |= FLAG_FROZEN | FLAG_HIDDEN;
            this.knockbackX = 0;
            this.knockbackY = 0;
            if (this.facing == 0) {
                this.knockbackX = 3072;
            } else if (this.facing == 2) {
                this.knockbackX = -3072;
            } else if (this.facing == 3) {
                this.knockbackY = 3072;
            } else if (this.facing == 1) {
                this.knockbackY = -3072;
            }

            this.extra = 18;
        }
        return false;
    }

    /**
     * Starts with 8 slow moves before the faster speed and derives stats from the saved level,
     * which refills health.
     */
    public void init() {
        this.recoverTimer = 8;
        this.stateFlags |= FLAG_ACTIVE;
        this.mode = 0;

        GameCore.nextLevelExp = expForLevel(GameCore.saveData[1] & 0xff);
        recalcStats();
    }

    /**
     * Place the player at the spawn location on the current map.
     */
    public void placeAtSpawn() {
        // saveData[28] holds the destination gate id. A stored -1 means none, and then the first
        // 0x8000 record with sub-type 19 is used.
        int id = -1;
        if (GameCore.saveData[28] != -1) id = GameCore.saveData[28] & 0xff;

        byte type = 0;
        boolean found = false;
        int memPos = 0;
        int spawn = -1;
        // target >> 16 is non-zero when arriving across a map edge: 1 top, 2 right, 3 bottom, 4
        // left. A gate matches when its centre is within 36 px of that edge.
        int d = GameCore.target >> 16;

        // collisionRecords holds five shorts per record: a header, then x1, y1, x2, y2.
        for (int len = 0; len < TileMapRenderer.collisionCount; len++) {
            if (id == -1 && (TileMapRenderer.collisionRecords[memPos] & 0xE000) == 0x8000) {
                int i = (TileMapRenderer.collisionRecords[memPos] & 0x07C0) >> 6;
                if (i == 19/* spawn point */) {
                    spawn = memPos + 1;
                    type = 3;
                    found = true;
                    break;
                }
            } else if ((TileMapRenderer.collisionRecords[memPos] & 0xE000) == 0x4000/* SPAWN_GATE*/) {
                if (d != 0) {// From other map
                    int x = (TileMapRenderer.collisionRecords[memPos + 1] + TileMapRenderer.collisionRecords[memPos + 3]) >> 1;
                    int y = (TileMapRenderer.collisionRecords[memPos + 2] + TileMapRenderer.collisionRecords[memPos + 4]) >> 1;
                    if (y <= 36) {
                        if (d == 1) found = true;
                    } else if (y >= TileMapRenderer.layerInfo[5] - 36) {
                        if (d == 3) found = true;
                    } else if (x <= 36) {
                        if (d == 4) found = true;
                    } else if (x >= TileMapRenderer.layerInfo[4] - 36) {
                        if (d == 2) found = true;
                    }
                    if (found) {
                        spawn = memPos + 1;
                        break;
                    }
                } else if ((TileMapRenderer.collisionRecords[memPos] & 0x7FF) == id) {// Destination ID match
                    // Among gates with the wanted id, the first is taken unless a later one has
                    // bit 0x1000. That one wins and keeps the player at the gate centre (type 1).
                    if (spawn == -1 || (TileMapRenderer.collisionRecords[memPos] & 0x1000) != 0) {
                        if ((TileMapRenderer.collisionRecords[memPos] & 0x1000) != 0) type = 1;
                        spawn = memPos + 1;
                    }
                    found = true;
                }
            }
            memPos += 5;
        }
        // With no match, the player stands facing down at the map centre.
        if (!found || spawn == -1) {
            this.facing = DIR_DOWN;
            this.setLayerAndMirror((byte) 4, GameCore.animTable[facing]);
            this.selectRecord(GameCore.animTable[12 + facing]);

            this.mapX = TileMapRenderer.layerInfo[4] >> 1;
            this.mapY = TileMapRenderer.layerInfo[5] >> 1;
        } else {
            int x1 = TileMapRenderer.collisionRecords[spawn++];
            int y1 = TileMapRenderer.collisionRecords[spawn++];
            int x2 = TileMapRenderer.collisionRecords[spawn++];
            int y2 = TileMapRenderer.collisionRecords[spawn++];
            this.mapX = (x2 + x1) >> 1;
            this.mapY = (y2 + y1) >> 1;

            if (type != 0) {
                this.setLayerAndMirror((byte) (1 << facing), GameCore.animTable[facing]);
                this.selectRecord(GameCore.animTable[12 + facing]);
            } else {
                // Step out of the gate on the side nearest to the map edge
                int x = this.mapX;
                int y = this.mapY;
                // Each candidate measures the squared distance from the gate centre to the middle
                // of one map edge. The player lands 12 px beyond the gate on the side opposite the
                // nearest edge: left of it for the right edge, right of it for the left edge,
                // below it for the top, and above it for the bottom.
                d = ((TileMapRenderer.layerInfo[4] - x) * (TileMapRenderer.layerInfo[4] - x) + ((TileMapRenderer.layerInfo[5] >> 1) - y) * ((TileMapRenderer.layerInfo[5] >> 1) - y));
                this.mapX = x1 - 12;
                this.mapY = y;
                int dis = (((0 - x) * (0 - x)) +
                    ((TileMapRenderer.layerInfo[5] >> 1) - y) * ((TileMapRenderer.layerInfo[5] >> 1) - y));
                if (dis < d) {
                    d = dis;
                    this.mapX = x2 + 12;
                    this.mapY = y;
                }
                dis = (((TileMapRenderer.layerInfo[4] >> 1) - x) * ((TileMapRenderer.layerInfo[4] >> 1) - x) + (0 - y) * (0 - y));
                if (dis < d) {
                    d = dis;
                    this.mapX = x;
                    this.mapY = y2 + 12;
                }
                dis = (((TileMapRenderer.layerInfo[4] >> 1) - x) * ((TileMapRenderer.layerInfo[4] >> 1) - x) + (
                    (TileMapRenderer.layerInfo[5] - y) * (TileMapRenderer.layerInfo[5] - y)));
                if (dis < d) {
                    d = dis;
                    this.mapX = x;
                    this.mapY = y1 - 12;
                }
            }
        }
        // Positions above are in pixels and become fixed point only after the camera is placed.
        TileMapRenderer.scrollTo(0, this.mapX, this.mapY - 48, false, true);
        this.mapX <<= 8;
        this.mapY <<= 8;

        this.repeatCount = 1280;
        this.timer = 1280;

        this.posX = (GameCanvas.mapOffsetX << 8) + TileMapRenderer.toScreenXFixed(0, this.mapX);
        this.posY = (GameCanvas.mapOffsetY << 8) + TileMapRenderer.toScreenYFixed(0, this.mapY);

        updateSprite(false);
    }

    /**
     * Move the sprite respecting collision maps and query sprite collisions when
     * requested.
     *
     * @param dx             horizontal displacement in fixed-point pixels
     * @param dy             vertical displacement in fixed-point pixels
     * @param dir            facing direction requested by the caller
     * @param checkCollision {@code true} to test against other sprites
     * @return {@code true} if movement succeeded, {@code false} if blocked
     */
    public boolean moveWithCollision(int dx, int dy, int dir, boolean checkCollision) {
        int fx, fy, col1_t, row1_t, col2_t, row2_t;
        int startTX, startTY, endTX, endTY;

        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        x1 = this.mapX + this.bounds[0];
        y1 = this.mapY + this.bounds[1];
        x2 = this.mapX + this.bounds[2];
        y2 = this.mapY + this.bounds[3];

        // Knock-back is added only while bit 0x80 (HIDDEN) is set, with knockbackY feeding dx and
        // knockbackX feeding dy. Each call shrinks one axis by 512 (2 px) but never below 512.
        // Example: 3072, 2560, ... 1024, 512, after which it holds at 512 until the bit is
        // cleared.
        if ((this.stateFlags & 0x80) != 0) {
            dx += this.knockbackY;
            dy += this.knockbackX;
            if (Math.abs(this.knockbackY) > 512) {
                this.knockbackY -= (this.knockbackY > 0 ? 512 : -512);
                if (Math.abs(this.knockbackY) < 512) {
                    this.knockbackY = (this.knockbackY > 0 ? 512 : -512);
                }
            } else if (Math.abs(this.knockbackX) > 512) {
                this.knockbackX -= (this.knockbackX > 0 ? 512 : -512);
                if (Math.abs(this.knockbackX) < 512) {
                    this.knockbackX = (this.knockbackX > 0 ? 512 : -512);
                }
            }
        }
        // The target is clamped to the map rectangle, layerInfo[4] by layerInfo[5] pixels in fixed
        // point (pixels << 8), before any tile test.
        fx = this.mapX + dx;
        fy = this.mapY + dy;
        //Out of bounds check
        if (fx < 0) fx = 0;
        else if (fx > TileMapRenderer.layerInfo[4] << 8) fx = TileMapRenderer.layerInfo[4] << 8;
        if (fy < 0) fy = 0;
        else if (fy > TileMapRenderer.layerInfo[5] << 8) fy = TileMapRenderer.layerInfo[5] << 8;
        // While bit 4 (FLAG_SELECTED) is set, facing and animation are left alone. Otherwise a new
        // direction sets facing, priority = 1 << dir and the walk record animTable[16 + dir].
        if ((this.stateFlags & 4) == 0) {
            byte l = GameCore.animTable[16 + dir];
            if ((this.getRecordIndex() != l) || this.priority != (1 << dir)) {
                this.facing = dir;
                this.setLayerAndMirror((byte) (1 << facing), GameCore.animTable[facing]);
                this.selectRecord(l);
            }
        }
        col1_t = fx + this.bounds[0];
        row1_t = fy + this.bounds[1];
        col2_t = fx + this.bounds[2];
        row2_t = fy + this.bounds[3];

        // Check if the player is obstructed by sprites
        if (checkCollision) {
            // Only slots 2..15 are scanned, and only sprites with flags bit 2, stateFlags bit 0x10
            // and extFlags bit 1 block. Touching edges count as overlap, and a block returns false
            // before the position changes.
            for (int i = 0; i < 14; i++) {
                Sprite e = (Enemy) GameCore.spriteSlots[2 + i];
                if ((e.flags & 0x2) == 0) continue;
                if ((e.stateFlags & 0x10) == 0) continue;
                if ((e.extFlags & 1) == 0) continue;

                if ((e.mapX + e.bounds[2] < col1_t) ||
                    (e.mapY + e.bounds[3] < row1_t) ||
                    (e.mapX + e.bounds[0] > col2_t) ||
                    (e.mapY + e.bounds[1] > row2_t)) {
                    continue;
                }
                return false;
            }
        }

        // Check if the target tile is an obstacle
        int layerW = TileMapRenderer.layerInfo[1];
        int layerH = TileMapRenderer.layerInfo[2];
        int tileW = TileMapRenderer.layerInfo[6];
        int tileH = TileMapRenderer.layerInfo[7];
        int minX = 0;
        int minY = 0;
        // maxX and maxY are the tile grid size in fixed point. The box is shifted so its right or
        // bottom edge ends at max - 1, which keeps the tile indices below inside collisionGrid.
        // Example: 20 tiles of 16 px give maxX 81920, so col2_t is held at 81919.
        int maxX = layerW * tileW << 8;
        int maxY = layerH * tileH << 8;

        // Push the box back inside the map
        if (col1_t < minX) {
            int offX = (col1_t - minX);
            fx -= (offX);
            col1_t -= (offX);
            col2_t -= (offX);
        } else if (col2_t >= maxX) {
            int offX = (col2_t - maxX) + 1;
            fx -= (offX);
            col1_t -= (offX);
            col2_t -= (offX);
        }
        if (row1_t < minY) {
            int offY = (row1_t - minY);
            fy -= (offY);
            row1_t -= (offY);
            row2_t -= (offY);
        } else if (row2_t >= maxY) {
            int offY = (row2_t - maxY) + 1;
            fy -= (offY);
            row1_t -= (offY);
            row2_t -= (offY);
        }

        // Number of starting and ending tiles
        startTX = (col1_t >> 8) / tileW;
        startTY = (row1_t >> 8) / tileH;
        endTX = (col2_t >> 8) / tileW;
        endTY = (row2_t >> 8) / tileH;

        // Flag which corners of the box lie on blocking tiles
        int corners = 0;
        // Only the four box corners are sampled. A cell blocks when its low two bits are 1 or 2.
        // In corners, 1 is top left, 2 top right, 4 bottom left and 8 bottom right.
        byte col, row;
        col = TileMapRenderer.collisionGrid[startTY * layerW + startTX];
        col &= 0x03;
        if (col == 0x01 || col == 0x02) {
            //Top left corner
            corners |= 0x01;
        }
        row = TileMapRenderer.collisionGrid[startTY * layerW + endTX];
        row &= 0x03;
        if (row == 0x01 || row == 0x02) {
            //Top right corner
            corners |= 0x02;
        }
        col = TileMapRenderer.collisionGrid[endTY * layerW + startTX];
        col &= 0x03;
        if (col == 0x01 || col == 0x02) {
            //Bottom left corner
            corners |= 0x04;
        }
        row = TileMapRenderer.collisionGrid[endTY * layerW + endTX];
        row &= 0x03;
        if (row == 0x01 || row == 0x02) {
            //Bottom right corner
            corners |= 0x08;
        }
        int shiftX = 0;
        int shiftY = 0;
        // Slide the box off the blocking tiles
        if (corners != 0) {
            // A single blocked corner is resolved on one axis. The pre-move box (x1, x2) tells
            // whether the tile was entered from the side or from above or below. If the overlap on
            // the other axis is 12 px or less, a 1024 (4 px) nudge slides the player around the
            // tile corner.
            if (corners == 0x08/*bottom right*/) {
                int tempX1 = endTX * tileW << 8;
                if (x2 > tempX1) {
                    int offX = col2_t - tempX1;
                    shiftY = row2_t - ((endTY * tileH - 1) << 8);
                    if ((offX >> 8) <= 12) shiftX = 1024;
                } else {
                    int offY = row2_t - (endTY * tileH << 8);
                    shiftX = col2_t - ((endTX * tileW - 1) << 8);
                    if ((offY >> 8) <= 12) shiftY = 1024;
                }
            } else if (corners == 0x04/*bottom left*/) {
                int tempX1 = startTX * tileW + tileW - 1 << 8;
                if (x1 < tempX1) {
                    int offX = tempX1 - col1_t;
                    shiftY = row2_t - ((endTY * tileH - 1) << 8);
                    if ((offX >> 8) <= 12) shiftX = -1024;
                } else {
                    int offY = row1_t - (endTY * tileH << 8);
                    shiftX = col1_t - (startTX * tileW + tileW << 8);
                    if ((offY >> 8) <= 12) shiftY = 1024;
                }
            } else if (corners == 0x02/*top right*/) {
                int tempX1 = endTX * tileW << 8;
                if (x2 > tempX1) {
                    int offX = col2_t - tempX1;
                    shiftY = row1_t - ((startTY * tileH + tileH) << 8);
                    if ((offX >> 8) <= 12) shiftX = 1024;
                } else {
                    int offY = (startTY * tileH + tileH - 1 << 8) - row2_t;
                    shiftX = col2_t - ((endTX * tileW - 1) << 8);
                    if ((offY >> 8) <= 12) shiftY = -1024;
                }
            } else if (corners == 0x01/*top left*/) {
                int tempX1 = startTX * tileW + tileW - 1 << 8;
                if (x1 < tempX1) {
                    int offX = tempX1 - col1_t;
                    shiftY = row1_t - ((startTY * tileH + tileH) << 8);
                    if ((offX >> 8) <= 12) shiftX = -1024;
                } else {
                    int offY = (startTY * tileH + tileH - 1 << 8) - row1_t;
                    shiftX = col1_t - (startTX * tileW + tileW << 8);
                    if ((offY >> 8) <= 12) shiftY = -1024;
                }
            } else if (corners == 0x0c/*both bottom*/) {
                // Two blocked corners on one side push back on that axis only, so the player
                // slides along the wall.
                shiftY = row2_t - ((endTY * tileH - 1) << 8);
            } else if (corners == 0x0a/*both right*/) {
                shiftX = col2_t - ((endTX * tileW - 1) << 8);
            } else if (corners == 0x05/*both left*/) {
                shiftX = col1_t - (startTX * tileW + tileW << 8);
            } else if (corners == 0x03/*both top*/) {
                shiftY = row1_t - (startTY * tileH + tileH << 8);
            } else if (corners == 0x0b) {
                // Three blocked corners push out on both axes.
                shiftY = row1_t - (startTY * tileH + tileH << 8);
                shiftX = col2_t - ((endTX * tileW - 1) << 8);
            } else if (corners == 0x0e) {
                shiftY = row2_t - ((endTY * tileH - 1) << 8);
                shiftX = col2_t - ((endTX * tileW - 1) << 8);
            } else if (corners == 0x0d) {
                shiftY = row2_t - ((endTY * tileH - 1) << 8);
                shiftX = col1_t - (startTX * tileW + tileW << 8);
            } else {
                // The diagonal pairs 0x06 and 0x09 and all four corners (0x0f) refuse the move and
                // leave the position unchanged.
                if (corners != 0x07) {
                    return false;
                }
                shiftY = row1_t - (startTY * tileH + tileH << 8);
                shiftX = col1_t - (startTX * tileW + tileW << 8);
            }
        }
        fy -= shiftY;
        row1_t -= shiftY;
        row2_t -= shiftY;
        fx -= shiftX;
        col1_t -= shiftX;
        col2_t -= shiftX;

        this.mapX = fx;
        this.mapY = fy;

        // The camera follows 48 px above the player and is updated only after the new position is
        // stored.
        TileMapRenderer.scrollTo(0, this.mapX >> 8, (this.mapY >> 8) - 48, false, true);
        GameCore.updateVisibility();

        // recoverTimer counts successful moves. After 8 the player switches to mode 2 with a step
        // of 1792 (7 px) instead of 1280 (5 px). update() resets the counter and speed when
        // the player stops.
        this.recoverTimer--;
        if (this.recoverTimer <= 0) {
            this.recoverTimer = 0;
            this.mode = 2;
            this.repeatCount = 1792;
            this.timer = 1792;
        }
        return true;
    }

    /**
     * Refresh the attack effect sprite for the player's class.
     */
    public void reloadTiles() {
        updateSprite(false);
    }

    /**
     * Class 0 uses asset 2, while other classes use asset 4 data with a sheet from menuImages.
     * With test true the class is ignored and asset 4 is used.
     */
    public void updateSprite(boolean test) {
        int role = -1;
        int id = 4;
        int dataId = 4;
        if (!test) {
            switch (GameCore.saveData[15]) {
                case 0:
                    id = 2;
                    dataId = 2;
                    break;
                case 1:
                    role = 6;
                    break;
                case 2:
                    role = 7;
                    break;
                case 3:
                    role = 8;
                    break;
                case 4:
                    role = 5;
                    break;
            }
        }
        this.sprite.sheet = GameCore.assetImages[id];
        this.sprite.regionTable = (byte[]) GameCore.cachedStreams[id];
        this.sprite.data = (byte[]) GameCore.cachedBytes[dataId];
        if (role != -1) {
            this.sprite.sheet = GameCore.menuImages[role];
        }
        this.sprite.reset(-1 << 16);
        // Clearing 0xe00 stops any effect still being drawn with the old sheet.
        this.stateFlags &= ~0xe00;
    }

    /**
     * Handle item pickup when colliding with an {@link Enemy} acting as an item.
     *
     * @param e item or enemy entity producing the effect
     * @return always 0
     */
    public int useItem(Enemy e) {
        int i = 0;
        if (e.kind == 6) {//Props
            switch (e.imageIndex & 0xff) {
                case 0:// Health
                    // Example: maxEnergy 30 heals 15.
                    i = TileMapRenderer.readShort(GameCore.saveData, 2) + this.maxEnergy * 50 / 100;
                    if (i > this.maxEnergy) i = this.maxEnergy;
                    TileMapRenderer.writeShort(GameCore.saveData, 2, (short) i);
                    GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;
                    break;
                case 1:// Resurrection card
                    // saveData[24] is the resurrection count used by applyDamage, and it stops at
                    // 255.
                    if ((GameCore.saveData[24] & 0xff) < 255) {
                        GameCore.saveData[24]++;
                    }
                    break;
                case 2:// Collect gold
                case 3:
                case 4:
                case 5:
                case 6:
                    // Coin types 2..6 read bonusTable 23..27 and pay ten times the value, e.g. 5
                    // gives 50.
                    int dmg = (GameCore.bonusTable[23 + ((e.imageIndex & 0xff) - 2)] & 0xff) * 10;
                    GameCore.addEffect(dmg, this.mapX >> 8, this.mapY >> 8, 18, this.width, this.height >> 1);

                    i = TileMapRenderer.readInt(GameCore.saveData, 20);
                    i += dmg;
                    TileMapRenderer.writeInt(GameCore.saveData, 20, i);
                    break;
            }
        } else if (e.objectIndex >= 1 && e.objectIndex <= 5) {
            // Types 1..5 each raise one saveData counter, stopping at 255: 1 to 24, 2 to 19, 3 to
            // 18, 4 to 16, 5 to 17. Type 1 therefore adds a resurrection like the card.
            if (e.objectIndex >= 2) {
                GameCore.queueCommand(e.objectIndex);
            }

            GameCore.saveData[4] += 1;
            if (e.lastTarget != -1) {
                TileMapRenderer.setBit(GameCore.saveData, e.lastTarget, 0, 1, 31);
            }

            switch (e.objectIndex) {
                case 1:
                    i = 24;
                    break;
                case 2:
                    i = 19;
                    break;
                case 3:
                    i = 18;
                    break;
                case 4:
                    i = 16;
                    break;
                case 5:
                    i = 17;
                    break;
            }
            if ((GameCore.saveData[i] & 0xff) + 1 <= 255) {
                GameCore.saveData[i] = (byte) ((GameCore.saveData[i] & 0xff) + 1);
            }

            GameCore.releaseSlot(e);
        } else {
            e.startCharge();
            return 0;
        }
        e.startCharge();
        return 0;
    }

    public void render(Graphics g) {
        // While GameCore.stateFlags bit 0x10000 is set, the player is drawn only on odd frames.
        if ((GameCore.stateFlags & 0x00010000) == 0 || ((GameCore.stateFlags & 0x00010000) != 0 &&
            ((GameCanvas.frameCount & 1) != 0))) {
            super.render(g);
        }
    }

    public void onUpdate() {
    }

    public void destroy() {
        super.destroy();
        // sprite is null afterwards, so methods that use it must not run after destroy.
        if (this.sprite != null) {
            this.sprite.dispose();
            this.sprite = null;
        }
    }

    public void applyParams(int[] params) {
        if (params != null) {
            this.mapX = params[0];
            this.mapY = params[1];
        }

        // stateFlags becomes FLAG_ACTIVE alone, dropping every other bit.
        this.stateFlags = 1;
    }

    public int update() {
        int dx, dy;
        int dir;
        // With FLAG_MOVING set the player is not updated at all.
        if ((this.stateFlags & 2) != 0) return 0;

        // While FROZEN the sprite blinks and extra counts down. At 0, FROZEN and HIDDEN clear and
        // FLAG_ACTIVE is set.
        if ((this.stateFlags & FLAG_FROZEN) != 0) {
            toggleEnabled(); //Blink and reduce count;
            this.extra--;
            if (this.extra <= 0) {
                this.extra = 0;
                this.stateFlags &= ~(FLAG_FROZEN | FLAG_HIDDEN);
                this.stateFlags |= FLAG_ACTIVE;
            }
        }

        switch (this.mode) {
            case 4:
                // Wait, then switch the overlay mode
                this.extra--;
                if (this.extra <= 0) GameCanvas.playState = 5;
                break;

            // Mode 5 turns the player to facing 1 with the standing record, once.
            case 5: {
                this.facing = 1;
                int idx = GameCore.animTable[12 + this.facing] & 0xff;
                if (getRecordIndex() == idx && this.priority == 1 << this.facing) {
                    break;
                }
                this.setLayerAndMirror((byte) (1 << this.facing), GameCore.animTable[this.facing]);
                this.selectRecord(idx);
                break;
            }

            case STATE_DEAD :
                // Resurrection effect
                this.extra--;

                if (this.extra <= 0) {
                    // Resurrection effect complete
                    this.extra = 18;
                    this.mode = 0;
                }
                break;

            default :
                // A contact or mode change ends the frame after the tile check, so the player
                // neither attacks nor moves.
                if (checkInteractions()) {
                    // Check tile events under the player
                    handleTouch(this.mapX + this.bounds[0], this.mapY + this.bounds[1], this.mapX + this.bounds[2],
                        this.mapY + this.bounds[3]);
                    return 0;
                }

                if ((TileMapRenderer.keyFlags & 1) != 0 || (this.stateFlags & FLAG_ATTACKING) != 0) {
                    if (handleTouch(this.mapX + this.bounds[0], this.mapY + this.bounds[1], this.mapX +
                        this.bounds[2], this.mapY + this.bounds[3])) {
                        // While standing on an event, the attack is blocked unless the event's
                        // save flag exists and its bit in the settings area is set.
                        int id = TileMapRenderer.eventIndex;
                        // Trigger event;
                        if (id != -1) {
                            boolean b;
                            id = (id & 0xfff) + 117;
                            b = GameCore.hasSaveFlag(id);
                            if (b) {
                                if (b && !TileMapRenderer.getBit(GameCore.saveData, id - 117, 0, 1,
                                        GameCore.settingsOffset)) {
                                    return 0;
                                }
                            } else {
                                return 0;
                            }
                        }
                    }
                    // Attack action;
                    updateAttack();
                    break;
                }

                dx = dy = 0;
                dir = -1;
                // Move position
                if ((TileMapRenderer.keyFlags & 0x04) != 0) {
                    // Horizontal input overrides the vertical facing but both dx and dy are kept,
                    // so diagonal movement faces sideways.
                    dir = 0;
                    dy = (-this.repeatCount);
                } else if ((TileMapRenderer.keyFlags & 0x08) != 0) {
                    dir = 2;
                    dy = this.repeatCount;
                }
                if ((TileMapRenderer.keyFlags & 0x10) != 0) {
                    dir = 3;
                    dx = (-this.timer);
                } else if ((TileMapRenderer.keyFlags & 0x20) != 0) {
                    dir = 1;
                    dx = this.timer;
                }
                // Speed and the 8-move counter reset only when the standing record was not already
                // shown.
                if (dir == -1) {
                    this.mode = 0;
                    int idx = (GameCore.animTable[12 + this.facing] & 0xff);
                    if (getRecordIndex() != idx) {
                        this.repeatCount = 1280;
                        this.timer = 1280;
                        this.recoverTimer = 8;
                        this.selectRecord(idx);                        //站立
                    }
                    // Knock-back still moves the player while no direction is held.
                    if ((this.stateFlags & 0x80) != 0) {
                        moveWithCollision(0, 0, this.facing, true);
                    }
                } else {
                    this.mode = 1;
                    // priority is checked before moveWithCollision turns the player, so the first
                    // step after a turn is halved, e.g. 1280 becomes 640.
                    if (this.priority != (1 << dir)) {
                        dx = dx >> 1;
                        dy = dy >> 1;
                    }

                    moveWithCollision(dx, dy, dir, true);
                }

                // Check tile events under the player
                handleTouch(this.mapX + this.bounds[0], this.mapY + this.bounds[1], this.mapX + this.bounds[2],
                    this.mapY + this.bounds[3]);
                break;
        }
        return 0;
    }

    /**
     * Stats come from the level byte saveData[1] and the bonus bytes saveData[13] and
     * saveData[14], and health is refilled on every call. Example: level 10 with attack bonus 2
     * gives 1 + 124/10 + 8 = 21, and with defence bonus 1 gives 1 + 94/10 + 6 = 16.
     */
    void recalcStats() {
        // Calculate new stats
        int level = (GameCore.saveData[1] & 0xff);
        this.maxEnergy = PlayerEntity.maxStatFor(level);

        // Refill health
        TileMapRenderer.writeShort(GameCore.saveData, 2, (short) this.maxEnergy);
        GameCore.stateFlags |= 0x0002/* UPDATE_HUD*/;

        // Attack power
        this.attackPower = 1 + (12 * level + 4) / 10 + 4 * (GameCore.saveData[13] & 0xff);
        // Defence
        this.defense = 1 + (9 * level + 4) / 10 + 6 * (GameCore.saveData[14] & 0xff);
    }
}
