/*
 * Stand-in for the uni-app runtime, which hosts this plugin and is not served by any registry:
 * the host page a module is bound to, giving the module the page's Context.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class HostInstance {
    private final Context context;

    public HostInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
