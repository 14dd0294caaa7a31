/**
 * Extends Sprite with a monster that carries combat stats, seven indexed stat bonuses, a
 * three-slot damage history and two ways of moving. stepTowardTarget is called once per frame
 * until it returns true. With navigation it plans a tile route through PathFinder on the first
 * call, keeps it in pathTiles and pathIndex across calls, and walks it node by node with tryMove;
 * without navigation it slides 4 pixels at a time, straight or diagonally. updateAI wanders around
 * the snapped spawn point while autoMove is set, switching the inherited dir between state 1
 * (moving) and state 0, and always ends by advancing the animation.
 */
public class Monster2 extends Sprite {
    public int level;              // 怪物等级
    public int maxLevel;           // 最大等级
    public boolean autoMove = false; // 是否自动移动
    public boolean paused = false;   // 是否暂停
    public boolean walkingToTarget = false; // 是否正在走向目标点
    public int homeX;              // 初始位置X（出生点）
    public int homeY;              // 初始位置Y（出生点）
    public int walkTargetX;        // 目标点X
    public int walkTargetY;        // 目标点Y
    public int walkEndFacing;      // 到达目标点后的朝向
    /**
     * Null while no route is planned; each row is {tileX, tileY}, and rows are used from the last
     * one toward index 0.
     */
    int[][] pathTiles;             // 寻路路径瓦片
    /**
     * Reaches -1 once every node has been reached, which stepTowardTarget treats as arrival.
     */
    int pathIndex;                 // 当前路径索引
    public int levelUpState = -1;  // 升级动画状态（-1表示无）
    public int levelUpTick = 1;    // 升级动画的帧计数
    public int statusEffect = -1;  // 当前状态效果（-1表示无）
    public int statusValue = 1;    // 状态效果数值
    public int statusTime = 0;     // 状态效果持续时间
    Animation levelUpAnim;         // 升级动画
    public int shieldBonus, manaBonus, attackBonus; // 属性加成0-2
    public int defenseBonus, skillAttackBonus, skillDefenseBonus; // 属性加成3-5
    public int evasionBonus;       // 属性加成6
    int extraAttack = 0;           // 额外攻击力
    public int health = 1;         // 当前血量
    public int mana = 1;           // 当前能量
    public int rangeScale = 1;     // 范围缩放
    public int hpScale = 1;        // 血量缩放
    public int maxHealth = 1;      // 最大血量
    public int maxMana = 1;        // 最大能量
    public boolean casting = false; // 施法中（技能放出后清除）
    public int expBase = 100;      // 升级所需经验的基数
    public int attack;             // 物理攻击力
    public int defense;            // 物理防御力
    public int skillAttack;        // 技能攻击力
    public int skillDefense;       // 技能防御力
    public boolean active = true;

    /**
     * Damage popups, newest first; pushDamage keeps only the last three.
     */
    int[] recentDamage = {-1, -1, -1}; // 最近3次的伤害数值（-1表示空）
    int damagePopupTick = 0;       // 伤害数值上飘的帧计数
    int idleCounter = 0;           // 待机计数器

    /**
     * Position is snapped to a multiple of 4, e.g. 37 becomes 36; the stepSizeVal of 4 becomes the
     * path step size.
     */
    public Monster2(GameScreen gameInstance, byte sheetId, int typeId, int mapX, int mapY, int subType, int sideVal) {
        // 坐标对齐到4的倍数
        super(gameInstance, sheetId, typeId, mapX / 4 * 4, mapY / 4 * 4, 0, 0, (byte) 4, subType, sideVal);
        // Gives the same snapped value that was passed to super, for negative coordinates too (37
        // - 1 = 36, -5 - (-1) = -4), so home is the spawn position; updateAI measures its 50-pixel
        // leash from here.
        homeX = mapX - mapX % 4;
        homeY = mapY - mapY % 4;
    }
    // ========================================================================
    // pushDamage - 将伤害数值加入最近伤害队列（FIFO）
    // ========================================================================

    public void pushDamage(int damage) {
        // Copies from the high end down, so slot 1 moves into slot 2 before slot 0 overwrites slot
        // 1; the old slot 2 is dropped. Example: {5, 3, 8} after pushDamage(9) becomes {9, 5, 3}.
        for (int i = 2; i > 0; i--) {
            recentDamage[i] = recentDamage[i - 1];
        }
        recentDamage[0] = damage;
    }

