package unnamed;

import java.util.Random;

/** Random numbers for the game rules. */
public final class RandomUtil {
    private static final Random random = new Random();

    private RandomUtil() {
    }

    /** A uniform integer from lo to hi, both included. */
    public static int range(int lo, int hi) {
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }
}
