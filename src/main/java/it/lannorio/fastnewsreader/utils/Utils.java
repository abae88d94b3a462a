/*
 * Network helpers: a connectivity check, and downloads read fully into memory over
 * HttpURLConnection, with GetUrl decoding the bytes as UTF-8.
 */
package it.lannorio.fastnewsreader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * Connection reuse in HttpURLConnection is broken before Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // The system property turns off keep-alive for all later connections in the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static boolean isNetworkAvailable(Context ctxt) {
        ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Having no connectivity service and having no active network both count as offline.
        return info != null && info.isConnected();
    }

    /**
     * The body of the page at url; throws when it can't be downloaded.
     */
    public static String GetUrl(String url) throws IOException {
        return new String(download(url), "UTF-8");
    }

    public static byte[] download(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            // Any status other than 200 fails with IOException, so callers never receive an error
            // page's body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Loops until read signals the end of the stream; the whole body is held in memory.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            // disconnect in finally runs on every path, including the status failure.
            conn.disconnect();
        }
    }
}
