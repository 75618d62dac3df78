/**
 * 舞台背景视差滚动渲染器。
 *
 * <p>从 stage_N.66 加载背景，按索引 0-2 绘制 3 层，横向向左循环滚动。</p>
 *
 * <p>每层绘制两份，间距为 width；当偏移小于 -width 时加回 width，实现无缝循环。</p>
 *
 * 每次推进时 offset[0] -= 0px / offset[1] -= 2px / offset[2] -= 4px
 */
public final class Stage {

	/** 三层的当前 X 偏移量（负数，向左滚动）。
	 *  小于 -width 时加回 width，形成无缝视差卷动效果 */
	private int[] layerOffsets;

	/** 背景精灵图集（stage_N.66） */
	private SpriteSheet background;

	/** 各层滚动速度（px/帧）：0、2、4 */
	private static final int[] layerSpeeds;

	static {
		// layerSpeeds[0] stays 0, so the back layer never scrolls.
		layerSpeeds = new int[3];
		layerSpeeds[1] = 2;
		layerSpeeds[2] = 4;
	}

	/**
     构造函数。加载对应关卡的背景精灵图集。
     @param levelId 关卡编号
     */
	public Stage(int levelId) {
		layerOffsets = new int[3];
		background = new SpriteSheet((new StringBuffer()).append("/stage_").append(levelId).append(".66").toString());
	}

	/**
     绘制三层背景，并按需推进滚动。
       
     @param advanceFrame true 时推进滚动偏移，false 时仅绘制
     */
	public final void scroll(boolean advanceFrame) {
		int i;
		for (i = 0; i < 3; ++i) {
			// Each layer is drawn twice, one width apart, and the offset stays within [-width, 0),
			// so together the two copies always cover the screen.
			background.paint(layerOffsets[i] + GameCanvas2.centerX, GameCanvas2.centerY, false, false, i);
			background.paint(layerOffsets[i] + GameCanvas2.width + GameCanvas2.centerX, GameCanvas2.centerY, false, false, i);
		}
		if (advanceFrame) {
			for (i = 0; i < 3; ++i) {
				layerOffsets[i] -= layerSpeeds[i];
				// Offsets wrap by adding width back, e.g. with width 320, layer 2 at 4 px per
				// frame wraps every 80 advances.
				if (layerOffsets[i] < -GameCanvas2.width)
					layerOffsets[i] += GameCanvas2.width;
			}
		}
	}

	/** 获取近景层（第2层）的滚动速度。 */
	public static final int getFastLayerSpeed() {
		// Enemies subtract this each tick, so they keep pace with the near layer.
		return layerSpeeds[2];
	}
}
