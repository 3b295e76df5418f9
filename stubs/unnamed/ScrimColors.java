// Stand-in for AndroidX's default navigation bar scrims: translucent white in light mode, translucent black in dark mode.
package unnamed;

public final class ScrimColors {
    /**
     * AndroidX's defaults are 0xE6FFFFFF and 0x801B1B1B instead.
     */
    public static final int light = 0xCCFFFFFF;
    public static final int dark = 0xCC000000;
}
