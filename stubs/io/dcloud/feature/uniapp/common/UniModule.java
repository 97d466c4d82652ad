/*
 * Stand-in for the uni-app runtime, which hosts this plugin and is not served by any registry:
 * the base of a module; the host binds mWXSDKInstance to the page that loaded it.
 */
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public HostInstance mWXSDKInstance;
}
