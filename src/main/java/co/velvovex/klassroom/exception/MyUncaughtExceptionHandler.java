/*
 * Handles an uncaught exception by recording it in Crashlytics and then restarting the app at
 * SplashActivity with the crash details attached. The restart is scheduled through AlarmManager
 * just before the process is killed, so the relaunch happens in a fresh process.
 */
package co.velvovex.klassroom.exception;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.velvovex.klassroom.activity.SplashActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.sdk.klassroom.KRClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;
    public MyUncaughtExceptionHandler(Activity activity){
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread paramThread, Throwable paramThrowable) {

        FirebaseCrashlytics.getInstance().recordException(paramThrowable);

        // Relaunch the splash screen with the crash details.
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.putExtra("crash", true);
        // The splash screen receives the crash flag, the current user id, the exception message
        // and the full stack trace as extras.
        intent.putExtra("userID", KRClient.getInstance().getUser().getId());
        intent.putExtra("error", ExceptionUtils.getMessage(paramThrowable));
        intent.putExtra("error_stack", ExceptionUtils.getStackTrace(paramThrowable));
        // These flags start the splash screen in a new task and clear any existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(KRApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) KRApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms from now. It has to be set before System.exit, which ends the
        // process this handler runs in.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        activity.finish();
        System.exit(2);
    }
}
