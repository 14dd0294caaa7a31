/*
 * Turns a cast skill into one or more Skill copies, moves them each frame and settles their hits.
 * castSkill handles self-effects directly. For other effects it asks buildTargetPositions for
 * spawn points and makes one copy per point, with stats from applyLevelStats. Each copy goes into
 * the game's sortedSkills or unsortedSkills list. updateSkills walks both lists each frame: it
 * counts down delays, moves and expires copies, and passes hit boxes to checkHits. checkHits
 * limits repeat hits with isNewHit and recordHit against monsters, and with canHitAgain and
 * incrementHitCount against the player. The percent fields are running totals that only
 * addPercentBonus changes here.
 */
import java.util.Vector;

public class SpriteManager {
    GameScreen game;
    byte defaultStep = 4;
    int defaultRange = 9;
    /**
     * Nothing in this class resets these totals, so taking a bonus back means passing a negative
     * amount to addPercentBonus.
     */
    public int maxHealthPercent;
    public int maxManaPercent;
    public int attackPercent;
    public int defensePercent;
    public int skillAttackPercent;
    public int skillDefensePercent;
    public int evasionPercent;
    int flags = 0;

    public SpriteManager(GameScreen game) {
        this.game = game;
    }

    /**
     * Percent bonuses of passive skills. Indices 0 to 6 follow Player2's stat order (maxHealth,
     * maxMana, attack, defense, skillAttack, skillDefense, evasion) as applyPercentBonus reads
     * them; any other index is ignored.
     */
    public void addPercentBonus(int index, int amount) {
        switch (index) {
            case 0: this.maxHealthPercent += amount; break;
            case 1: this.maxManaPercent += amount; break;
            case 2: this.attackPercent += amount; break;
            case 3: this.defensePercent += amount; break;
            case 4: this.skillAttackPercent += amount; break;
            case 5: this.skillDefensePercent += amount; break;
            case 6: this.evasionPercent += amount; break;
        }
    }

    /**
     * Level 1 gives the base values, and each further level adds a fixed step. Damage grows by
     * half its base per level, so baseDamage 20 at level 3 gives 10 * 2 + 20 = 40. Range grows by
     * a fifth of its base with integer division, so baseRange 12 gains 2 per level and any base
     * under 5 never grows. Cost grows by costPerLevel.
     */
    public void applyLevelStats(Skill skill) {
        ItemData item = MagicTree.getMagic(skill.type);
        skill.damage = (item.baseDamage / 2) * (skill.level - 1) + item.baseDamage;
        skill.range = (item.baseRange / 5) * (skill.level - 1) + item.baseRange;
        skill.cost = item.cost + (skill.level - 1) * item.costPerLevel;
    }