    // ========================================================================
    // resetStatBonuses - 重置所有临时属性加成为0
    // ========================================================================

    public void resetStatBonuses() {
        // Clears exactly the seven fields that addStatBonus can change.
        shieldBonus = 0;
        manaBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;
        skillAttackBonus = 0;
        skillDefenseBonus = 0;
        evasionBonus = 0;
    }

    // ========================================================================
    // addStatBonus - 增加指定索引的属性加成
    // ========================================================================

    public void addStatBonus(int index, int value) {
        // Index 0 to 6 selects the bonus fields in declaration order; any other index is ignored,
        // and a negative value lowers the bonus.
        switch (index) {
            case 0:
                shieldBonus += value;
                break;
            case 1:
                manaBonus += value;
                break;
            case 2:
                attackBonus += value;
                break;
            case 3:
                defenseBonus += value;
                break;
            case 4:
                skillAttackBonus += value;
                break;
            case 5:
                skillDefenseBonus += value;
                break;
            case 6:
                evasionBonus += value;
                break;
        }
    }

    // ========================================================================
    // stepTowardTarget - 向目标点移动一步
    // 作用：封装移动逻辑，处理寻路、方向判断、碰撞检测
    // targetX/Y: 目标坐标
    // useNavigation: 是否使用寻路（否则用简单斜向或直线移动）
    // 返回值：是否已到达目标点
    // ========================================================================
    public boolean stepTowardTarget(int targetX, int targetY, boolean useNavigation) {
        // Both modes advance by at most one step per call, so the caller must keep calling until
        // true is returned.
        if (useNavigation) {
            // 如果没有路径，计算寻路路径
            if (pathTiles == null) {
                // 将怪物的像素坐标转换为瓦片坐标
                int startTileX = targetX > x ? (x % 16 > 8 ? x / 16 + 1 : x / 16) : (x % 16 > 8 ? x / 16 : x / 16 - 1);
                int startTileY = targetY > y ? (y % 16 > 8 ? y / 16 + 1 : y / 16) : (y % 16 > 8 ? y / 16 : y / 16 - 1);

                // 使用寻路器计算路径
                int[][] path = new PathFinder(world, this).findPath(startTileX, startTileY, targetX / 16, targetY / 16);
                // The caller cannot tell this apart from a real arrival; pathTiles stays null, so
                // the next call searches again.
                if (path == null) {
                    return true;  // 无路可走，返回已完成状态
                }

                // 保存路径
                pathTiles = path;
                // The planning call moves nothing and returns false; stepping starts on the next
                // call.
                pathIndex = path.length - 1;  // 从路径末尾开始（反向遍历）
            } else {
                // Each call either steps toward the current node or, once exactly on it, only
                // lowers the index, so every node costs one call without movement.
                if (pathIndex >= 0) {
                    // 检查是否已到达当前路径节点
                    if (x != pathTiles[pathIndex][0] * 16 || y != pathTiles[pathIndex][1] * 16) {
                        // 未到达，继续向目标节点移动
                        int direction = directionTo(pathTiles[pathIndex][0] * 16, pathTiles[pathIndex][1] * 16);
                        // Uses state 1 with no repeat limit; setDirection restarts the frame only
                        // when dir differs from the last animated one.
                        setDirection(direction, 1, -1);  // 设置移动方向

                        // stepSize is the step length in pixels (4 from the constructor).
                        int moveSpeed = stepSize;

                        // 判断是否会超过目标点，如果是则只移动剩余距离
                        int absChange = moveSpeed;
                        // Facing 0 to 3 moves up, down, left and right in tryMove, and the step is
                        // cut so the sprite lands exactly on the node. Example: with stepSize 4, y
                        // = 34 and a node at y = 32, it moves 2 instead of 4. Because directionTo
                        // prefers the horizontal axis, x is lined up first, then y.
                        switch (direction) {
                            case 0:
                                if (y - pathTiles[pathIndex][1] * 16 < moveSpeed) {
                                    absChange = y - pathTiles[pathIndex][1] * 16;
                                }
                                break;
                            case 1:
                                if (pathTiles[pathIndex][1] * 16 - y < moveSpeed) {
                                    absChange = pathTiles[pathIndex][1] * 16 - y;
                                }
                                break;
                            case 2:
                                if (x - pathTiles[pathIndex][0] * 16 < moveSpeed) {
                                    absChange = x - pathTiles[pathIndex][0] * 16;
                                }
                                break;
                            case 3:
                                if (pathTiles[pathIndex][0] * 16 - x < moveSpeed) {
                                    absChange = pathTiles[pathIndex][0] * 16 - x;
                                }
                                break;
                        }
                        // 执行移动
                        this.tryMove(absChange, false);
                    } else {
                        // 已到达当前节点，移动到下一个节点
                        pathIndex--;
                    }
                } else if (pathIndex == -1) {
                    // 路径走完，重置方向和路径
                    resetDirection();
                    // Clearing the route lets the next call plan a new one.
                    pathTiles = null;
                    return true;  // 已到达目标
                }
            }
        } else {
            // 简单斜向或直线移动（不寻路）
            int deltaX = x - targetX;
            int deltaY = y - targetY;

            // 对角线移动逻辑
            if (deltaX > 4 && deltaY > 4) {
                x -= 4;
                y -= 4;  // 向左上
            } else if (deltaX < -4 && deltaY > 4) {
                x += 4;
                y -= 4;  // 向右上
            } else if (deltaX < -4 && deltaY < -4) {
                x += 4;
                y += 4;  // 向右下
            } else if (deltaX > 4 && deltaY < -4) {
                x -= 4;
                y += 4;  // 向左下
            } else if (deltaX > 4) {
                x -= 4;
            } else if (deltaX < -4) {
                x += 4;
            } else if (deltaY > 4) {
                y -= 4;
            } else if (deltaY < -4) {
                y += 4;
            } else {
                // 到达精度内，清空路径并返回true
                pathTiles = null;
                return true;
            }
        }

        // Also returned on the planning call and on every node step.
        return false;  // 未完成移动
    }

