/*
 * Uri-based file operations that, apart from openInputStream, turn the Uri's path into a
 * java.io.File and act on the file system. The context is used only for content: reads. The
 * results of mkdir, mkdirs and createNewFile are dropped, so those calls report nothing, and
 * exists tells whether the entry is there.
 */
package com.lanlazo.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File operations on Uris: file: Uris work on the file system; content: Uris are read through the
 * ContentResolver.
 */
public final class DocumentFileUtils {
    private DocumentFileUtils() {
    }

    private static File file(Uri uri) {
        // Only the path is used, and the scheme and authority are ignored.
        return new File(uri.getPath());
    }

    public static Uri getChildUri(Context context, Uri parent, String name) {
        return Uri.fromFile(new File(file(parent), name));
    }

    public static Uri getParentUri(Context context, Uri uri) {
        return Uri.fromFile(file(uri).getParentFile());
    }

    public static boolean exists(Context context, Uri uri) {
        return file(uri).exists();
    }

    public static void mkdir2(Context context, Uri uri) {
        file(uri).mkdir();
    }

    public static void mkdirs2(Context context, Uri uri) {
        file(uri).mkdirs();
    }

    public static void createFile(Context context, Uri uri) throws IOException {
        file(uri).createNewFile();
    }

    public static boolean delete(Context context, Uri uri) {
        return file(uri).delete();
    }

    public static long length(Context context, Uri uri) {
        return file(uri).length();
    }

    public static long lastModified(Context context, Uri uri) {
        return file(uri).lastModified();
    }

    public static boolean setLastModified(Context context, Uri uri, long time) {
        return file(uri).setLastModified(time);
    }

    /** Renames within the same folder. */
    public static boolean rename(Context context, Uri uri, String newName) {
        File source = file(uri);
        return source.renameTo(new File(source.getParentFile(), newName));
    }

    public static String getName2(Context context, Uri uri) {
        return file(uri).getName();
    }

    /** Usable bytes on the volume of uri, -1 when unknown. */
    public static long getFreeSpace(Context context, Uri uri) {
        File dir = file(uri);
        while (dir != null && !dir.exists()) dir = dir.getParentFile();
        // The walk stops at the nearest existing ancestor: for /data/a/b when only /data exists,
        // the usable space of /data is returned, and -1 only when no ancestor exists.
        return dir == null ? -1 : dir.getUsableSpace();
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        // Only content: Uris go through the ContentResolver, and every other scheme is opened as a
        // local path.
        if ("content".equals(uri.getScheme())) return context.getContentResolver().openInputStream(uri);
        return new FileInputStream(file(uri));
    }

    /** Opens uri for writing from byte offset on; what stood past offset is cut off. */
    public static OutputStream openOutputStream(Context context, Uri uri, long offset) throws IOException {
        // Mode "rw" creates a missing file. setLength then grows a shorter file to offset or cuts
        // a longer one there, and seek puts the writes at offset. Example: offset 20000 on a
        // 50000-byte file keeps bytes 0 to 19999.
        final RandomAccessFile raf = new RandomAccessFile(file(uri), "rw");
        raf.setLength(offset);
        raf.seek(offset);
        // Writes go straight to the RandomAccessFile with no buffering, flush is the inherited
        // no-op, and close releases the file.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                raf.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                raf.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                raf.close();
            }
        };
    }
}
