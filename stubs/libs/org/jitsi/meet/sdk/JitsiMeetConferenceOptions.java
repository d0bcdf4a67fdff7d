// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served here): which conference to join and
// how. Unset values come from the default options (JitsiMeet.setDefaultConferenceOptions).
package org.jitsi.meet.sdk;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JitsiMeetConferenceOptions {
    URL serverURL;
    String room;
    String subject;
    JitsiMeetUserInfo userInfo;
    Boolean videoMuted;
    final Map<String, Boolean> featureFlags = new HashMap<>();

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setServerURL(URL serverURL) {
            options.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            options.subject = subject;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.put(flag, value);
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            options.videoMuted = videoMuted;
            return this;
        }

        /**
         * This returns the builder's own options object, so later setter calls change options that
         * were already built. The SDK's build copies the values into a new object.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
