/*
 * Holds a single Jitsi Meet view and runs a KRCall conference through it, putting off start and
 * stop requests while no foreground activity is available. The host activity reports resume, stop,
 * new intent and termination, which set lastActivity and lastActivityDead. requestCallStart and
 * requestCallStop either act at once or set pending flags that onActivityResume replays. When the
 * view reports a joined conference, the call is joined on the backend and a service is started
 * with the call id. A terminated conference leaves the call and then stops, which stops that
 * service, disposes the view and finishes a KRConferenceActivity host.
 */
package co.velvovex.klassroom.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import co.velvovex.klassroom.activity.conference.KRConferenceActivity;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.service.OnClearFromRecentService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;

public class VideoComferenceHolder {
    private JitsiMeetView jitsiMeetView;
    private URL jitsiServerURL;
    private Activity lastActivity;
    /**
     * True when the tracked activity stopped while a view existed. The reference is kept so the
     * conference keeps running, and start or stop requests are queued until the next resume.
     */
    private boolean lastActivityDead;
    /**
     * Pending flags replayed by onActivityResume, which checks start before stop.
     */
    private boolean hasPendingStartRequest;
    private boolean hasPendingStopRequest;
    JitsiMeetViewListener jitsiMeetViewListener;
    private JitsiMeetConferenceOptions options;
    /**
     * jitsiRoomKey is the requested room, taken from the call UUID. jitsiCurrentRoomKey is the
     * room joined or being joined, and null means no conference; isInCall and the duplicate-join
     * check read it.
     */
    String jitsiRoomKey;
    String jitsiCurrentRoomKey;
    private JitsiMeetUserInfo jitsiMeetUserInfo;
    static String TAG = "VideoComferenceHolder";
    KRCall call;

    /**
     * A MalformedURLException is rethrown as an unchecked RuntimeException, so the string must be
     * a full URL with a protocol. startCall's options set no server URL of their own.
     */
    public void setDefaultOptions(String url) {

        try {
            jitsiServerURL = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("Invalid server URL!");
        }
        JitsiMeet.setDefaultConferenceOptions(new JitsiMeetConferenceOptions.Builder()
                .setServerURL(jitsiServerURL)
                .build());
    }

    /**
     * Does nothing if a view already exists or activity is null. Creation is posted to the UI
     * thread, so jitsiMeetView can still be null right after this returns when called from another
     * thread.
     */
    public void initialise(Activity activity) {
        if (jitsiMeetView == null && activity != null)
            activity.runOnUiThread(() -> {
                jitsiMeetView = new JitsiMeetView(activity);
                jitsiMeetView.setListener(new JitsiMeetViewListener() {
                    @Override
                    public void onConferenceJoined(Map<String, Object> map) {
                        // Reads the call field when the callback fires, so it uses the latest call
                        // given to requestCallStart. Only a successful backend join notifies the
                        // outside listener and starts the service; a failed join stops the
                        // conference.
                        call.join(new KRApiHandler() {
                            @Override
                            public void onSuccess() {
                                super.onSuccess();

                                if (jitsiMeetViewListener != null)
                                    jitsiMeetViewListener.onConferenceJoined(map);
                                Log.e(TAG, "onConferenceJoined");
                                jitsiCurrentRoomKey = jitsiRoomKey;
                                // The service gets the call id under "callID" and is started from
                                // the activity that created the view.
                                Intent serviceIntent = new Intent(activity, OnClearFromRecentService.class);
                                serviceIntent.putExtra("callID", call.getId());
                                activity.startService(serviceIntent);

                            }

                            @Override
                            public void onError(KRException error) {
                                super.onError(error);
                                requestCallStop();
                            }
                        });

                    }

                    @Override
                    public void onConferenceTerminated(Map<String, Object> map) {
                        terminateCall(map);
                    }

                    @Override
                    public void onConferenceWillJoin(Map<String, Object> map) {
                        if (jitsiMeetViewListener != null)
                            jitsiMeetViewListener.onConferenceWillJoin(map);
                        Log.e(TAG, "onConferenceWillJoin");

                    }
                });
            });

    }

