/**
 * Enemy whose stats come from MonsterConfig and scale with level. Zero health means dead, and
 * act() brings it back at home after respawnTimer ticks.
 */
public class Monster extends Monster2
{
	public AiType template;
	public ConfigData spec;
	public int state = 0;
	public int attackPhase = -1;
	public int keepFacing = -1;
	public int cooldown = 4;
	public int typeId;
	public int damageTaken = 0;
	public int hitMark = -1;
	public int hitMarkTick = 0;
	int direction = 0;
	boolean critical = false;
	int spawnStateTick = 0;
	boolean canAct = true;
	int respawnTimer = 500;
	int spawnState = -1;
	ItemData currentSpell = null;
	Skill projectile = null;
	boolean castedFlag = false;
	boolean unusedFlagT = true;
	boolean approached = false;
	int skillIndex = -1;
	int castPenalty = 0;
	boolean turnBack = false;
	int unusedCountR = 0;
	int unusedCountQ = 0;

	/**
	 * MonsterConfig.properties must already be loaded here, because the super call indexes it
	 * before loadStats can load it.
	 */
	public Monster(GameScreen game, int typeId, int id, int x, int y, int level)
	{
		super(game, MonsterConfig.properties[typeId].animId, id, x, y, 0, -1);

		this.typeId = typeId;
		this.level = level;
		this.loadStats();
	}

	/**
	 * Each configured drop is rolled on its own, so one kill can yield several drops. All of them
	 * go on the 16-pixel cell holding the monster, so x 37 gives 32.
	 */
	public void spawnDrops()
	{
		int i;
		int[] drop;
		for (i = 0; i < this.spec.drops.length; ++i)
		{
			// drops rows are {itemType, itemId, percent chance}. Easy mode doubles the
			// chance, so 30 becomes 60.
			int chance = Config.easyMode ? this.spec.drops[i][2] * 2 : this.spec.drops[i][2];
			if (chance > GameUtil.random(100))
			{
				GridCell cell = new GridCell(0, this.x / 16 * 16, this.y / 16 * 16);
				cell.itemType = this.spec.drops[i][0];
				cell.itemId = this.spec.drops[i][1];
				this.world.addDrop(cell);
			}
		}

		// dropChances rows are {typeId, itemType, itemId, percent chance}, and only rows for
		// this typeId are rolled.
		i = this.world.dropChances.size();

		int j;
		for (j = 0; j < i; ++j)
		{
			drop = (int[]) this.world.dropChances.elementAt(j);
			if (drop[0] == this.typeId)
			{
				int dropChance = Config.easyMode ? drop[3] * 2 : drop[3];
				if (dropChance > GameUtil.random(100))
				{
					GridCell dropCell = new GridCell(0, this.x / 16 * 16, this.y / 16 * 16);
					dropCell.itemType = drop[1];
					dropCell.itemId = drop[2];
					this.world.addDrop(dropCell);
				}
			}
		}

		// Template code 99 leaves no gold. The amount is level*3 plus random(level*4): level 5
		// gives 15 plus random(20), doubled afterwards when doubleDrops is on.
		if (this.template.code != 99)
		{
			GridCell goldCell = new GridCell(1, this.x / 16 * 16, this.y / 16 * 16);
			goldCell.itemType = this.level * 3 + GameUtil.random(this.level * 4);
			if (Config.doubleDrops)
			{
				goldCell.itemType *= 2;
			}

			this.world.addDrop(goldCell);
		}

	}

