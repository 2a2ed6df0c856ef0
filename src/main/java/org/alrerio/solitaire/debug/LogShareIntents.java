/*
 * Builds a send intent that addresses the device log to a given email recipient as an attachment.
 */
package org.alrerio.solitaire.debug;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.ArrayList;

import org.alrerio.solitaire.R;

public class LogShareIntents {
    public static Intent createShareIntent(
            Context context,
            String email
    ) {
        ApplicationInfo info = context.getApplicationInfo();

        ArrayList<Uri> attachments = new ArrayList<Uri>();
        // This URI must match the authority and path DebugLogProvider registers, or the receiving
        // app's open request fails.
        attachments.add(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("org.alrerio.solitaire.debuglog")
                .path("debug.log")
                .build()
        );

        // The subject fills the app's label into the debug_log_subject format string.
        return new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.debug_log_subject,
                        context.getString(info.labelRes)
                ))
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
    }
}
