/*
 * Builds, but does not post, the notification for one of three ids: 1037 for the running service's
 * status, 1537 for an offer to start it and 1535 for a new version. buildNotification first picks
 * texts, icon, tone and whether the notification is ongoing from the id and level. It then builds
 * with the platform Notification.Builder on Lollipop and later, or with NotificationCompat on
 * older systems and on HUAWEI devices below Marshmallow. Flags and defaults are patched onto the
 * built object at the end, and the two cancel methods remove notifications by the ids 1537 and
 * 1535.
 */
package com.solvalix.estrelka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.solvalix.util.AppLog;

public class NotificationHelper {
    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, int id, int level) {
        // The channel id is the id's decimal text, e.g. "1037", so each kind of notification gets
        // its own channel on Oreo and later.
        String channel = "" + id;
        String ticker_status = context.getString(R.string.ststatuslabel0);
        String content_status = context.getString(R.string.maintitle);
        Intent intent = new Intent(context, MainActivity.class);
        Uri tone = null;
        // KITKAT_WATCH is API 20; below it the round launcher icon is used and the level-specific
        // icons are never chosen.
        int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? R.drawable.notify0 : R.mipmap.ic_launcher_round;
        // Ongoing and not auto-cancelled by default; only ids 1537 and 1535 switch this off so
        // that a tap dismisses them.
        boolean isPermanentState = true;
        String channel_name = "default";
        // Any other id keeps the defaults: channel name "default", status label 0 as text, the
        // main title, no tone and an ongoing notification.
        switch (id) {
            case 1037: // status of the running service
                channel_name = context.getString(R.string.NotifyChanelSS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    if(level == 1)
                        smallIcon = R.drawable.notify1;
                    if(level == 2)
                        smallIcon = R.drawable.notify2;
                }
                // Level 1 or 2 picks the matching label and icon; any other level, e.g. 0, keeps
                // label 0 and notify0.
                if(level == 1)
                    ticker_status = context.getString(R.string.ststatuslabel1);
                if(level == 2)
                    ticker_status = context.getString(R.string.ststatuslabel2);
                break;
            case 1537: // offer to start the service
                channel_name = context.getString(R.string.NotifyChanelSP);
                ticker_status = context.getString(R.string.ststatuslabelLongDelay1);
                content_status = context.getString(R.string.ststatuslabelLongDelay0);
                tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isPermanentState = false;
                break;
            case 1535: // new version available
                channel_name = context.getString(R.string.NotifyChanelSys);
                ticker_status = context.getString(R.string.dialog_NewVerTitle);
                content_status = context.getString(R.string.dialog_NewVerSummary);
                tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                isPermanentState = false;
                break;
        }
        String deviceString = Build.MANUFACTURER + " " + Build.MODEL;
        boolean canUseNotifyBuilder = true;
        // The match is on the upper-cased manufacturer and model, so "Huawei" also matches; such
        // devices below Marshmallow take the compat branch, which then adds no Stop action for
        // them.
        if(deviceString != null && deviceString.length() > 1 && deviceString.toUpperCase().contains("HUAWEI") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            canUseNotifyBuilder = false;
        }
        // Action PendingIntents are marked immutable from Marshmallow on; below that no mutability
        // flag exists, so 0 is passed.
        int IntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Notification n = null;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canUseNotifyBuilder) {
            Notification.Builder nBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                nBuilder = new Notification.Builder(context, channel);

                // A failure here is only logged, and building continues with the same channel id.
                try {
                    NotificationChannel nChannel = new NotificationChannel(channel, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
                    nChannel.setShowBadge(false);
                    nChannel.enableLights(false);
                    nChannel.enableVibration(false);

                    // Only 1537 and 1535 carry a tone; for any other id the channel's sound is
                    // cleared explicitly so it stays silent, and lights and vibration are off for
                    // all.
                    if (tone != null) {
                        nChannel.setSound(tone, new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());

                    } else
                        nChannel.setSound(null, null);
                    nm.createNotificationChannel(nChannel);
                } catch (Exception e){
                    AppLog.logException(e);
                }
            } else {
                // Before Oreo there is no channel, so the tone is set on the builder itself.
                nBuilder = new Notification.Builder(context);
                if(tone != null)
                    nBuilder.setSound(tone);
            }
            // The ticker text doubles as the content text under content_status as title;
            // setOnlyAlertOnce keeps re-posts under the same id from alerting again.
            nBuilder.setSmallIcon(smallIcon)
                    .setAutoCancel(!isPermanentState)
                    .setOngoing(isPermanentState)
                    .setTicker(ticker_status)
                    .setContentText(ticker_status)
                    .setOnlyAlertOnce(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(content_status);

            // The status notification gets a Stop button that broadcasts actionStopService to
            // ExtCommands and, from Marshmallow, a second button opening FastAddCamActivity in a
            // fresh task; below Marshmallow only Stop is added through the older addAction
            // overload. MediaStyle's compact view shows action 0, which is Stop in both cases.
            if (id == 1037) {
                Intent close = new Intent(context, ExtCommands.class);
                close.setAction(ExtCommands.actionStopService);
                Intent fastAdd = new Intent(context, FastAddCamActivity.class);
                fastAdd.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Notification.Action actionStop = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.actionstop)
                            , context.getString(R.string.NotifyBtnStop)
                            , PendingIntent.getBroadcast(context, 0, close, IntentFlags))
                            .build();
                    Notification.Action actionFunc = new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.actionadd)
                            , context.getString(R.string.NotifyBtnFunc)
                            , PendingIntent.getActivity(context, 0, fastAdd, IntentFlags))
                            .build();
                    nBuilder.addAction(actionStop);
                    nBuilder.addAction(actionFunc);
                } else
                    nBuilder.addAction(R.drawable.actionstop, context.getString(R.string.NotifyBtnStop), PendingIntent.getBroadcast(context, 0, close, IntentFlags));
                nBuilder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            }
            // The start offer gets one button broadcasting actionStartService to ExtCommands,
            // again shown first in the compact view.
            if (id == 1537) {
                Intent close = new Intent(context, ExtCommands.class);
                close.setAction(ExtCommands.actionStartService);
                nBuilder.addAction(R.drawable.actionstart, context.getString(R.string.NotifyBtnStart), PendingIntent.getBroadcast(context, 0, close, IntentFlags));
                nBuilder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            }
            // Tapping the body opens MainActivity with its declared parent stack behind it;
            // FLAG_UPDATE_CURRENT lets later builds replace the extras of the request-code-0
            // PendingIntent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            nBuilder.setContentIntent(stackBuilder.getPendingIntent(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));

            n = nBuilder.build();

        } else {
            // Here ticker and text are prefixed with the app name, e.g. "<app name>: <label>", and
            // the title is always maintitle whatever the id.
            String nTitle = context.getString(R.string.app_name) + ": " + ticker_status;
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
            nBuilder.setSmallIcon(smallIcon)
                    .setAutoCancel(!isPermanentState)
                    .setTicker(nTitle)
                    .setContentText(nTitle)
                    .setOnlyAlertOnce(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.maintitle));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nBuilder.setChannelId("Main");

            if (id == 1037 && canUseNotifyBuilder) {
                Intent close = new Intent(context, ExtCommands.class);
                close.setAction(ExtCommands.actionStopService);
                Intent fastAdd = new Intent(context, FastAddCamActivity.class);
                fastAdd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Only the Stop action is attached on this branch.
                nBuilder.addAction(R.drawable.actionstop, context.getString(R.string.NotifyBtnStop), PendingIntent.getBroadcast(context, 0, close, IntentFlags));
            }
            if (id == 1537) {
                // Besides all system defaults, the default notification tone is set explicitly;
                // the 1535 case below does the same.
                nBuilder.setDefaults(Notification.DEFAULT_ALL);
                nBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Intent close = new Intent(context, ExtCommands.class);
                close.setAction(ExtCommands.actionStartService);
                nBuilder.addAction(R.drawable.actionstart, context.getString(R.string.NotifyBtnStart), PendingIntent.getBroadcast(context, 0, close, IntentFlags));
            }
            if (id == 1535) {
                nBuilder.setDefaults(Notification.DEFAULT_ALL);
                nBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            nBuilder.setContentIntent(stackBuilder.getPendingIntent(0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
            n = nBuilder.build();

        }
        // Patches the built object directly: 1037 is marked ongoing, not clearable and a
        // foreground-service notification whichever builder was used, and before Oreo 1537 and
        // 1535 also get DEFAULT_SOUND in their defaults.
        if(n != null) {
            if (id == 1037)
                n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            if (id == 1537 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                n.defaults |= Notification.DEFAULT_SOUND;
            }
            if (id == 1535 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                n.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        return n;
    }

    /**
     * Removes the start offer by its id 1537; nothing happens if the notification manager is
     * unavailable.
     */
    public static void cancelStartNotification(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null)
            nm.cancel(1537);
    }
    /**
     * Same for the new-version notification, id 1535.
     */
    public static void cancelUpdateNotification(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null)
            nm.cancel(1535);
    }

}
