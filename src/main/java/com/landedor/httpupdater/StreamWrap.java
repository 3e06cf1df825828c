/*
 * Lets callers transform file streams on both the read and write side.
 */
package com.landedor.httpupdater;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamWrap {
    InputStream wrap( InputStream from );
    OutputStream wrap( OutputStream from );
}
