// Stand-in for the activity that Tauri generates in a real build (the web view host); here it only says that back is not handled natively.
package com.lornebex.app;

import unnamed.ActivityRef;

public abstract class WryActivity extends ActivityRef {
    public boolean supportsNativeBack() {
        return false;
    }
}
