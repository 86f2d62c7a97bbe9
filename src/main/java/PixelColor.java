/**
 * Holds up to three colours; each sum adds one channel over the first count colours, and any count
 * outside 1 to 3 gives 0. For example, color1 0x00FF0000 and color2 0x00800000 give redSum(2) =
 * 255 + 128 = 383.
 */
public final class PixelColor {
    public int color1, color2, color3, color4;
    public int spare1, spare2;
    
	public static final PixelColor DEFAULT = new PixelColor();
	public int channelCount;
	public static final PixelColor SECONDARY = new PixelColor();
	
	static {
		// Differs from DEFAULT only in channelCount.
		SECONDARY.channelCount = 3;
	}

	public final int sumBlueRed(short count) {
		return blueSum(count) + redSum(count);
	}

	public final int sumAlphaGreen(short count) {
		return alphaSum(count) + greenSum(count);
	}

	public static int alphaOf(int color) {
	
		// An unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
		return color >>> 24;
	}

	public final int redSum(short count) {

		switch (count) 
		{
		default:
			return 0;

		case 3:
			return (color1 >> 16 & 0xFF)
			+ (color2 >> 16 & 0xFF)
			+ (color3 >> 16 & 0xFF);

		case 2:
			return (color1 >> 16 & 0xFF)
			+ (color2 >> 16 & 0xFF);

		case 1:
			return (color1 >> 16 & 0xFF);
		}
	}

	public static int redOf(int color) {
		return (color >> 16) & 0xFF;
	}

	public final int greenSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (color1 >> 8 & 0xFF)
			+ (color2 >> 8 & 0xFF)
			+ (color3 >> 8 & 0xFF);

		case 2:
			return (color1 >> 8 & 0xFF)
			+ (color2 >> 8 & 0xFF);

		case 1:
			return (color1 >> 8 & 0xFF);
		}
	}

	public static int greenOf(int color) {
		return (color >> 8) & 0xFF;
	}

	public final int blueSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (color1 & 0xFF)
			+ (color2 & 0xFF)
			+ (color3 & 0xFF);

		case 2:
			return (color1 & 0xFF)
			+ (color2 & 0xFF);

		case 1:
			return (color1 & 0xFF);
		}
	}

	public static int blueOf(int color) {
		return color & 0xFF;
	}

	public final int alphaSum(short count) {
		switch (count) {

		default:
			return 0;

		case 3:
			return (color1 >>> 24)
			+ (color2 >>> 24)
			+ (color3 >>> 24);

		case 2:
			return (color1 >>> 24)
			+ (color2 >>> 24);

		case 1:
			return (color1 >>> 24);

		}
	}

}
