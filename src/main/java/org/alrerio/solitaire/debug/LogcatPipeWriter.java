/*
 * Fills the pipe DebugLogProvider opens. It first writes a text header with the package version,
 * platform build and device identity, each block ending in a blank line, and then copies the raw
 * output of a logcat dump byte for byte. The pipe is closed in every case, so the reader reaches
 * end of stream even when logcat cannot be run.
 */
package org.alrerio.solitaire.debug;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

class LogcatPipeWriter implements ContentProvider.PipeDataWriter<Void> {

    /**
     * Used only to get a Context for the package lookups.
     */
    final DebugLogProvider provider;

    LogcatPipeWriter(final DebugLogProvider provider) {
        this.provider = provider;
    }

    @Override
    public void writeDataToPipe(
            ParcelFileDescriptor output,
            Uri uri,
            String mimeType,
            Bundle opts,
            Void args
    ) {
        Runtime runtime = Runtime.getRuntime();

        OutputStream out = new FileOutputStream(output.getFileDescriptor());
        try {
            try {

                // Auto-flush is off, so the header stays in the writer's buffer until the explicit
                // flush below.
                PrintWriter writer = new PrintWriter(out, false);

                // Print application information
                Context context = provider.getContext();
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                writer.format("package: %s\n", packageName);
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    writer.format("version: %s (%d)\n", packageInfo.versionName, packageInfo.versionCode);
                } catch (PackageManager.NameNotFoundException exc) {
                    // the version line is left out
                }
                writer.write("\n");

                // Print platform information
                writer.format("android: %s (%s)\n", Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL);
                writer.format("build: %s (%s)\n", Build.DISPLAY, Build.FINGERPRINT);
                writer.write("\n");

                // Print device information
                writer.format("brand: %s\n", Build.BRAND);
                writer.format("device: %s\n", Build.DEVICE);
                writer.format("manufacturer: %s\n", Build.MANUFACTURER);
                writer.format("model: %s\n", Build.MODEL);
                writer.format("product: %s\n", Build.PRODUCT);
                writer.write("\n");

                // The flush must come before logcat bytes go straight to out; otherwise the header
                // would be lost, since only out is closed, never the writer.
                writer.flush();


                // The -d option dumps the current log and exits instead of following it, which
                // lets the copy loop end; -v time adds a timestamp to each line.
                Process process = runtime.exec("logcat -d -v time");

                InputStream in = process.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException exc) {
                    // A failed copy is only logged, and the reader keeps whatever was written
                    // before the error.
                    Log.e("o.i.solitaire.debuglog", "failed to copy logcat to pipe");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException exc) {
                            Log.e("o.i.solitaire.debuglog", "failed to close logcat");
                        }
                    }
                    // The process is destroyed whether or not the copy finished.
                    process.destroy();
                }

            } catch (IOException exc) {
                // Also reached when exec fails, in which case the reader receives only the header.
                Log.e("o.i.solitaire.debuglog", "failed to execute logcat");
            }

        } finally {
            try {
                // Closing the write end is what signals end of stream to the reader.
                out.close();
            } catch (IOException exc) {
                Log.e("o.i.solitaire.debuglog", "failed to close pipe");
            }
        }
    }
}
