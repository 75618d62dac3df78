/**
 * 道具拾取对象池管理。
 * 每个道具存有类型和位置信息，道具效果由 Player2.grantPowerup() 决定。
 */
public final class Pickup {

	/** 道具精灵图集（/item.66），各 animState 对应不同道具外观 */
	private static SpriteSheet sprite;

	/** 道具在屏幕上的坐标 */
	private int x;

	/** 道具精灵帧索引（动画循环） */
	private int frame;

	/** 对象池（最多 10 个并发道具） */
	private static Pickup[] pool;

	/** 道具在屏幕上的坐标 */
	private int y;

	/** 道具是否激活 */
	private boolean active = false;

	/** 生成后已存在帧数 */
	private int age;

	/** 当前道具类型 */
	private int itemType;

	/** 每帧移动速度分量 */
	private int dx, dy;

	/** 临时碰撞包围盒 */
	private static int[] hitbox;

	static {
		// The array is created here, but its slots are filled only by initPool. spawn,
		// collectItems, moveAll and drawAll need initPool to have run.
		pool = new Pickup[10];
		hitbox = new int[4];
	}

	/** 加载道具精灵并创建对象池实例 */
	public static void initPool() {
		int i;

		sprite = new SpriteSheet("/item.66");
		i = 0;
		while (i < 10) {
			pool[i] = new Pickup();
			i++;
		}
	}

	/**
     生成一个道具：在对象池中寻找空闲槽位并激活。数量上限为 10 个并发道具。

     @param bonusType 道具类型 — 决定道具外观和效果
     @param x         起始 X 坐标
     @param y         起始 Y 坐标
     @param dx        x 速度
     @param dy        y 速度
      */
	public static void spawn(int bonusType, int x, int y, int dx, int dy) {
		int i;
		Pickup item;

		// The first inactive slot is reused. With 10 active items, the request is dropped without
		// any signal.
		for (i = 0; i < 10; ++i) {
			item = pool[i];
			if (!item.active) {
				item.active = true;
				item.itemType = bonusType;
				item.frame = 0;
				item.age = 0;
				item.x = x;
				item.y = y;
				item.dx = dx;
				item.dy = dy;
				return;
			}
		}
	}

	/** 道具拾取检测：对所有活跃道具与玩家包围盒做相交测试。
     一旦检测到碰撞：激活效果并销毁道具。 */
	public static final void collectItems(Player2 player) {
		boolean hit;

		for (int i = 0; i < 10; ++i) {
			Pickup item = pool[i];
			if (!item.active)
				continue;
			// itemType serves both as the sprite state and as the grantPowerup id.
			int frameIndex = sprite.getFrame(item.itemType, item.frame);
			// hitbox is one shared buffer that each item overwrites, so it must be filled
			// immediately before each intersects call.
			item.updateBounds(frameIndex);
			hit = SpriteSheet.intersects(player.bounds, getHitbox());
			if (hit) {
				player.grantPowerup(item.itemType);
				// The item is deactivated right after granting, so each item grants its effect
				// once.
				item.active = false;
			}
		}
	}

	/** 遍历对象池：移动活跃道具，超出屏幕外 20px 时令 active=false */
	public static void moveAll() {
		Pickup item;

		for (int i = 0; i < 10; ++i) {
			item = pool[i];
			if (!item.active)
				continue;
			item.x += item.dx;
			item.y += item.dy;
			item.age++;
			// Items are removed once they are more than 20 px beyond any edge.
			if (item.x < -20 || item.x > GameCanvas2.width + 20 || ((item.y < -20) | (item.y > GameCanvas2.height + 20)))
				item.active = false;
		}
	}

	/** 计算当前道具精灵帧的绝对包围盒，缓存到 hitbox[]。 */
	private void updateBounds(int frameIndex) {
		int[] b = sprite.getBounds(frameIndex, false, false);
		hitbox[0] = b[0] + x;
		hitbox[2] = b[2] + x;
		hitbox[1] = b[1] + y;
		hitbox[3] = b[3] + y;
	}

	/** 返回共享的碰撞包围盒 */
	private static final int[] getHitbox() {
		return hitbox;
	}

	/** 绘制所有活跃道具，advanceAnim 为 true 时推进动画帧 */
	public static final void drawAll(boolean advanceAnim) {
		int i;

		for (i = 0; i < 10; ++i)
			pool[i].drawItem(advanceAnim);
	}

	/** 绘制单个道具 */
	private void drawItem(boolean advanceAnim) {
		int part;

		if (!active)
			return;
		part = sprite.getFrame(itemType, frame);
		sprite.paint(x, y, false, false, part);
		// Frames advance only when advanceAnim is true, and items always wrap to frame 0.
		if (advanceAnim) {
			frame++;
			if (sprite.isPastEnd(itemType, frame))
				frame = 0;
		}
	}
}
