// Stand-in for AndroidX's edge-to-edge support below API 26: layout flags, light status bar icons, a dark navigation scrim.
package unnamed;

import android.view.View;
import android.view.Window;

public class EdgeToEdgeLegacy extends EdgeToEdgeImpl {
    /** Navigation bar icons are always light before API 26, so the bar keeps its dark scrim. */
    @Override
    protected int navigationScrim(BarStyle style, boolean dark) {
        return style.darkScrim;
    }

    protected int lightBarFlags(boolean statusBarIsDark, boolean navigationBarIsDark) {
        return statusBarIsDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    @Override
    protected void layOut(Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | lightBarFlags(statusBarIsDark, navigationBarIsDark));
    }
}
