/**
 * 玩家战机实体类，负责管理玩家的移动、开火、血量、积分、炸弹及各种临时道具状态。
 */
public final class Player2 extends Entity {

	/** X coordinate of the aircraft. (initial=30) */
	public int x;

	/** Y coordinate of the aircraft. (initial=GameCanvas2.centerY) */
	public int y;

	/** 血量 */
	public int health;

	/** 血量归零时置 false */
	public boolean alive;

	/**
	 * Accumulated score.
	 * (initial=GameCanvas3.totalScore)
	 */
	public int score;

	/**
	 * Charge counter for the bomb.
	 * Charges up while key 4112 is held (+1/tick) up to 50.
	 * When the key is released at full charge, the bomb is detonated.
	 * (initial=0)
	 */
	public int bombCharge;

	/** 剩余无敌帧数；受击后设为 10 */
	private int invulnTicks;
	/** 计时状态的剩余帧数 */
	private int rapidTicks;
	/** 计时状态的剩余帧数 */
	private int spreadTicks;
	/** 计时状态的剩余帧数 */
	private int slowTicks;
	/** 计时状态的剩余帧数 */
	private int bombTicks;
	/**
	 * Bomb effect timer. Set to 0 on detonation, incremented each tick,
	 * and set back to -1 once it exceeds 40.
	 * Negative = inactive.
	 */
	public int bombTimer;

	// ===== 射击与武器系统 =====
	/** 主武器射击冷却帧计数 */
	private int fireDelay;

	/** 主武器类型：0 单发，1 双发，2 三发 */
	private int weapon;

	/** 副武器配置表：{剩余帧数, 射击间隔, 子弹类型, xOffset, yOffset, dx, dy} */
	private static final int[][] bulletTable =
		{
			{
				0,
				10,
				0,
				0,
				0,
				165,
				0
			},
			{
				0,
				10,
				18,
				0,
				0,
				-165,
				0
			},
			{
				0,
				10,
				27,
				0,
				0,
				0,
				100
			}
		};
	/** 玩家精灵图集 */
	private SpriteSheet anim;

	/** 当前动画状态 */
	public int state;

	/** 当前动画帧索引；当 anim.isPastEnd(state, frame) 为 true 时重置为 0（循环） */
	public int frame;

	/** 动画播放完毕后是否循环 */
	private boolean looping;

	// ===== 静态常量 =====
	/** 当前关卡索引（0-2）；loadSprite() 和 getRange() 均以此选择数据 */
	public static int levelIndex = 0;

	/** 数值表：[关卡][难度]，由 getRange() 返回 */
	private static final int[][] rangeTable =
		{
			{
				7,
				10
			},
			{
				6,
				10
			},
			{
				8,
				10
			}
		};

	/** 玩家每帧移动步长：[关卡][难度] */
	private static final int[][] moveSteps =
		{
			{
				7,
				9
			},
			{
				9,
				9
			},
			{
				6,
				9
			}
		};

	/** 主武器子弹类型，按 levelIndex 选取 */
	private static final int[] bulletSprites = { 24, 25, 26 };

	/** 难度索引（0 或 1），用于选取 rangeTable 与 moveSteps 的列 */
	public static byte difficulty = 0;

	/** 引爆炸弹时对每个敌机造成的伤害 */
	private static final int bombDamage = 20;

	/**
	 * weapon starts at 0 by default. anim is not loaded here, so loadSprite must run before draw
	 * or update.
	 */
	public Player2() {
		resetState();
	}

	/** 按 levelIndex 加载对应关卡的玩家精灵（/player0.66－player2.66） */
	public final void loadSprite() {
		// Example: levelIndex 1 loads "/player1.66".
		anim = new SpriteSheet((new StringBuffer()).append("/player").append(levelIndex).append(".66").toString());
	}

	/** 将武器恢复为单发并重置所有状态 */
	public final void reset() {
		weapon = 0;
		resetState();
	}

	/**
	 * 重置血量、分数、位置、计时和动画，但不重置武器类型。
	 */
	public final void resetState() {
		// The score is carried over from GameCanvas3.totalScore rather than zeroed.
		score = GameCanvas3.totalScore;
		alive = true;
		health = 100;
		setState(0);
		x = 30;
		y = GameCanvas2.centerY;
		invulnTicks = 0;
		rapidTicks = 0;
		spreadTicks = 0;
		slowTicks = 0;
		bombTicks = 0;
		// -1 marks no bomb effect running. bombCharge and the static bulletTable timers are left
		// as they were, and that table is shared by every Player2 instance.
		bombTimer = -1;
	}

	public final void draw(boolean advanceAnim) {
		int part;

		if (!alive)
			return;
		part = anim.getFrame(state, frame);
		anim.paint(x, y, false, false, part);
		if (advanceAnim)
			frame++;
		if (anim.isPastEnd(state, frame)) {
			if (looping) {
				frame = 0;
			} else {
				frame = anim.getAnimLength(state) - 1;
			}
		}
	}

