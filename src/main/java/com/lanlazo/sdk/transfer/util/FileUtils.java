/*
 * Static helpers that map file: Uris to File objects and paths, take the extension from a path and
 * look up its MIME type, delete a directory tree depth-first, and turn byte counts into short
 * binary-unit text. getPathFromUri builds on getFileFromUri, and no state is kept between calls.
 */
package com.lanlazo.sdk.transfer.util;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File helpers for the SDK's file: Uris.
 */
public final class FileUtils {
    /**
     * The file behind a file: Uri, or null for any other scheme.
     */
    public static File getFileFromUri(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }

    /**
     * The text after the last dot of the file name, e.g. "jpg" for "/a/b.c/d.jpg"; null when the
     * name has no dot.
     */
    public static String getExtension(String path) {
        if (path == null) return null;
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The test dot < length - 1 rejects a trailing dot, so "d." gives null, while a leading
        // dot counts: ".bashrc" gives "bashrc".
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : null;
    }

    /**
     * MIME type for an extension, case-insensitive; null when unknown.
     */
    public static String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * The file system path of a file: Uri; any other Uri as its string.
     */
    public static String getPathFromUri(Uri uri) {
        File file = getFileFromUri(uri);
        // uri must not be null, because getFileFromUri returns null for it and toString is then
        // called on the null Uri.
        return file != null ? file.getAbsolutePath() : uri.toString();
    }

    /**
     * Children go before their parent, and listFiles returns null for a plain file, which ends the
     * recursion. A path that no longer exists is not an error.
     */
    public static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file);
        }
    }

    /**
     * Binary units with one decimal above bytes, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Example: 1048576 is divided twice, to 1.0 with unit 1, giving "1.0 MB". Since size is at
        // least 1024 here, the loop runs at least once and unit is never -1.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
