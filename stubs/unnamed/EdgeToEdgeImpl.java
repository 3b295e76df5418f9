// Stand-in for AndroidX's edge-to-edge support: draws the app behind translucent system bars, one subclass per API level.
package unnamed;

import android.view.View;
import android.view.Window;

public abstract class EdgeToEdgeImpl {
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
        window.setStatusBarColor(statusBarStyle.scrim(statusBarIsDark));
        window.setNavigationBarColor(navigationScrim(navigationBarStyle, navigationBarIsDark));
        layOut(window, view, statusBarIsDark, navigationBarIsDark);
    }

    public void adjustLayoutInDisplayCutoutMode(Window window) {
    }

    protected abstract int navigationScrim(BarStyle style, boolean dark);

    protected abstract void layOut(Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark);
}
