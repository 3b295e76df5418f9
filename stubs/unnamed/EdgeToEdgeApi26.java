// Stand-in for AndroidX's edge-to-edge support on API 26-27: adds light navigation bar icons.
package unnamed;

import android.view.View;

public class EdgeToEdgeApi26 extends EdgeToEdgeLegacy {
    @Override
    protected int navigationScrim(BarStyle style, boolean dark) {
        return style.scrim(dark);
    }

    @Override
    protected int lightBarFlags(boolean statusBarIsDark, boolean navigationBarIsDark) {
        return super.lightBarFlags(statusBarIsDark, navigationBarIsDark) | (navigationBarIsDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
