// Stand-in for the activity base class that the Tauri runtime's generated activity extends (an AndroidX activity).
package unnamed;

import android.app.Activity;

public class ActivityRef extends Activity {
}
