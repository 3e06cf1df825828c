/*
 * Fetches text over HTTP GET or POST and downloads a file while hashing it, each through
 * HttpURLConnection with fixed 15-second connect and read timeouts. Every call makes up to three
 * attempts: any exception is logged and the next attempt starts on a new connection, and after the
 * third failure the method returns an empty string. HTTPS connections all take their socket
 * factory from one static TLS context built with the platform defaults.
 */
package com.landedor.httpupdater.httpclient;

import android.os.Build;
import android.util.Log;

import com.landedor.httpupdater.HttpUpdaterUtils;
import com.landedor.httpupdater.StreamWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class JavaHttpClient implements LandedorHttpClient {
    /**
     * Counts total attempts, not extra retries: the value 3 gives the loop passes i = 0, 1, 2.
     */
    private static final int http_retry_count = 3;

    /**
     * Declared before instance, so static initialization builds it first; if creation throws, the
     * RuntimeException aborts class initialization and the class cannot be used.
     */
    private static final SSLContext sslcontext = createSSLContext();
    static final JavaHttpClient instance = new JavaHttpClient();

    private static SSLContext createSSLContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // 使用系统默认的证书信任管理器
            sslContext.init(null, null, null);

            // 返回SSLContext
            return sslContext;
        } catch (final Exception exception) {
            // Wrapping lets the checked exceptions from getInstance and init leave a static
            // initializer.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Private, so callers reach the single shared object through LandedorHttpClient.jdk().
     */
    private JavaHttpClient() {
    }

    @Override
    public String getString(String uri) {
        final int bufferSize = 1024;
        // Allocated per call rather than as a field, so concurrent calls never share it.
        byte[] buffer = new byte[bufferSize];
        for (int i = 0; i < http_retry_count; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // With caching off, each attempt asks the server instead of reusing a stored
                // response.
                connection.setUseCaches(false);
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());
                }
                connection.connect();
                // getInputStream throws for an error status of 400 or above, so such a reply
                // counts as a failed attempt and is retried.
                try (InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                    while (true) {
                        int length = inputStream.read(buffer);
                        if (-1 == length)
                            break;
                        outputStream.write(buffer, 0, length);
                    }

                    // Both branches decode the collected bytes as UTF-8;
                    // ByteArrayOutputStream.toString(Charset) exists only from API 33, hence the
                    // version check.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? outputStream.toString(StandardCharsets.UTF_8)
                            : new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (Exception ex) {
                Log.i("JavaHttpClient", "httpGetString " + uri, ex);
            }
        }
        // Reached after three failed attempts; a successful but empty body also yields "", so
        // callers cannot tell the two cases apart.
        return "";
    }

    @Override
    public String postString(String uri, String data) {
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        for (int i = 0; i < http_retry_count; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);

                connection.setRequestMethod("POST");
                // Enables a request body; getOutputStream below opens the connection itself, so no
                // explicit connect() is needed here.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain");
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());
                }
                try (OutputStream outputStream = connection.getOutputStream()) {
                    // A null data throws here, is caught and retried like a network error, and so
                    // ends in an empty result.
                    outputStream.write(data.getBytes(StandardCharsets.UTF_8));
                }

                try (InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                    while (true) {
                        int length = inputStream.read(buffer);
                        if (-1 == length)
                            break;
                        outputStream.write(buffer, 0, length);
                    }

                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? outputStream.toString(StandardCharsets.UTF_8)
                            : new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (Exception ex) {
                Log.i("JavaHttpClient", "httpPostString " + uri, ex);
            }
        }
        return "";
    }

    @Override
    public String downLoad(String uri, File file, StreamWrap wrap) {
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        // Directories are made once, before the loop; the file must have a parent, since a null
        // from getParentFile() throws here, outside the retry handling.
        file.getParentFile().mkdirs();
        for (int i = 0; i < http_retry_count; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslcontext.getSocketFactory());
                }
                connection.connect();
                try (InputStream inputStream = connection.getInputStream();
                        OutputStream outputStream = wrap.wrap(new FileOutputStream(file))) {

                    // A fresh digest per attempt means the result covers only the bytes of the
                    // attempt that succeeds.
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                    while (true) {
                        int length = inputStream.read(buffer);
                        if (-1 == length)
                            break;
                        // The digest sees the raw network bytes before they pass through wrap, so
                        // it describes the download, not necessarily what wrap writes to disk.
                        messageDigest.update(buffer, 0, length);
                        outputStream.write(buffer, 0, length);
                    }
                    Log.i("JavaHttpClient", "httpDownLoad to " + file);
                    // Returns the digest formatted by HttpUpdaterUtils.toHexString; "" after three
                    // failures.
                    return HttpUpdaterUtils.toHexString(messageDigest.digest());
                }
            } catch (final Exception ex) {
                Log.i("JavaHttpClient", "httpDownLoad " + uri, ex);
            }
        }
        return "";
    }

}
