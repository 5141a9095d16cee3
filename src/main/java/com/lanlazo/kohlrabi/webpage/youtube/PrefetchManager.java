package com.lanlazo.kohlrabi.webpage.youtube;

import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fills ThumbnailCache for embedded videos before YoutubePopup lists them: PrefetchThread fetches
 * the title (YouTube oEmbed), PrefetchTask the thumbnail image. Offline both stay null, and the
 * popup shows its defaults.
 */
public final class PrefetchManager {
    private static PrefetchManager instance = null;

    private PrefetchManager() { }

    public static PrefetchManager getInstance() {
        if (instance == null) {
            instance = new PrefetchManager();
        }
        return instance;
    }

    private static byte[] fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public final class PrefetchThread extends Thread {
        private final String videoId;

        public PrefetchThread(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void run() {
            Thumbnail thumbnail = ThumbnailCache.getInstance().getOrCreate(videoId);
            if (thumbnail.title != null) {
                return;
            }
            try {
                byte[] data = fetch("https://www.youtube.com/oembed?format=json&url=https://www.youtube.com/watch?v=" + videoId);
                if (data != null) {
                    thumbnail.title = new JSONObject(new String(data, "UTF-8")).optString("title", null);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final class PrefetchTask implements Runnable {
        private final String videoId;

        public PrefetchTask(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void run() {
            Thumbnail thumbnail = ThumbnailCache.getInstance().getOrCreate(videoId);
            if (thumbnail.bitmap != null) {
                return;
            }
            try {
                byte[] data = fetch("https://img.youtube.com/vi/" + videoId + "/mqdefault.jpg");
                if (data != null) {
                    thumbnail.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
