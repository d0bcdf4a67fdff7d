// Stand-in for React Native's PermissionListener (com.facebook.react, brought by the Jitsi Meet SDK, not served
// here): told the result of a permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
