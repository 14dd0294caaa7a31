// ============================================================================
// Sprite - 精灵类，管理游戏中角色和物体的位置与动画
// ============================================================================
public class Sprite {

	// 精灵基本属性
	int x, y;                    // 在地图上的位置（像素坐标）
	/**
	 * Index within the current action; updateAnimation wraps it to 0 at the end of the action
	 * unless holdLastFrame is set.
	 */
	int frame;                    // 当前动画帧索引
	/**
	 * Packs facing and state as facing + state * 4, so dir 6 is state 1 with facing 2; getFacing
	 * and getStateIndex take it apart.
	 */
	int dir;                      // 当前朝向/动画状态
	public int side;             // 阵营（1玩家，-1敌方，0无）
	/**
	 * Holds a full dir value, state included; updateAnimation applies it when repeatCount reaches
	 * 0.
	 */
	int queuedDir = -1;          // 下一个要切换的方向
	int queuedRepeat = -1;       // 队列方向的持续时间
	/**
	 * Lowered by one at each end of the action; -1 is never lowered, so the action loops.
	 */
	int repeatCount = 1;         // 重复次数（-1表示无限循环）

	public int markerId = -1;     // 头顶标记的动画组（-1表示无）
	public int markerTick = 0;    // 标记开场动画的帧计数
	public boolean markerIntro = true; // 是否播放标记的开场动画

	GameScreen world;             // 游戏世界引用
	byte stepSize;                // 每步移动的像素数
	int type;                     // 实体ID
	int subIndex = -1;            // 子索引
	byte sheetIndex = -1;         // 图集索引

	/**
	 * The default number of ticks per frame, used when GameScreen.frameDelays has no entry for the
	 * current frame.
	 */
	byte frameTicks = 4;          // 每帧停留的游戏帧数
	byte frameTicksOverride;      // 重写的帧停留时间
	byte frameRemaining;          // 当前帧剩余时间
	boolean spawned = false;      // 是否已出现在地图上
	boolean animating = true;     // 是否播放动画
	boolean locked = false;
	public int knockbackY = 0;    // 绘制时的Y偏移（受击后退）
	public int knockbackX = 0;    // 绘制时的X偏移（受击后退）
	/**
	 * Initialised from dir and frame while both are still 0; firstUpdate forces the first delay
	 * lookup regardless.
	 */
	int lastDir = dir;
	int lastFrame = frame;
	boolean hasDelayOverride;     // 是否使用重写的帧停留时间
	boolean firstUpdate = true;
	/**
	 * When set, the last frame is held and repeatCount and the queue are never processed.
	 */
	boolean holdLastFrame = false; // 为true时停在最后一帧（不重复）

	public Sprite() {
	}

	public Sprite(int posX, int posY) {
		x = posX;
		y = posY;
	}

	public Sprite(GameScreen gameInstance, byte sheetId, int typeId, int posX, int posY, int startFrame, int startDir, byte stepSizeVal,
			int subType, int sideVal) {
		world = gameInstance;
		type = typeId;
		subIndex = subType;
		side = sideVal;
		
		sheetIndex = sheetId;

		x = posX;
		y = posY;
		dir = startDir;
		frame = startFrame;
		stepSize = stepSizeVal;

		// Only this constructor marks the sprite as spawned.
		spawned = true;
	}

	// ========================================================================
	// setPosition - 设置精灵位置
	// ========================================================================
	void setPosition(int posX, int posY) {
		x = posX;
		y = posY;
	}

