/*
 * Serves one read-only text document, the device log, through a content URI so other apps can read
 * it as an attachment. onCreate registers the single path; query, getType and openFile each look
 * the URI up, and only openFile produces data, by handing a pipe to LogcatPipeWriter.
 */
package org.alrerio.solitaire.debug;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

public class DebugLogProvider extends ContentProvider {
    private static final int DEBUG_LOG = 0;

    private final UriMatcher uriMatcher;

    public DebugLogProvider() {
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    protected boolean isTemporary() {
        return true;
    }

    @Override
    public boolean onCreate() {
        // The authority and path must match the URI built in LogShareIntents; any other URI gets
        // NO_MATCH and ends in a null result or FileNotFoundException.
        uriMatcher.addURI("org.alrerio.solitaire.debuglog", "debug.log", DEBUG_LOG);
        return true;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        MatrixCursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case DEBUG_LOG:
                cursor = new MatrixCursor(new String[]{
                        OpenableColumns.DISPLAY_NAME,
                        OpenableColumns.SIZE
                });
                // The display name comes from the URI, so it reads debug.log; size is null because
                // the log is produced on demand and its length is unknown until it has been
                // streamed.
                cursor.addRow(new Object[]{
                        uri.getLastPathSegment(),
                        null
                });
                break;
        }
        // Unmatched URIs yield a null cursor, not an empty one.
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(
            Uri uri,
            String mode
    ) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
            case DEBUG_LOG:
                // openPipeHelper returns the read end at once and runs the writer on another
                // thread, so the reader can start consuming before the log has been fully
                // collected.
                return openPipeHelper(
                        uri,
                        "text/plain",
                        null,
                        null,
                        new LogcatPipeWriter(this)
                );
            default:
                throw new FileNotFoundException();
        }
    }

    @Override
    public Uri insert(
            Uri uri,
            ContentValues values
    ) {
        // Insert, delete and update do nothing, so the log cannot be changed through this
        // provider.
        return null;
    }

    @Override
    public int delete(
            Uri uri,
            String selection,
            String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public
    int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case DEBUG_LOG:
                type = "text/plain";
                break;
        }
        return type;
    }
}
