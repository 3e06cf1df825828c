/*
 * Performs the updater's HTTP GET, POST and download calls with the Apache HttpClient 5 classic
 * API, sharing one default client that is created lazily under a lock and reused by every request.
 * Each operation tries up to http_retry_count times, treats only status 200 as success, and
 * returns an empty string once every attempt fails or gets another status. Downloads stream the
 * body to a file while hashing it and return the hex SHA-256 digest.
 */
package com.landedor.httpupdater.httpclient;

import android.util.Log;

import com.landedor.httpupdater.HttpUpdaterUtils;
import com.landedor.httpupdater.StreamWrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

final class ApacheHttpClient implements LandedorHttpClient {

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    static final ApacheHttpClient instance = new ApacheHttpClient();

    private final static Object httpclient_mutex = new Object();

    private static CloseableHttpClient httpclient = null;

    private static CloseableHttpClient getHttpclient() {
        synchronized (httpclient_mutex) {
            if (null == httpclient) {
                httpclient = HttpClients.createDefault();
            }
            return httpclient;
        }
    }

    private ApacheHttpClient() {
        Log.i("ApacheHttpClient", "org.apache.hc.client5.http");
    }

    /**
     * Attempts per call including the first, so with 3 a request is sent at most three times.
     */
    private static final int http_retry_count = 3;

    @Override
    public String getString(final String url) {
        final HttpGet http_get = new HttpGet(url);
        for (int i = 0; i < http_retry_count; i++) {
            // The same request object is executed again on each attempt; a non-200 reply closes
            // the response and moves to the next try.
            try (CloseableHttpResponse resp = getHttpclient().execute(http_get)) {
                if (200 == resp.getCode()) {
                    return EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                }
            } catch (Exception ex) {
                Log.i("ApacheHttpClient", "getString url " + url);
            }
        }
        return "";
    }

    @Override
    public String postString(final String url, final String data) {
        final HttpPost http_post = new HttpPost(url);
        http_post.setHeader("Content-Type", "text/plain");
        for (int i = 0; i < http_retry_count; i++) {
            try {
                // The entity is rebuilt on each attempt so every retry sends the full body as
                // UTF-8 text.
                http_post.setEntity(new StringEntity(data, StandardCharsets.UTF_8));
                try (CloseableHttpResponse resp = getHttpclient().execute(http_post)) {
                    if (200 != resp.getCode()) {
                        continue;
                    }
                    if (200 == resp.getCode()) {
                        return EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception ex) {
                Log.i("ApacheHttpClient", "postString url " + url);
            }
        }
        return "";
    }

    @Override
    public String downLoad(final String url, final File out_file, final StreamWrap wrap) {
        final byte[] buffer = new byte[1024];
        // Creates the target folder before any attempt so the file stream can open.
        out_file.getParentFile().mkdirs();

        final HttpGet http_get = new HttpGet(url);
        for (int i = 0; i < http_retry_count; i++) {
            try (CloseableHttpResponse resp = getHttpclient().execute(http_get)) {
                if (200 != resp.getCode())
                    continue;
                try (InputStream in = resp.getEntity().getContent();
                     OutputStream out = wrap.wrap(new FileOutputStream(out_file))) {
                    final MessageDigest md = MessageDigest.getInstance("SHA256");
                    while (true) {
                        final int len = in.read(buffer);
                        if (-1 == len) {
                            break;
                        }
                        // The digest is taken over the bytes as received, before the wrapper
                        // transforms them on the way to disk, so it can differ from a hash of the
                        // stored file.
                        md.update(buffer, 0, len);
                        out.write(buffer, 0, len);
                    }
                    Log.i("ApacheHttpClient", "downLoad " + url + " to " + out_file);
                    return HttpUpdaterUtils.toHexString(md.digest());
                }
            } catch (Exception ex) {
                Log.i("ApacheHttpClient", "downLoad " + url, ex);
            }
        }
        return "";
    }
}