    /**
     * Sets the owner on the original skill, which is read again when each copy is made. Effects 2,
     * 4 and 12 act at once and return without making copies.
     */
    public void castSkill(Skill skill, Monster2 actor) {
        skill.owner = actor;
        ItemData item = MagicTree.getMagic(skill.type);
        if (item.effectType == 2) {
            // Effect 2 gives the player fast movement instead of spawning anything. Its time is
            // params[1] + params[2] * (level - 1), so 100 and 20 at level 3 give 140. The caster's
            // casting flag is cleared at once because no copy exists to clear it later.
            this.game.player.stepSize = 8;
            this.game.player.canFastMove = true;
            this.game.player.fastMoveTime = item.params[1] + item.params[2] * (skill.level - 1);
            actor.casting = false;
            return;
        }
        if (item.effectType == 4) return;
        // Effect 12 clears statusTime on every monster and returns before any copy is made.
        if (item.effectType == 12) {
            int count = this.game.monsters.size();
            for (int i = 0; i < count; ++i) {
                ((Monster)this.game.monsters.elementAt(i)).statusTime = 0;
            }
            return;
        }
        // Effect 5 starts the flash and shake and then falls through to the copy loop, unlike the
        // effects above.
        if (item.effectType == 5) {
            this.game.flashSprite = new Animation("/hueiji.ani");
            this.game.flashX = GameScreen.canvas.canvasWidth;
            this.game.shakeTime = 5;
        }
        // The number of targets decides the number of copies. An empty vector, such as from the
        // default case or an effect-1 player cast with no monster in range, makes no copies.
        Vector<int[]> targets = this.buildTargetPositions(item.effectType, skill.range, skill.owner);
        int count = targets.size();
        Skill[] spawned = new Skill[count];
        int idx = 0;
        while (idx < count) {
            spawned[idx] = new Skill(skill.world, skill.sheetIndex, skill.type, skill.side);
            // level must be set before applyLevelStats, because that method reads it to scale
            // damage, range and cost.
            spawned[idx].level = skill.level;
            spawned[idx].owner = skill.owner;
            this.applyLevelStats(spawned[idx]);

            int[] pos = targets.elementAt(idx);
            spawned[idx].setPosition(pos[0], pos[1]);
            spawned[idx].setStart(pos[0], pos[1]);

            switch (item.effectType) {
                case 0: {
                    spawned[idx].setDirection(0, 0, -1);
                    spawned[idx].direction = spawned[idx].owner.getFacing();
                    spawned[idx].delay = 10;
                    // A copy left inactive waits in updateSkills until its delay is spent and its
                    // owner reaches frame 2 or it is released.
                    spawned[idx].active = false;
                    spawned[idx].layer = 2;
                    break;
                }
                case 3: {
                    spawned[idx].setDirection(0, 0, 1);
                    spawned[idx].delay = 20;
                    spawned[idx].active = false;
                    spawned[idx].layer = 2;
                    break;
                }
                case 11: {
                    spawned[idx].setDirection(0, 0, 1);
                    spawned[idx].active = true;
                    break;
                }
                case 6:
                case 13: {
                    spawned[idx].setDirection(0, 0, 1);
                    // Staggers the copies 10 frames apart: 0, 10, 20 and so on, so the five
                    // effect-13 copies start one after another.
                    spawned[idx].delay = 10 * idx;
                    spawned[idx].layer = 2;
                    break;
                }
                case 1: {
                    spawned[idx].setDirection(0, 0, 1);
                    spawned[idx].active = true;
                    break;
                }
                case 12: {
                    spawned[idx].active = true;
                    spawned[idx].setDirection(0, 0, 1);
                    break;
                }
                case 5: {
                    spawned[idx].active = false;
                    // buildTargetPositions adds canvasHeight / 40 + 2 points per grid column, so
                    // copies in one column share a delay and each further column starts 5 frames
                    // later. At height 320 there are 10 per column: indices 0 to 9 get delay 0 and
                    // 10 to 19 get delay 5. The grid is built from the right, so the rightmost
                    // column goes first.
                    spawned[idx].delay = idx / (GameScreen.canvas.canvasHeight / 40 + 2) * 5;
                    spawned[idx].setDirection(0, 0, 1);
                    break;
                }
                case 7: {
                    spawned[idx].active = true;
                    spawned[idx].setDirection(actor.getFacing(), 0, 1);
                    spawned[idx].layer = 2;
                    break;
                }
                case 10: {
                    spawned[idx].setDirection(0, 0, 1);
                    spawned[idx].delay = 13;
                    spawned[idx].active = true;
                    break;
                }
                case 9:
                case 8: {
                    spawned[idx].setDirection(spawned[idx].owner.getFacing(), 0, -1);
                    spawned[idx].direction = spawned[idx].owner.getFacing();
                    spawned[idx].active = true;
                    spawned[idx].layer = 2;
                    break;
                }
                case 14: {
                    spawned[idx].active = true;
                    spawned[idx].lifetime = 200;
                    spawned[idx].setDirection(0, 0, -1);
                    break;
                }
            }

            // updateSkills maps removal indices onto unsortedSkills first, then sortedSkills, so a copy
            // must go into exactly one of the two lists.
            if (item.sortable) {
                this.game.sortedSkills.addElement(spawned[idx]);
            } else {
                this.game.unsortedSkills.addElement(spawned[idx]);
            }
            ++idx;
        }
    }

