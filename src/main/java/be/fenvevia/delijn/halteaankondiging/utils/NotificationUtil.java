/*
 * Decides on each call whether and how to warn the rider that the destination stop is near. It
 * estimates the minutes left from the timestamps of the closest, next and destination stations and
 * an extrapolation factor. At 3 minutes or fewer, if the user has not yet been notified, it posts
 * a system notification when the app is in the background or shows the StationAlertDialog when it
 * is in the foreground, and then calls NotificationCallback.notifiedUser. After that, later calls
 * refresh the visible dialog, or clear the destination once the closest station is no longer
 * before it in the list.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.activities.MainActivity;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;
import be.fenvevia.delijn.halteaankondiging.dialogs.StationAlertDialog;
import be.fenvevia.delijn.halteaankondiging.model.Station;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NotificationUtil {

    /**
     * With FLAG_UPDATE_CURRENT, reusing this request code means each call updates the same
     * PendingIntent instead of creating a new one.
     */
    private static final int PENDING_INTENT_REQUEST_CODE = -1;
    /**
     * There is one fixed id, so each notify replaces the previous notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Digits and dashes outside quotes are literal in SimpleDateFormat, so a timestamp must begin
     * with exactly this date. Only the time of day and the zone offset vary, which means all
     * stations are compared on one reference day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("0001-01-01'T'HH:mm:ssZ", Locale.ENGLISH);

    private NotificationUtil() {
    }

    public static void handleAlertOrNotificationToUser(Context context, FragmentManager fragmentManager, NotificationCallback notificationCallback, Station destinationStation, Station closestStation, Station nextStation, StationAlertDialog stationAlertDialog, List<Station> stations, float extrapolationFactor, boolean notifiedUser, boolean isApplicationActiveInForeground) {

        try {
            if (destinationStation != null && closestStation != null && nextStation != null) {

                // Basic difference
                Date nextStationDate = DATE_FORMAT.parse(nextStation.getTimeStamp());
                Date currStationDate = DATE_FORMAT.parse(closestStation.getTimeStamp());
                Date destStationDate = DATE_FORMAT.parse(destinationStation.getTimeStamp());

                // Whole minutes, truncated toward zero, from the closest station's time to the
                // destination's time.
                long minutesToDestination = TimeUnit.MILLISECONDS.toMinutes(destStationDate.getTime() - currStationDate.getTime());

                long differenceNext = nextStationDate.getTime() - currStationDate.getTime();
                long difInSecond = TimeUnit.MILLISECONDS.toSeconds(differenceNext);
                float minutes = difInSecond * extrapolationFactor / 60.0f;
                // Example: closest 10:00:00, next 10:02:00, destination 10:10:00 and factor 0.5.
                // That gives minutesToDestination 10, difInSecond 120 and minutes 1.0, so
                // minutesLeft is 10 − 1 = 9.
                int minutesLeft = Math.round(minutesToDestination - Math.round(minutes));

                // User needs to be coached
                if (minutesLeft <= 3 && !notifiedUser) {

                    // Application not active, using notification
                    if (!isApplicationActiveInForeground) {
                        // Create Pending Intents.
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to
                        // the front and closes the activities above it, instead of starting a new
                        // instance.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent intent = PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // Build the notification
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_logo)
                                .setAutoCancel(false)
                                .setContentTitle(context.getString(R.string.tAppName))
                                .setContentText(context.getString(R.string.tStationNotificationMessage))
                                .setTicker(context.getString(R.string.tStationNotificationMessage))
                                .setWhen(System.currentTimeMillis())
                                        // Uses the phone's default sound
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000})
                                .setLights(Color.YELLOW, 4000, 100)
                                        // Intent when the user taps on the notification
                                .setContentIntent(intent)
                                        // delete the notification after selection
                                .setAutoCancel(true);

                        // The builder keeps its last setAutoCancel(true). The vibrate pattern
                        // alternates a 1000 ms pause with a 1000 ms buzz, five times. The light
                        // blinks yellow, 4000 ms on and 100 ms off.
                        Notification notification = builder.getNotification();
                        // 1) notification cannot be cleared by the user
                        // 2) notification is an ongoing event
                        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                        // Get reference to a system-level alerting service.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    } else {
                        // Navigeren - Stop alarm
                        if (stationAlertDialog != null) {
                            stationAlertDialog.setMinutesLeft(minutesLeft);
                            stationAlertDialog.show(fragmentManager, "chooser-dialog-tag");
                        }
                    }
                    // This runs in both branches, including the foreground case with a null dialog
                    // where nothing was shown.
                    notificationCallback.notifiedUser();
                } else {
                    // Acts only after the alert and while the dialog is on screen. A notification
                    // that was posted earlier is not updated here.
                    if (notifiedUser && stationAlertDialog != null && stationAlertDialog.isVisible()) {
                        int stationsClosest = stations.indexOf(closestStation);
                        int stationsDest = stations.indexOf(destinationStation);
                        // indexOf returns -1 for a station that is not in the list. The dialog
                        // counts down while the closest station comes before the destination.
                        // Otherwise, when the destination is reached, passed or not found, the
                        // destination is cleared and the dialog is closed.
                        if (stationsClosest < stationsDest) {
                            stationAlertDialog.updateMinutesLeft(minutesLeft);
                        } else {
                            notificationCallback.invalidateDestinationStation();
                            // The dismissal goes through even after the activity state has been
                            // saved.
                            stationAlertDialog.dismissAllowingStateLoss();
                        }
                    }
                }
            }
        } catch (ParseException e) {
            // A parse failure is reported, and that call neither shows an alert nor calls the
            // callback.
            ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
        }
    }

    public interface NotificationCallback {
        void notifiedUser();
        void invalidateDestinationStation();
    }
}