    // ========================================================================
    // updateAI - simple wandering AI while autoMove is set
    // updates positions, checks for blocks
    // ========================================================================
    void updateAI() {
        // With autoMove off the monster only animates, leaving its position to other code.
        if (!autoMove) {
            updateAnimation();
            return;
        }

        // Read once; the branches below work on this local copy, and only setDirection makes a
        // change visible.
        int facing = getFacing();

        // Stop if leaving home area
        if ((y > homeY + 50 && facing == 1) ||
                (y < homeY - 50 && facing == 0) ||
                (x > homeX + 50 && facing == 3) ||
                (x < homeX - 50 && facing == 2)) {
            // Only movement further outward is stopped. Example: with homeY 100, a monster at y
            // 151 facing down (1) switches to state 0, which the idle block below handles.
            if (isInState(1)) {
                setDirection(facing, 0, -1);
            }
        }

        // Move forward, only while walking
        if (isInState(1) && !tryMove(2, true)) {
            if (isInState(1)) {
                setDirection(facing, 0, -1);
            }
        }

        // Direction change logic
        if (isInState(0)) {
            // The counter rises on each idle update. On the 11th it resets and the monster walks
            // again in its current facing, or in GameUtil.random(4) when GameUtil.random(100)
            // exceeds 50.
            if (idleCounter == 0) {
                facing = GameUtil.oppositeDirection(facing);
            }
            if (idleCounter <= 10) {
                idleCounter++;
            }
            if (idleCounter > 10) {
                if (GameUtil.random(100) > 50) {
                    facing = GameUtil.random(4);
                }
                setDirection(facing, 1, -1);
                idleCounter = 0;
            }
        }

        updateAnimation();
    }

    // ========================================================================
    // tryMove - move along the current facing, returns false if blocked
    // ========================================================================
    boolean tryMove(int speed, boolean collisionCheck) {
        // Returns false without moving when collision checking is on and world.tryMove reports
        // nonzero for the current facing.
        if (collisionCheck && world.tryMove(this, getFacing()) != 0) {
            return false;
        }

        // Moves speed pixels along dir % 4: 0 up, 1 down, 2 left, 3 right.
        switch (dir % 4) {
            case 0:
                y -= speed;
                break;
            case 1:
                y += speed;
                break;
            case 2:
                x -= speed;
                break;
            case 3:
                x += speed;
                break;
        }

        return true;
    }

}
