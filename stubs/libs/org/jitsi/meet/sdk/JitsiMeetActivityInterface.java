// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served here): an activity that asks for
// permissions on the SDK's behalf.
package org.jitsi.meet.sdk;

import com.facebook.react.modules.core.PermissionListener;

public interface JitsiMeetActivityInterface {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
