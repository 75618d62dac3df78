/*
 * Picks the screen size and font metrics from a device mode number and publishes them as static
 * fields that other classes read, such as width, height and the centre point. The static
 * initializer fills the font metrics from the small font before any instance exists. The
 * constructor then applies the size and the font for the given mode. paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas {
	// === 分辨率预设 ===

	/** 176*204 */
	public static final short compactSize[] =
		{
			176,
			204
		};

	/** 176*208 */
	public static final short mediumSize[] =
		{
			176,
			208
		};

	/** 176*220 */
	public static final short tallSize[] =
		{
			176,
			220
		};

	/** 240*320 */
	public static final short fullSize[] =
		{
			240,
			320
		};

	/** 设备类型编号，由构造函数设置，决定分辨率和字体 */
	public static int mode = -1;

	/** 当前屏幕宽度（像素） */
	public static short width = 320;

	/** 当前屏幕高度（像素） */
	public static short height = 240;

	/** 屏幕中心X坐标 */
	public static int centerX = width >> 1;

	/** 屏幕中心Y坐标 */
	public static int centerY = height >> 1;

	/** 小字体中一个汉字的宽度（像素） */
	public static int fontCharWidth;

	/** 字体高度（像素） */
	public static int fontHeight;

	/** 小字体 */
	private static final Font smallFont;

	/** 构造函数。根据 mode 设置分辨率
     @param style mode
     @param highColor 当前版本未使用
     Setup mapping (宽高取数组的反序):
       mode 1-2, 101-105, 301-303 -> fullSize    (240*320)
       mode 3                     -> mediumSize  (176*208)
       mode 106-107               -> compactSize (176*204)
       mode 304-305               -> tallSize    (176*220) */
	public GameCanvas2(int style, boolean highColor) {
		// mode must be stored first because applySize and applyFont both switch on it.
		mode = style;
		applySize();
		applyFont();
	}

	/** 按 mode 选择小/大字体并填充字体指标 */

	private void applyFont() {
		// Only mode 107 uses the medium-size font for currentFont, but fontCharWidth and
		// fontHeight are always measured from smallFont.
		deriveFont(mode == 107 ? largeFont : smallFont);
		fontCharWidth = smallFont.charWidth('\u56fd');
		fontHeight = smallFont.getHeight();
	}

	/** 将任意 Font 的属性复制为 MIDP Font 实例并缓存于 currentFont */
	private static void deriveFont(Font srcFont) {
		currentFont = Font.getFont(srcFont.getFace(), srcFont.getStyle(), srcFont.getSize());
	}

	/** 按 mode 选择最合适的分辨率 */
	private void applySize() {
		// Each preset holds {short side, long side}, and index 1 is passed as the width, so mode 3
		// gives width 208 and height 176. Unlisted modes keep the previous values, which start at
		// 320 by 240.
		switch (mode) {
			case 3:
				setSize(mediumSize[1], mediumSize[0]);
				return;
			case 106:
			case 107:
				setSize(compactSize[1], compactSize[0]);
				return;
			default:
				switch (mode) {
					case 1:
					case 2:
					case 101:
					case 102:
					case 103:
					case 104:
					case 105:
					case 301:
					case 302:
					case 303:
						setSize(fullSize[1], fullSize[0]);
						return;
					case 304:
					case 305:
						setSize(tallSize[1], tallSize[0]);
						return;
				}
		}
	}

	/** 更新 width/height/centerX/centerY 静态字段 */
	private static void setSize(short w, short h) {
		width = w;
		height = h;
		// The centres are half the size, e.g. a width of 240 gives centerX 120.
		centerX = width >> 1;
		centerY = height >> 1;
	}

	/** 空实现 */
	public void paint(Graphics grap) {}

	static {
		// In MIDP, face 0 and style 0 are system and plain, and size 8 is small while size 0 is
		// medium.
		smallFont = Font.getFont(0, 0, 8);
		largeFont = Font.getFont(0, 0, 0);
		fontCharWidth = smallFont.charWidth('\u56fd');
		fontHeight = smallFont.getHeight();
	}

	/** 当前使用的字体 */
	public static Font currentFont;

	/** 大字体 */
	private static final Font largeFont;
}
