// Stand-in for the FCBH Digital Bible Toolkit client (obfuscated as dbt.d): a(key) = setApiKey,
// a(callback) = getAudioLocation, a(damId, bookId, chapterId, callback) = getAudioPath. It asks the DBT service
// (API v2, JSON) at the base address in the system property "dbt.url"; without one, or without an answer, the
// failure callback is called. Callbacks run on the main thread.
package com.faithcomesbyhearing.dbt;

import android.os.Handler;
import android.os.Looper;

import com.faithcomesbyhearing.dbt.model.AudioLocation;
import com.faithcomesbyhearing.dbt.model.AudioPath;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class d {
    private static String apiKey;

    public static void a(String key) {
        apiKey = key;
    }

    public static void a(final com.faithcomesbyhearing.dbt.a.a callback) {
        new Thread(() -> {
            try {
                JSONArray answer = request("audio/location", "protocol=http");
                List<AudioLocation> locations = new ArrayList<>();
                for (int i = 0; i < answer.length(); i++) {
                    locations.add(new AudioLocation(answer.getJSONObject(i)));
                }
                onMainThread(() -> callback.a(locations));
            } catch (Exception e) {
                onMainThread(() -> callback.a(e));
            }
        }).start();
    }

    public static void a(String damId, String bookId, String chapterId, final com.faithcomesbyhearing.dbt.a.b callback) {
        new Thread(() -> {
            try {
                JSONArray answer = request("audio/path", "dam_id=" + encode(damId) + "&book_id=" + encode(bookId)
                        + "&chapter_id=" + encode(chapterId));
                List<AudioPath> paths = new ArrayList<>();
                for (int i = 0; i < answer.length(); i++) {
                    paths.add(new AudioPath(answer.getJSONObject(i)));
                }
                onMainThread(() -> callback.a(paths));
            } catch (Exception e) {
                onMainThread(() -> callback.a(e));
            }
        }).start();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void onMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static JSONArray request(String call, String query) throws Exception {
        String base = System.getProperty("dbt.url");
        if (base == null) {
            throw new IOException("No DBT service address (system property dbt.url)");
        }
        URL url = new URL(base + "/" + call + "?v=2&key=" + encode(apiKey) + "&" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("DBT service answered " + connection.getResponseCode() + " for " + call);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
