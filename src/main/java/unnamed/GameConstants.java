/*
 * Supplies fixed values through static methods: the 240 by 320 screen size, small negative
 * integers, a few positive ones and a false switch.
 */
package unnamed;

public final class GameConstants {
    public static final int getScreenHeight() {
        // Screen size in pixels: 240 wide by 320 high.
        return 320;
    }

    public static final int getScreenWidth() {
        return 240;
    }

    /**
     * Each getter returns a literal and keeps no state, so every call gives the same value.
     */
    public static final int getMinusOne() {
        return -1;
    }

    public static final int getMinusTwo() {
        return -2;
    }

    public static final int getMinusThree() {
        return -3;
    }

    public static final int getMinusFour() {
        return -4;
    }

    public static final int getMinusFive() {
        return -5;
    }

    public static final int getMinusSix() {
        return -6;
    }

    public static final int getMinusSeven() {
        return -7;
    }

    public static final int getMinusEight() {
        return -8;
    }

    public static final byte getByteTen() {
        return 10;
    }

    public static final int getSixty() {
        return 60;
    }

    public static final boolean isDisabled() {
        // Returns a constant false; no setting is consulted.
        return false;
    }

    public static final int getOne() {
        return 1;
    }

    public static final int getOneAlt() {
        return 1;
    }
}
