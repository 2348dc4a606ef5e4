/*
 * Runs a foreground service that keeps an ongoing, low-importance notification posted and lets the
 * user end it from that notification. onCreate registers the "ssh-work" channel first, and each
 * start command then either handles the STOP action or builds the notification step by step and
 * promotes the service to the foreground. The notification's stop action and the system timeout
 * callback both call the shared static stopListener before the service stops itself. This tells
 * whoever set that listener that the service has ended.
 */
package app.sydator.mobile.engine;

import static java.util.Objects.requireNonNull;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ActionCompat;
import unnamed.ActionHelper;
import unnamed.ApiHelper;
import unnamed.BuilderHelper;
import unnamed.Check;
import unnamed.Errors;
import unnamed.Failures;
import unnamed.ForegroundHelper;
import unnamed.IconHelper;
import unnamed.Require;
import unnamed.StateListener;

public final class SessionService extends Service {
    /**
     * Set from outside this class and called on the STOP action and on timeout. Each use copies it
     * into a local before the null check, so a concurrent reset to null between the check and the
     * call cannot cause a NullPointerException.
     */
    @Nullable public static volatile StateListener stopListener = null;

    @Override
    public final @Nullable IBinder onBind(final @NonNull Intent intent) {
        // Returning null makes this a start-only service; no client can bind to it.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        final var notificationManager = getSystemService(NotificationManager.class);
        // The channel must exist before onStartCommand posts on it, and IMPORTANCE_LOW shows it
        // without sound. Creating a channel whose id already exists does not add a second one.
        final var notificationChannel = new NotificationChannel("ssh-work", "服务器连接", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @Override
    public final int onStartCommand(final @Nullable Intent intent, final int flags, final int startId) {
        // A null intent yields a null action for the comparison. Only the STOP intent built below
        // ends the service here; any other start rebuilds and reposts the notification.
        if (Check.areEqual(intent != null ? intent.getAction() : null, "STOP")) {
            {
                // Read the volatile field once so the check and the call use the same listener.
                final var listener = stopListener;
                if (listener != null) {
                    listener.invoke();
                }
            }

            stopSelf();

            // START_NOT_STICKY keeps the system from recreating the service on its own after this
            // stop.
            return Service.START_NOT_STICKY;
        }

        final var packageManager = getPackageManager();
        final var launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
        // Tapping the notification reopens the app's launch activity. requireNonNull throws if the
        // package has no launch intent, and then no notification is posted. FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent.
        final var pl = PendingIntent.getActivity(this, 0, requireNonNull(launchIntent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This intent sends action STOP back to this same service, which lands in the branch at
        // the top of this method.
        final var ps = PendingIntent.getService(this, 1, new Intent(this, SessionService.class).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE);

        // These lists feed the action, remote-input and hidden-action steps below; the stop action
        // is the one entry added to them here.
        final var actionsCompat = new ArrayList<ActionCompat>();
        final var remoteInputsCompat = new ArrayList<Object>();
        final var invisibleActionsCompat = new ArrayList<ActionCompat>();

        // This Notification only carries values into the builder. Fields never set here, such as
        // contentView, tickerText, vibrate and the LED fields, pass their defaults through.
        final var notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        final var peopleInternal = new ArrayList<String>();

        notification.icon = android.R.drawable.stat_sys_upload;

        // Titles and texts longer than 5120 characters are cut to that length; both strings here
        // are far shorter, so they are used whole.
        final var title = "UP-Shell · 服务器连接中".length() > 5120 ? "UP-Shell · 服务器连接中".subSequence(0, 5120) : "UP-Shell · 服务器连接中";
        final var text = "返回工作台查看。网络或系统限制仍可能中断连接。".length() > 5120 ? "返回工作台查看。网络或系统限制仍可能中断连接。".subSequence(0, 5120) : "返回工作台查看。网络或系统限制仍可能中断连接。";
        // With these two flags set, the builder gets setOngoing(true) and setOnlyAlertOnce(true).
        // setAutoCancel gets false because FLAG_AUTO_CANCEL is absent, so the notification stays
        // ongoing, alerts only when first posted and does not close on tap.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

        actionsCompat.add(new ActionCompat(ps));
        final var extras = new Bundle();

        // The channel id must match the one registered in onCreate.
        final var builder = new Notification.Builder(this, "ssh-work");
        builder
                .setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(pl)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);
        // The cast selects the Icon overload of setLargeIcon, since a bare null would be ambiguous
        // between it and the Bitmap overload.
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(0);
        // Each action is rebuilt as a platform Notification.Action: its icon is converted, its
        // extras are copied, and support keys are added that mirror the action builder's setters.
        for (final var actionCompat : actionsCompat) {
            final IconCompat iconCompat = actionCompat.icon;
            // Converts the action's IconCompat into a platform Icon.
            final Icon icon;
            if (iconCompat != null) {
                final int type = iconCompat.mType;
                // Type -1 means the IconCompat already wraps a platform Icon, which is used as it
                // is; the tint step is skipped for it.
                if (type == -1) {
                    icon = (Icon) iconCompat.mObj1;
                } else {
                    switch (type) {
                        case 1:
                            icon = Icon.createWithBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 2: {
                            final String resPackage;
                            if (type == -1) {
                                resPackage = ((Icon) iconCompat.mObj1).getResPackage();
                            } else {
                                if (type != 2) {
                                    Failures.failWith(iconCompat, "called getResPackage() on ");
                                    return 0;
                                }
                                final String resPackageName = iconCompat.mString1;
                                // The resource package is mString1 when that is non-empty.
                                // Otherwise it is the text of mObj1 before the first colon, so
                                // "com.example:drawable/ic" gives "com.example".
                                resPackage = resPackageName != null && !TextUtils.isEmpty(resPackageName)
                                        ? iconCompat.mString1
                                        : ((String) iconCompat.mObj1).split(":", -1)[0];
                            }
                            icon = Icon.createWithResource(resPackage, iconCompat.mInt1);
                            break;
                        }
                        case 3:
                            icon = Icon.createWithData((byte[]) iconCompat.mObj1, iconCompat.mInt1, iconCompat.mInt2);
                            break;
                        case 4:
                            icon = Icon.createWithContentUri((String) iconCompat.mObj1);
                            break;
                        case 5:
                            icon = Icon.createWithAdaptiveBitmap((Bitmap) iconCompat.mObj1);
                            break;
                        case 6:
                            // Adaptive icons from a URI are built only on API 30 and above. On
                            // older releases, the failure helper runs with the icon's URI and
                            // onStartCommand returns 0 without posting.
                            if (Build.VERSION.SDK_INT >= 30) {
                                icon = IconHelper.createAdaptiveBitmapFromUri(iconCompat.getUri());
                                break;
                            }
                            Require.fail(iconCompat.getUri(), "Context is required to resolve the file uri of the icon: ");
                            return 0;
                        default:
                            Errors.raise("Unknown type");
                            return 0;
                    }
                    // Tint list and mode are copied only onto converted icons, and the mode only
                    // when it differs from the IconCompat default.
                    final ColorStateList tintList = iconCompat.mTintList;
                    if (tintList != null) {
                        icon.setTintList(tintList);
                    }
                    final PorterDuff.Mode tintMode = iconCompat.mTintMode;
                    if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                        icon.setTintMode(tintMode);
                    }
                }
            } else {
                icon = null;
            }
            final Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(icon, actionCompat.title, actionCompat.actionIntent);
            // Copying into a new Bundle keeps the keys added below off the ActionCompat's own
            // extras.
            final var actionExtras = new Bundle(actionCompat.extras);
            // Each support key written here mirrors a builder setter, so readers of either form
            // see the same values: generated replies allowed, semantic action 0, and the
            // showsUserInterface flag.
            actionExtras.putBoolean("android.support.allowGeneratedReplies", true);
            actionBuilder.setAllowGeneratedReplies(true);
            actionExtras.putInt("android.support.action.semanticAction", 0);
            actionBuilder.setSemanticAction(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiHelper.setNotContextual(actionBuilder);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                ActionHelper.setAuthenticationRequired(actionBuilder);
            }
            actionExtras.putBoolean("android.support.action.showsUserInterface", actionCompat.showsUserInterface);
            actionBuilder.addExtras(actionExtras);
            builder.addAction(actionBuilder.build());
        }
        // This shows the timestamp stored in notification.when.
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null)
                .setSortKey(null)
                .setGroupSummary(false);
        // These zeros are platform defaults: COLOR_DEFAULT for the accent color and
        // VISIBILITY_PRIVATE for lock-screen display.
        builder.setCategory(null)
                .setColor(0)
                .setVisibility(0)
                .setPublicVersion(null);
        // The holder leaves sound and audio attributes unset, and a later step clears sound again
        // in any case.
        builder.setSound(notification.sound, notification.audioAttributes);
        for (final var s : peopleInternal) {
            builder.addPerson(s);
        }
        final Bundle builderExtras;
        // When hidden actions exist, each is flattened into a Bundle keyed by its index as a
        // string ("0", "1", …) under invisible_actions in the car extensions. Otherwise the
        // builder extras are set to null.
        if (invisibleActionsCompat.size() > 0) {
            // Hidden actions are handed to Android Auto through the car extender bundle.
            builderExtras = new Bundle();
            var carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            final var newCarExtendersBundle = new Bundle(carExtensions);
            final var invisibleActionExtrasBundle = new Bundle();
            for (var i = 0; i < invisibleActionsCompat.size(); i++) {
                final var invisibleActionBundle = new Bundle();
                {
                    final var actionCompat = invisibleActionsCompat.get(i);
                    final IconCompat iconCompat = actionCompat.icon;
                    // Hidden actions keep only the icon's resource id, or 0 when the action has no
                    // icon.
                    invisibleActionBundle.putInt("icon",
                            iconCompat != null ? iconCompat.getResId() : 0);
                    invisibleActionBundle.putCharSequence("title", actionCompat.title);
                    invisibleActionBundle.putParcelable("actionIntent", actionCompat.actionIntent);
                    final var hiddenActionExtras = new Bundle(actionCompat.extras);
                    hiddenActionExtras.putBoolean("android.support.allowGeneratedReplies", true);
                    invisibleActionBundle.putBundle("extras", hiddenActionExtras);
                    invisibleActionBundle.putParcelableArray("remoteInputs", null);
                    invisibleActionBundle.putBoolean("showsUserInterface", actionCompat.showsUserInterface);
                    invisibleActionBundle.putInt("semanticAction", 0);
                    invisibleActionExtrasBundle.putBundle(Integer.toString(i), invisibleActionBundle);
                }
            }
            carExtensions.putBundle("invisible_actions", invisibleActionExtrasBundle);
            newCarExtendersBundle.putBundle("invisible_actions", invisibleActionExtrasBundle);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", newCarExtendersBundle);
        } else {
            builderExtras = null;
        }
        builder.setExtras(builderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        builder.setBadgeIconType(0)
                .setSettingsText(null)
                .setShortcutId(null)
                .setTimeoutAfter(0L)
                .setGroupAlertBehavior(0);
        // The channel id is non-empty, so this branch always runs. It clears per-notification
        // sound, defaults, lights and vibration, which leaves alerting to the ssh-work channel's
        // settings.
        if (!TextUtils.isEmpty("ssh-work")) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
        }
        // Any remote input stops the build here: after its null check, the failure helper runs and
        // onStartCommand returns 0 without going foreground.
        final Iterator<Object> iterator = remoteInputsCompat.iterator();
        if (iterator.hasNext()) {
            requireNonNull(iterator.next());
            Failures.fail();
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiHelper.allowContextualActions(builder);
            ApiHelper.clearBubbleMetadata(builder);
        }
        if (Build.VERSION.SDK_INT >= 36) {
            BuilderHelper.applyApi36(builder);
        }
        final var n = builder.build();

        // From API 34 the helper promotes the service with the built notification. Earlier
        // releases call startForeground with notification id 1, which binds the ongoing
        // notification to this service's foreground state.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundHelper.promote(this, n);
        } else {
            startForeground(1, n);
        }

        // Not sticky: if the process is killed, the system does not restart the service until
        // another start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs when the system ends a foreground service whose type has a time limit. The listener is
     * told, as on STOP, and then the notification is removed and the service stops.
     */
    @Override
    public final void onTimeout(final int startId, final int fgsType) {
        {
            final var listener = stopListener;
            if (listener != null) {
                listener.invoke();
            }
        }
        // STOP_FOREGROUND_REMOVE also dismisses the notification instead of leaving it posted
        // after foreground ends.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