    /**
     * Stores call even when it is null. The room key and user info are replaced only when call,
     * its UUID and the user info are all non-null; otherwise the previous values are reused. A
     * pending stop is cleared only in that same case.
     */
    public synchronized void requestCallStart(KRCall call, JitsiMeetUserInfo jitsiMeetUserInfo) {
        this.call = call;
        if (lastActivityDead || lastActivity == null) {
            // No usable activity: remember the request and start it on the next resume
            Log.e(TAG, "Jitsi cannot start now because activity is not in foreground. However the request has been noted.");
            hasPendingStartRequest = true;
            if (call != null && call.getUuid() != null && jitsiMeetUserInfo != null) {
                jitsiRoomKey = call.getUuid();
                this.jitsiMeetUserInfo = jitsiMeetUserInfo;
                hasPendingStopRequest = false;
            }
        } else {
            if (call != null && call.getUuid() != null && jitsiMeetUserInfo != null) {
                jitsiRoomKey = call.getUuid();
                this.jitsiMeetUserInfo = jitsiMeetUserInfo;
            }
            startCall();
        }

    }

    /**
     * Requires call to be non-null for the subject. Example: if "abc" is already current and "abc"
     * is requested again, the early return skips the join entirely.
     */
    private void startCall() {
        hasPendingStartRequest = false;
        if (jitsiMeetView == null) {
            Log.e(TAG, "Jitsi Meet not initialised");
            initialise(lastActivity);
        }

        Log.e(TAG, "Joining Jitsi Conference at " + jitsiRoomKey);
        if (jitsiCurrentRoomKey != null && jitsiCurrentRoomKey.equals(jitsiRoomKey)) {
            Log.e(TAG, "The requested Jitsi Conference is already on.");
            return;
        }
        if (jitsiMeetUserInfo == null) {
            Log.e(TAG, "jitsiMeetUserInfo is null.");
            return;
        }
        options = new JitsiMeetConferenceOptions.Builder()
                .setRoom(jitsiRoomKey)
                .setSubject(call.getTitle())
                .setUserInfo(jitsiMeetUserInfo)
                .setFeatureFlag("pip.enabled", false)
                .setFeatureFlag("add-people.enabled", false)
                .setFeatureFlag("invite.enabled", false)
                .setFeatureFlag("calendar.enabled", false)
                // Settings for audio and video
                .setVideoMuted(true)
                .build();
        // Set before the join is dispatched, so isInCall turns true at once and repeated requests
        // for the same room are dropped until a stop clears it.
        jitsiCurrentRoomKey = jitsiRoomKey;
        lastActivity.runOnUiThread(() -> jitsiMeetView.join(options));


    }

