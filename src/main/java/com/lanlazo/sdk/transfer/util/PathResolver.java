/*
 * Makes a local file: Uri for something to send. file: Uris pass through unchanged, and any scheme
 * other than content is refused. A content Uri is named from its display-name column or its last
 * path segment, and its bytes are then copied into a fresh folder under tempDir. The name goes to
 * outDisplayName only after a full copy.
 */
package com.lanlazo.sdk.transfer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri to send into a file: Uri. File Uris are used as they are; content Uris are copied
 * into tempDir under their display name.
 */
public final class PathResolver {
    /**
     * Returns null when the Uri cannot be read. outDisplayName receives the display name of a
     * content Uri.
     */
    public static Uri resolveFile(Context context, Uri original, File tempDir, StringBuilder outDisplayName) {
        if (original == null) return null;
        if ("file".equals(original.getScheme())) {
            return original;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(original.getScheme())) {
            return null;
        }

        String name = null;
        // Only the display-name column is requested, so getString(0) reads it, and the cursor is
        // closed before the copy starts.
        Cursor cursor = context.getContentResolver().query(original, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null || name.isEmpty()) {
            name = original.getLastPathSegment();
        }
        // With neither a display name nor a last path segment there is no name for the copy, so
        // the Uri is refused.
        if (name == null || name.isEmpty()) return null;
        // Only the last path part is kept, so a name cannot leave tempDir.
        name = new File(name).getName();

        // A separate folder per copy keeps equal display names apart.
        File dir = new File(tempDir, String.valueOf(System.nanoTime()));
        // mkdirs returns false both when the folder already exists and when it cannot be made, and
        // either case gives null.
        if (!dir.mkdirs()) return null;
        File target = new File(dir, name);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(original);
            if (in == null) return null;
            out = new FileOutputStream(target);
            // The copy uses 64 KiB chunks, and read returns -1 only at the end of the stream.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            Logger.logException(PathResolver.class, e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }

        // This line is reached only after a full copy, so outDisplayName stays untouched on every
        // null return and for file: Uris.
        outDisplayName.append(name);
        return Uri.fromFile(target);
    }
}