	/**
	 * Returns the damage dealt, or 0 when the monster is already dead or defense absorbs the hit.
	 * Any hit sets hitMark to mark and resets hitMarkTick, even one that does nothing.
	 */
	public int takeDamage(int amount, boolean physical, int mark)
	{
		if (this.health == 0)
		{
			return 0;
		}
		else
		{
			int damage = 0;
			if (physical)
			{
				damage = amount - defense - defenseBonus;
				hitMark = mark;
				hitMarkTick = 0;
			}
			else
			{
				damage = amount - skillDefense - skillDefenseBonus;
				hitMark = mark;
				hitMarkTick = 0;
			}

			// A crit roll raises damage by a third, so 30 becomes 40, and sets critical. Every
			// other hit clears it.
			if (GameUtil.random(100) < world.player.critRate)
			{
				damage += damage / 3;
				critical = true;
			}
			else
			{
				critical = false;
			}

			// Player level adds spread: at level 4 this subtracts 10, then adds random(20).
			damage = damage - world.player.level * 5 / 2 + GameUtil.random(world.player.level * 5);
			if (damage <= 0)
			{
				return 0;
			}
			else
			{
				health -= damage;
				// Damage taken in state 4 lowers health but is not counted in damageTaken.
				if (!isInState(4))
				{
					damageTaken += damage;
				}

				world.player.lastHitMonster = this;
				// Death runs only on the hit that reaches zero, since a dead monster returns 0 at
				// the top. Experience is therefore granted once per life.
				if (health <= 0)
				{
					health = 0;
					hitMark = -1;
					state = 0;
					if (world.player.energy != world.player.maxEnergy && !world.player.transformActive && world.player.transformUnlocked)
					{
						this.world.energyOrbs.addElement(new int[]
						{x, y, 0, 0});
					}

					world.player.lastHitMonster = null;
					world.player.addExperience(computeReward());
				}

				return damage;
			}
		}
	}

	/**
	 * Base reward is 10 + level, and nothing once the monster is 10 or more levels below the
	 * player. Each level above the player adds reward/10: a level 20 monster against a level 17
	 * player gives 30 + 3*3 = 39.
	 */
	public int computeReward()
	{
		int levelDiff = this.level - this.world.player.level;
		int reward = 10 + this.level;
		if (levelDiff <= -10)
		{
			return 0;
		}
		else
		{
			if (levelDiff > 0)
			{
				reward += reward / 10 * levelDiff;
			}

			if (Config.doubleExp)
			{
				reward *= 2;
			}

			return reward;
		}
	}

	/**
	 * Fills base and current stats from the config row. level and playthrough must be set before
	 * this runs.
	 */
	public void loadStats()
	{
		if (MonsterConfig.aiTypes == null)
		{
			MonsterConfig.loadAiTypes();
		}

		if (MonsterConfig.properties == null)
		{
			MonsterConfig.loadProperties();
		}

		this.spec = MonsterConfig.properties[this.typeId];
		this.maxHealth = this.spec.maxHealth;
		this.maxMana = this.spec.maxMana;
		this.attack = this.spec.attack;
		this.defense = this.spec.defense;
		this.skillAttack = this.spec.skillAttack;
		this.skillDefense = this.spec.skillDefense;

		// Stats compound per level, truncating at each step: 100 hp at level 2 gives 106, then
		// 112.
		for (int i = 0; i < this.level; ++i)
		{
			this.maxHealth = this.maxHealth * 107 / 100;
			this.maxMana = this.maxMana * 107 / 100;
			this.attack = this.attack * 106 / 100;
			this.defense = this.defense * 105 / 100;
			this.skillAttack = this.skillAttack * 106 / 100;
			this.skillDefense = this.skillDefense * 105 / 100;
		}

		// Each playthrough step adds a fifth, so playthrough 2 turns 100 into 140. Playthroughs 0 and 1
		// leave stats unchanged.
		if (MainCanvas.playthrough != 1)
		{
			this.maxHealth += this.maxHealth / 5 * MainCanvas.playthrough;
			this.maxMana += this.maxMana / 5 * MainCanvas.playthrough;
			this.attack = this.attack + this.attack / 5 * MainCanvas.playthrough;
			this.defense = this.defense + this.defense / 5 * MainCanvas.playthrough;
			this.skillAttack = this.skillAttack + this.skillAttack / 5 * MainCanvas.playthrough;
			this.skillDefense = this.skillDefense + this.skillDefense / 5 * MainCanvas.playthrough;
		}

		// Current values start at their maxima, and respawn later restores health from
		// maxHealth.
		this.health = this.maxHealth;
		this.mana = this.maxMana;
		// spec.aiIndex selects the AI template, and flying templates start locked.
		this.template = MonsterConfig.aiTypes[this.spec.aiIndex];
		this.locked = this.template.flying;
	}

