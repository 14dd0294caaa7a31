/*
 * Models the player on top of Monster2: attributes and point allocation, experience and levels, a
 * transform mode powered by an energy gauge that flying orbs refill, skill casting, incoming
 * damage, and an inventory with equipment and quick slots. Derived stats are rebuilt only by
 * recomputeMaxStats, in a fixed order: attributes times per-attribute multipliers, then percentage
 * bonuses from world.spriteManager, then equipment attributes, then health and mana clamped to the
 * new maxima. Allocation works in three steps: changeAllocation records pending per-attribute
 * bonuses, confirmAllocation keeps them, and cancelAllocation rolls them back. The inventory is a
 * Vector of MagicState; types whose category is non-zero are counted stacks of at most 50, and
 * other entries are single objects. Several inventory helpers match entries by typeIndex and
 * levelIndex rather than by object identity.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Player2 extends Monster2 {
    /**
     * Current attribute values, including points still pending in the *Bonus fields; evasion is
     * overwritten with baseEvasion plus bonuses on every recomputeMaxStats.
     */
    public int strength, agility,intelligence, spirit, evasion;
    /**
     * freePointsMax is the freePoints value at the last confirm or level-up, and each *Bonus
     * counts points added to its attribute since then.
     */
    public int freePointsMax,freePoints,strengthBonus,agilityBonus,intelligenceBonus,spiritBonus;
    /**
     * Both are added in resetBaseStats, but only while world.busy is set: extraPoints to
     * freePointsMax and levelOffset to displayLevel.
     */
    public int extraPoints = 0;
    public int levelOffset = 0;
    public int baseStrength,baseAgility,baseIntelligence,baseSpirit,baseEvasion;
    /**
     * Multipliers used by recomputeMaxStats: with agility 10 and healthPerAgility 20, maxHealth
     * starts at 200 before percentage and equipment bonuses.
     */
    public int attackPerStrength,healthPerAgility,defensePerAgility,skillAttackPerIntelligence,manaPerSpirit,skillDefensePerSpirit;
    public final int STATE_IDLE = 0, STATE_ATTACK = 1, STATE_HURT = 2, STATE_SKILL = 3,
            STATE_DEAD = 4, STATE_WALK = 5;
    /**
     * Holds MagicState entries; stackable ones carry a count of up to 50 each, and several stacks
     * of one type and level can coexist.
     */
    public Vector items = new Vector(10, 5);
    /**
     * Indexed by an item's typeIndex, so each item type has one equipment slot; equipItem and
     * drawItemDelta both rely on this.
     */
    public MagicState[] equipped = new MagicState[6];
    public int slotCursor = 0;
    boolean killed = false;
    public Animation effectSprite = null;
    public int displayLevel;
    public Monster lastHitMonster;
    public boolean levelUpFlag = false;
    public boolean isDefending = false;
    public boolean hurtFlag = false;
    public int hurtTimer = 0;
    public boolean canFastMove = false;
    public int fastMoveTime = -1;
    /**
     * Indices into skills for the three skill keys, -1 meaning empty; useSkill reads slot 0, 1 or
     * 2 for key codes 256, 1024 and 16384.
     */
    int[] skillSlots = {-1, -1, -1};
    /**
     * Each row is {typeIndex, levelIndex} of a consumable, -1 meaning empty; row 0 is the left
     * slot and row 1 the right in useQuickSlot.
     */
    int[][] quickSlots = {{-1, -1}, {-1, -1}};
    int[] sideTaskFlags = new int[MissionCfg.sideTaskCount];
    int currentTask = -1;
    /**
     * Set by each takeDamage call that gets past the zero-damage check, telling whether that hit
     * was boosted.
     */
    boolean critical = false;
    /**
     * One entry per magic tree; skillSlots values index into this array.
     */
    public Skill[] skills = new Skill[MagicTree.treeCount];
    public boolean energyCharging = false;
    /**
     * Transform gauge: startTransform needs energy at maxEnergy, and an active transform drains 1
     * per updateTransform tick, so a full 400 lasts 400 ticks.
     */
    public int energy = 400, maxEnergy = 400, energyIdleTicks = 0;
    public boolean transformUnlocked = true;
    public boolean transformActive = false;
    boolean skillUsed = false;
    public int comboCount = 0, comboBonus = 0;
    /**
     * Newest gain at index 0, oldest at 2; -1 marks an unused entry.
     */
    int[] recentExpGains = {-1, -1, -1};
    int expPopupTick = 0;
    public int expCurrent, expNeeded;
    public int skillPoints, skillPointsTotal;
    public int critRate;
    public int hpRate, mpRate, attackRate, defenseRate;
    public int deathTimer;
    public boolean needsRespawn, resetFlag;
    // Kept only by SaveManager, which writes and reads them back.
    public boolean alive, onGround;
    public int stamina, facing, shield, direction, weapon;
    public Player2(GameScreen game, byte sheetId, int typeId, int x, int y) {
        super(game, sheetId, typeId, x, y, 1, 1);
    }

    /**
     * Returns the player to a fresh state: empty inventory and equipment, base attributes, cleared
     * slots, full health and mana, and no experience.
     */
    public void resetAll() {
        items.removeAllElements();
        lastHitMonster = null;
        // The single loop over the six equipment slots also clears the three skill slots (i 0-2)
        // and the two quick-slot rows (i 3 and 4 map to rows 0 and 1).
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = null;
            if (i < 3) {
                skillSlots[i] = -1;
            } else if (i < 5) {
                quickSlots[i - 3][0] = -1;
                quickSlots[i - 3][1] = -1;
            }
        }
        resetBaseStats();
        recomputeMaxStats();
        onReset();
        expNeeded = expForLevel(level);
        // Health and mana are filled only after the stats are rebuilt, so they take the new
        // maxima.
        health = maxHealth;
        mana = maxMana;
        expCurrent = 0;
    }

    /**
     * Adds experience, records it for display and levels up once the total is strictly above
     * expNeeded.
     */
    public void addExperience(int amount) {
        expCurrent += amount;
        pushExpGain(amount);
        // At most one level per call, and levelUp sets expCurrent to 0, so the excess is not
        // carried: with 100 of 110 and a gain of 50, the total reaches 150, one level is gained
        // and expCurrent ends at 0.
        if (expCurrent > expNeeded) {
            levelUpTick = 0;
            levelUpState = -99;
            // The level-up animation is loaded on the first level-up and reused afterwards.
            if (levelUpAnim == null) {
                levelUpAnim = new Animation("/up.ani");
            }
            levelUp();
        }
    }

    /**
     * Rebuilds derived stats and the experience threshold from the current attributes and level
     * without touching health, mana or experience beyond the clamp in recomputeMaxStats.
     */
    public void refresh() {
        recomputeMaxStats();
        expNeeded = expForLevel(level);
    }

    /**
     * Starts transform mode, but only when it is unlocked, not already running and the gauge is
     * exactly full; each refusal posts a notice instead.
     */
    public void startTransform() {
        if (!transformUnlocked) {
            world.addNotice("变形功能尚不能用");
            return;
        }
        if (transformActive) {
            world.addNotice("变形功能已启动");
            return;
        }
        if (energy == maxEnergy) {
            // Fast movement is cancelled and the idle drain timer is restarted, so updateTransform
            // begins draining from a clean state.
            world.player.resetDirection();
            world.player.fastMoveTime = -1;
            transformActive = true;
            energyIdleTicks = 0;
            world.animationTable.npcAnimations[0] = null;
            world.loadBanner("/cg/man1.png");
        } else {
            world.addNotice("坦克能量未满");
        }
    }

    /**
     * Runs every tick unless transform is locked or the game is paused: it charges the gauge and
     * moves orbs while transform is off, and drains the gauge while transform is on.
     */
    public void updateTransform() {
        if (!transformUnlocked || GameScreen.canvas.paused) {
            return;
        }
        if (!transformActive) {
            // a full gauge drains after being left unused for a while
            if (energy == maxEnergy) {
                energyIdleTicks++;
                if (energyIdleTicks >= 1200) {
                    energy = 0;
                    energyIdleTicks = 0;
                }
            }
            // Charging adds 3 per tick on top of any energy the orbs bring, always clamped to
            // maxEnergy.
            if (energyCharging) {
                energy += 3;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
            }
            // The target rises as the gauge fills: the offset is the missing share of energy
            // scaled to 77 px, so 400/400 gives 0, 200/400 gives 50 * 77 / 100 = 38, and 0/400
            // gives 77, all offset by the camera.
            int size = world.energyOrbs.size();
            // target point on the energy gauge; orbs fly towards it
            int gaugeX = 6 + world.cameraX;
            int gaugeY = GameScreen.canvas.canvasHeight - 88 - 26 + 5
                    + ((maxEnergy - energy) * 100 / maxEnergy) * 77 / 100 + world.cameraY;
            for (int i = 0; i < size; ++i) {
                // Each orb is {x, y, arrived flag, frame counter}; orbs are appended to
                // world.energyOrbs elsewhere and removed here.
                int[] orb = (int[]) world.energyOrbs.elementAt(i);
                // orb[3] cycles through 0-7. An arrived orb is only removed on the tick this counter
                // reaches 7, so it can stay up to 8 more ticks.
                ++orb[3];
                if (orb[3] > 7) {
                    orb[3] = 0;
                }
                // Steps of 4 px can jump past the ±1 window, so arrival is judged by withinRange with
                // radius 6 rather than by exact position.
                if (orb[2] == 0) {
                    if (orb[0] > gaugeX + 1) {
                        orb[0] -= 4;
                    } else if (orb[0] < gaugeX - 1) {
                        orb[0] += 4;
                    }
                    if (orb[1] > gaugeY + 1) {
                        orb[1] -= 4;
                    } else if (orb[1] < gaugeY - 1) {
                        orb[1] += 4;
                    }
                }
                // Energy is added on every tick the orb stays near, not once, so one orb can
                // add 4 per tick until it is removed.
                if (GameUtil.withinRange(gaugeX, gaugeY, orb[0], orb[1], 6)) {
                    energy += 4;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                    orb[2] = 1;
                }
                if (orb[3] == 7 && orb[2] == 1) {
                    world.energyOrbs.removeElementAt(i);
                    // The vector shrank, so the bound is lowered to keep elementAt in range, and i
                    // steps back so the next orb, now at i, is handled this tick.
                    --size;
                    --i;
                }
            }
        } else {
            // While transformed, energy drops by 1 per tick, and reaching 0 ends the mode.
            --energy;
            if (energy <= 0) {
                transformActive = false;
                // Start clears the first npcAnimations entry and the end clears the last one.
                world.animationTable.npcAnimations[world.animationTable.npcAnimations.length - 1] = null;
            }
        }
    }

    /**
     * Casts the skill bound to the pressed key. It checks, in order: pause, dir, transform, empty
     * slot, cooldown, passive skill, the fast-move conflict, then cost; each refusal posts a
     * notice and returns.
     */
    public void useSkill(int key) {
        if (GameScreen.canvas.paused) {
            return;
        }
        // dir values of 16 and above block skills. normalAttack splits on the same dir < 16
        // test.
        if (world.player.dir >= 16) {
            return;
        }
        if (transformActive) {
            world.addNotice("坦克状态无法发动技能");
            return;
        }
        int index = -1;
        int slot = 0;
        // Only key codes 256, 1024 and 16384 select slots 0, 1 and 2; any other key, or an empty
        // slot, leaves index at -1.
        switch (key) {
            case 256:
                if (skillSlots[0] != -1) {
                    index = skillSlots[0];
                    slot = 0;
                }
                break;
            case 1024:
                if (skillSlots[1] != -1) {
                    index = skillSlots[1];
                    slot = 1;
                }
                break;
            case 16384:
                if (skillSlots[2] != -1) {
                    index = skillSlots[2];
                    slot = 2;
                }
                break;
            default:
                break;
        }
        if (index == -1) {
            world.addNotice("请准备好技能");
            return;
        }
        Skill skill = skills[index];
        // A non-zero cooldown means the skill is still cooling down.
        if (skill.cooldown != 0) {
            world.addNotice("技能还未准备好");
            return;
        }
        ItemData data = MagicTree.getMagic(skills[index].type);
        if (data.effectType == -1) {
            world.addNotice("被动技能无法发动");
            return;
        }
        // An effect type 2 skill is refused while canFastMove is already set.
        if (world.player.canFastMove && data.effectType == 2) {
            world.addNotice("粒子加速已打开");
            return;
        }
        // skillUsed is set once every check above has passed, before the cost is tested, so it is
        // also set when the cost is refused below.
        skillUsed = true;
        boolean ready = false;
        if (data.costType == 0) {
            // Costs paid from health need strictly more than the cost, so this pool can
            // never be spent down to 0. Other cost types allow spending to exactly 0: with 30 left
            // and a cost of 30, the first is refused and the second allowed.
            if (world.player.health > skills[index].cost) {
                world.player.health -= skills[index].cost;
                ready = true;
            } else {
                world.addNotice("血量不足");
            }
        } else if (world.player.mana >= skills[index].cost) {
            world.player.mana -= skills[index].cost;
            ready = true;
        } else {
            world.addNotice("能量不足");
        }
        // On success the cooldown is restarted and the cast action is set, then a follow-up action
        // is queued by effect type: 0 to 6, 2 to 2 with -1, 3 to 9, 4 to 10, and any other to 12.
        if (ready) {
            skill.cooldown = MagicTree.getMagic(index).cooldownTime;
            casting = true;
            setDirection(getFacing(), 8, 1);
            if (data.effectType == 0) {
                queueDirection(getFacing(), 6, 1);
            } else if (data.effectType == 2) {
                queueDirection(getFacing(), 2, -1);
            } else if (data.effectType == 3) {
                queueDirection(getFacing(), 9, 1);
            } else if (data.effectType == 4) {
                queueDirection(getFacing(), 10, 1);
            } else {
                queueDirection(getFacing(), 12, 1);
            }
            // The sprite manager receives the skill with this player as the caster.
            world.spriteManager.castSkill(skills[index], this);
        }
    }

    /**
     * Returns the health actually taken after defense, random spread, evasion, a possible boost
     * and the shield; a player already at 0 health takes nothing.
     */
    public int takeDamage(int rawDamage, boolean physical) {
        if (health <= 0) {
            return 0;
        }
        // Physical hits are reduced by defense plus defenseBonus, other hits by skillDefense plus
        // skillDefenseBonus.
        // Then 10% of the raw value is taken off and up to GameUtil.random(rawDamage / 5) added
        // back: raw 100 against 40 defense gives 60 - 10 + random(20).
        int damage = physical ? (rawDamage - defense - defenseBonus) : (rawDamage - skillDefense - skillDefenseBonus);
        damage -= rawDamage / 10;
        damage += GameUtil.random(rawDamage / 5);
        int roll = GameUtil.random(100);
        // With evasion 30, rolls 0-2 cancel the hit and rolls 3-29 cut it by a third in integer
        // steps (60 becomes 40); higher evasion widens both bands.
        if (roll < evasion / 10) {
            damage = 0;
        } else if (roll < evasion) {
            damage -= damage / 3;
        }
        // A second, independent roll cancels the hit again for rolls below evasion / 3, which is
        // 10 at evasion 30.
        int evasionRoll = GameUtil.random(100);
        if (evasionRoll < evasion / 3) {
            damage = 0;
        }
        // A cancelled or fully defended hit returns here, before critical is updated, so critical
        // keeps its value from the previous hit.
        if (damage <= 0) {
            return 0;
        }
        // 30% of hits that get this far are boosted by a third: 40 becomes 53.
        int critRoll = GameUtil.random(100);
        if (critRoll < 30) {
            damage += damage / 3;
            critical = true;
        } else {
            critical = false;
        }
        if (damage < 0) {
            damage = 0;
        }
        // the shield absorbs the hit first
        if (shieldBonus >= damage) {
            shieldBonus -= damage;
            return 0;
        }
        // The rest of the hit passes through and the shield is emptied: 20 shield against 53
        // damage leaves 33.
        if (shieldBonus < damage) {
            damage -= shieldBonus;
            shieldBonus = 0;
        }
        // The returned value is not limited to the health that remained: with 10 health a 33-point
        // hit returns 33 and clamps health at 0 without setting hurtFlag, while a hit landing
        // exactly on 0 still sets it.
        health -= damage;
        if (health < 0) {
            health = 0;
        } else {
            hurtFlag = true;
            hurtTimer = 0;
        }
        return damage;
    }

    /**
     * Refills health and mana to the current maxima without recomputing them and clears the
     * inherited holdLastFrame flag.
     */
    public void restoreFull() {
        holdLastFrame = false;
        health = maxHealth;
        mana = maxMana;
    }

    /**
     * Moves amount points between freePoints and attribute index (0 strength, 1 agility, 2
     * intelligence, 3 spirit); a negative amount takes points back.
     */
    public void changeAllocation(int index, int amount) {
        // freePoints changes first, and both limit checks return without touching any attribute.
        // For example, with freePoints and freePointsMax both 3, an amount of -1 gives 4, which is
        // clamped back to 3 before any return.
        freePoints -= amount;
        if (freePoints < 0) {
            freePoints = 0;
            return;
        }
        if (freePoints > freePointsMax) {
            freePoints = freePointsMax;
            return;
        }
        switch (index) {
            case 0:
                strengthBonus += amount;
                // A negative amount undoes points, but a bonus cannot go below 0. Only points
                // added since confirmAllocation can be taken back, and the refund restores
                // freePoints.
                if (strengthBonus < 0) {
                    strengthBonus -= amount;
                    freePoints += amount;
                    return;
                } else {
                    // In the normal path, freePoints 3 with amount 1 leaves 2, strengthBonus 1 and
                    // strength one higher.
                    strength += amount;
                    break;
                }
            case 1:
                agilityBonus += amount;
                if (agilityBonus < 0) {
                    agilityBonus -= amount;
                    freePoints += amount;
                    return;
                } else {
                    agility += amount;
                    break;
                }
            case 2:
                intelligenceBonus += amount;
                if (intelligenceBonus < 0) {
                    intelligenceBonus -= amount;
                    freePoints += amount;
                    return;
                } else {
                    intelligence += amount;
                    break;
                }
            case 3:
                spiritBonus += amount;
                if (spiritBonus < 0) {
                    spiritBonus -= amount;
                    freePoints += amount;
                    return;
                } else {
                    spirit += amount;
                    break;
                }
        }
        // Derived stats follow the attribute change at once, so the menu shows the new attack,
        // health and other values before the points are confirmed.
        recomputeMaxStats();
    }

    /**
     * Confirming makes the current values the snapshot that cancelAllocation rolls back to.
     */
    public void confirmAllocation() {
        freePointsMax = freePoints;
        // With the bonuses at 0, hasPendingPoints reports false and neither undo nor cancel can
        // remove the confirmed points.
        strengthBonus = 0;
        agilityBonus = 0;
        intelligenceBonus = 0;
        spiritBonus = 0;
    }

    /**
     * Restores freePoints to the snapshot and subtracts each pending bonus: strength 12 with
     * strengthBonus 2 returns to 10.
     */
    public void cancelAllocation() {
        freePoints = freePointsMax;
        strength -= strengthBonus;
        strengthBonus = 0;
        agility -= agilityBonus;
        agilityBonus = 0;
        intelligence -= intelligenceBonus;
        intelligenceBonus = 0;
        spirit -= spiritBonus;
        spiritBonus = 0;
        recomputeMaxStats();
    }

    /**
     * Bonuses cannot go negative through changeAllocation, so a non-zero bonus here means points
     * were added and not yet confirmed.
     */
    public boolean hasPendingPoints() {
        if (strengthBonus != 0) {
            return true;
        }
        if (agilityBonus != 0) {
            return true;
        }
        if (intelligenceBonus != 0) {
            return true;
        }
        if (spiritBonus != 0) {
            return true;
        }
        return false;
    }

    /**
     * Each stat grows by its percentage of its own current value in integer math: maxHealth 200 at
     * 15% becomes 230. recomputeMaxStats calls this before equipment is added, so the percentages
     * never scale equipment stats; calling it on its own would compound them.
     */
    public void applyPercentBonus() {
        maxHealth += world.spriteManager.maxHealthPercent * maxHealth / 100;
        maxMana += world.spriteManager.maxManaPercent * maxMana / 100;
        attack += world.spriteManager.attackPercent * attack / 100;
        defense += world.spriteManager.defensePercent * defense / 100;
        skillAttack += world.spriteManager.skillAttackPercent * skillAttack / 100;
        skillDefense += world.spriteManager.skillDefensePercent * skillDefense / 100;
        evasion += world.spriteManager.evasionPercent * evasion / 100;
    }

    /**
     * Attribute indices 0-6 map to maxHealth, maxMana, attack, defense, skillAttack, skillDefense
     * and evasion, the same mapping equipItem uses. Because values are added, this relies on
     * recomputeMaxStats having reset the stats just before.
     */
    public void applyEquipmentStats() {
        for (int index = 0; index < equipped.length; ++index) {
            if (equipped[index] != null) {
                maxHealth += IconTable.getAttribute(equipped[index], 0);
                maxMana += IconTable.getAttribute(equipped[index], 1);
                attack += IconTable.getAttribute(equipped[index], 2);
                defense += IconTable.getAttribute(equipped[index], 3);
                skillAttack += IconTable.getAttribute(equipped[index], 4);
                skillDefense += IconTable.getAttribute(equipped[index], 5);
                evasion += IconTable.getAttribute(equipped[index], 6);
            }
        }
    }

    /**
     * Returns attributes to their base values, clears the skill slots and every skills entry, then
     * rebuilds derived stats.
     */
    public void resetBaseStats() {
        skillSlots[0] = -1;
        skillSlots[1] = -1;
        skillSlots[2] = -1;
        strength = baseStrength;
        agility = baseAgility;
        intelligence = baseIntelligence;
        spirit = baseSpirit;
        evasion = baseEvasion;
        if (world.busy) {
            // Points and displayLevel are rebuilt only while world.busy is set.
            freePointsMax = 5 * level + extraPoints;
            freePoints = freePointsMax;
            displayLevel = level + levelOffset;
        }
        // Entries are set to null but the array keeps its length of MagicTree.treeCount.
        if (skills != null) {
            for (int index = 0; index < skills.length; ++index) {
                skills[index] = null;
            }
        }
        recomputeMaxStats();
    }

    /**
     * Shifts the three recent gains one place toward the end, dropping the oldest: {5, 3, -1}
     * followed by a gain of 7 becomes {7, 5, 3}.
     */
    public void pushExpGain(int amount) {
        for (int index = 2; index > 0; --index) {
            recentExpGains[index] = recentExpGains[index - 1];
        }
        recentExpGains[0] = amount;
    }

    /**
     * Grants 5 more free points and refills everything. Derived stats are not recomputed here, so
     * the maxima change only when points are spent.
     */
    public void levelUp() {
        ++level;
        freePointsMax += 5;
        freePoints = freePointsMax;
        ++displayLevel;
        expNeeded = expForLevel(level);
        expCurrent = 0;
        health = maxHealth;
        mana = maxMana;
        levelUpFlag = true;
    }

    /**
     * Each level compounds 10% on expBase with integer division: 100 becomes 110, 121, 133 over
     * three levels. The result is capped at 9999, and a negative total is taken as overflow and
     * also returns 9999.
     */
    public int expForLevel(int level) {
        int total = expBase;
        // At level 0 expBase is returned unchanged, and an expBase below 10 never grows because
        // total / 10 stays 0.
        for (int index = 0; index < level; ++index) {
            total += total / 10;
            if (total < 0) {
                return 9999;
            }
        }
        if (total > 9999) {
            total = 9999;
        }
        return total;
    }

    /**
     * The only place derived stats are rebuilt from scratch; health and mana are only lowered to
     * fit the new maxima, never raised.
     */
    public void recomputeMaxStats() {
        maxHealth = agility * healthPerAgility;
        maxMana = spirit * manaPerSpirit;
        attack = strength * attackPerStrength;
        defense = agility * defensePerAgility;
        skillAttack = intelligence * skillAttackPerIntelligence;
        skillDefense = spirit * skillDefensePerSpirit;
        // Evasion is not derived from any attribute; it restarts from baseEvasion before the
        // bonuses are applied.
        evasion = baseEvasion;
        applyPercentBonus();
        applyEquipmentStats();
        if (health > maxHealth) {
            health = maxHealth;
        }
        if (mana > maxMana) {
            mana = maxMana;
        }
    }

    /**
     * Draws a pending "+n" beside attributes 0-3; with no pending bonus, or another stat index,
     * nothing is drawn.
     */
    public void drawAttribute(Graphics g, Image digits, int stat, int x, int y) {
        switch (stat) {
            case 0:
                if (strengthBonus != 0) {
                    GameUtil.drawDigits(g, digits, x, y, "+" + strengthBonus, 1, false);
                }
                break;
            case 1:
                if (agilityBonus != 0) {
                    GameUtil.drawDigits(g, digits, x, y, "+" + agilityBonus, 1, false);
                }
                break;
            case 2:
                if (intelligenceBonus != 0) {
                    GameUtil.drawDigits(g, digits, x, y, "+" + intelligenceBonus, 1, false);
                }
                break;
            case 3:
                if (spiritBonus != 0) {
                    GameUtil.drawDigits(g, digits, x, y, "+" + spiritBonus, 1, false);
                }
                break;
        }
    }

    /**
     * Draws how stat stat + 2 (0 is attack, through 4 for evasion) would change if item replaced
     * whatever is equipped in its type's slot.
     */
    public void drawItemDelta(Graphics g, int stat, MagicState item, int x, int y, boolean showOnly) {
        if (item == null) {
            return;
        }
        String sign = "";
        int value = IconTable.getAttribute(item, stat + 2);
        // Against an equipped attack of 20, an item with 15 gives -5, drawn as "-5" with align 2;
        // a gain draws "+n" with align 1, and no change draws nothing.
        if (equipped[item.typeIndex] != null) {
            value -= IconTable.getAttribute(equipped[item.typeIndex], stat + 2);
        }
        int align = 1;
        if (value < 0) {
            sign = "-";
            value *= -1;
            align = 2;
        } else if (value > 0) {
            sign = "+";
        }
        if (!sign.equals("")) {
            // showOnly drops the sign but still draws the magnitude.
            if (showOnly) {
                sign = "";
            }
            GameUtil.drawDigits(g, x, y, sign + value, align, false);
        }
    }

    /**
     * Attributes switch to align 2 while a bonus is pending, which is exactly when the five-argument
     * drawAttribute draws its "+n".
     */
    public void drawAttribute(Graphics g, Image digits, int stat, int x, int y, int align) {
        // Stat indices: 0-3 attributes, 4 freePoints, 5-9 derived stats, 10 displayLevel;
        // getStatValue uses the same numbering.
        switch (stat) {
            case 0:
                GameUtil.drawDigits(g, digits, x, y, strength + "",
                        strengthBonus == 0 ? align : 2, false);
                break;
            case 1:
                GameUtil.drawDigits(g, digits, x, y, agility + "",
                        agilityBonus == 0 ? align : 2, false);
                break;
            case 2:
                GameUtil.drawDigits(g, digits, x, y, intelligence + "",
                        intelligenceBonus == 0 ? align : 2, false);
                break;
            case 3:
                GameUtil.drawDigits(g, digits, x, y, spirit + "",
                        spiritBonus == 0 ? align : 2, false);
                break;
            case 4:
                GameUtil.drawDigits(g, digits, x, y, freePoints + "", align, false);
                break;
            case 5:
                GameUtil.drawDigits(g, digits, x, y, attack + "", align, false);
                break;
            case 6:
                GameUtil.drawDigits(g, digits, x, y, defense + "", align, false);
                break;
            case 7:
                GameUtil.drawDigits(g, digits, x, y, skillAttack + "", align, false);
                break;
            case 8:
                GameUtil.drawDigits(g, digits, x, y, skillDefense + "", align, false);
                break;
            case 9:
                GameUtil.drawDigits(g, digits, x, y, evasion + "", align, false);
                break;
            case 10:
                GameUtil.drawDigits(g, digits, x, y, displayLevel + "", align, false);
                break;
        }
    }

    /**
     * Returns the value for the same stat numbering as drawAttribute, passed through
     * GameUtil.toDisplay; unknown indices return 1.
     */
    public int getStatValue(int stat) {
        switch (stat) {
            case 0:
                return GameUtil.toDisplay(strength);
            case 1:
                return GameUtil.toDisplay(agility);
            case 2:
                return GameUtil.toDisplay(intelligence);
            case 3:
                return GameUtil.toDisplay(spirit);
            case 4:
                return GameUtil.toDisplay(freePoints);
            case 5:
                return GameUtil.toDisplay(attack);
            case 6:
                return GameUtil.toDisplay(defense);
            case 7:
                return GameUtil.toDisplay(skillAttack);
            case 8:
                return GameUtil.toDisplay(skillDefense);
            case 9:
                return GameUtil.toDisplay(evasion);
            case 10:
                return GameUtil.toDisplay(displayLevel);
            default:
                return 1;
        }
    }

    /**
     * Empty here; resetAll calls it after the stats are rebuilt and before expNeeded, health and
     * mana are set.
     */
    public void onReset() {
    }

    public int getExpBase() {
        return expBase;
    }

    /**
     * Sums count over every stack with the same type and level as item, so split stacks are
     * counted together; item's own count is not read.
     */
    public int getItemCount(MagicState item) {
        int total = 0;
        int size = items.size();
        MagicState entry = null;
        for (int index = 0; index < size; ++index) {
            entry = (MagicState) items.elementAt(index);
            if (entry.typeIndex == item.typeIndex && entry.levelIndex == item.levelIndex) {
                total += entry.count;
            }
        }
        return total;
    }

    /**
     * Stops as soon as the running total reaches amount: stacks of 50 and 20 meet a need of 60 at
     * the second stack.
     */
    public boolean hasItemCount(int type, int level, int amount) {
        int match = 0;
        int size = items.size();
        MagicState entry = null;
        for (int index = 0; index < size; ++index) {
            entry = (MagicState) items.elementAt(index);
            if (entry.typeIndex == type && entry.levelIndex == level) {
                match += entry.count;
                if (match >= amount) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The entry at index is used only as a key: removeItem takes from the first entry with the
     * same type and level, which may be a different stack.
     */
    public boolean removeItemAt(int index) {
        return removeItem((MagicState) items.elementAt(index));
    }

    /**
     * Removes one unit from the first matching stack, dropping the stack when it empties, or
     * removes the whole entry for category 0 types; returns false if nothing matches.
     */
    public boolean removeItem(MagicState item) {
        int index = 0;
        for (int size = items.size(); index < size; ++index) {
            MagicState current = (MagicState) items.elementAt(index);
            if (current.typeIndex == item.typeIndex && current.levelIndex == item.levelIndex) {
                if (IconTable.itemTypes[current.typeIndex].category != 0) {
                    --current.count;
                    if (current.count <= 0) {
                        items.removeElementAt(index);
                    }
                } else {
                    items.removeElementAt(index);
                }
                return true;
            }
        }
        return false;
    }

    // needed == -99 consumes every matching item
    public boolean consumeItems(int type, int level, int needed) {
        MagicState entry = null;
        int size = items.size();
        int index = 0;
        // After a match the index is not advanced and size is re-read, so the same position is
        // examined again, whether it still holds the reduced stack or the next entry after a
        // removal.
        while (index < size) {
            entry = (MagicState) items.elementAt(index);
            if (entry.typeIndex == type && entry.levelIndex == level) {
                if (IconTable.itemTypes[entry.typeIndex].category != 0) {
                    --entry.count;
                    if (needed != -99) {
                        --needed;
                    }
                    if (entry.count <= 0) {
                        items.removeElementAt(index);
                    }
                } else {
                    items.removeElementAt(index);
                    if (needed != -99) {
                        --needed;
                    }
                }
                size = items.size();
                // Needing 3 from stacks of 2 and 5: the first stack goes 2, 1, 0 and is removed,
                // the second drops to 4, and true is returned once needed reaches 0.
                if (needed > 0 || needed == -99) {
                    continue;
                }
                return true;
            }
            ++index;
        }
        // A -99 request succeeds even if nothing matched; a numbered request reaching here found
        // too few.
        if (needed == -99) {
            return true;
        }
        return false;
    }

    // stackable items are merged into stacks of at most 50
    public void addItem(MagicState item) {
        // Only the first non-full stack of the same type and level is topped up; the rest goes
        // into new stacks, and item.count is rewritten along the way, so the caller's object is
        // changed.
        if (IconTable.itemTypes[item.typeIndex].category != 0) {
            int index = 0;
            for (int size = items.size(); index < size; ++index) {
                MagicState current = (MagicState) items.elementAt(index);
                if (item.typeIndex != current.typeIndex
                        || item.levelIndex != current.levelIndex
                        || current.count >= 50) {
                    continue;
                }
                current.count += item.count;
                if (current.count <= 50) {
                    return;
                }
                // A stack of 45 receiving 12 reaches 57, so it is set to 50 and 7 is carried into
                // a new stack.
                item.count = current.count - 50;
                current.count = 50;
                break;
            }
            // New stacks are fresh references from IconTable.newItemRef, so the passed item itself
            // is not stored for stackable types; the loop leaves item.count at zero or below.
            while (item.count > 0) {
                MagicState copy = IconTable.newItemRef(item.typeIndex, item.levelIndex);
                if (item.count > 50) {
                    copy.count = 50;
                } else {
                    copy.count = item.count;
                }
                items.addElement(copy);
                item.count -= 50;
            }
        } else {
            // Non-stackable items are stored as the very object passed in.
            items.addElement(item);
        }
    }

    /**
     * Equips item in its type's slot if the player's level is high enough, returning any previous
     * item in that slot to the inventory.
     */
    public boolean equipItem(MagicState item) {
        if (IconTable.getItemInfo(item).requiredLevel > level) {
            world.addWrappedText("未达到此装备等级");
            return false;
        }
        items.removeElement(item);
        int type = item.typeIndex;
        if (equipped[type] != null) {
            items.addElement(equipped[type]);
            // Stats are adjusted incrementally rather than rebuilt: the old item's attributes come
            // off and the new one's go on, matching what applyEquipmentStats would add after the
            // percentage bonuses.
            maxHealth -= IconTable.getAttribute(equipped[type], 0);
            maxMana -= IconTable.getAttribute(equipped[type], 1);
            attack -= IconTable.getAttribute(equipped[type], 2);
            defense -= IconTable.getAttribute(equipped[type], 3);
            skillAttack -= IconTable.getAttribute(equipped[type], 4);
            skillDefense -= IconTable.getAttribute(equipped[type], 5);
            evasion -= IconTable.getAttribute(equipped[type], 6);
            equipped[type] = null;
        }
        equipped[type] = item;
        maxHealth += IconTable.getAttribute(equipped[type], 0);
        maxMana += IconTable.getAttribute(equipped[type], 1);
        attack += IconTable.getAttribute(equipped[type], 2);
        defense += IconTable.getAttribute(equipped[type], 3);
        skillAttack += IconTable.getAttribute(equipped[type], 4);
        skillDefense += IconTable.getAttribute(equipped[type], 5);
        evasion += IconTable.getAttribute(equipped[type], 6);
        return true;
    }

    /**
     * Only item.typeIndex is used: whatever is equipped in that slot goes back to the inventory,
     * and stats are rebuilt.
     */
    public void unequipItem(MagicState item) {
        int type = item.typeIndex;
        items.addElement(equipped[type]);
        equipped[type] = null;
        recomputeMaxStats();
    }

    /**
     * Returns true if any inset row has 0 in its third column; an item without insets returns
     * false.
     */
    public boolean hasRequirementsUnmet(MagicState item) {
        if (item.insets == null) {
            return false;
        }
        for (int index = 0; index < item.insets.length; ++index) {
            if (item.insets[index][2] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Triggers below one third of each maximum, so with maxHealth 300 a potion is used at 99
     * health but not at 100; a dead player uses nothing.
     */
    public void autoUsePotions() {
        if (health <= 0) {
            return;
        }
        if (health < maxHealth / 3) {
            refillQuickSlot(0);
        }
        if (mana < maxMana / 3) {
            refillQuickSlot(1);
        }
    }

    /**
     * which is the item attribute index to look for, 0 for health and 1 for mana. Every filled
     * quick slot whose item restores that attribute is used, so two matching slots both fire in
     * one call.
     */
    public void refillQuickSlot(int which) {
        MagicState potion = null;
        ItemDef data;
        for (int slot = 0; slot < 2; ++slot) {
            if (quickSlots[slot][0] != -1) {
                data = IconTable.getItemInfoAt(quickSlots[slot][0], quickSlots[slot][1]);
                if (data.attributes[which] != 0) {
                    potion = IconTable.itemRefOf(data);
                    useItem(potion);
                    // When the used item runs out, the slot is rebound to another usable item if
                    // one exists; otherwise it keeps its old binding.
                    if (!hasItemCount(potion.typeIndex, potion.levelIndex, 1)) {
                        MagicState replacement = findUsableItem(which);
                        if (replacement != null) {
                            quickSlots[slot][0] = replacement.typeIndex;
                            quickSlots[slot][1] = replacement.levelIndex;
                        }
                    }
                }
            }
        }
        // If no quick slot matched, the first empty slot is bound to a usable item and used; the
        // call returns as soon as an empty slot is found, even if no item is found for it.
        if (potion == null) {
            for (int slot = 0; slot < 2; ++slot) {
                if (quickSlots[slot][0] == -1) {
                    MagicState replacement = findUsableItem(which);
                    if (replacement != null) {
                        quickSlots[slot][0] = replacement.typeIndex;
                        quickSlots[slot][1] = replacement.levelIndex;
                        useItem(replacement);
                        if (!hasItemCount(replacement.typeIndex, replacement.levelIndex, 1)) {
                            MagicState second = findUsableItem(which);
                            if (second != null) {
                                quickSlots[slot][0] = second.typeIndex;
                                quickSlots[slot][1] = second.levelIndex;
                            }
                        }
                        return;
                    }
                    return;
                }
            }
            // With both slots bound to other items, a usable item from the inventory is used
            // without changing either slot.
            if (potion == null) {
                potion = findUsableItem(which);
                if (potion == null) {
                    return;
                }
                useItem(potion);
            }
        }
    }

    /**
     * Returns the first inventory entry of category 1 whose attribute at index type is non-zero,
     * in inventory order, or null.
     */
    public MagicState findUsableItem(int type) {
        MagicState entry = null;
        int size = items.size();
        for (int index = 0; index < size; ++index) {
            entry = (MagicState) items.elementAt(index);
            if (IconTable.itemTypes[entry.typeIndex].category == 1
                    && IconTable.getItemInfo(entry).attributes[type] != 0) {
                return entry;
            }
        }
        return null;
    }

    /**
     * For category 0 and 2, addItem is called once per unit with the same item object; other
     * categories are added in chunks of at most 50, so 120 arrives as 50, 50 and 20.
     */
    public void giveItem(MagicState item, int quantity) {
        int remaining = quantity;
        ItemDef data = IconTable.getItemInfo(item);
        if (IconTable.itemTypes[item.typeIndex].category == 0
                || IconTable.itemTypes[item.typeIndex].category == 2) {
            for (int index = 0; index < remaining; ++index) {
                addItem(item);
            }
        } else {
            while (remaining > 0) {
                if (remaining > 50) {
                    item.count = 50;
                    remaining -= 50;
                } else {
                    item.count = remaining;
                    remaining -= item.count;
                }
                addItem(item);
            }
        }
    }

    /**
     * Uses one unit of the left (row 0) or right (row 1) quick-slot item; when none remain the
     * slot is cleared, unlike refillQuickSlot, which rebinds it.
     */
    public void useQuickSlot(boolean isLeft) {
        int type = 0;
        int level = 0;
        if (isLeft) {
            type = quickSlots[0][0];
            level = quickSlots[0][1];
        } else {
            type = quickSlots[1][0];
            level = quickSlots[1][1];
        }
        if (type == -1) {
            return;
        }
        useItem(IconTable.newItemRef(type, level));
        if (!hasItemCount(type, level, 1)) {
            if (isLeft) {
                quickSlots[0][0] = -1;
                quickSlots[0][1] = -1;
            } else {
                quickSlots[1][0] = -1;
                quickSlots[1][1] = -1;
            }
        }
        GameScreen.canvas.repaint();
    }

    public void useItem(MagicState item) {
        ItemDef data = IconTable.getItemInfo(item);
        // Slot types 0-5 apply the item's bonus and 6 adds 50 energy, up to maxEnergy. The item is
        // removed whatever its slot type.
        switch (data.slotType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                IconTable.applyItemBonus(data, this);
                break;
            case 6:
                world.player.energy += 50;
                if (world.player.energy > world.player.maxEnergy) {
                    world.player.energy = world.player.maxEnergy;
                }
                break;
        }
        // removeItem takes one unit from the first entry with the same type and level, not
        // necessarily the object passed in.
        removeItem(item);
    }

    /**
     * Rebuilds the inventory ordered by type and then level as listed in IconTable; stacks are
     * moved as they are, not merged.
     */
    public void compactItems() {
        Vector reordered = new Vector(10);
        int size = items.size();
        for (int type = 0; type < IconTable.itemTypes.length; ++type) {
            for (int level = 0; level < IconTable.itemTypes[type].items.length; ++level) {
                for (int index = 0; index < size; ++index) {
                    MagicState entry = (MagicState) items.elementAt(index);
                    if (entry.typeIndex == type && entry.levelIndex == level) {
                        reordered.addElement(entry);
                        // Removing shifts later entries down, so index and size are lowered to
                        // re-examine the same position.
                        items.removeElementAt(index);
                        --index;
                        --size;
                    }
                }
            }
            // Once every entry has been moved, the remaining types are skipped.
            if (size == 0) {
                break;
            }
        }
        items = reordered;
    }

    /**
     * Returns the entries whose type appears in typeList, grouped in typeList order; a type listed
     * twice adds its entries twice, and items itself is left as it is.
     */
    public Vector filterItems(int[] typeList) {
        Vector result = new Vector(10);
        int size = items.size();
        for (int typeIndex = 0; typeIndex < typeList.length; ++typeIndex) {
            int listIndex = 0;
            for (; listIndex < size; ++listIndex) {
                MagicState entry = (MagicState) items.elementAt(listIndex);
                if (entry.typeIndex == typeList[typeIndex]) {
                    result.addElement(entry);
                }
            }
        }
        return result;
    }

    /**
     * Filters by the category of each entry's type, keeping inventory order.
     */
    public Vector getItemsByType(int category) {
        Vector matches = new Vector(5, 5);
        int index = 0;
        for (int size = items.size(); index < size; ++index) {
            MagicState entry = (MagicState) items.elementAt(index);
            if (IconTable.itemTypes[entry.typeIndex].category == category) {
                matches.addElement(entry);
            }
        }
        return matches;
    }

    /**
     * While transformed, each attack that starts outside state 2 enters it and casts a new
     * Skill(world, 4, 12, 1). Otherwise, dir below 16 starts action 4, and later presses queue 5
     * after 4, 6 after 5 and 7 after 6; in state 7 a press does nothing.
     */
    public void normalAttack() {
        if (GameScreen.canvas.paused) {
            return;
        }
        if (transformActive) {
            if (!isInState(2)) {
                setDirection(getFacing(), 2, 1);
                world.spriteManager.castSkill(new Skill(world, 4, 12, 1), this);
            }
        } else if (dir < 16) {
            setDirection(getFacing(), 4, 1);
        } else if (isInState(4)) {
            queueDirection(getFacing(), 5, 1);
        } else if (isInState(5)) {
            queueDirection(getFacing(), 6, 1);
        } else if (isInState(6)) {
            queueDirection(getFacing(), 7, 1);
        }
    }

    /**
     * Called on a tick with no key held while the player walks: the walk ends and the player
     * stands.
     */
    public void stopWalking() {
        resetDirection();
    }
}
