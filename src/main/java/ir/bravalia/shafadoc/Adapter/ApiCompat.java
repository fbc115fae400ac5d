/*
 * Collects static wrappers for platform calls that exist only from API 26 (O) or API 27 (O_MR1).
 * Each wrapper is marked @RequiresApi, so lint flags any call that is not guarded by a
 * Build.VERSION.SDK_INT check. Every wrapper passes its arguments on unchanged and returns what
 * the platform returns, and the class keeps no state.
 */
package ir.bravalia.shafadoc.Adapter;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import ir.bravalia.shafadoc.activities.ConfirmActivity;
import ir.bravalia.shafadoc.activities.ForgetPasswordActivity;
import ir.bravalia.shafadoc.activities.IncomingCallActivity;
import ir.bravalia.shafadoc.activities.RegisterActivity;

/**
 * Thin wrappers around platform APIs that are newer than the app's minimum SDK.
 */
public final class ApiCompat {

    /**
     * The NotificationChannel constructor exists only from API 26. The channel it builds has no
     * effect until it is registered with the NotificationManager.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The five-argument registerReceiver overload, which takes a permission, a Handler and flags,
     * was added in API 26. The three overloads below differ only in the activity type they accept.
     * Each returns the sticky Intent that matches the filter, or null when there is none.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static Intent registerReceiver(ConfirmActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, String broadcastPermission,
                                          Handler scheduler, int flags) {
        return activity.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static Intent registerReceiver(ForgetPasswordActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, String broadcastPermission,
                                          Handler scheduler, int flags) {
        return activity.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static Intent registerReceiver(RegisterActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, String broadcastPermission,
                                          Handler scheduler, int flags) {
        return activity.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }

    /**
     * Has an empty body and returns nothing.
     */
    public static void noOp() {
    }

    /**
     * setShowWhenLocked and setTurnScreenOn exist on Activity only from API 27, which is why both
     * wrappers require O_MR1.
     */
    @RequiresApi(Build.VERSION_CODES.O_MR1)
    public static void setShowWhenLocked(IncomingCallActivity activity, boolean value) {
        activity.setShowWhenLocked(value);
    }

    @RequiresApi(Build.VERSION_CODES.O_MR1)
    public static void setTurnScreenOn(IncomingCallActivity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }
}