	public void act()
	{
		// While dead, the timer counts down only when the world is not frozen. Respawn is tried
		// every fourth frame and waits until the home position is free.
		if (this.health == 0)
		{
			if (this.respawnTimer > 0)
			{
				if (!this.world.frozen)
				{
					--this.respawnTimer;
				}
			}
			else if (this.respawnTimer == 0 && GameScreen.canvas.frameCounter % 4 == 0 && !this.world.isBlocked(this, this.homeX, this.homeY))
			{
				this.health = this.maxHealth;
				this.respawnTimer = 500;
				this.spawnState = 0;
				this.spawned = true;
				this.x = this.homeX;
				this.y = this.homeY;
			}

		}
		else if (this.animating)
		{
			// Code 99 only animates; it never moves or attacks.
			if (this.template.code == 99)
			{
				this.updateAnimation();
			}
			else
			{
				// Nothing acts beyond canvasHeight from the player, or while knockbackY or
				// knockbackX is set.
				if (!this.isInRange(GameScreen.canvas.canvasHeight))
				{
					return;
				}

				if (this.knockbackY != 0 || this.knockbackX != 0)
				{
					return;
				}

				// State 0 wanders within half of template.alertRange around home. State 1 chases and
				// attacks, and state 3 waits out cooldown after step().
				if (this.state == 0)
				{
					if (this.keepFacing == -1)
					{
						if (!this.template.stationary && !this.template.flying)
						{
							// Direction changes only when an animation loop ends.
							if (this.isLastFrame())
							{
								if (this.turnBack && GameUtil.random(2) == 1)
								{
									this.turnBack = false;
									// Reverses the heading: 0 and 1 swap, as do 2 and 3.
									this.direction = this.direction % 2 == 0 ? this.direction + 1 : this.direction - 1;
									this.setDirection(this.direction, 1, -1);
								}
								else if (GameUtil.random(100) - this.template.aggression <= 30)
								{
									// Higher aggression makes a random new heading more likely.
									this.direction = GameUtil.random(4);
									this.setDirection(this.direction, 1, -1);
								}
							}

							Bounds bounds = Animation.getBounds(this.world.animationTable.getAnimation(this.sheetIndex, subIndex), this.dir, this.frame);
							// Direction 0 is up, 1 down, 2 left and 3 right. Heading past the
							// leash or the map edge stops the monster and sets turnBack, so
							// the next loop may turn back.
							if ((this.y > this.homeY + this.template.alertRange / 2 || this.y + bounds.x + bounds.width > this.world.tileMap.mapRows * 16) && this.direction == 1
								|| (this.y < this.homeY - this.template.alertRange / 2 || this.y + bounds.x < 0) && this.direction == 0 || (this.x
									> this.homeX + this.template.alertRange / 2 || this.x + bounds.y + bounds.height > this.world.tileMap.mapColumns * 16) && this.direction == 3
								|| (this.x < this.homeX - this.template.alertRange / 2 || this.x + bounds.y < 0) && this.direction == 2)
							{
								this.resetDirection();
								this.turnBack = true;
							}

							boolean moved = this.tryMove(this.spec.speed, true);
							if (!moved)
							{
								this.resetDirection();
								this.turnBack = true;
							}
						}
						else
						{
							this.resetDirection();
						}
					}
					else if (!this.isInState(1))
					{
						if (this.getFacing() != this.keepFacing)
						{
							this.setDirection(this.keepFacing, 1, -1);
						}
					}

					// A chase only starts while the player still has health.
					if (this.isInRange(this.template.alertRange) && this.template.selfAttack && this.world.player.health > 0)
					{
						this.state = 1;
					}

					this.updateAnimation();
				}
				else if (this.state == 1)
				{
					// attackPhase -1 approaches, 0 is melee and 1 is a cast.
					if (!this.template.magicAttack)
					{
						this.attackPhase = 0;
					}
					else
					{
						int farAway = 0;
						// Leaving attackRange during melee falls back to approaching.
						if (!this.isInRange(this.template.attackRange) && this.attackPhase == 0)
						{
							this.attackPhase = -1;
						}

						if (this.attackPhase == -1 && this.approached)
						{
							int freeSlot;
							int[] skill;
							int skillCount;
							if (this.isInRange(this.template.attackRange))
							{
								this.holdLastFrame = false;
								this.attackPhase = 0;
								// castPenalty lowers the cast chance after each cast and resets
								// when melee is picked. Code 999 casts every time.
								if (GameUtil.random(100) < this.template.aggression - this.castPenalty || this.template.code == 999)
								{
									this.attackPhase = 1;
									farAway = 0;
									this.castPenalty += 20;
								}

								if (this.attackPhase == 0)
								{
									this.castPenalty = 0;
								}
							}
							else
							{
								this.attackPhase = 1;
								farAway = 1;
							}

							if (this.attackPhase == 1)
							{
								// Out of range, half the casts are dropped and the monster
								// approaches again.
								if (farAway != 0 && GameUtil.random(2) == 0)
								{
									this.attackPhase = -1;
									this.approached = false;
								}
								else
								{
									this.castPenalty += 10;
									skillCount = this.spec.skills.length;
									// above half health the last skill is left out
									if (this.health * 2 > this.maxHealth && skillCount > 1)
									{
										--skillCount;
									}

									// skillIndex stays below skillCount. skills rows are {magic
									// id, damage}.
									this.skillIndex = GameUtil.random(50) % skillCount;
									skill = this.spec.skills[this.skillIndex];
									// Skill 19 needs a monster that is not spawned; with
									// none, it falls back to the first skill.
									if (skill[0] == 19)
									{
										freeSlot = 0;
										int monsterCount = this.world.monsters.size();

										for (int k = 0; k < monsterCount; ++k)
										{
											if (!((Monster) this.world.monsters.elementAt(k)).spawned)
											{
												freeSlot = 1;
												break;
											}
										}

										if (freeSlot == 0)
										{
											skill = this.spec.skills[0];
										}
									}

									// The projectile is registered now but played later, when the
									// cast animation reaches its release frame.
									this.currentSpell = MagicTree.getMagic(skill[0]);
									this.projectile = new Skill(this.world, this.currentSpell.animId, this.currentSpell.index, -1);
									this.projectile.damage = skill[1];
									this.world.spriteManager.applyLevelStats(this.projectile);
									this.castedFlag = true;
								}
							}

						}
					}

					// A ready monster may still pause for 4 more ticks, less often the higher its
					// aggression.
					if (this.cooldown <= 0 && GameUtil.random(100) - this.template.aggression > 60 && this.isLastFrame())
					{
						this.cooldown = 4;
					}

					if (this.cooldown > 0)
					{
						--this.cooldown;
						this.resetDirection();
					}
					else
					{
						boolean reached;
						switch (this.attackPhase)
						{
							case -1:
								if (this.template.flying)
								{
									// Flying monsters aim 40 pixels above the player, and others
									// stop at twice attackRange. Arriving sets approached, which lets
									// the next tick choose an attack.
									reached = this.moveTowards(this.template.attackRange, 0, -40);
									if (reached)
									{
										this.approached = true;
									}
								}
								else
								{
									reached = this.moveTowards(this.template.attackRange * 2, 0, 0);
									if (reached)
									{
										this.approached = true;
									}
								}
								break;
							case 0:
								// Melee aims 16 pixels below the player.
								reached = this.moveTowards(this.template.attackRange * 2, 0, 16);
								if (reached && this.isLastFrame())
								{
									// A dead player ends the chase, except for stationary
									// monsters.
									if (this.world.player.health <= 0 && !this.template.stationary)
									{
										this.state = 0;
									}
									else
									{
										this.setDirection(this.pickAxis(this.world.player.x, this.world.player.y, true), 2, 1);
									}
								}
								else if (this.isLastFrameAfter(0) && this.isInState(2))
								{
									this.attackPhase = -1;
								}
								break;
							case 1:
								if (this.isLastFrame() && !this.isInState(3))
								{
									this.setDirection(this.pickAxis(this.world.player.x, this.world.player.y, true), 3, 1);
								}
								else if (this.isInState(3))
								{
									// The release frame is 5 for typeIds 5-7 and 24-26, 4 for
									// typeId 13, and 1 otherwise. Releasing starts a 25-tick
									// cooldown.
									if ((this.typeId < 5 || this.typeId >= 8) && (this.typeId < 24 || this.typeId >= 27))
									{
										if (this.typeId == 13)
										{
											if (this.isLastFrameAfter(4))
											{
												this.attackPhase = -1;
												this.cooldown = 25;
												this.world.spriteManager.castSkill(this.projectile, this);
												this.casting = false;
											}
										}
										else if (this.isLastFrameAfter(1))
										{
											this.attackPhase = -1;
											this.cooldown = 25;
											this.world.spriteManager.castSkill(this.projectile, this);
											this.casting = false;
										}
									}
									else if (this.isLastFrameAfter(5))
									{
										this.attackPhase = -1;
										this.cooldown = 25;
										this.world.spriteManager.castSkill(this.projectile, this);
										this.casting = false;
									}
								}
							default:
						}
					}

					this.updateAnimation();
				}
				else if (this.state == 3)
				{
					if (!this.isInState(4))
					{
						// Returning to state 1 sets cooldown to 4, and the decrement below leaves
						// 3.
						if (this.cooldown == 0)
						{
							this.state = 1;
							this.cooldown = 4;
						}

						--this.cooldown;
					}

					this.updateAnimation();
				}

			}
		}
	}

