/**
 * Keeps a fixed pool of 20 reusable enemies in static state, plus one sprite sheet for each enemy
 * type 0-5. spawnWave maps a wave number to a type and a count, and passes each enemy to spawn,
 * which reuses the first inactive slot. Each tick, updateAll moves, fires and collides every
 * active enemy, and drawAll paints them. initPool and loadSprites must both run first, because
 * every loop dereferences all 20 slots and drawing or updating reads sprites[type]. An enemy
 * leaves play when it drifts past the screen margins or when takeDamage drops its health to zero.
 */
public final class Enemy extends Entity {
	/** 当前动画状态 */
	private int animState;
	/** 动画当前帧索引 */
	public int frame;
	/** 动画是否循环 */
	private boolean looping;

	/** 最大同时存活数量 */
	private static final int POOL_SIZE = 20;
	/** 敌机对象池 */
	private static Enemy[] pool = new Enemy[POOL_SIZE];

	/** 各类型的精灵图集（按敌机类型索引） */
	private static SpriteSheet[] sprites = new SpriteSheet[6];

	/** 各类型精灵图集的资源路径 */
	private static final String[] spritePaths =
		{
			"/car.66",
			"/gun.66",
			"/man.66",
			"/tank.66",
			"/plane0.66",
			"/plane1.66"
		};

	/** 各类型初始血量（按敌机类型索引） */
	private static final int[] healthTable =
		{
			10,
			10,
			5,
			10,
			8,
			8,
			5,
			5
		};

	/** 各类型撞击玩家时造成的伤害（按敌机类型索引） */
	private static final int[] damageTable =
		{
			15,
			10,
			10,
			10,
			5,
			8,
			5,
			5
		};

	/** 各类型被击毁后增加的分数（按敌机类型索引） */
	private static final int[] scoreTable =
		{
			50,
			100,
			150,
			180,
			210,
			240,
			280,
			320,
			360
		};

	/** Create one enemy instance; called by initPool(). */
	private Enemy() {
		// animState already defaults to 0, so this call returns early and frame keeps its default
		// of 0.
		setAnimState(0);
		looping = true;
	}

	/** 初始化整个敌机对象池 */
	public static void initPool() {
		int id;

		// Every slot is filled here because the pool loops call methods on all 20 entries without
		// null checks.
		for (id = 0; id < POOL_SIZE; ++id)
			pool[id] = new Enemy();
	}

	/**
	 * Set animation state and reset frame. No-op if already in that state.
	 */
	private void setAnimState(int state) {
		if (animState == state)
			return;
		animState = state;
		frame = 0;
	}

	/** 加载所有敌机精灵图集 */
	public static void loadSprites() {
		int id;

		// The sheets are indexed by type 0-5. spawnWave only spawns those six types, so only the
		// first six entries of the health, damage and score tables are ever read.
		for (id = 0; id < 6; ++id)
			sprites[id] = new SpriteSheet(spritePaths[id]);

	}

	/** 释放敌机精灵 */
	public static void unloadSprites() {
		int id;

		// After this, no active enemy may be drawn or updated until loadSprites runs again, since
		// both paths read sprites[type].
		for (id = 0; id < 6; ++id)
			sprites[id] = null;
	}

	/** Draw all active enemies */
	public static void drawAll(boolean advanceAnim) {
		int idx;

		for (idx = 0; idx < POOL_SIZE; ++idx)
			pool[idx].drawFrame(advanceAnim);
	}

	/** 更新所有存活敌机 */
	public static void updateAll() {
		int idx;

		for (idx = 0; idx < POOL_SIZE; ++idx)
			pool[idx].update();
	}

	/** 将对象池中所有敌机设为非活跃 */
	public static void deactivateAll() {
		int i;
		for (i = 0; i < POOL_SIZE; ++i)
			pool[i].active = false;
	}

