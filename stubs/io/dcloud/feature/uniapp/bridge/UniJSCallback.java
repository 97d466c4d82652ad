/*
 * Stand-in for the uni-app runtime, which hosts this plugin and is not served by any registry:
 * the JS callback that a module method reports its result to.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