    /**
     * Runs once per frame. A copy leaves the lists only after its alive flag was cleared on an
     * earlier pass or earlier in this one.
     */
    public void updateSkills() {
        if (this.game.player.isInState(8)) return;
        // The combined vector lists unsortedSkills entries first, then sortedSkills entries; the removal
        // code below depends on that order.
        Vector<?> vector = this.game.concatSkills(this.game.unsortedSkills, this.game.sortedSkills);
        // The skill lists are both empty, so there is nothing to update.
        if (vector.size() == 0) return;
        int index = 0;

        while (index != vector.size()) {
            Skill skill = (Skill)vector.elementAt(index);
            ItemData item = MagicTree.getMagic(skill.type);
            // Copies that are active or already dead animate and go on to the expiry and removal
            // steps below. Inactive live copies only wait.
            if (skill.active || !skill.alive) {
                skill.updateAnimation();
            } else {
                // waiting skills start once their delay has run out
                if (skill.delay == 0 && (skill.owner.isAtFrame(2) || skill.released)) {
                    skill.active = true;
                }
                if (skill.delay > 0) {
                    skill.delay--;
                }
                ++index;
                continue;
            }
            // Once the loops run out, the owner can cast again. Enemy-owned copies (side -1)
            // also unlock their owner.
            if (skill.repeatCount == 0) {
                skill.alive = false;
                skill.owner.casting = false;
                if (skill.side == -1) {
                    skill.owner.locked = false;
                }
            }
            if (skill.alive) {
                // A positive lifetime counts down and a lifetime of 0 ends the copy. A negative
                // lifetime never expires here, so only the loop count or range limit ends it.
                if (skill.lifetime > 0) {
                    skill.lifetime--;
                } else if (skill.lifetime == 0) {
                    skill.alive = false;
                }
                // The index moves on before the effect-specific step because this copy stays in
                // the lists.
                ++index;
                switch (MagicTree.getMagic(skill.type).effectType) {
                    case 6:
                    case 13: {
                        // Effects 6 and 13 snap to the player's position on the last tick of their
                        // first frame, so they follow the player until they take hold.
                        if (skill.frame == 0 && skill.frameRemaining == 1) {
                            skill.x = this.game.player.x;
                            skill.y = this.game.player.y;
                        }
                        break;
                    }
                    case 8:
                    case 9:
                    case 0: {
                        // The projectile flies 5 pixels per frame in its direction while within
                        // range of a point 15 above its start. Past that it dies and is removed on
                        // the next pass.
                        if (GameUtil.withinRange(skill.x, skill.y, skill.startX, skill.startY - 15, skill.range)) {
                            switch (skill.direction) {
                                case 0: { skill.y -= 5; break; }
                                case 1: { skill.y += 5; break; }
                                case 2: { skill.x -= 5; break; }
                                case 3: { skill.x += 5; break; }
                            }
                        } else {
                            skill.alive = false;
                        }
                        break;
                    }
                    case 3: {
                        if (skill.isAtFrame(2)) {
                            // Shakes the screen at frame 2 and sets shakeTime to -1 on the last
                            // frame.
                            this.game.shakeTime = 2;
                        } else if (skill.isLastFrame()) {
                            this.game.shakeTime = -1;
                        }
                        break;
                    }
                }
                // Hits are tested only on the last tick of each animation frame, so each frame
                // tests at most once. An all-zero hit box means that frame has no hit area.
                if (skill.frameRemaining == 1) {
                    Bounds bounds = Animation.getHitBox(this.game.animationTable.getAnimation(skill.sheetIndex, skill.subIndex), skill.dir, skill.frame);
                    if (bounds.x != 0 || bounds.y != 0 || bounds.width != 0 || bounds.height != 0) {
                        bounds.x += skill.x;
                        bounds.y += skill.y;
                        this.checkHits(bounds, item, skill);
                    }
                }
                continue;
            }
            // The index is not advanced, because the next element shifts into this slot. unsortedSkills
            // size is read before its own removal, so it still tells which list owns the index.
            vector.removeElementAt(index);
            int count = this.game.unsortedSkills.size();
            if (index < count) {
                this.game.unsortedSkills.removeElementAt(index);
                continue;
            }
            // Indices past the unsorted part belong to sortedSkills. With 3 unsorted entries,
            // index 4 maps to sortedSkills index 1.
            this.game.sortedSkills.removeElementAt(index - count);
        }
    }