	/**
	 * Set animation state if different from current. Resets frame to 0 on change.
	 */
	private void setState(int newState) {
		if (state == newState)
			return;
		state = newState;
		frame = 0;
	}

	public final void update() {
		boolean invulnerableMode = false;
		boolean spreadMode = false;
		boolean slowMode = false;
		boolean bombMode = false;
		if (!alive)
			return;
		// The flags are sampled before collisions. A hit this tick sets invulnTicks to 10 while
		// invulnerableMode is still false, so that first tick is not counted off. rapidTicks is
		// instead read again at the decrement.
		invulnerableMode = isInvulnerable();
		spreadMode = isSpread();
		slowMode = isSlowed();
		bombMode = isBomb();
		int nextState = state;
		// Key 2052 is the left direction and 8200 the right (see readDirections). States 0 and 1
		// go to 3 on left and to 2 on right, with left checked first.
		switch (state) {
			case 0:
			case 1:
				if (GameCanvas3.isHeld(2052))
					nextState = 3;
				else if (GameCanvas3.isHeld(8200))
					nextState = 2;
				// Holding key 4112 charges the bomb by 1 per tick up to 50 and stops firing. Once
				// it is released, a full charge detonates, and otherwise the gun fires while the
				// charge decays by 1 per tick. releaseBomb zeroes the charge, so the decay step is
				// skipped on that tick.
				if (!GameCanvas3.isHeld(4112)) {
					if (bombCharge == 50)
						releaseBomb();
					else
						fire();
					if (bombCharge > 0)
						bombCharge -= 1;
				} else if (bombCharge < 50)
					bombCharge += 1;
				looping = true;
				break;
			case 2:
				if (GameCanvas3.isHeld(2052)) {
					nextState = 2;
				}
				// This check runs last, so releasing right returns to state 0 even while left is
				// held.
				if (!GameCanvas3.isHeld(8200)) {
					nextState = 0;
				}
				if (!GameCanvas3.isHeld(4112)) {
					if (bombCharge == 50)
						releaseBomb();
					else
						fire();
					if (bombCharge > 0)
						bombCharge -= 1;
				} else if (bombCharge < 50)
					bombCharge += 1;
				looping = true;
				break;
			case 3:
				if (!GameCanvas3.isHeld(2052)) {
					nextState = 0;
				}
				// Right is checked after left here, so holding both moves to state 2.
				if (GameCanvas3.isHeld(8200)) {
					nextState = 2;
				}
				if (GameCanvas3.isHeld(4112)) {
					if (bombCharge < 50)
						bombCharge += 1;
				} else {
					if (bombCharge == 50)
						releaseBomb();
					else
						fire();
					if (bombCharge > 0)
						bombCharge -= 1;
				}
				looping = true;
				break;
		}

		setState(nextState);
		applyMovement();
		// Unlike Enemy, the hitbox comes from the actual sprite frame of the new state.
		updateHitbox(anim.getFrame(state, frame));
		// Both collision passes run after the hitbox is refreshed, so they test this tick's
		// position.
		GameCanvas.collideEnemyBullets(this);
		Pickup.collectItems(this);
		if (invulnerableMode)
			invulnTicks--;
		if (isRapid())
			rapidTicks--;
		if (spreadMode)
			spreadTicks--;
		if (slowMode)
			slowTicks--;
		if (bombMode)
			bombTicks--;
		// Detonation sets 0 earlier in this update, so the timer reads 1 afterwards and returns to
		// -1 on the 41st update.
		if (bombTimer >= 0) {
			bombTimer++;
			if (bombTimer > 40)
				bombTimer = -1;
		}
	}

	/**
	 * 根据方向键输入更新玩家坐标（包含屏幕边界夹取）。
	 * 夹取范围：Y(20 到 height-25)，X(13 到 width-13)。
	 */
	private void applyMovement() {
		// Up wins over down and left over right. Example: levelIndex 0 with difficulty 0 moves 7
		// px per tick.
		int flags = readDirections();
		int speed = moveSteps[levelIndex][difficulty];
		if ((flags & 1) != 0) {
			y -= speed;
			if (y < 20)
				y = 20;
		} else if ((flags & 2) != 0) {
			y += speed;
			if (y > GameCanvas2.height - 25)
				y = GameCanvas2.height - 25;
		}
		if ((flags & 4) != 0) {
			x -= speed;
			if (x < 13)
				x = 13;
		} else if ((flags & 8) != 0) {
			x += speed;
			if (x > GameCanvas2.width - 13)
				x = GameCanvas2.width - 13;
		}
	}

	/** @returns bit-field 方向：bit0=up, bit1=down, bit2=left, bit3=right */
	private static int readDirections() {
		int result = 0;
		if (GameCanvas3.isHeld(513))
			result = 1;
		if (GameCanvas3.isHeld(32770))
			result |= 2;
		if (GameCanvas3.isHeld(2052))
			result |= 4;
		if (GameCanvas3.isHeld(8200))
			result |= 8;
		return result;
	}

