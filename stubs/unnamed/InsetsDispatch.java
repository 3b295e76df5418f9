// Stand-in for AndroidX's ViewCompat.requestApplyInsets.
package unnamed;

import android.view.View;

public final class InsetsDispatch {
    public static void request(View view) {
        view.requestApplyInsets();
    }
}
