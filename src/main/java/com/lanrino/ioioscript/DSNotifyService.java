/*
 * Listens for posted notifications and rebroadcasts each one to receivers in this app's own
 * package. The broadcast carries the package, title, text, big text and a Header or Normal type,
 * under the action "<app name>_OnNotify". When the shared preference "_OnNotify_StartSvc" is
 * "true", in any case, it first starts the app's ScriptService. Any failure is caught and logged
 * only in debug mode, and removals are only logged.
 */
package com.lanrino.ioioscript;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Hashtable;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;

public class DSNotifyService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {

            // get the notification text
            String pack = sbn.getPackageName();
            Bundle extras = sbn.getNotification().extras;
            // The value is null when the extra is missing, and null is then sent in the broadcast.
            String title = asString(extras.getCharSequence(Notification.EXTRA_TITLE));

            String text = asString(extras.getCharSequence(Notification.EXTRA_TEXT));
            String big = asString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

            //Group summary notifications are reported as headers.
            int type = (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? 1 : 0;
            if(DebugFlags.enabled) Log.d("Nxt", "NotificationPosted:" +sbn.getId() + "\t " +pack );
            Hashtable<String, Typeface> fontMap = AndroidUtils.typefaceCache;

            SharedPreferences settings = getSharedPreferences("spremote", MODE_MULTI_PROCESS);
            // A missing preference defaults to "false", so the service is not started.
            String startService = settings.getString("_OnNotify_StartSvc", "false").toLowerCase();
            if( startService.equals("true") ) {
                //Start new service instance.
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), "com.lanrino.droidscript.ScriptService");
                // From Android O the service must be started with startForegroundService, which
                // requires it to call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }

            String prefix = AndroidUtils.getAppName(this);
            final Intent intent = new Intent(prefix + "_OnNotify");
            // setPackage limits delivery to receivers in this app's package.
            intent.setPackage(getPackageName());
            intent.putExtra("package", pack);
            intent.putExtra("title", title);
            intent.putExtra("message", text);
            intent.putExtra("big", big);
            intent.putExtra("type", (type == 1) ? "Header" : "Normal");
            sendBroadcast(intent);

        }
        catch( Exception err ){
            if(DebugFlags.enabled) Log.e("Nxt", "onNotificationPosted failed: ",err);
        }

    }

    private static String asString(CharSequence cs) {
        return cs == null ? null : cs.toString();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            if(DebugFlags.enabled) Log.d("Nxt", "NotificationRemoved: " +sbn.getId() );
        }
        catch( Exception err ){
            if(DebugFlags.enabled) Log.e("Nxt", "onNotificationRemoved failed: ",err);
        }
    }
}