    public void terminateCall(Map<String, Object> map) {
        if (call != null) {
            // Without a call nothing happens, and the view is stopped once the leave
            // request completes, whether it succeeds or fails.
            call.leave(new KRApiHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // The terminated map reaches the outside listener only on a successful leave.
                    // On error, the listener hears onConferenceTerminated(null) through stopCall
                    // instead.
                    if (jitsiMeetViewListener != null)
                        jitsiMeetViewListener.onConferenceTerminated(map);
                    Log.e(TAG, "onConferenceTerminated");
                    requestCallStop();

                }

                @Override
                public void onError(KRException error) {
                    super.onError(error);
                    requestCallStop();
                }
            });
        }

    }

    /**
     * Clears any queued start so that it cannot revive the conference on the next resume.
     */
    public void requestCallStop() {
        if (lastActivityDead || lastActivity == null) {
            Log.e(TAG, "Jitsi cannot stop now because activity is not in foreground. However the request has been noted.");
            hasPendingStartRequest = false;
            hasPendingStopRequest = true;

        } else
            stopCall();
    }

    /**
     * Stopping the service and disposing the view run on the UI thread, but the current room key
     * is cleared right away on the calling thread.
     */
    private void stopCall() {
        hasPendingStartRequest = false;
        if (jitsiMeetView == null) {
            Log.e(TAG, "requestCallStop: Jitsi Meet not initialsed.");
            return;
        }
        Log.e(TAG, "Stopping Jitsi call...");

        lastActivity.runOnUiThread(() -> {
            Intent floatServiceIntent = new Intent(lastActivity, OnClearFromRecentService.class);
            lastActivity.stopService(floatServiceIntent);
            if (jitsiMeetView != null) {
                if (jitsiMeetViewListener != null) {
                    jitsiMeetViewListener.onConferenceTerminated(null);
                }
                destroy();
            }
        });
        jitsiCurrentRoomKey = null;

    }

    /**
     * Leaves the conference before disposing the view, then finishes the host if it is the
     * conference activity. It also drops the dead activity reference that onActivityStop kept
     * alive.
     */
    public void destroy() {
        if (jitsiMeetView != null) {
            jitsiMeetView.leave();
            jitsiMeetView.dispose();
            jitsiCurrentRoomKey = null;
            jitsiMeetView = null;
            if(lastActivity !=null && lastActivity instanceof KRConferenceActivity)
                lastActivity.finish();


            if (lastActivityDead && lastActivity != null) {
                Log.e(TAG, "Releasing dead Activity since Jitsi has stopped.");
                lastActivity = null;
            }

        }
    }

    /**
     * Clears the dead flag before replaying. With nothing pending, the listener receives
     * onConferenceJoined(null) on every resume, even with no conference, so it must accept a null
     * map.
     */
    public void onActivityResume(Activity activity) {
        if (activity != null) {
            lastActivity = activity;
            JitsiMeetActivityDelegate.onHostResume(activity);
            lastActivityDead = false;
            if (hasPendingStartRequest)
                startCall();
            else if (hasPendingStopRequest)
                stopCall();
            else {
                if (jitsiMeetViewListener != null) {
                    jitsiMeetViewListener.onConferenceJoined(null);
                }
            }
        }

    }

    /**
     * Only the tracked activity counts, and stops from other activities are ignored. Without a
     * view, the Jitsi host is paused and the activity forgotten, so later requests are queued
     * until a resume.
     */
    public void onActivityStop(Activity activity) {
        if (activity == lastActivity) {
            if (jitsiMeetView != null) {
                // Keep the activity reference while a call is running; it is released in destroy()
                lastActivityDead = true;
                Log.e(TAG, "Suppressing Activity Stop event to keep Jitsi running...");
            } else {
                JitsiMeetActivityDelegate.onHostPause(lastActivity);
                lastActivity = null;
            }
        }

    }

    public void onNewIntent(Intent intent) {
        JitsiMeetActivityDelegate.onNewIntent(intent);
    }

    /**
     * Stops the conference before the Jitsi host is destroyed and the activity reference released.
     */
    public void onApplicationTerminate() {
        if (lastActivity != null) {
            stopCall();
            JitsiMeetActivityDelegate.onHostDestroy(lastActivity);
            lastActivity = null;
        }

    }

    public JitsiMeetConferenceOptions getJitsiOptions() {
        return options;
    }

    public String getConferenceName() {
        return jitsiCurrentRoomKey;
    }

    public JitsiMeetView getJitsiMeetView() {
        return jitsiMeetView;
    }

    /**
     * An empty room key counts as not being in a call.
     */
    public boolean isInCall() {
        return jitsiCurrentRoomKey != null && !jitsiCurrentRoomKey.isEmpty();
    }

    public void setListener(JitsiMeetViewListener listener) {
        jitsiMeetViewListener = listener;
    }

    public KRCall getCall(){
        return call;
    }

}
