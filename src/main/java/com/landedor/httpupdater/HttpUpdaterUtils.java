/*
 * Static helpers for the updater: HTTP calls go through one lazily chosen client shared by every
 * caller, while the file helpers read and write UTF-8 text (optionally through a cipher stream),
 * store metadata as a flat JSON object of string pairs, compute lowercase hex SHA-256 digests, and
 * copy, move or empty files and folders. Most failures are logged and turned into empty strings,
 * empty maps or false rather than thrown; the hashing and stream-copy helpers instead declare
 * checked exceptions and leave them to the caller.
 */
package com.landedor.httpupdater;

import android.os.Build;
import android.util.Log;

import com.landedor.httpupdater.httpclient.LandedorHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.CipherInputStream;

import org.json.JSONObject;

public final class HttpUpdaterUtils {
    /**
     * Default chunk size for copyIOStream when the caller gives no buffer or size.
     */
    public static final int BUFFER_SIZE = 8192;

    private final static Object landedor_http_client_mutex = new Object();

    /**
     * Created once on first use and then returned to every caller; reads and writes are guarded by
     * the mutex above.
     */
    private static LandedorHttpClient landedor_http_client = null;

    private static LandedorHttpClient getLandedorHttpClient() {
        synchronized (landedor_http_client_mutex) {
            // Checking and assigning inside the lock keeps two threads from each building a
            // client; Android 10 (API 29) and later get the jdk variant, older releases the Apache
            // one.
            if (landedor_http_client == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    landedor_http_client = LandedorHttpClient.jdk();
                } else {
                    landedor_http_client = LandedorHttpClient.apache();
                }
            }
            return landedor_http_client;
        }
    }

    // 下载
    public static String httpGetString( final String url ) {
        return getLandedorHttpClient().getString(url);
    }

    public static String httpPostString( final String url, final String postString ) {
        return getLandedorHttpClient().postString(url, postString);
    }

    /**
     * Returns whatever the chosen client's downLoad returns; the Apache client gives the hex
     * SHA-256 of the received bytes, or an empty string after every attempt fails.
     */
    static String httpDownLoad( final String url, final File out_file, final StreamWrap wrap ) {
        return getLandedorHttpClient().downLoad(url, out_file, wrap);
    }

    // 读字符串
    public static String readStringFromFile( final File in_file ) {
        // Any failure, including a missing file, is logged and yields an empty string, so callers
        // cannot tell a missing file from an empty one.
        try (InputStream in = new FileInputStream(in_file) ) {
            return readStringFromFile(in);
        } catch (Exception ex) {
            Log.i("httpupdate","readStringFromFile " + in_file, ex);
        }

        return "";
    }

    public static String readStringFromFile( final File in_file, final CipherMethod cryptoMethod ) {
        // Bytes pass through the cipher from getCipher(false) before being decoded; any exception
        // from the cipher or the file ends in the catch and returns an empty string.
        try (InputStream in = new CipherInputStream(new FileInputStream(in_file), cryptoMethod.getCipher(false))) {
            return readStringFromFile(in);
        } catch (Exception ex) {
            Log.i("httpupdate","readStringFromFile " + in_file, ex);
        }

        return "";
    }

    private static String readStringFromFile( final InputStream in ) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            // Reads to end of stream in 1 KiB pieces, so the whole content is held in memory
            // before decoding.
            while (true) {
                final int len = in.read(buf);
                if( -1 == len ) {
                    break;
                }
                out.write(buf, 0, len);
            }
            // The charset overload of ByteArrayOutputStream.toString only exists from API 33;
            // older releases decode a copied byte array to the same UTF-8 text.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return out.toString(StandardCharsets.UTF_8);
            } else {
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    // 写字符串
    public static boolean saveStringToFile( final File out_file, final String data ) {
        // Opens without append, so an existing file is truncated and replaced; a null data string
        // throws inside the try and returns false.
        try (OutputStream out =  new FileOutputStream(out_file) ) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            Log.i("httpupdate","saveStringToFile " + out_file, ex);
        }
        return false;
    }

    static boolean saveMetaItemsToFile( final File out_file, final Map<String, String> metaItems ) {
        try {
            // Each map entry becomes one JSON member, for example {a=1} is written as {"a":"1"};
            // buildMetaItems reads this format back.
            return saveStringToFile(out_file, new JSONObject(metaItems).toString());
        } catch (Exception ex) {
            Log.i("httpupdate","saveJSONToFile " + out_file, ex);
        }
        return false;
    }

    static Map<String, String> buildMetaItems( final String meta_str ) {
        try {
            final JSONObject metaItems = new JSONObject(meta_str);
            final HashMap<String, String> metaItemsMap = new HashMap<>();
            // Text that is not a JSON object, or any key whose value getString rejects, aborts the
            // whole parse and yields the empty map below rather than a partial one.
            for ( final Iterator<String> it = metaItems.keys(); it.hasNext(); ) {
                final String key = it.next();
                final String value = metaItems.getString(key);
                metaItemsMap.put(key, value);
            }
            // Read-only, so callers cannot change the parsed metadata in place.
            return Collections.unmodifiableMap(metaItemsMap);
        } catch (Exception ex ) {
            // unparsable metadata is treated as empty
        }
        return Collections.emptyMap();
    }

    /**
     * When the metadata file is absent, readStringFromFile returns an empty string, JSON parsing
     * fails, and the result is an empty map.
     */
    static Map<String, String> getLocalFilesMeta(File meta_dir ) {
        // 默认元数据是空的
        return buildMetaItems(readStringFromFile(new File(meta_dir, HttpUpdater.filesmeta_filename)));
    }

    // hash
    static String readFileHash( final File file, final StreamWrap wrap ) {
        // The wrapper sees the raw file stream first, so the digest covers the bytes after its
        // transformation, not the bytes as stored.
        try (InputStream in = wrap.wrap(new FileInputStream(file))) {
            return readFileHash(in);
        } catch (Exception ex) {
            Log.i("httpupdate","readFileMD5 " + file, ex);
        }
        return "";
    }

    private static final String HEX_CHARS = "0123456789abcdef";

    public static String readFileHash( final InputStream in ) throws IOException, NoSuchAlgorithmException {
        final byte[] buffer = new byte[1024];
        // Feeds each chunk to the digest until end of stream; closing the stream is left to the
        // caller.
        final MessageDigest md = MessageDigest.getInstance("SHA256");
        while (true) {
            final int len = in.read(buffer);
            if ( -1 == len ) {
                return toHexString(md.digest());
            }
            md.update(buffer, 0, len);
        }
    }

    /**
     * Hashes only the slice buffer[offset, offset+len); for example offset 2 and len 3 digest
     * bytes 2 to 4.
     */
    public static String dataHash(final byte[] buffer, int offset, int len) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA256");
        md.update(buffer, offset, len);
        return toHexString(md.digest());
    }

    public static long copyIOStream( final InputStream in, final OutputStream out ) throws IOException {
        return copyIOStream(in, out, BUFFER_SIZE);
    }

    public static long copyIOStream(final InputStream in, final OutputStream out, final int buffer_size ) throws IOException {
        final byte[] buffer = new byte[buffer_size];
        return copyIOStream(in, out, buffer);
    }

    public static long copyIOStream(final InputStream in, final OutputStream out, final byte[] buffer ) throws IOException {
        long total_size = 0;
        while (true) {
            final int len = in.read(buffer);
            // A read of zero bytes also ends the copy, not only end of stream; the total is the
            // sum of written chunks, e.g. 8192 then 100 gives 8292.
            if( len <= 0 )
                break;
            out.write(buffer, 0, len);
            total_size += len;
        }
        return total_size;
    }

    public static String toHexString(final byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(final byte[] bytes, int offset, int len) {
        final StringBuilder ret = new StringBuilder();
        // Each byte becomes two lowercase characters; the masks undo sign extension: byte 0xAB is
        // -85, -85 >> 4 is -6, -6 & 0x0f is 10 giving 'a', then 0xAB & 0x0f is 11 giving 'b'.
        for (int i = offset; i < (offset+len); i++) {
            ret.append(HEX_CHARS.charAt((bytes[i] >> 4) & 0x0f));
            ret.append(HEX_CHARS.charAt(bytes[i] & 0x0f));
        }
        return ret.toString();
    }

    // remove all file belongs to
    public static void removeDirectoryFiles( final File parent ) {
        try {
            // listFiles returns null when parent is not a directory or cannot be read, and then
            // nothing is removed.
            final File[] files = parent.listFiles();
            if(null == files)
                return;
            for( final File file : files ) {
                if( file.isDirectory() ) {
                    // Children are emptied first because a directory only deletes when empty; the
                    // parent passed in is itself kept.
                    removeDirectoryFiles(file);
                    file.delete();
                    Log.i("removeDirectoryFiles", "dir " + file);
                } else {
                    file.delete();
                    Log.i("removeDirectoryFiles", "file " + file);
                }
            }
        } catch (Exception ex) {
            Log.w("httpupdate", "removeDirectoryFiles " + parent, ex);
        }
    }

    static boolean moveFile( final File from_file, final File to_file ) {
        // Creates the destination folder first, since both rename and copy need it.
        to_file.getParentFile().mkdirs();

        // 先尝试使用rename
        if(from_file.renameTo(to_file)) {
            return true;
        }

        // 不行再用读写的方式

        // copy
        final byte[] buffer = new byte[1024];
        try (InputStream in = new FileInputStream(from_file);
             OutputStream out = new FileOutputStream(to_file) ) {
            while (true) {
                final int len = in.read(buffer);
                if( -1 == len ) {
                    break;
                }
                out.write(buffer, 0, len);
            }
        } catch (Exception ex ) {
            Log.i("httpupdate","moveFile " + from_file + " => " + to_file, ex);
            return false;
        }

        // remove
        from_file.delete();

        return true;
    }
}
