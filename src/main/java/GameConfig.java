/**
 * Holds game-wide static tables and the screen size. Loading the class first calls
 * ResourceLoader.init(4), then copies the size from Common, and the class also provides an 8-bit
 * fixed-point helper.
 */
public final class GameConfig {
    
    public static String title = "BublexMania";
	
    public static byte[] levelData;
    public static byte[] mapBytes;

    public static byte[] tileData;
    public static byte[] tileFlags;
    
	public static int[] spriteX;
	public static int[] spriteY;

    public static int[] animFrames;
    public static int[] animDelays;
    
	public static int[] itemCounts;

    public static int[] soundIds;
	
    static final int fractionBits = 8;

    static
    {
        ResourceLoader.init(4);

        screenWidth = Common.screenWidth;
        screenHeight = Common.screenHeight;
    }
    
    static int screenWidth;
    
    static int screenHeight;

    // Fixed-point a / b * c, keeping 8 fractional bits for the quotient
    static final int mulFixed(int a, int b, int c)
    {
        // For example, mulFixed(1, 2, 10) computes 65536 / 512 = 128, then 128 * 2560 = 327680,
        // which shifted right by 16 gives 5. a must stay below 32768, or a << 16 overflows.
        return (((a <<fractionBits) <<fractionBits) /(b <<fractionBits)) *(c <<fractionBits) >>fractionBits >>fractionBits;
    }
}
