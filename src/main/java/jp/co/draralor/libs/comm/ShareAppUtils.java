package jp.co.draralor.libs.comm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands text, mail, images and calendar events to other apps. Each intent is started as is, so
 * the system asks which app to use when several can take it. Every method returns 0 when an app
 * was started and -1 when no app can take the intent.
 */
public class ShareAppUtils {

    private static final String LINE_PACKAGE = "jp.naver.line.android";

    /**
     * A mail to address, which may be empty, with subject and body filled in.
     */
    public static int showShareMailAppSelector(Context context, String subject, String body, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return start(context, intent);
    }

    /**
     * Text with addresses and subject to any app that sends; the files at attachedPaths (full
     * paths, may be null) go along through the app's FileProvider (authority: package name + ".provider").
     */
    public static int showShareAppSelector(Context context, String[] to, String[] cc, String[] bcc,
                                           String subject, String msg, String[] attachedPaths) {
        Intent intent;
        if (attachedPaths == null || attachedPaths.length == 0) {
            intent = new Intent(Intent.ACTION_SEND);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : attachedPaths) {
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setType("text/plain");
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
        if (bcc != null) intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return start(context, intent);
    }

    /**
     * A new calendar event; begin and end are epoch milliseconds.
     */
    public static int shareCalendar(Context context, String title, String text, long begin, long end) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, text);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        return start(context, intent);
    }

    /**
     * An image given as a content Uri (a JPEG screenshot).
     */
    public static int shareImage(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    /**
     * Text to the LINE app only; -1 when it is not installed.
     */
    public static int shareLine(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(LINE_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return start(context, intent);
    }

    /**
     * Text with a title to any app that takes shared text.
     */
    public static int shareSelector(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return start(context, intent);
    }

    /**
     * Opens a store page given as a market:// url.
     */
    public static int showAppInMarket(Context context, String url) {
        return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static int start(Context context, Intent intent) {
        // Callers often pass the application context, which needs a new task to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }
}