	/**
	 * 按波次编号生成对应类型和数量的敌机，同一波内的敌机依次延迟 10 帧出场。
	 * 地面类型（0-3）与飞机类型（4-5）使用不同的出生 Y 坐标。
	 */
	public static void spawnWave(int waveId) {
		int i;
		// Wave numbers not listed spawn nothing. Example: wave 18 queues three type 1 enemies at x
		// = width + 35 with delays of 0, 10 and 20 ticks, so they enter one after another from the
		// same point.
		switch (waveId) {
			case 1:
				for (i = 0; i < 2; ++i)
					spawn(0, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 17:
				for (i = 0; i < 2; ++i)
					spawn(1, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 18:
				for (i = 0; i < 3; ++i)
					spawn(1, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 33:
				for (i = 0; i < 3; ++i)
					spawn(2, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 34:
				for (i = 0; i < 4; ++i)
					spawn(2, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 49:
				for (i = 0; i < 2; ++i)
					spawn(3, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 50:
				for (i = 0; i < 3; ++i)
					spawn(3, GameCanvas2.width + 35, GameCanvas3.hudTop, i * 10);
				break;
			case 65:
				spawn(4, GameCanvas2.width + 35, GameCanvas3.airSpawnY, 0);
				break;
			case 66:
				for (i = 0; i < 2; ++i)
					spawn(4, GameCanvas2.width + 35, GameCanvas3.airSpawnY, i * 10);
				break;
			case 67:
				for (i = 0; i < 3; ++i)
					spawn(4, GameCanvas2.width + 35, GameCanvas3.airSpawnY, i * 10);
				break;
			case 81:
				for (i = 0; i < 2; ++i)
					spawn(5, GameCanvas2.width + 35, GameCanvas3.airSpawnY, i * 10);
				break;
			case 82:
				for (i = 0; i < 3; ++i)
					spawn(5, GameCanvas2.width + 35, GameCanvas3.airSpawnY, i * 10);
				break;
		}
	}

	/** 从对象池中取出一个非活跃敌机并初始化 */
	private static void spawn(int type, int x, int y, int spawnDelay) {
		int j;
		Enemy enemy;

		// The first inactive slot wins; if all 20 are active, the request is dropped.
		for (j = 0; j < POOL_SIZE; ++j) {
			enemy = pool[j];
			if (!enemy.active) {
				// animState is written directly rather than through setAnimState, so frame is
				// reset even when the state is unchanged.
				enemy.animState = 0;
				enemy.frame = 0;
				enemy.active = true;
				enemy.type = type;
				enemy.health = healthTable[type];
				enemy.contactDamage = damageTable[type];
				enemy.x = x;
				enemy.y = y;
				// ticks restarts at 0, so the fire timers count from when this enemy's delay ends.
				enemy.ticks = 0;
				enemy.delayTicks = spawnDelay;
				return;
			}
		}
	}

	/** 对所有存活敌机造成伤害 */
	public static void damageAll(int amount) {
		int i;
		Enemy target;

		for (i = 0; i < POOL_SIZE; ++i) {
			target = pool[i];
			// The active check here and the one in takeDamage together mean a bomb awards each
			// enemy's score at most once.
			if (target.active)
				target.takeDamage(amount);
		}
	}

	/**
	 * 绘制单个敌机的当前精灵帧，仅在 advanceAnim 为 true 时推进帧。
	 * 播放完毕后循环，或在不循环时停在最后一帧。
	 */
	private void drawFrame(boolean advanceAnim) {
		int part;

		if (!active)
			return;

		part = sprites[type].getFrame(animState, frame);
		sprites[type].paint(x, y, flipX, flipY, part);
		// The past-end check below runs even when the frame did not advance, so a frame index that
		// is already out of range is still corrected.
		if (advanceAnim)
			++frame;
		if (sprites[type].isPastEnd(animState, frame)) {
			if (looping)
				frame = 0;
			else
				frame = sprites[type].getAnimLength(animState) - 1;
		}
	}

	private void update() {
		if (!active)
			return;
		move();
		fire();
		// The hitbox uses frame parity (0 or 1) as the frame index, not the sprite's getFrame
		// result.
		updateHitbox(frame & 1);
		// Contact damage is applied on every tick of overlap, but Player2.takeDamage ignores hits
		// for 10 ticks after each one that lands.
		if (SpriteSheet.intersects(GameCanvas3.player.bounds, bounds))
			GameCanvas3.player.takeDamage(contactDamage);
		GameCanvas.collidePlayerBullets(this);
	}

	/** 更新敌机位置，移出屏幕外较远时设为非活跃 */
	private void move() {
		// While delayed, the enemy neither moves nor advances ticks. Spawned at width + 35, it is
		// outside fire's range, so only this branch counts the delay down.
		if (isDelayed()) {
			delayTicks--;
			return;
		}
		// Stage.getFastLayerSpeed returns 4, so type 1 drifts 4 px per tick and every other type
		// moves 7.
		switch (type) {
			case 0:
				x -= Stage.getFastLayerSpeed();
				x -= 3;
				break;
			case 1:
				x -= Stage.getFastLayerSpeed();
				break;
			case 2:
				x -= Stage.getFastLayerSpeed();
				x -= 3;
				break;
			case 3:
				x -= Stage.getFastLayerSpeed();
				x -= 3;
				break;
			case 4:
				x -= Stage.getFastLayerSpeed();
				x -= 3;
				break;
			case 5:
				x -= Stage.getFastLayerSpeed();
				x -= 3;
				break;
		}
		ticks++;

		// The right margin of width + 50 lies beyond the spawn point of width + 35, so a freshly
		// spawned enemy is not removed at once.
		if (x < -30 || x > GameCanvas2.width + 50) {
			active = false;
		} else if (y < -30 || y > GameCanvas2.height + 50) {
			active = false;
		}
	}

	/**
	 * 每帧调用一次，按类型定时朝玩家发射子弹。
	 * 仅在敌机位于屏幕外扩 10px 的范围内时才开火。
	 */
	private void fire() {
		// Example: a type 0 enemy spawned at width + 35 moves 7 px per tick and first reaches
		// width + 7 after 4 ticks, so it starts firing from there.
		if (x < -10 || x > GameCanvas2.width + 10)
			return;
		if (y < -10 || y > GameCanvas2.height + 10)
			return;

		if (isDelayed()) {
			delayTicks--;
			return;
		}

		switch (type) {
			case 0:
				// Each type fires a different bullet type (3-8) aimed at the player's current
				// position at speed 6. Type 4 fires every 10 ticks; the rest fire every 20.
				if (ticks % 20 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(3, x, y, v[0], v[1]);
				}
				break;
			case 1:
				if (ticks % 20 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(4, x, y, v[0], v[1]);
				}
				break;
			case 2:
				if (ticks % 20 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(5, x, y, v[0], v[1]);
				}
				break;
			case 3:
				if (ticks % 20 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(6, x, y, v[0], v[1]);
				}
				break;
			case 4:
				if (ticks % 10 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(7, x, y, v[0], v[1]);
				}
				break;
			case 5:
				if (ticks % 20 == 0) {
					int[] v = GameCanvas.computeVelocity(x, y, GameCanvas3.player.x, GameCanvas3.player.y, 6);
					GameCanvas.spawnEnemyBullet(8, x, y, v[0], v[1]);
				}
				break;
		}
	}

	/** 判断敌机是否仍处于出场延迟中 */
	private final boolean isDelayed() {
		return (delayTicks > 0);
	}

	/**
	 * 对敌机造成伤害。
	 * 生命值归零时设为非活跃，并向玩家加分。
	 */
	public final void takeDamage(int amount) {
		// Health may go below zero. Only the hit that kills an active enemy awards its score, so a
		// second bullet in the same tick pays nothing.
		health -= amount;
		if (health <= 0 && active) {
			active = false;
			// The death marker is a stationary type 2 enemy bullet placed 10 px right of and 25 px
			// above the enemy's position.
			GameCanvas.spawnEnemyBullet(2, x + 10, y - 25, 0, 0);
			GameCanvas3.player.addScore(scoreTable[type]);
		}
	}

	private void updateHitbox(int frameIndex) {
		// The sheet's box is relative to the sprite origin; adding x and y makes it absolute, in
		// the [left, top, right, bottom] order that SpriteSheet.intersects compares.
		final int[] box = sprites[type].getBounds(frameIndex, false, false);
		bounds[0] = x + box[0];
		bounds[2] = x + box[2];
		bounds[1] = y + box[1];
		bounds[3] = y + box[3];
	}

	/** 血量 */
	public int health;

	/** 敌机类型（0-5） */
	public int type;
	/** 是否水平翻转绘制 */
	public boolean flipX;
	/** 是否垂直翻转绘制 */
	public boolean flipY;

	/** 是否存活 */
	public boolean active;
	public int x;
	public int y;
	/** 撞击玩家时造成的伤害（按本机类型） */
	public int contactDamage;
	/** 存活帧数计数器（用于计算射击时机） */
	public int ticks;
	/** 出场延迟帧计数器 */
	public int delayTicks;

}