	/**
	 * Pushes the monster up to steps*4 pixels, stopping at the first blocked step. Codes below 0
	 * and code 11 never move; every other call ends in state 3, even with no movement.
	 */
	public void step(int facing, int steps)
	{
		if (this.template.code < 0 || this.template.code == 11)
		{
			return;
		}

		for (int i = 0; i < steps && this.world.tryMove(this, facing) == 0; ++i)
		{
			switch (facing)
			{
				case 0:
					this.y -= 4;
					break;
				case 1:
					this.y += 4;
					break;
				case 2:
					this.x -= 4;
					break;
				case 3:
					this.x += 4;
			}
		}

		this.resetDirection();
		this.state = 3;
	}

	/**
	 * Returns true once inside the attack zone around the player (isInAttackZone). Otherwise it
	 * walks toward the offset target and returns false.
	 */
	public boolean moveTowards(int range, int offsetX, int offsetY)
	{
		if (this.isInAttackZone(range, offsetX, offsetY))
		{
			return true;
		}
		else if (this.template.stationary)
		{
			return false;
		}
		else
		{
			boolean blocked = false;
			if (this.isLastFrame())
			{
				// Re-aims at the end of each loop. If the main axis is blocked, non-flying
				// monsters try the other axis.
				this.setDirection(this.pickAxis(this.world.player.x + offsetX, this.world.player.y + offsetY, true), 1, -1);
				blocked = this.world.tryMove(this, this.getFacing()) != 0;
				if (blocked && !this.template.flying)
				{
					this.setDirection(this.pickAxis(this.world.player.x + offsetX, this.world.player.y + offsetY, false), 1, -1);
				}
			}

			// Within 4 pixels on one axis, the monster turns back to the main axis as soon as it
			// opens.
			if ((Math.abs(this.x - this.world.player.x - offsetX) <= 4 || Math.abs(this.y - this.world.player.y - offsetY) <= 4)
				&& this.getFacing() == this.pickAxis(this.world.player.x + offsetX, this.world.player.y + offsetY, false)
				&& this.world.tryMove(this, this.pickAxis(this.world.player.x + offsetX, this.world.player.y + offsetY, true)) == 0)
			{
				this.setDirection(this.pickAxis(this.world.player.x + offsetX, this.world.player.y + offsetY, true), 1, -1);
			}

			// Only dir values 4 to 7 walk.
			if (this.dir / 4 == 1)
			{
				this.tryMove(this.spec.speed, !this.template.flying);
			}

			return false;
		}
	}