    /**
     * side picks the targets: 1 is a player skill against monsters, -1 is an enemy skill
     * against the player, and 0 hits nothing.
     */
    public void checkHits(Bounds bounds, ItemData item, Skill skill) {
        if (skill.side == 1) {
            int monsterCount = this.game.monsters.size();
            int idx = 0;
            while (idx < monsterCount) {
                Monster monster = (Monster)this.game.monsters.elementAt(idx);
                Animation monsterAnim = this.game.animationTable.getAnimation(monster.sheetIndex, monster.subIndex);
                Bounds other = Animation.getBounds(monsterAnim, monster.dir, monster.frame);
                other.x += monster.x;
                other.y += monster.y;

                // The health test comes last, so a dead monster still passes through isNewHit but
                // gets no damage and no record.
                if (GameUtil.rectsOverlap(other.x, other.y, other.width, other.height,
                        bounds.x, bounds.y, bounds.width, bounds.height)
                        && this.isNewHit(monster.type, skill, item.effectType)
                        && monster.health > 0) {

                    // params[2] serves twice: as the chance compared with GameUtil.random(100)
                    // here, and as the per-level percent in the damage formula below.
                    if (item.statusEffect != -1 && GameUtil.random(100) < item.params[2]) {
                        monster.statusEffect = item.statusEffect;
                        monster.statusValue = item.params[1];
                    }

                    // compute damage using player attributes
                    int hit = this.game.player.attack + skill.damage + this.game.player.attackBonus;
                    // Any statusEffect other than -99 switches to a percent formula: (attack +
                    // attackBonus) * (params[1] + params[2] * (level - 1)) / 100. Attack 50, bonus
                    // 10, params 120 and 10 at level 3 give 60 * 140 / 100 = 84. skill.damage is
                    // ignored in that case.
                    if (item.statusEffect != -99) {
                        hit = (this.game.player.attack + this.game.player.attackBonus) *
                                (item.params[1] + item.params[2] * (skill.level - 1)) / 100;
                    }

                    int dealt = monster.takeDamage(hit, false, 1);
                    // The hit is recorded even when takeDamage returns 0, so a dodged hit still
                    // uses up the monster type's allowed hits.
                    this.recordHit(monster.type, skill);

                    // A monster is knocked back one step only when damage was actually dealt.
                    if (dealt != 0) {
                        monster.step(skill.getFacing(), 1);
                    }

                    // display negative for dodge
                    if (monster.critical) dealt *= -1;
                    monster.pushDamage(dealt);

                    // Kind 11 accumulates damage, except under status 4. Going past a tenth of
                    // maxHealth (more than 50 at maxHealth 500) resets the total and forces state
                    // 3.
                    if (monster.template.code == 11) {
                        if (!monster.isInState(4)) monster.damageTaken += dealt;
                        if (monster.damageTaken > monster.maxHealth / 10) {
                            monster.damageTaken = 0;
                            monster.state = 3;
                            monster.setDirection(monster.getFacing(), 4, 4);
                        }
                    }
                }
                ++idx;
            }
        } else if (skill.side == -1) {
            // Direction 0 is always used for the player's body box, whatever way the player faces.
            Animation playerAnim = this.game.animationTable.getAnimation(this.game.player.sheetIndex, this.game.player.subIndex);
            Bounds playerBounds = Animation.getBounds(playerAnim, 0, this.game.player.frame);
            playerBounds.x += this.game.player.x;
            playerBounds.y += this.game.player.y;

            if (GameUtil.rectsOverlap(playerBounds.x, playerBounds.y, playerBounds.width, playerBounds.height,
                        bounds.x, bounds.y, bounds.width, bounds.height)
                    && this.canHitAgain(skill, item.effectType)) {

                // An effect-13 copy is spent on its first contact, even if the player is already
                // dead and the return below skips the damage.
                if (item.effectType == 13) skill.alive = false;
                if (this.game.player.health <= 0) return;

                // The count is raised before damage is dealt, so canHitAgain blocks every later
                // contact from this copy.
                this.incrementHitCount(skill);

                if (item.statusEffect != -1 && GameUtil.random(100) < item.params[2]) {
                    this.game.player.statusEffect = item.statusEffect;
                    this.game.player.statusValue = item.params[1];
                }
                // Damage uses the caster's attack and bonus plus the copy's level-scaled damage. A
                // nonzero result puts the player into state 11.
                int dmg = this.game.player.takeDamage(skill.owner.attack + skill.damage + skill.owner.attackBonus, false);
                if (dmg != 0) {
                    this.game.player.setDirection(this.game.player.getFacing(), 11, 1);
                }
                if (this.game.player.critical) dmg *= -1;
                this.game.player.pushDamage(dmg);
                // A fatal hit releases the caster and holds the player's last frame.
                if (this.game.player.health <= 0) {
                    skill.owner.casting = false;
                    this.game.player.killed = true;
                    this.game.player.holdLastFrame = true;
                }
            }
        } else if (skill.side == 0) {
        }
    }