	// ========================================================================
	// updateAnimation - 更新精灵动画
	// 作用：
	//   1. 检测是否有自定义帧停留时间配置
	//   2. 减少帧停留时间，如果归零则切换到下一帧
	//   3. 如果达到最后一帧，根据重复次数决定行为：
	//      - 重复次数为-1，保持动画
	//      - 重复次数>0，继续播放
	//      - 方向队列非空，切换到队列中的方向
	// ========================================================================
	public void updateAnimation() {
		// 方向或帧变化时重新查找帧停留时间配置
		if (lastDir != dir || lastFrame != frame || firstUpdate) {
			// findFrameDelay also reloads frameRemaining, so any change of dir or frame restarts
			// the countdown.
			hasDelayOverride = findFrameDelay();
			lastDir = dir;
			lastFrame = frame;
			firstUpdate = false;
		}

		// 减少当前帧剩余时间
		frameRemaining--;
		// Counting down from the loaded delay, the frame changes after that many calls; with the
		// default of 4, the 4th call advances it.
		if (frameRemaining == 0) {
			// 帧时间为0，准备切换到下一帧
			if (frame < Animation.frameCount(world.animationTable.getAnimation(sheetIndex, subIndex), dir) - 1) {
				// 还有后续帧，继续播放
				frame++;
			} else if (holdLastFrame) {
				// 动画播到最后一帧后保持最后一帧，不循环
				frame = Animation.frameCount(world.animationTable.getAnimation(sheetIndex, subIndex), dir) - 1;
			} else {
				// 已到最后一帧
				if (repeatCount != -1) {
					// -1表示无限循环，不减少
					repeatCount--;
				}

				// Example: setDirection(f, 2, 1) plays state 2 once; at its end repeatCount drops
				// to 0, and a queued dir, if any, takes over with queuedRepeat.
				if (repeatCount == 0) {
					// 重复次数用完
					if (queuedDir == -1) {
						// 没有排队的方向，重置到普通动画
						resetDirection();
						// resetDirection sets -1, but this line forces 0. At the next end of the
						// action it falls to -1, and the state then loops.
						repeatCount = 0;
					} else {
						// 切换到排队的方向
						dir = queuedDir;
						queuedDir = -1;
						repeatCount = queuedRepeat;
					}
				}
				// 重新开始动画
				frame = 0;
			}

			// 重置帧计数器为新的停留时间
			if (!hasDelayOverride) {
				// When dir or frame changed, findFrameDelay on the next call reloads the delay
				// anyway. This value matters when both stayed the same, as with a held last frame.
				frameRemaining = frameTicks;
			} else {
				frameRemaining = frameTicksOverride;
			}
		}
	}

	// ========================================================================
	// isLastFrame - 检查当前是否是动画的最后一帧
	// 返回值：boolean - true表示当前帧是最后一帧且即将结束
	// ========================================================================
	public boolean isLastFrame() {
		return isLastFrameAfter(0);
	}

	// ========================================================================
	// isLastFrameAfter - 检查当前帧+delta帧后是否会达到最后一帧
	// 参数：int delta - 要检查的帧数偏移（可以是负数）
	// 返回值：boolean - true表示帧+delta后会是最后一帧
	// ========================================================================
	public boolean isLastFrameAfter(int delta) {
		// True only on the final tick of frame frameCount - 1 - delta. Example: with 5 frames and
		// delta 0, it is true at frame 4 with one tick left.
		if (frame + delta == Animation.frameCount(world.animationTable.getAnimation(sheetIndex, subIndex), dir) - 1
				&& frameRemaining == 1) {
			return true;
		}
		return false;
	}

	// ========================================================================
	// hasFramesAfter - 检查当前帧+delta帧后是否还有可播放的帧
	// 参数：int delta - 要检查的帧数偏移
	// 返回值：boolean - true表示当前帧+delta后还有帧可播放
	// ========================================================================
	public boolean hasFramesAfter(int delta) {
		// The comparison is strict. With 5 frames, frame 2 and delta 1 give 3 < 4, so true; frame
		// 3 and delta 1 give false.
		if (frame + delta < Animation.frameCount(world.animationTable.getAnimation(sheetIndex, subIndex), dir) - 1) {
			return true;
		}
		return false;
	}

	// ========================================================================
	// isFirstFrame - 检查当前是否是动画的第一帧
	// 返回值：boolean - true表示当前是第一帧
	// ========================================================================
	public boolean isFirstFrame() {
		if (frame == 0) {
			return true;
		}
		return false;
	}

	// ========================================================================
	// isAtFrame - 检查当前是否是指定的动画帧
	// ========================================================================
	public boolean isAtFrame(int n) {
		return frame == n;
	}

	// ========================================================================
	// findFrameDelay - 从保存的帧时间配置中查找对应的帧停留时间
	// 数组格式：[type, direction, frameIndex, ticks, subIndex]
	// 返回值：boolean - true表示找到配置，false表示使用默认值
	// ========================================================================
	public boolean findFrameDelay() {
		// Records are matched on type, dir, frame and subIndex. sheetIndex is not compared, and
		// the first match wins.
		if (GameScreen.frameDelays != null) {
			int count = GameScreen.frameDelays.size();

			for (int i = 0; i < count; i++) {
				int[] data = (int[])GameScreen.frameDelays.elementAt(i);
				if (data[0] == type && data[1] == dir && data[2] == frame && data[4] == subIndex) {
					frameTicksOverride = (byte)data[3];
					frameRemaining = frameTicksOverride;
					return true;
				}
			}
		}

		frameRemaining = frameTicks;
		return false;
	}

