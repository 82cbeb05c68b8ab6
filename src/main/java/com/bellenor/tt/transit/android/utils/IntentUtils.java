/*
 * Static builders of intents for the app's store page, a store search, a support mail and a new
 * calendar event. Each returns its intent without starting it. Only the support-mail builder has a
 * side effect: it queues the report upload.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CalendarContract;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.work.ReportProblemWorker;

import org.joda.time.DateTime;

import java.util.UUID;

public class IntentUtils {

    public static Intent createIntentAppOnGooglePlay(Context context) {
        // The app's own package name makes the store open this app's page.
        return createIntentGooglePlay("details?id=" + context.getPackageName());
    }

    public static Intent createIntentInmiteSmsTicketAppOnGooglePlay(Context context) {
        return createIntentGooglePlay("search?q=pub:Inmite");
    }

    /**
     * The mail to support carries a reference id in its subject; the same id goes with the report
     * data (databases, settings, logs) that ReportProblemWorker uploads once a network is there.
     */
    public static Intent createIntentSendProblemAndSendReportData(Context context, String text) {
        // A random UUID is made for each call, so each mail matches exactly one upload. The work
        // is queued before the intent is even returned, so the upload is queued even if the user
        // never sends the mail.
        String refId = UUID.randomUUID().toString();
        ReportProblemWorker.enqueueWork(refId);

        // ACTION_SENDTO with a bare mailto: limits the choice to mail apps. The recipient goes in
        // EXTRA_EMAIL instead.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.email_support) });
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " (" + refId + ")");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static Intent createIntentAddToCalendar(Resources res, String title, String description, DateTime beginTime, DateTime endTime, String eventLocation) {
        return new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getMillis())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation);
    }

    private static Intent createIntentGooglePlay(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
    }
}