    /**
     * allowed is 1 for every effect type, so a copy can damage the player once. After hitCount
     * reaches 1 this returns false for all later contacts.
     */
    boolean canHitAgain(Skill skill, int effectType) {
        int allowed = 1;
        if (effectType == 6 || effectType == 11 || effectType == 12 || effectType == 2 || effectType == 15) {
            allowed = 1;
        }
        return skill.hitCount != allowed;
    }

    void incrementHitCount(Skill skill) {
        ++skill.hitCount;
    }

    /**
     * Each record is an int pair whose first entry is the monster type; isNewHit compares the
     * second entry.
     */
    void recordHit(int type, Skill skill) {
        // hitRecords must exist before this runs. checkHits calls isNewHit first in the same
        // condition, and isNewHit creates the vector.
        int count = skill.hitRecords.size();
        int idx;
        for (idx = 0; idx < count; ++idx) {
            int[] tuple = (int[])skill.hitRecords.elementAt(idx);
            if (tuple[0] == type) {
                ++tuple[1];
                break;
            }
        }
        if (idx == count) {
            int[] tuple = new int[]{type, 1};
            skill.hitRecords.addElement(tuple);
        }
    }

    /**
     * hitKind is how many recorded hits on a monster type block more hits. Kind 0 (effects 8, 9
     * and any type not listed) never matches, because records start at 1, so those copies hit on
     * every check. Kind 1 (11, 14, 15) allows one hit per type, and kind 2 (6, 7) allows two.
     * Records are keyed by monster type, not by monster, so hitting one monster uses up the
     * allowance for every monster of that type.
     */
    boolean isNewHit(int type, Skill skill, int effectType) {
        if (skill.hitRecords == null) skill.hitRecords = new Vector<>(3);
        int hitKind = 0;
        if (effectType == 8 || effectType == 9) {
            hitKind = 0;
        } else if (effectType != 14 && effectType != 11 && effectType != 15) {
            if (effectType == 6 || effectType == 7) {
                hitKind = 2;
            }
        } else {
            hitKind = 1;
        }
        int count = skill.hitRecords.size();
        int idx = 0;
        while (idx < count) {
            int[] tuple = (int[])skill.hitRecords.elementAt(idx);
            if (tuple[0] == type && tuple[1] == hitKind) return false;
            ++idx;
        }
        return true;
    }