	// ========================================================================
	// queueDirection - 将方向切换请求加入队列，在当前动画结束后执行
	// 参数：int facing - 目标方向（0-3），int state - 动画状态
	//       int duration - 切换后的重复次数
	// ========================================================================
	void queueDirection(int facing, int state, int duration) {
		// Example: facing 2 with state 1 gives 6. It takes effect only when the current action has
		// finished its repeats.
		queuedDir = facing + state * 4;
		queuedRepeat = duration;
	}

	// ========================================================================
	// pickAxis - 选择横向或竖向轴向的动画方向
	// 作用：根据目标位置自动选择方向
	// 参数：int targetX, targetY - 目标位置，boolean mainAxis - true返回距离较大轴的方向，false返回另一轴的方向
	// 返回值：方向值
	// ========================================================================
	int pickAxis(int targetX, int targetY, boolean mainAxis) {
		int horizontalDir = 0;
		int verticalDir = 0;

		// 计算竖向方向
		if (targetY - y > 0) {
			verticalDir = 1;  // 向下
		} else {
			verticalDir = 0;     // 向上
		}

		// 计算横向方向
		if (targetX - x > 0) {
			horizontalDir = 3;  // 向右
		} else {
			horizontalDir = 2;   // 向左
		}

		// 选择主轴（差值更大的方向）
		if (Math.abs(targetX - x) > Math.abs(targetY - y)) {
			// 横向距离更远
			if (mainAxis) {
				return horizontalDir;
			} else {
				return verticalDir;
			}
		}

		// 竖向距离更远或相等
		if (mainAxis) {
			return verticalDir;
		} else {
			return horizontalDir;
		}
	}

	// ========================================================================
	// setDirection - 设置精灵的动画方向和状态
	// 作用：改变精灵的朝向和播放的动画状态
	// 参数：int facing - 方向（0-3），int state - 状态
	//       int duration - 重复次数，-1表示无限
	// ========================================================================
	void setDirection(int facing, int state, int duration) {
		// type为0、subIndex为1且玩家标记开启时，状态0/1改为2/3
		if (type == 0 && subIndex == 1) {
			// world.player must be set whenever a type 0, subIndex 1 sprite changes direction.
			if (world.player.canFastMove && state < 2) {
				state += 2;
			}
		}

		// 清空排队方向
		queuedRepeat = -1;
		queuedDir = -1;
		repeatCount = duration;
		dir = facing + state * 4;

		// 边界检查
		if (dir >= Animation.getActionCount(world.animationTable.getAnimation(sheetIndex, subIndex)) || dir < 0) {
			dir = facing;
		}

		// 如果方向改变，重置第一帧
		if (lastDir != dir) {
			frame = 0;
		}
	}

	// ========================================================================
	// resetDirection - 重置精灵方向为状态0（或特殊情况下的状态2）
	// ========================================================================
	public void resetDirection() {
		// type为0、subIndex为1且玩家标记开启时，使用状态2
		if (type == 0 && subIndex == 1 && world.player.canFastMove) {
			// Gives state 2 with the same facing, e.g. dir 5 becomes 9.
			dir = dir % 4 + 8;
		} else {
			// 普通情况，使用状态0
			dir = dir % 4;
		}
		// The action loops until setDirection changes it.
		repeatCount = -1;
	}

	// ========================================================================
	// directionTo - 计算朝向目标点的方向
	// 参数：int destX, destY - 目标位置
	// 返回值：方向值（横向不同时为2或3，否则为0或1）
	// ========================================================================
	public int directionTo(int destX, int destY) {
		int dirX = -1;
		// Horizontal wins whenever x differs. Only with equal x does y decide, and equal x and y
		// give 0.
		if (destX - x > 0) {
			dirX = 3;
		} else if (destX - x < 0) {
			dirX = 2;
		}

		if (dirX == -1) {
			int dirY = 0;
			if (destY - y > 0) {
				dirY = 1;
			} else {
				dirY = 0;
			}
			return dirY;
		}

		return dirX;
	}

	// ========================================================================
	// getStateIndex - 获取当前动画状态索引
	// ========================================================================
	public int getStateIndex() {
		return dir / 4;
	}

	// ========================================================================
	// isInState - 检查精灵是否处于指定状态
	// 参数：int checkState - 状态索引
	// 返回值：boolean - true表示处于指定状态
	// ========================================================================
	public boolean isInState(int checkState) {
		boolean inState = false;
		if (dir / 4 == checkState) {
			inState = true;
		}
		return inState;
	}

	// ========================================================================
	// getFacing - 获取当前方向（不包括状态）
	// 返回值：int - 0-3表示上下左右分别对应
	// ========================================================================
	int getFacing() {
		return dir % 4;
	}
}
