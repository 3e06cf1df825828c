/*
 * Declares text GET, text POST and hashed file download, with jdk() and apache() returning the
 * shared instances of JavaHttpClient and ApacheHttpClient.
 */
package com.landedor.httpupdater.httpclient;

import com.landedor.httpupdater.StreamWrap;

import java.io.File;

public interface LandedorHttpClient {
    String getString(String uri);

    String postString(String uri, String data);

    String downLoad(String uri, File file, StreamWrap wrap);

    static LandedorHttpClient jdk() {
        return JavaHttpClient.instance;
    }

    static LandedorHttpClient apache() {
        return ApacheHttpClient.instance;
    }
}
