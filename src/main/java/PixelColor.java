/**
 * A table cell's style: its margin, border and padding insets, each packed a byte a side (top,
 * right, bottom, left from the high byte down), its colours and its alignment flags. Each sum adds
 * one side over the first count insets (margin, border, padding), and any count outside 1 to 3
 * gives 0. For example, margin 0x00FF0000 and border 0x00800000 give rightSum(2) = 255 + 128 = 383.
 */
public final class PixelColor {
    public int margin, border, padding, textColor;
    public int borderColor, backgroundColor;
    
	public static final PixelColor DEFAULT = new PixelColor();
	public int align;
	public static final PixelColor SECONDARY = new PixelColor();
	
	static {
		// Differs from DEFAULT only in align.
		SECONDARY.align = 3;
	}

	public final int horizontalSum(short count) {
		return leftSum(count) + rightSum(count);
	}

	public final int verticalSum(short count) {
		return topSum(count) + bottomSum(count);
	}

	public static int topOf(int insets) {
	
		// An unsigned shift keeps the top inset in 0 to 255 even when the high bit is set.
		return insets >>> 24;
	}

	public final int rightSum(short count) {

		switch (count) 
		{
		default:
			return 0;

		case 3:
			return (margin >> 16 & 0xFF)
			+ (border >> 16 & 0xFF)
			+ (padding >> 16 & 0xFF);

		case 2:
			return (margin >> 16 & 0xFF)
			+ (border >> 16 & 0xFF);

		case 1:
			return (margin >> 16 & 0xFF);
		}
	}

	public static int rightOf(int insets) {
		return (insets >> 16) & 0xFF;
	}

	public final int bottomSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (margin >> 8 & 0xFF)
			+ (border >> 8 & 0xFF)
			+ (padding >> 8 & 0xFF);

		case 2:
			return (margin >> 8 & 0xFF)
			+ (border >> 8 & 0xFF);

		case 1:
			return (margin >> 8 & 0xFF);
		}
	}

	public static int bottomOf(int insets) {
		return (insets >> 8) & 0xFF;
	}

	public final int leftSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (margin & 0xFF)
			+ (border & 0xFF)
			+ (padding & 0xFF);

		case 2:
			return (margin & 0xFF)
			+ (border & 0xFF);

		case 1:
			return (margin & 0xFF);
		}
	}

	public static int leftOf(int insets) {
		return insets & 0xFF;
	}

	public final int topSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (margin >>> 24)
			+ (border >>> 24)
			+ (padding >>> 24);

		case 2:
			return (margin >>> 24)
			+ (border >>> 24);

		case 1:
			return (margin >>> 24);

		}
	}

}
