/*
 * Fetches ad HTML over HTTP from a fixed ad server and keeps the shared state each fetch needs:
 * one pooled HTTP client, the client ID, optional audience details, a close-by-user flag, the last
 * cookie and a one-minute cache of the last response. setBrabebexId must be called before getData,
 * which otherwise returns an empty string. getData builds the request URL from that state and
 * returns the cached HTML when the URL repeats within a minute. Otherwise it performs the GET and
 * reads the body through loadHtml and convertStreamToString. Both getData overloads hold the class
 * lock, so cache and cookie are touched by one thread at a time.
 */
package com.brabebex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Provider of Brabebex ADs.
 */
public class AdProvider {

    /**
     * Built once in the static block below and used by getData from both loader and timer threads,
     * which its thread-safe connection manager allows.
     */
    private static DefaultHttpClient httpclient = null;
    /**
     * Character buffer size of the reader in convertStreamToString.
     */
    public static final int BUFFER_SIZE = 8192;
    public static final String AD_SERVICE_URL = "http://adserver.example/ad/";
    public static String BRABEBEX_VERSION = "1.2.2";

    static {
        // Only plain http on port 80 is registered, so the client can connect to http URLs alone,
        // such as AD_SERVICE_URL.
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final HttpParams params = new BasicHttpParams();
        // Up to 100 connections in all and 10 per route; since every request goes to the one ad
        // host, 10 is the effective cap.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 10;
            }
        });

        // Waits up to 25 s to connect and 28 s for data before the request throws, which getData
        // turns into an empty result.
        HttpConnectionParams.setConnectionTimeout(params, 25000);
        HttpConnectionParams.setSoTimeout(params, 28000);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, true);

        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        httpclient = new DefaultHttpClient(cm, params);
        CookieStore cookieStore = new BasicCookieStore();
        httpclient.setCookieStore(cookieStore);
    }

    /**
     * Value of the last Set-Cookie header received, or null when the last response had none.
     */
    private static String cookie;
    private static String brabebexId;
    private static BrabebexInfo details;
    /**
     * lastRequestUrl, lastRequestTime and lastRequestCache form a one-entry cache that getData
     * updates only after a 200 response.
     */
    private static String lastRequestUrl;
    private static long lastRequestTime = 0;
    private static boolean allowedADCloseByUser = false;
    private static String lastRequestCache;

    public static String getBrabebexVersion() {
        return BRABEBEX_VERSION;
    }

    public static String getBrabebexId() {
        return brabebexId;
    }

    public static void setBrabebexId(String brabebexId) {
        AdProvider.brabebexId = brabebexId;
    }

    public static void setDetails(BrabebexInfo details) {
        AdProvider.details = details;
    }

    public static void setAllowedADCloseByUser(boolean allowed) {
        allowedADCloseByUser = allowed;
    }

    public static boolean isAllowedADCloseByUser() {
        return allowedADCloseByUser;
    }

    /**
     * Requests the default ad: no format and type brabebex.
     */
    public synchronized static String getData(String userAgent) {
        return getData(userAgent, null, "brabebex");
    }

    /**
     * Returns the ad HTML, or an empty string on any failure, including a missing client ID, a
     * non-200 status or a network error; the exception is only logged. Example: ID abc, closing
     * not allowed, details MALE with minAge 18 and maxAge 0, and the default arguments give
     * AD_SERVICE_URL plus abc?allowCloseByUser=false&gender=male&minage=18&type=brabebex, since
     * ages of 0 or less are left out.
     */
    public synchronized static String getData(String userAgent, String format, String type) {
        String html;
        try {
            if (brabebexId == null || brabebexId.trim().length() == 0) {
                throw new IllegalStateException("AdProvider was not initialized properly. Please set your Brabebex client ID (use AdProvider.setBrabebexId)");
            }

            String url = AD_SERVICE_URL + brabebexId + "?allowCloseByUser=" + allowedADCloseByUser;

            if (details != null) {
                if (details.getGender() != null) {
                    url += "&gender=" + details.getGender().toString().toLowerCase();
                }
                if (details.getMinAge() > 0) {
                    url += "&minage=" + String.valueOf(details.getMinAge());
                }
                if (details.getMaxAge() > 0) {
                    url += "&maxage=" + String.valueOf(details.getMaxAge());
                }
            }

            if (format != null) {
                url += "&format=" + format;
            }

            if (type != null) {
                url += "&type=" + type;
            }

            // Reuse the cached AD for the same request made within the last minute
            if (lastRequestUrl != null && lastRequestUrl.equals(url) && lastRequestTime > (System.currentTimeMillis() - 60000) && lastRequestCache != null) {
                html = lastRequestCache;
            } else {
                Log.i("Brabebex", "Rotating AD for Brabebex ID = " + brabebexId + "...");

                HttpGet httpget = new HttpGet(url);
                httpget.addHeader("HTTP_USER_AGENT", userAgent);
                httpget.addHeader("BRABEBEX_VERSION", AdProvider.getBrabebexVersion());
                // The cookie from the previous response is sent back in the request headers.
                if (hasCookie()) {
                    httpget.addHeader("HTTP_COOKIE", getCookie());
                    httpget.addHeader("Set-Cookie", getCookie());
                }

                HttpResponse response = httpclient.execute(httpget);
                // Overwrites the stored cookie on every response, so one without Set-Cookie clears
                // it.
                setCookie(response.getLastHeader("Set-Cookie"));

                HttpEntity entity = response.getEntity();
                // An error page is no ad: it is neither cached nor shown.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    EntityUtils.consume(entity);
                    throw new IOException("Ad server answered " + response.getStatusLine());
                }

                // The time is set before the body is read; URL and HTML are stored only once
                // loadHtml returns.
                lastRequestTime = System.currentTimeMillis();

                lastRequestCache = loadHtml(entity);
                lastRequestUrl = url;
                html = lastRequestCache;
            }
        } catch (Exception e) {
            Log.e("Brabebex", "Rotating AD for Brabebex ID = " + brabebexId + " has failed due to:" + e.toString(), e);
            html = "";
        }

        return html;
    }

    private static String getCookie() {
        return cookie;
    }

    private static boolean hasCookie() {
        return cookie != null;
    }

    /**
     * A null header stores null, which makes hasCookie false.
     */
    private static void setCookie(Header cookieHeader) {
        AdProvider.cookie = cookieHeader == null ? null : cookieHeader.getValue();
    }

    /**
     * Reads the entity's content fully into a string and closes the stream even when reading
     * fails.
     */
    public static String loadHtml(HttpEntity entity) throws IOException {
        InputStream is = null;

        try {
            is = entity.getContent();

            return convertStreamToString(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Appends a newline after every line, the last included, so "a\r\nb" becomes "a\nb\n" and an
     * empty stream gives an empty string. Bytes are decoded with the platform default charset, and
     * a failure to close the stream is ignored.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), AdProvider.BUFFER_SIZE);
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * The same test getData applies before fetching: not null and not only whitespace.
     */
    public static boolean hasBrabebexId() {
        return brabebexId != null && brabebexId.trim().length() > 0;
    }
}
