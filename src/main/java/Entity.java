/**
 * 游戏实体抽象基类，为敌机和玩家提供统一的矩形包围盒。
 *
 * <p>包围盒为 [left, top, right, bottom]，均为绝对屏幕像素值，
 * 由 {@link SpriteSheet#intersects(int[], int[])} 用于碰撞检测。</p>
 *
 * <h3>继承者</h3>
 * <ul>
 *   <li>{@link Enemy}  ：敌方单位</li>
 *   <li>{@link Player2} ：玩家飞机</li>
 * </ul>
 */
public abstract class Entity {

	/**
     实体绝对屏幕边界[left, top, right, bottom]，单位：像素值。
     */
	public int[] bounds;

	/** 第二个矩形区域 [left, top, right, bottom]，单位：像素值 */
	public int[] drawBox;

	/**
	 * Both boxes are allocated once, and subclasses overwrite them in place, so any holder of the
	 * array sees every update.
	 */
	public Entity() {
		bounds = new int[4];
		drawBox = new int[4];
	}

	/** 受到伤害 */
	public abstract void takeDamage(int damage);
}