    /**
     * Returns int[2] positions in world coordinates. The count decides how many copies castSkill
     * makes, and an unlisted type returns an empty vector.
     */
    public Vector buildTargetPositions(int type, int range, Monster2 actor) {
        Vector vector = new Vector();
        // Single-target cases reuse singleTarget. Multi-target cases allocate a fresh array for
        // every entry, so no two entries alias.
        int[] singleTarget = new int[2];

        switch (type) {
            case 0:
                singleTarget[0] = actor.x;
                singleTarget[1] = actor.y - 20;
                vector.addElement(singleTarget);
                break;

            case 1:
                // A subIndex-1 caster (the player) targets every active monster within range; any
                // other caster targets the player.
                if (actor.subIndex == 1) {
                    for (int i = 0; i < this.game.monsters.size(); ++i) {
                        Monster monster = (Monster) this.game.monsters.elementAt(i);
                        if (GameUtil.withinRange(actor.x, actor.y, monster.x, monster.y, range) &&
                                monster.active) {
                            int[] target = new int[2];
                            target[0] = monster.x;
                            target[1] = monster.y + 1;
                            vector.addElement(target);
                        }
                    }
                } else {
                    singleTarget[0] = this.game.player.x;
                    singleTarget[1] = this.game.player.y + 1;
                    vector.addElement(singleTarget);
                }
                // No targets means no copies, so the caster is released here instead of by a
                // copy's expiry.
                if (vector.size() == 0) actor.casting = false;
                break;

            case 5:
                // Covers the visible screen with a grid spaced 50 by 40 from the camera, of
                // (canvasWidth / 50 + 2) * (canvasHeight / 40 + 2) points. A 240 by 320 canvas
                // gives 6 * 10 = 60 copies.
                for (int x = GameScreen.canvas.canvasWidth / 50 + 1; x >= 0; x--) {
                    for (int y = GameScreen.canvas.canvasHeight / 40 + 1; y >= 0; y--) {
                        int[] target = new int[2];
                        target[0] = this.game.cameraX + x * 50;
                        target[1] = this.game.cameraY + y * 40;
                        vector.addElement(target);
                    }
                }
                break;

            case 11:
                singleTarget[0] = actor.x;
                singleTarget[1] = actor.y + 80;
                vector.addElement(singleTarget);
                break;

            case 8:
                // The spawn point sits just ahead of the caster: 16 up, 1 down, or 15 to the side
                // and 7 up.
                switch (actor.getFacing()) {
                    case 0:
                        singleTarget[0] = actor.x;
                        singleTarget[1] = actor.y - 16;
                        break;
                    case 1:
                        singleTarget[0] = actor.x;
                        singleTarget[1] = actor.y + 1;
                        break;
                    case 2:
                        singleTarget[0] = actor.x - 15;
                        singleTarget[1] = actor.y - 7;
                        break;
                    case 3:
                        singleTarget[0] = actor.x + 15;
                        singleTarget[1] = actor.y - 7;
                        break;
                }
                vector.addElement(singleTarget);
                break;

            case 9:
                switch (actor.getFacing()) {
                    case 0:
                        singleTarget[0] = actor.x;
                        singleTarget[1] = actor.y - 30;
                        break;
                    case 3:
                        singleTarget[0] = actor.x + 30;
                        singleTarget[1] = actor.y;
                        break;
                    case 1:
                        singleTarget[0] = actor.x;
                        singleTarget[1] = actor.y + 20;
                        break;
                    case 2:
                        singleTarget[0] = actor.x - 25;
                        singleTarget[1] = actor.y;
                        break;
                }
                vector.addElement(singleTarget);
                break;

            case 7:
                singleTarget[0] = actor.x;
                singleTarget[1] = actor.y;
                vector.addElement(singleTarget);
                break;

            case 12:
                singleTarget[0] = actor.x;
                singleTarget[1] = actor.y - 40;
                vector.addElement(singleTarget);
                break;

            case 3:
                singleTarget[0] = actor.x;
                singleTarget[1] = actor.y;

                // Starts at the caster and moves 30 pixels vertically or 40 horizontally toward
                // the facing.
                switch (actor.getFacing()) {
                    case 0:
                        singleTarget[1] -= 30;
                        break;
                    case 3:
                        singleTarget[0] += 40;
                        break;
                    case 1:
                        singleTarget[1] += 30;
                        break;
                    case 2:
                        singleTarget[0] -= 40;
                        break;
                }

                vector.addElement(singleTarget);
                break;

            case 13:
                // All five copies share one spot. castSkill staggers their delays, and
                // updateSkills keeps snapping them to the player.
                for (int i = 0; i < 5; ++i) {
                    int[] target = new int[2];
                    target[0] = this.game.player.x;
                    target[1] = this.game.player.y - 1;
                    vector.addElement(target);
                }
                break;

            case 10:
                for (int i = 0; i < 6; ++i) {
                    int[] target = new int[2];
                    // i / 2 - 1 gives -1, -1, 0, 0, 1, 1, so the columns sit at -80, 0 and +80
                    // from the player. i % 2 alternates rows at +60 and 0. Each point is then
                    // jittered by random(60) - 30 on both axes.
                    target[0] = this.game.player.x + 80 * (i / 2 - 1) + GameUtil.random(60) - 30;
                    target[1] = this.game.player.y +
                            60 * (i % 2 == 1 ? 0 : 1) + GameUtil.random(60) - 30;
                    vector.addElement(target);
                }
                break;

            default:
                break;
        }

        return vector;
    }
}