	/**
	 * Moves distance/4 steps of 4 pixels, so 10 moves 8. Returns false at the first blocked step
	 * and keeps the steps already taken.
	 */
	boolean walkSteps(int distance)
	{
		for (int i = 0; i < distance / 4; ++i)
		{
			boolean blocked = this.world.tryMove(this, this.getFacing()) != 0;
			if (blocked)
			{
				return false;
			}

			switch (this.dir % 4)
			{
				case 0:
					this.y -= 4;
					break;
				case 1:
					this.y += 4;
					break;
				case 2:
					this.x -= 4;
					break;
				case 3:
					this.x += 4;
			}
		}

		return true;
	}

	public boolean isInAttackZone(int range, int offsetX, int offsetY)
	{
		boolean result = false;
		// True inside a strip reaching range on either side of the player, horizontally or
		// vertically, or within 20 of a point 8 above the player.
		if (GameUtil.pointInRect(this.world.player.x - range - 8, this.world.player.y - 16, range * 2 + 16, 16, this.x, this.y)
			|| GameUtil.pointInRect(this.world.player.x - 8, this.world.player.y - range - 16, 16, range * 2 + 16, this.x, this.y)
			|| GameUtil.withinRange(this.x, this.y, this.world.player.x, this.world.player.y - 8, 20))
		{
			result = true;
		}

		return result;
	}

	public boolean isInRange(int range)
	{
		boolean result = false;
		if (GameUtil.withinRange(this.x, this.y, this.world.player.x, this.world.player.y, range))
		{
			result = true;
		}

		return result;
	}
}
