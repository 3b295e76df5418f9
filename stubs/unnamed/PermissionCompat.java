// Stand-in for AndroidX's ContextCompat.checkSelfPermission.
package unnamed;

import android.content.Context;

public final class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike ContextCompat, which also works below it.
        return context.checkSelfPermission(permission);
    }
}
