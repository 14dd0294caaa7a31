import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
	
	static GameScreen instance = null;
	
	AnimationTable coordConverter = new AnimationTable(this);
	
	boolean dialogActive = false;
	

	static MainCanvas canvas = null;
	
	Player2 player;
	
	Vector actors = new Vector();
	Vector conditions = new Vector(3, 3);
	Vector blockers = new Vector();
	Vector pendingItems = new Vector(3);
	Vector effectsList = new Vector(5);
	Vector hitList = new Vector(5);
	Vector decorations = new Vector();
	Vector effects = new Vector(5);
	int[][] killCounts = { { -1, 0 } };
	
	Vector npcs = new Vector();

	static byte state = 1;
	
	boolean paused = false;

	public boolean idleActive = true;
	
	public boolean idleEnabled = true;
	
	public int hudOffset = 0;
	
	boolean rebirthPending = false;
	
	int rebirthCount = 0;
	
	int tickCounter = 0;
	
	boolean battleOver = false;
	
	int charIndex;
	
	int letterbox = 0;

	Image bannerImage;
	

	Animation bannerSprite;
	
	boolean autoFight;
	
	static Animation bannerSprite2;
	
	static Image statIcon;

	static boolean showHitboxes = false;
	
	Animation clockSprite = null;
	
	int attackState = 0;
	
	Animation hitSprite;

	Animation mpBarSprite;
	
	Animation deathSprite;
	
	Animation iconSprite;
	
	Animation selectSprite;
	
	Animation cursorSprite;
	
	Animation hudSprite;
	
	Animation dropSprite;
	
	Animation flashSprite;
	
	Animation heroSprite;
	
	Image bgImage;
	
	Animation chestSprite;
	
	public int flashX = 0;
	
	Image iconImage;

	Image frontImage;

	Image backImage;
	
	Image borderImage;
	
	Image background;
	
	Animation frameSprite;
	
	Image buttonImage;
	
	int eventPhase = 0;
	
	int frameIndex = 0;
	
	int frameIndex2;
	
	int mapCols;
	
	int mapRows;
	
	int cameraX;
	
	int cameraY;
	
	Bounds pendingHit;
	
	static SoundManager audioPlayer = null;
	
	int combatState;
	
	int shakeTime;
	
	int offsetX;
	
	int offsetY;

	static int blinkTick = 0;
	
	boolean blank;

	boolean bannerVisible;
	
	
	void paint(Graphics g) {
		// This is reset each frame and raised to 1 when the player's attack frame yields a hit box
		// and to 2 when that box lands. The value minus one goes to playEffect for every sprite in
		// the pass.
		combatState = 0;
		if (blank) {
			g.setColor(16777215);
			g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
			return;
		}
		if (paused) {
			return;
		}
		// Auto-fight shows only a black screen with a centred banner, whose sprite flips frame
		// every 3 canvas frames.
		if (autoFight) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
			if (bannerImage != null) {
				g.drawImage(bannerImage, (canvas.canvasWidth - bannerImage.getWidth()) / 2,
						(canvas.canvasHeight - bannerImage.getHeight()) / 2, 0);
			}
			if (bannerSprite != null) {
				Animation.draw(bannerSprite, g, canvas.canvasWidth / 2, canvas.canvasHeight / 2, 0, canvas.frameCounter / 3 % 2, false);
			}
			return;
		}
		// screen shake: alternate between a random offset and no offset
		if (shakeTime != -1) {
			// Offsets are cleared at the end of every full paint, so each frame normally gets a
			// fresh random offset centred on zero.
			if ((offsetX == 0) && (offsetY == 0)) {
				offsetX -= shakeTime * 2;
				offsetX += Utils.randomInt(shakeTime * 4);
				offsetY -= shakeTime * 2;
				offsetY += Utils.randomInt(shakeTime * 4);
			} else {
				offsetX = 0;
				offsetY = 0;
			}
		}
		g.setColor(0);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		if (!this.player.skillUsed) {
			drawMapBuffer(g);
		}
		// m and n centre the map on the canvas plus the shake offset. 20 columns of 16 px on a
		// 240-wide canvas give m = (320 - 240) / 2 = 40.
		int m = (this.mapCols * TileMap.tileWidth - canvas.canvasWidth) / 2 + this.offsetX;
		int n = (this.mapRows * TileMap.tileHeight - canvas.canvasHeight) / 2 + this.offsetY;
		g.setColor(0, 0, 0);
		int decorationCount = decorations.size();
		for (int i = 0; i < decorationCount; i++) {
			GridCell cell = (GridCell) decorations.elementAt(i);
			// Each frame of an animation is held for 3 ticks of blinkTick.
			Animation.draw(this.selectSprite, g, cell.value - this.cameraX - m, cell.sortKey - this.cameraY - n,
					cell.groupId, blinkTick / 3 % Animation.frameCount(this.selectSprite, cell.groupId), false);
		}
		int npcCount = this.npcs.size();
		for (int i = 0; i < npcCount; i++) {
			Monster3 npc = (Monster3) this.npcs.elementAt(i);
			Animation.draw(this.mpBarSprite, g, npc.x + npc.width / 2 - this.cameraX - m, npc.y + npc.height / 2 - this.cameraY - n, npc.animGroup,
					blinkTick / 3 % Animation.frameCount(this.mpBarSprite, npc.animGroup), false);
			if (showHitboxes) {
				g.drawRect(npc.x - this.cameraX - m, npc.y - this.cameraY - n, npc.width, npc.height);
			}
		}
		// The player is added after merging so it is ordered with every other sprite by sortNodes.
		// Draw order, and so which sprite sees pendingHit first, follows that ordering.
		Vector vec = concatNodes(concatNodes(concatNodes(this.actors, this.blockers), this.pendingItems), this.effectsList);
		vec.addElement(this.player);
		vec = sortNodes(vec);
		int u = vec.size();
		Bounds box = Animation.getBox(this.coordConverter.getImage(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
		box.x += this.player.x - this.cameraX - m;
		box.y += this.player.y - this.cameraY - n;
		
		for (int p = 0; p < u; p++) {
			Sprite sprite2 = (Sprite) vec.elementAt(p);
			if (!sprite2.initialized) {
				continue;
			}
			if (sprite2.subIndex == 0) {
				Monster slot = findSlotById(sprite2.type);
				if ((slot.spec.dir != -1) && (slot.animating)) {
					g.drawImage(this.buttonImage, sprite2.x - this.cameraX - m - 14, sprite2.y - this.cameraY - n - 6, 0);
				}
			} else if (((sprite2.subIndex == 1) || (sprite2.subIndex == 4)) && (sprite2.type != 43) && (sprite2.type != 44)
					&& (sprite2.type != 45) && (sprite2.type != 33)) {
				g.drawImage(this.buttonImage, sprite2.x - this.cameraX - m - 14, sprite2.y - this.cameraY - n - 6, 0);
			}
			if (sprite2.animating) {
				int[] size = Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame);
				// The sprite is drawn only when any part could be on screen: half its width either
				// side of x, and its height above y, which is the bottom edge.
				if (sprite2.x - this.cameraX - m + size[0] / 2 >= 0) {
					if (sprite2.x - this.cameraX - m - size[0] / 2 <= canvas.canvasWidth) {
						if (sprite2.y - this.cameraY - n >= 0) {
							if (sprite2.y - this.cameraY - n - size[1] <= canvas.canvasHeight) {
								Animation.draw(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), g, sprite2.x - this.cameraX + sprite2.mode - m, sprite2.y
										- this.cameraY + sprite2.priority - n, sprite2.dir, sprite2.frame, false);
							}
						}
					}
				}
			} else if ((state == 11) && (sprite2.subIndex == 1)) {
				Animation.draw(this.iconSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n, this.eventPhase, this.frameIndex, false);
			}
			if ((sprite2.subIndex == 1) && (!this.player.paused)) {
				if (sprite2.type == 0) {
					if ((this.dialogActive) && (this.player.frameRemaining == 1)) {
						// Only one frame per attack state can strike: frame 3 for states 4 and 5,
						// frame 5 for state 6 and frame 1 for state 7. That frame must also be on
						// its last tick.
						if ((((!this.player.isInState(4)) && (!this.player.isInState(5))) || (this.player.frame == 3))
								&& ((!this.player.isInState(6)) || (this.player.frame == 5))
								&& ((!this.player.isInState(7)) || (this.player.frame == 1))) {
							this.combatState = 1;
							// The hit box is built when the player's sprite comes up in the sorted
							// pass and is then used by the monsters after it. Monsters drawn
							// before the player this frame test against the box left over from the
							// previous frame. The else branch clears it.
							this.pendingHit = Animation.getHitBox(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame);
							if (this.pendingHit != null) {
								this.pendingHit.x += sprite2.x - this.cameraX - m;
								this.pendingHit.y += sprite2.y - this.cameraY - n;
							}
						}
					} else {
						this.pendingHit = null;
					}
					int conditionCount = this.conditions.size();
					for (int i1 = 0; i1 < conditionCount; i1++) {
						int[] array = (int[]) this.conditions.elementAt(i1);
						// Entries are {owner type, group}, with owner 0 meaning the player. Only
						// the first match is drawn, 5 px into the sprite's top.
						if (array[0] != 0) {
							continue;
						}
						int q = Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame)[1];
						Animation.draw(this.dropSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n - q + 5, array[1],
								blinkTick / 3 % Animation.frameCount(this.dropSprite, array[1]), false);
						break;
					}
				} else {
					Monster2 actor = findActorById(sprite2.type);
					int conditionCount = this.conditions.size();
					for (int i1 = 0; i1 < conditionCount; i1++) {
						int[] array = (int[]) this.conditions.elementAt(i1);
						if (array[0] != actor.type) {
							continue;
						}
						int q = Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame)[1];
						Animation.draw(this.dropSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n - q + 5, array[1],
								blinkTick / 3 % Animation.frameCount(this.hitSprite, array[1]), false);
						break;
					}
				}
			} else if (sprite2.subIndex == 0) {
				Monster localMonster = findSlotById(sprite2.type);
				Animation spriteX1 = this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex);
				int[] size = Animation.getSize(spriteX1, 0, 0);
				if ((localMonster.attackPhase >= 0) && (localMonster.attackPhase < 3)) {
					// The cursor plays once at 2 ticks per frame, and attackPhase -1 ends it.
					Animation.draw(this.cursorSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n - size[1] / 2, localMonster.attackPhase,
							localMonster.moveCount / 2, false);
					localMonster.moveCount += 1;
					if (localMonster.moveCount == Animation.frameCount(this.cursorSprite, localMonster.attackPhase) * 2) {
						localMonster.attackPhase = -1;
					}
				}
				if ((this.pendingHit != null) && (localMonster.animating)) {
					if (localMonster.moveSpeedScale <= 0) {
						// This continue skips everything below for a defeated monster: the sound
						// call, hit markers and the death sequence at the bottom of the loop.
						// Those run only once it is no longer animating.
						continue;
					}
					Bounds box2 = Animation.getBox(spriteX1, sprite2.dir, sprite2.frame);
					if (((this.pendingHit.width != 0) || (this.pendingHit.height != 0))
							&& (Utils.overlaps(this.pendingHit.x, this.pendingHit.y, this.pendingHit.width, this.pendingHit.height,
									box2.x + sprite2.x - this.cameraX - m, box2.y + sprite2.y - this.cameraY - n, box2.width, box2.height))) {
						this.combatState = 2;
						// States 9 and 10 replace the base damage with the slot-8 skill formula.
						// For example, exp plus bonus of 50, values 120 and 10 and rank 3 give 50
						// * 140 / 100 = 70, truncated.
						int i3 = this.player.hp + this.player.statBonus2 + this.player.pendingIndex;
						if (this.player.isInState(10)) {
							ItemData damage = MagicTree.getMagic(this.player.skills[8].type);
							i3 = (instance.player.exp + instance.player.statBonus4) * (damage.statValues[1] + damage.statValues[2] * (this.player.skills[8].rank - 1))
									/ 100;
						} else if (this.player.isInState(9)) {
							ItemData damage = MagicTree.getMagic(this.player.skills[8].type);
							i3 = (instance.player.exp + instance.player.statBonus4) * (damage.statValues[1] + damage.statValues[2] * (this.player.skills[8].rank - 1))
									/ 100;
						}
						int msg = localMonster.takeDamage(i3, true, (this.player.getStateIndex() - 4) % 3);
	
						// A dodge is returned as a negative number so the popup pass below draws
						// it with the extra frame.
						if (localMonster.dodged) {
							msg *= -1;
						}
						if (msg != 0) {
							this.dialogActive = true;
							if ((!this.player.isInState(4)) && (!this.player.isInState(5)) && (!this.player.isInState(6))) {
								if ((!this.player.isInState(6)) && (!this.player.isInState(7))) {
									if (((this.player.isInState(9)) || (this.player.isInState(10)))
											&& (this.player.isLastFrameAfter(2))) {
										localMonster.step(instance.player.getFacing(), 3);
									}
								} else if (!localMonster.magicState.typeIndex) {
									adjustValue(localMonster, this.player.getFacing(), 5, true);
								}
							} else {
								if (!localMonster.magicState.typeIndex) {
									localMonster.step(this.player.getFacing(), 2);
								}
								adjustValue(localMonster, this.player.getFacing(), 5, true);
							}
							if (localMonster.magicState.counter < 10) {
								localMonster.setDirection(localMonster.getFacing(), 4, 1);
							} else if ((localMonster.magicState.counter == 11)
									&& (localMonster.damageTaken > localMonster.expScale / 10)) {
								localMonster.damageTaken = 0;
								localMonster.state = 3;
								localMonster.setDirection(localMonster.getFacing(), 4, 4);
							}
						}
	
						localMonster.pushDirection(msg);
					}
				} else if (!this.player.skillUsed) {
					if ((this.player.isInState(9)) && (this.player.hasFramesAfter(2)) && (this.player.getFacing() < 2)) {
						localMonster.priority = 0;
					}
					localMonster.mode = 0;
					// priority and mode are the y and x draw offsets added in the sprite draw. The
					// recoil eases 4 px per frame toward 0, e.g. 10 goes to 6, then 2, then is
					// clamped to 0 and the direction is reset.
					if (localMonster.priority > 0) {
						localMonster.priority -= 4;
						if (localMonster.priority <= 0) {
							localMonster.resetDirection();
							localMonster.priority = 0;
						}
					} else if (localMonster.priority < 0) {
						localMonster.priority += 4;
						if (localMonster.priority >= 0) {
							localMonster.resetDirection();
							localMonster.priority = 0;
						}
					}
				}
				if (localMonster.isInState(2)) {
					Bounds box2 = Animation.getHitBox(spriteX1, sprite2.dir, sprite2.frame);
					if (box2 != null) {
						if ((this.player.moveSpeedScale <= 0) && (this.player.paused2)) {
							continue;
						}
						if (((box.width != 0) || (box.height != 0))
								&& (Utils.overlaps(box.x, box.y, box.width, box.height, box2.x + sprite2.x - this.cameraX - m, box2.y + sprite2.y - this.cameraY
										- n, box2.width, box2.height))
								&& (localMonster.frameRemaining == 4) && (this.player.dir / 4 <= 6)) {
							boolean dodged = false;

							// The flag is set when randomInt(60) plus the monster's level exceeds
							// the player's evasion. A higher level therefore sets it more often.
							if (Utils.randomInt(60) + localMonster.level > this.player.evasion) {
								dodged = true;
							}

							int msg = this.player.takeDamage(localMonster.hp + localMonster.statBonus2, dodged);
							if (this.player.critical) {
								msg *= -1;
							}
							if ((localMonster.currentSpell != null) && (localMonster.currentSpell.effect == 13)
									&& (instance.player.lastDirection == -1) && (msg != 0)
									&& (Utils.randomInt(100) < localMonster.currentSpell.statValues[2])) {
								instance.player.lastDirection = localMonster.currentSpell.magicId;
								instance.player.idleTime = localMonster.currentSpell.statValues[0];
								instance.player.moveStep = localMonster.currentSpell.statValues[1];
							}
							if (msg != 0) {
								resetIdle();
								this.player.setDirection(this.player.getFacing(), 11, 1);
							}
	
							this.player.pushDirection(msg);
							// Once the player's value hits zero, later monsters in this pass skip
							// their attack test through the paused2 check above.
							if (this.player.moveSpeedScale <= 0) {
								this.player.paused2 = true;
								this.player.needsRespawn = true;
							}
						}
					}
				}
				// Death or spawn animation waits until all three damage popups have drained, so
				// numbers finish before the monster vanishes.
				if ((localMonster.recentDirections[0] == -1) && (localMonster.recentDirections[1] == -1) && (localMonster.recentDirections[2] == -1)) {
					if (localMonster.animating) {
						if (localMonster.moveSpeedScale <= 0) {
							localMonster.animating = false;
							localMonster.spawnState = 1;
						}
					} else if (localMonster.spawnState != -1) {
						// Six ticks per frame and five frames, so the animation ends on the tick
						// where idleTicks reaches 30. Only spawnState 1 removes the monster,
						// counts the kill and spawns drops. Any other state makes it active again.
						if (localMonster.idleTicks++ / 6 != 5) {
							Animation.draw(this.deathSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n, localMonster.spawnState,
									localMonster.idleTicks / 6, false);
						} else {
							localMonster.idleTicks = 0;
							if (localMonster.spawnState == 1) {
								localMonster.initialized = false;
								// The initial {-1, 0} entry matches no monster unless its typeId
								// is -1.
								for (int z = 0; z < this.killCounts.length; z++) {
									if (this.killCounts[z][0] == localMonster.typeId) {
										this.killCounts[z][1] += 1;
										break;
									}
								}
								localMonster.spawnDrops();
							} else {
								localMonster.animating = true;
							}
							localMonster.spawnState = -1;
						}
					}
				}
				// health bar below the monster, colored by level difference
				if (localMonster.moveSpeedScale > 0) {
					// The fill is the share of moveSpeedScale out of expScale. Width 24 with 30 of
					// 120 gives 24 * 100 * 30 / 120 / 100 = 6 px. The colour turns red or white
					// only past a five-level gap.
					int barWidth = size[0];
					int hhh = barWidth * 100 * localMonster.moveSpeedScale / localMonster.expScale / 100;
					g.setColor(2367050);
					int barX = sprite2.x - this.cameraX - (barWidth + 2) / 2 - m;
					int barY = sprite2.y - this.cameraY - n + 2;
					g.drawRect(barX, barY, barWidth + 1, 4);
					if (localMonster.level - this.player.level > 5) {
						g.setColor(16711680);
					} else if (this.player.level - localMonster.level > 5) {
						g.setColor(16777215);
					} else {
						g.setColor(1044480);
					}
					g.fillRect(barX + 1, barY + 1, hhh, 3);
				}
			}
			audioPlayer.playEffect((byte) (this.combatState - 1));
			// A visible marker plays group 0 once over 9 ticks (stepIndex / 3 reaching 3), then
			// loops its own group.
			if (sprite2.targetIndex != -1) {
				if (sprite2.visible) {
					Animation.draw(this.hitSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n
							- Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame)[1] + 8, 0,
							sprite2.stepIndex++ / 3, false);
					if (sprite2.stepIndex / 3 == 3) {
						sprite2.visible = false;
					}
				} else {
					Animation.draw(this.hitSprite, g, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n
							- Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), sprite2.dir, sprite2.frame)[1] + 8, sprite2.targetIndex,
							blinkTick / 3 % Animation.frameCount(this.hitSprite, sprite2.targetIndex), false);
				}
			}
		}
		
		// Returning here also skips the offset reset further down. The shake offsets then stay
		// set, so the next frame's shake block takes its clearing branch.
		if (this.player.skillUsed) {
			return;
		}
		paintCells(g);
		if (!this.effects.isEmpty()) {
			int effectCount = this.effects.size();
			for (int p = 0; p < effectCount; p++) {
				Sprite effect = (Sprite) this.effects.elementAt(p);
				Animation.draw(this.coordConverter.getImage(effect.sheetIndex, effect.subIndex), g, effect.x - this.cameraX - m, effect.y - this.cameraY - n,
						effect.dir, effect.frame, false);
			}
		}
		int hitCount = instance.hitList.size();
		for (int p = 0; p < hitCount; p++) {
			Skill sprite3 = (Skill) this.hitList.elementAt(p);
			if (sprite3.animating) {
				Animation.draw(this.coordConverter.getImage(sprite3.sheetIndex, sprite3.subIndex), g, sprite3.x - this.cameraX - m, sprite3.y - this.cameraY - n,
						sprite3.dir, sprite3.frame, false);
			}
		}
		// The second pass draws popups over every sprite. Only monsters and the player have popup
		// queues.
		for (int p = 0; p < u; p++) {
			Sprite sprite2 = (Sprite) vec.elementAt(p);
			if ((sprite2.subIndex != 0) && ((sprite2.subIndex != 1) || (sprite2.type != 0))) {
				continue;
			}
			Monster2 unit;
			if (sprite2.subIndex == 1) {
				unit = this.player;
			} else {
				unit = findSlotById(sprite2.type);
			}
			int[] size = Animation.getSize(this.coordConverter.getImage(sprite2.sheetIndex, sprite2.subIndex), 0, 0);
			// Each filled slot advances frameTick once per frame. Past 3, pushDirection(-1) drops
			// the oldest entry, and rows are stacked 5 px apart by slot.
			for (int o = 2; o >= 0; o--) {
				if (unit.recentDirections[o] != -1) {
					if (unit.recentDirections[o] > 0) {
						Utils.drawNumber(g, this.frontImage, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - unit.frameTick - n - size[1] - o * 5,
								unit.recentDirections[o] + "", 2 - o, 7, 12);
					} else if (unit.recentDirections[o] == 0) {
						Utils.drawFrame(g, this.backImage, sprite2.x - this.cameraX - m - 17, sprite2.y - this.cameraY - n - 12 - size[1] - unit.frameTick - o * 5, 38, 19,
								(2 - o) * 2);
					} else if (unit.recentDirections[o] < 0) {
						Utils.drawNumber(g, this.frontImage, sprite2.x - this.cameraX - m, sprite2.y - this.cameraY - n - size[1] - unit.frameTick - o * 5,
								-unit.recentDirections[o] + "", 2 - o, 7, 12);
						Utils.drawFrame(g, this.backImage, sprite2.x - this.cameraX - m - 17, sprite2.y - this.cameraY - n - 15 - size[1] - unit.frameTick - o * 5, 38, 19,
								((2 - o) * 2 + 1));
					}
					unit.frameTick += 1;
				}
				if ((sprite2.subIndex != 1) || (sprite2.type != 0) || (this.player.damageHistory[o] == -1)) {
					continue;
				}
				Utils.drawFrame(g, statIcon, sprite2.x - this.cameraX - 22 - m, sprite2.y - this.cameraY - n - 40 - this.player.tickCounter - o * 3, 24, 7, 2);
				Utils.drawText(g, sprite2.x - this.cameraX - 5 - m, sprite2.y - this.cameraY - n - 40 - this.player.tickCounter - o * 3, "+" + this.player.damageHistory[o], 2,
						false);
				this.player.tickCounter += 1;
			}
			if (this.player.tickCounter > 3) {
				this.player.tickCounter = 0;
				this.player.pushDamage(-1);
			}
			if (unit.frameTick > 3) {
				unit.pushDirection(-1);
				unit.frameTick = 0;
			}
		}
		this.offsetX = 0;
		this.offsetY = 0;
		if (this.player.levelUpFlag) {
			paintActor(this.player, g, this.player.x - this.cameraX - m, this.player.y - this.cameraY - n);
		}
		if (this.player.transformUnlocked) {
			g.drawImage(this.bgImage, 0, canvas.canvasHeight - this.bgImage.getHeight() - 31, 0);
			if (this.player.maxEnergy == this.player.energy) {
				Animation.draw(this.heroSprite, g, 3, canvas.canvasHeight - this.bgImage.getHeight() - 31 + 6,
						this.player.energyIdleTicks > 800 ? 3 : 1, blinkTick / 3 % 2, false);
			}
			else if ((instance.player.transformActive) && (this.player.maxEnergy / 2 >= this.player.energy)) {
				Animation.draw(this.heroSprite, g, 3, canvas.canvasHeight - this.bgImage.getHeight() - 31 + 6, 2, 0, false);
			}

			g.setColor(14277081);
			// The covered height is the missing share of 77 px. With max 200 and energy 50: 150 *
			// 100 / 200 = 75, and 75 * 77 / 100 = 57. maxEnergy must not be zero here.
			g.fillRect(3, canvas.canvasHeight - this.bgImage.getHeight() - 31 + 5, 6, (this.player.maxEnergy - this.player.energy) * 100 / this.player.maxEnergy * 77 / 100);
		}
		int chestCount = instance.effectsQueue.size();
		for (int i = 0; i < chestCount; i++) {
			int[] chest = (int[]) instance.effectsQueue.elementAt(i);
			Animation.draw(this.chestSprite, g, chest[0] - this.cameraX - m, chest[1] - this.cameraY - n, chest[2], chest[3], false);
		}
		if ((this.idleActive) && (this.idleEnabled)) {
			g.drawImage(this.borderImage, 0, -this.hudOffset, 0);
			Animation.draw(this.frameSprite, g, 0, canvas.canvasHeight + this.hudOffset, 0, 0, false);
			Animation.draw(this.frameSprite, g, canvas.canvasWidth, canvas.canvasHeight + this.hudOffset, 1, 0, false);
			if (this.player.pendingDrop != null) {
				Utils.drawGauge(g, this.player.pendingDrop.spec.x, 0, this.borderImage.getHeight() - this.hudOffset, 16724736, 0);
				Utils.drawText(g, 0, MainCanvas.fontHeight + 2 + this.borderImage.getHeight() - this.hudOffset, this.player.pendingDrop.moveSpeedScale + "/"
						+ this.player.pendingDrop.expScale, 2, false);
				Utils.drawFrame(g, statIcon, 0, MainCanvas.fontHeight + 10 + this.borderImage.getHeight() - this.hudOffset, 24, 7, 3);
				Utils.drawText(g, 20, MainCanvas.fontHeight + 10 + this.borderImage.getHeight() - this.hudOffset, this.player.pendingDrop.level + "", 0, false);
			}
			Utils.drawNumber(g, this.background, 75, 35 - this.hudOffset, this.player.level + "", 0, 10, 12);
			// The dark rectangles cover the empty part of each bar. 30 of 120 gives ps = 15,
			// hiding 46 of 61 px. expScale and dropScale must be non-zero.
			int ps = 61 * this.player.moveSpeedScale / this.player.expScale;
			int pss = 67 * this.player.damageScale / this.player.dropScale;
			g.setColor(5525841);
			g.fillRect(54 + ps, 19 - this.hudOffset, 61 - ps, 4);
			g.fillRect(41 + pss, 26 - this.hudOffset, 67 - pss, 4);
			for (int i3 = 0; i3 < 2; i3++) {
				if (this.player.quickSlots[i3][0] != -1) {
					MagicState itemRef = IconTable.newItemRef(this.player.quickSlots[i3][0], this.player.quickSlots[i3][1]);
					if (this.player.hasItemCount(itemRef.typeIndex, itemRef.levelIndex, 1)) {
						IconTable.drawItem(itemRef, g, canvas.canvasWidth - 68 + i3 * 21, canvas.canvasHeight - 21 + this.hudOffset, false);
					}
					else {
						// The slot is emptied once the item is no longer held, so it stops being
						// drawn.
						this.player.quickSlots[i3][0] = -1;
					}
				}
			}
			for (int i3 = 0; i3 < 3; i3++) {
				if (this.player.skillSlots[i3] != -1) {
					MagicTree.drawIcon(this.player.skillSlots[i3], g, 33 + 21 * i3, canvas.canvasHeight - 22 + this.hudOffset);
					ItemData damage = MagicTree.getMagic(this.player.skillSlots[i3]);
					Skill sprite4 = instance.player.skills[this.player.skillSlots[i3]];
					// Skill level shown as a filled share of 16 px: level 2 with maxLevel 3 gives
					// 16 * 2 / 4 = 8 px.
					Utils.drawRegion(g, this.iconImage, 33 + 21 * i3, canvas.canvasHeight - 22 + (16 - 16 * sprite4.level / (damage.maxLevel + 1)) + this.hudOffset, 0,
							16 - 16 * sprite4.level / (damage.maxLevel + 1), 16, 16 * sprite4.level / (damage.maxLevel + 1));
				}
			}
		}
		if (this.rebirthPending) {
			// Colour index is 1 under 60, 0 under 120, else 2. The count is shown as two-digit
			// minutes and seconds split by "/", e.g. 75 becomes "01/15".
			int i2 = 2;
			if (this.rebirthCount < 120) {
				i2 = 0;
			}
			if (this.rebirthCount < 60) {
				i2 = 1;
			}
			StringBuffer sb = new StringBuffer();
			if (this.rebirthCount / 60 < 10) {
				sb.append("0");
				sb.append(this.rebirthCount / 60);
			} else {
				sb.append(this.rebirthCount / 60);
			}
			sb.append("/");
			if (this.rebirthCount % 60 < 10) {
				sb.append("0");
				sb.append(this.rebirthCount % 60);
			} else {
				sb.append(this.rebirthCount % 60);
			}
			Utils.drawText(g, canvas.canvasWidth - 35, 0, sb.toString(), i2, false);
			this.tickCounter += 1;
			// One count per 1000 / frameDelay frames, i.e. about a second. A frameDelay of 50
			// gives every 20 frames.
			if (this.tickCounter >= 1000 / MainCanvas.frameDelay) {
				this.tickCounter = 0;
				this.rebirthCount -= 1;
			}
		}
		if (instance.player.canFastMove) {
			// The clock is loaded on demand and released as soon as ambushId goes negative. The
			// frame advances every fourth tick until frame 4, then the number is shown.
			if (this.clockSprite == null) {
				this.clockSprite = new Animation("/time.ani");
				this.attackState = 0;
			}
			Animation.draw(this.clockSprite, g, canvas.canvasWidth - 15, canvas.canvasHeight - 10 - 60, 0, this.attackState, false);
			if ((this.attackState < 4) && (blinkTick % 4 == 1)) {
				this.attackState += 1;
			} else if ((this.attackState == 4) && (this.player.ambushId >= 0)) {
				Utils.drawText(g, canvas.canvasWidth - 30 + 6, canvas.canvasHeight - 20 - 60 + 6, this.player.ambushId + "", 0, false);
			}
			if (this.player.ambushId < 0) {
				this.player.canFastMove = false;
				this.player.resetDirection();
				this.player.kind = 4;
				this.clockSprite = null;
				System.gc();
			}
		}
		if (this.battleOver) {
			Animation.draw(bannerSprite2, g, this.bannerVisible ? canvas.canvasWidth / 2 : canvas.canvasWidth - 10, canvas.canvasHeight, 0, blinkTick / 5 % 2, false);
			// A centred banner is shown for one frame only. Later frames draw it at the right edge
			// until bannerVisible is set again.
			this.bannerVisible = false;
		}
		if (this.player.freePoints != 0) {
			Animation.draw(this.hudSprite, g, canvas.canvasWidth - 21, 8, 0, blinkTick / 5 % 3, false);
		}
		if (this.player.displayLevel != 0) {
			Animation.draw(this.hudSprite, g, canvas.canvasWidth - 21, 16, 1, blinkTick / 5 % 3, false);
		}
		if (this.letterbox != 0) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.canvasWidth, this.letterbox);
			g.fillRect(0, canvas.canvasHeight - this.letterbox, canvas.canvasWidth, this.letterbox);
		}
		if (this.flashSprite != null) {
			Animation.draw(this.flashSprite, g, this.flashX, 0, 0, blinkTick % 5, false);
			this.flashX -= 10;
			// The flash slides left 10 px per frame while shake strength drops by one every 15
			// ticks, never below 1. At -120 both stop, and shakeTime -1 turns shaking off.
			if ((blinkTick % 15 == 0) && (this.shakeTime > 1)) {
				this.shakeTime -= 1;
			}
			if (this.flashX <= -120) {
				this.shakeTime = -1;
				this.flashSprite = null;
			}
		}
	}
}