	/** 在状态 0/2/3 下发射主武器，并按 bulletTable 发射副武器 */
	private void fire() {
		switch (state) {
			case 0:
			case 2:
			case 3:
				// Firing happens when the counter hits 0, which then resets it to 2, so the main
				// gun fires on every third call, starting with the first.
				if (fireDelay-- == 0) {
					fireDelay = 2;
					switch (weapon) {
						case 0:
							// 单发
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12, 165, 0);
							break;
						case 1:
							// 双发
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12 - 3, 165, 0);
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12 + 3, 165, 0);
							break;
						case 2:
							// 三发（平行）
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12, 165, 0);
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12 + 6, 165, 0);
							GameCanvas.spawnPlayerBullet(bulletSprites[levelIndex], x + 22, y + 12 - 6, 165, 0);
							break;
					}
				}
				// 副武器
				for (int i = 0; i < bulletTable.length; i++) {
					int fireRate = bulletTable[i][1];
					int bulletIndex = bulletTable[i][2];
					int xo = x + bulletTable[i][3];
					int yo = y + bulletTable[i][4];
					int dx = bulletTable[i][5];
					int dy = bulletTable[i][6];
					if (bulletTable[i][0] > 0) {
						bulletTable[i][0]--;
						if (bulletTable[i][0] % fireRate == 0) {
							GameCanvas.spawnPlayerBullet(bulletIndex, xo, yo, dx, dy);
						}
					}
				}
				break;
		}
	}

	/** 充满后松开按键时清空充能并引爆炸弹 */
	private void releaseBomb() {
		// The charge is cleared first so that update's decay step sees 0.
		bombCharge = 0;
		detonateBomb();
	}

	/**
	 * 引爆炸弹：清除敌方子弹、对所有敌机造成 bombDamage 点伤害、对 boss 造成 40 点伤害。
	 */
	private void detonateBomb() {
		bombTimer = 0;
		GameCanvas.clearEnemyBullets();
		Enemy.damageAll(bombDamage);
		// The boss takes a fixed 40 rather than bombDamage, and GameCanvas3.boss must be non-null
		// when a bomb goes off.
		GameCanvas3.boss.takeDamage(40);
	}

	/** 计算当前帧精灵的碰撞框和第二个区域框 */
	private void updateHitbox(int frameIndex) {
		int[] box = anim.getBounds(frameIndex, false, false);
		bounds[0] = x + box[0];
		bounds[2] = x + box[2];
		bounds[1] = y + box[1];
		bounds[3] = y + box[3];
		// drawBox takes its offsets from getExtents, a second rectangle separate from the
		// collision box.
		int[] extents = anim.getExtents(frameIndex, false, false);
		drawBox[0] = x + extents[0];
		drawBox[2] = x + extents[2];
		drawBox[1] = y + extents[1];
		drawBox[3] = y + extents[3];
	}

	/**
	 * 根据道具类型强化武器（由 Pickup 调用）。
	 */
	public final void grantPowerup(int itemIndex) {
		// Items 0, 1 and 4 restart one secondary timer at 200, and items 2 and 3 set the main
		// weapon outright, so picking up item 2 after item 3 drops back to double fire. Other
		// values are ignored.
		switch (itemIndex) {
			case 0:
				bulletTable[0][0] = 200;
				return;
			case 1:
				bulletTable[1][0] = 200;
				break;
			case 2:
				weapon = 1;
				return;
			case 3:
				weapon = 2;
				return;
			case 4:
				bulletTable[2][0] = 200;
				return;
		}
	}

	/**
	 * 玩家受伤。
	 * 无敌期间直接返回。
	 * 血量归零：alive=false，并在当前位置生成类型 2 的效果。
	 * 否则：invulnTicks = 10。
	 */
	public final void takeDamage(int amount) {
		if (isInvulnerable())
			return;
		health -= amount;
		if (health <= 0) {
			alive = false;
			// On death, a stationary type 2 enemy bullet is placed at the player's position, as
			// Enemy.takeDamage does.
			GameCanvas.spawnEnemyBullet(2, x, y, 0, 0);
		} else {
			invulnTicks = 10;
		}
	}

	/**
	 * Increment score by val points.
	 */
	public final void addScore(int val) {
		score += val;
	}

	/** 炸弹是否已充满 */
	public final boolean isBombCharged() {
		return bombCharge == 50;
	}

	public final boolean isInvulnerable() {
		return (invulnTicks > 0);
	}

	private boolean isRapid() {
		return (rapidTicks > 0);
	}

	private boolean isSpread() {
		return (spreadTicks > 0);
	}

	private boolean isBomb() {
		return (bombTicks > 0);
	}

	private final boolean isSlowed() {
		return (slowTicks > 0);
	}

	/** 返回当前关卡与难度对应的 rangeTable 值 */
	public static int getRange() {
		// Example: levelIndex 2 with difficulty 0 returns 8, and difficulty 1 gives 10 on every
		// level.
		return rangeTable[levelIndex][difficulty];
	}

}
