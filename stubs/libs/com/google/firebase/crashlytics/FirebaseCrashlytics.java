// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real SDK needs a FirebaseApp
// initialised from server-issued project settings and sends its reports to Google; this one records nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
    }

    public void log(String message) {
    }

    public void setCustomKey(String key, String value) {
    }

    public void setUserId(String identifier) {
    }
}
