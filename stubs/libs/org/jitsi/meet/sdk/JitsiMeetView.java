// Stand-in for the Jitsi Meet SDK's JitsiMeetView (org.jitsi.react:jitsi-meet-sdk, not served here). No server is
// reached and no camera or microphone is used: joining a room shows its name, subject and the user's name, and
// reports "will join" then "joined" to the listener; leaving reports "terminated".
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView info;
    private JitsiMeetViewListener listener;
    private String url;

    public JitsiMeetView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.DKGRAY);
        info = new TextView(activity);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(JitsiMeetViewListener listener) {
        this.listener = listener;
    }

    public void join(JitsiMeetConferenceOptions options) {
        JitsiMeetConferenceOptions defaults = JitsiMeet.getDefaultConferenceOptions();
        // Only the server URL is taken from the default options here. The SDK merges every default
        // option, including feature flags and user info, under the ones passed to join.
        String server = options.serverURL != null ? options.serverURL.toString()
                : defaults != null && defaults.serverURL != null ? defaults.serverURL.toString() : "";
        url = server + (server.endsWith("/") ? "" : "/") + options.room;
        StringBuilder text = new StringBuilder();
        if (options.subject != null) {
            text.append(options.subject).append('\n');
        }
        text.append(options.room);
        if (options.userInfo != null && options.userInfo.getDisplayName() != null) {
            text.append('\n').append(options.userInfo.getDisplayName());
        }
        info.setText(text);
        handler.post(() -> {
            if (listener != null) {
                listener.onConferenceWillJoin(data());
            }
        });
        handler.post(() -> {
            if (listener != null) {
                listener.onConferenceJoined(data());
            }
        });
    }

    public void leave() {
        if (url == null) {
            return;
        }
        final Map<String, Object> data = data();
        url = null;
        info.setText("");
        handler.post(() -> {
            if (listener != null) {
                listener.onConferenceTerminated(data);
            }
        });
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    private Map<String, Object> data() {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        return data;
    }
}
