/*
 * Brings a local directory in line with a remote one, where the remote one is described by a
 * single hash file and a table of file hashes. File contents on disk are kept encrypted through
 * the stream wrapper. tryUpdate and tryRepair store the URL, directories and listener in shared
 * fields, then start a worker thread that reads those fields. Every listener call is posted to the
 * main looper. An update seeds the directory from a bundled zip and compares hashes. If they
 * differ, it waits for networkContinue, downloads and verifies the changed files into the cache,
 * and then moves them into place. A repair rehashes every listed file and downloads only the files
 * that do not match.
 */
package com.landedor.httpupdater;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landedor.apps.android.LandedorApplication;
import com.landedor.httpupdater.HttpUpdaterNotify.DoneStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import static com.landedor.httpupdater.HttpUpdaterError.HE_DOWNLOAD_FILES;
import static com.landedor.httpupdater.HttpUpdaterError.HE_JSON_PARSE;
import static com.landedor.httpupdater.HttpUpdaterError.HE_NET_IO_FAILED;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_COMPARE_META;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_DOWNLOAD_BEAGIN;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_DOWNLOAD_HASHMETA;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_DOWNLOAD_PROCESS;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_REPAIR_BEAGIN;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_REPAIR_PROCESS;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_UNZIP_LOCAL_DATA;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_UPDATE_BEGIN;
import static com.landedor.httpupdater.HttpUpdaterProgress.HP_UPDATE_FILES;
import static com.landedor.httpupdater.HttpUpdaterUtils.buildMetaItems;
import static com.landedor.httpupdater.HttpUpdaterUtils.getLocalFilesMeta;
import static com.landedor.httpupdater.HttpUpdaterUtils.httpDownLoad;
import static com.landedor.httpupdater.HttpUpdaterUtils.httpGetString;
import static com.landedor.httpupdater.HttpUpdaterUtils.moveFile;
import static com.landedor.httpupdater.HttpUpdaterUtils.readFileHash;
import static com.landedor.httpupdater.HttpUpdaterUtils.readStringFromFile;
import static com.landedor.httpupdater.HttpUpdaterUtils.removeDirectoryFiles;
import static com.landedor.httpupdater.HttpUpdaterUtils.saveMetaItemsToFile;
import static com.landedor.httpupdater.HttpUpdaterUtils.saveStringToFile;

public final class HttpUpdater{

  /**
   * Both names are used as paths under the remote root URL and as file names in the save
   * directory.
   */
  static final String hashmeta_filename = ".dir.hash.meta";
  static final String filesmeta_filename = ".dir.files.meta";

  /**
   * Posting through this handler runs every listener callback on the main thread, whichever thread
   * calls runOnUiThread.
   */
  private final Handler msghandle = new Handler(Looper.getMainLooper());
  /**
   * Passed to the download and hash helpers, so files in the cache and save directories are
   * written and read with the same key.
   */
  private final StreamWrap streamwrap;
  private HttpUpdaterNotify notify;
  private URL rooturl;
  private File savepath,cachepath;
  /**
   * The worker waits on this monitor after it finds a new online hash. waitqueryworknow is set by
   * the worker and cleared by networkContinue.
   */
  private final Object queryworknowmutex = new Object();
  private boolean waitqueryworknow = false;
  /**
   * Volatile so a terminate() call from another thread becomes visible to the worker's unlocked
   * checks.
   */
  private volatile boolean terminatenow=false;
  /**
   * Set only after files have been moved into place. A non-null value is the signal to wipe the
   * cache at the end of a run.
   */
  private Map<String,String> currentitems = null;
  private final String datahash;

  /**
   * The key is derived once here, which may create the password file under path. Each wrap call
   * then gets a fresh cipher from it.
   */
  public HttpUpdater(File path,String dataHash) throws Exception {
    this.datahash = dataHash;
    CipherMethod cipherMethod = CipherMethod.create(path,dataHash);
    streamwrap = new StreamWrap() {
      @Override
      public OutputStream wrap(OutputStream stream) {
        return new CipherOutputStream(stream,cipherMethod.getCipher(true));
      }

      @Override
      public InputStream wrap(InputStream stream) {
        return new CipherInputStream(stream,cipherMethod.getCipher(false));
      }
    };
  }

  /**
   * The bundled resource is decrypted with a key taken straight from SHA-256 of dataHash, without
   * the stored password. Any install can read it, while the files it unpacks are re-encrypted with
   * this install's key.
   */
  private static InputStream createInputStream(int resid,String dataHash) throws Exception {
    InputStream stream = LandedorApplication.getInstance().getResources().openRawResource(resid);
    Cipher cipher = Cipher.getInstance(CipherMethodImpl.CIPHER_ALGORITHM);
    cipher.init(Cipher.DECRYPT_MODE,createSecretKeySpec(dataHash));
    return new CipherInputStream(stream,cipher);
  }

  private static SecretKeySpec createSecretKeySpec(String s)
  {
    final byte[] keyBytes;
    try{

      // The SHA-256 digest is 32 bytes, which gives an AES-256 key.
      keyBytes  = MessageDigest.getInstance("SHA-256")
                       .digest(s.getBytes(StandardCharsets.UTF_8));

    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(s,e);
    }
    return new SecretKeySpec(keyBytes, "AES");
  }

  public void tryUpdate(int rawzipdataid,
                        String rooturl,
                        File savepath,
                        File cachepath,
                        HttpUpdaterNotify notify) throws IOException {
    // A malformed URL or failed canonicalisation throws here, in the caller's thread, before any
    // worker starts.
    this.rooturl = new URL(rooturl);
    // Paths are canonicalised so that isInside compares them against already-resolved bases.
    this.savepath = savepath.getCanonicalFile();
    this.cachepath = cachepath.getCanonicalFile();
    this.notify = notify;

    // A rawzipdataid of zero or less skips the bundled seed data.
    Thread thread = new Thread(()->runUpdate(rawzipdataid,datahash));
    thread.setName("http update");
    thread.start();
  }

  public void networkContinue(){
    synchronized (queryworknowmutex) {
        // If the worker has not started waiting yet, clearing the flag makes it skip the wait
        // entirely.
        if (waitqueryworknow) {
          waitqueryworknow = false;
          queryworknowmutex.notifyAll();
        }
    }  // synchronized
  }

  private void runOnUiThread(Runnable r){
    msghandle.post(r);
  }

  /**
   * Resolves base/name canonically and requires the result to be strictly below base. For example,
   * with base /d/s, the name "a/../../x" resolves to /d/x and is rejected. The names "" and "."
   * resolve to base itself and are also rejected.
   */
  private static boolean isInside(File base, String name) {
    try {
      final java.nio.file.Path p = new File(base, name).getCanonicalFile().toPath();
      return p.startsWith(base.toPath()) && !p.equals(base.toPath());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Each name must fit under both directories, because every file lands in the cache first and is
   * then moved to the save directory. An empty map passes.
   */
  private boolean namesInsideBase(Map<String,String> items) {
    for (String k : items.keySet()) {
      if (!isInside(savepath, k) || !isInside(cachepath, k)) return false;
    }
    return true;
  }

  /**
   * Reads the whole file through the decrypting stream into memory, then overwrites it with the
   * plain bytes. Returns false and logs if any step throws.
   */
  private boolean unwrapCipherSaveFile(File saveFile,byte[] buffer) {

    try{
      // read
      try (final InputStream input = streamwrap.wrap(new FileInputStream(saveFile))) {
        try(ByteArrayOutputStream byteout = new ByteArrayOutputStream()) {
          while (true) {
            final int rlen = input.read(buffer);
            if (-1 == rlen) break;
            byteout.write(buffer, 0, rlen);
          }
          // Rebinds only the local parameter; the caller's scratch array is left unchanged.
          buffer = byteout.toByteArray();
        }
      }

      // write
      try (FileOutputStream output = new FileOutputStream(saveFile))
      {
        output.write(buffer);
      }
      return true;

    } catch(Exception e){
        Log.w("httpupdate",
                "unzipLocalData "+saveFile,e);
    }
    return false;
  }
  /**
   * Unpacks the bundled encrypted zip into the save directory and re-encrypts each entry with this
   * install's key. An entry whose name escapes savepath aborts the remaining extraction, and
   * entries already written stay on disk.
   */
  private void unzipLocalData(int rawzipdataid,String dataHash)
  {
    byte[] buffer = new byte[16384];
    final ZipInputStream input;
    try{
      input = new ZipInputStream(
              createInputStream(rawzipdataid,dataHash),
              StandardCharsets.UTF_8);
    } catch(Exception e){
        Log.w("httpupdate",
              "unzipLocalData",e);
        return;
    }

    try (ZipInputStream zipInput = input)
    {
      while(true)
      {
        // check if more entry
        final ZipEntry zipEntry = zipInput.getNextEntry();
        if(null==zipEntry) break;

        // Checked before the directory test, so directory entries are validated too.
        if (!isInside(savepath, zipEntry.getName())) {
          throw new IOException("zip entry outside " + savepath + ": " + zipEntry.getName());
        }
        if (zipEntry.isDirectory()) continue;
        final File saveFile = new File(savepath, zipEntry.getName());
        // A zip does not have to list directory entries before the files inside them, so parent
        // folders are created here.
        saveFile.getParentFile().mkdirs();

        // read returns -1 at the end of the current entry, not of the archive. Closing the wrapper
        // flushes the final padded block.
        try (final OutputStream out =
                       streamwrap.wrap(new FileOutputStream(saveFile))) {
          while (true) {
            final int rlen = zipInput.read(buffer);
            if (-1 == rlen) break;
            out.write(buffer, 0, rlen);
          }
        }

        Log.i("httpupdate",
                "unzipLocalData to " + saveFile);
      } // while loop
    } catch(Exception e){
        Log.w("httpupdate",
              "unzipLocalData",e);
        return;
    }
    /*
      need save fiels.meta!
    */
    final File fm = new File(savepath,filesmeta_filename),
            hm = new File(savepath,hashmeta_filename);
    // The two meta files are kept as plain text, unlike the other files. The hash meta is
    // converted only if the files meta conversion succeeded.
    if(unwrapCipherSaveFile(fm,buffer)) {
      unwrapCipherSaveFile(hm, buffer);
    }

  }

  private void runUpdate(int rawzipdataid,String dataHash)
  {
    Log.w("httpupdate","thread begin");
    runOnUiThread(notify::onBegin);
    savepath.mkdirs();
    cachepath.mkdirs();

    String localhash = "";
	{
      final File localhashfile = new File(savepath, hashmeta_filename);

      // With seed data, extraction happens only while no local hash exists yet, usually the first
      // run. The hash is read again afterwards because extraction may have created it.
      if (rawzipdataid > 0) {
        localhash = readStringFromFile(localhashfile);
        if (localhash.isEmpty()) {
          runOnUiThread(()->notify.onProgress(HP_UNZIP_LOCAL_DATA, 0, ""));
          unzipLocalData(rawzipdataid,dataHash);
          localhash = readStringFromFile(localhashfile);
        }
        // readLocalData to default data path
      } else {
        localhash = readStringFromFile(localhashfile);
      }
    }

    final String fLocalHash = localhash;
    runOnUiThread(()->notify.onProgress(HP_DOWNLOAD_HASHMETA, 0, fLocalHash));
    final String onlinehash = httpGetString(rooturl + "/" + hashmeta_filename);
    // An empty response is treated as a network failure, not as a hash value.
    if(onlinehash.isEmpty()){
      runOnUiThread(()->notify.onError(HE_NET_IO_FAILED,hashmeta_filename));
    } else if (!onlinehash.equalsIgnoreCase(localhash)) {

      // The flag is set before onQueryNetwork is posted, so a networkContinue call made from that
      // callback cannot be missed.
      waitqueryworknow = true;
      runOnUiThread(()->notify.onQueryNetwork());

      synchronized (queryworknowmutex){
        // Re-checked under the lock, because networkContinue may already have cleared it, in which
        // case there is nothing to wait for.
        if(waitqueryworknow){
          try {
            queryworknowmutex.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      } // synchronized

      if(loadFilesHashMeta())
      {
        // done --> save new  hash
        saveStringToFile(new File(savepath,hashmeta_filename),onlinehash);
        runOnUiThread(()->notify.onUpdateDone(DoneStatus.Updated));
      }
    } else {
      runOnUiThread(()->notify.onUpdateDone(DoneStatus.NeedLess));
    }
    // After a failure the cache is kept, along with the table of verified downloads saved beside
    // it, so the next run can reuse those files.
    if(currentitems!=null) clearupCaches();
    runOnUiThread(notify::onCleanup);
    Log.w("httpupdate","thread end");
  }

  /**
   * Termination is checked before any network request. An empty parsed table or any name outside
   * the directories is reported as HE_JSON_PARSE, with the raw text attached.
   */
  private boolean loadFilesHashMeta(){
    if(terminatenow){
      runOnUiThread(()->notify.onTerminate());
      return false;
    }

    final String meta_text =
            httpGetString(rooturl + "/" + filesmeta_filename);
    if(meta_text.isEmpty()){
      runOnUiThread(()->notify.onError(HE_NET_IO_FAILED, filesmeta_filename));
      return false;
    } else {
      final Map<String,String> newitems = buildMetaItems(meta_text);
      if (newitems.isEmpty()) {
        runOnUiThread(()->notify.onError(HE_JSON_PARSE, meta_text));
      } else if (!namesInsideBase(newitems)) {
        runOnUiThread(()->notify.onError(HE_JSON_PARSE, meta_text));
      } else if(compareHashMeta(getLocalFilesMeta(savepath),newitems,getLocalFilesMeta(cachepath))) {
        // save new meta table to filesystem
        return saveStringToFile(new File(savepath,filesmeta_filename),meta_text);
      }
    }
    return false;
  }

  /**
   * Selects names that are new or whose hash differs from the saved table. For example, local
   * {a:1,b:2} and remote {a:1,b:3,c:4} select [b,c]. Local entries missing from the remote table
   * are left untouched. Downloads are all-or-nothing: if any file fails, nothing is moved.
   */
  private boolean compareHashMeta(Map<String,String> localitems,
                                  Map<String,String> newitems,
                                  Map<String,String> cacheitems){
    runOnUiThread(()->notify.onProgress(HP_COMPARE_META, 0, ""));

      List<String> differenlist = new ArrayList<>();
      for(Map.Entry<String,String> e : newitems.entrySet()){
        final String k = e.getKey(),v = e.getValue();
        final String oldv = localitems.get(k);
        if(null==oldv || !v.equalsIgnoreCase(oldv)) differenlist.add(k);
      }
      // download
      runOnUiThread(()->notify.onProgress(HP_DOWNLOAD_BEAGIN, differenlist.size(), ""));

      boolean errorflag = false;
      Map<String,String> cachedata_items = new HashMap<>();
      int index = 0;
      for(String k:differenlist) {

        // Copied into a final local so the lambda can capture the zero-based index.
        final int n = index;
        runOnUiThread(()->notify.onProgress(HP_DOWNLOAD_PROCESS, n, k));
        index ++;
        final File cachefile = new File(cachepath, k);
        final String linkhash = newitems.get(k);
        final String aCacheHash = cacheitems.get(k);
        // A cached file is reused only if its cache-table hash matches the expected hash and its
        // actual contents rehash to that same value.
        if (aCacheHash != null && aCacheHash.equalsIgnoreCase(linkhash) &&
                aCacheHash.equalsIgnoreCase(readFileHash(cachefile,streamwrap))) {
          cachedata_items.put(k,aCacheHash);
          continue;
        } else {
          // Termination is checked only before a download; cached files that are reused skip this
          // check.
          if(terminatenow){
            runOnUiThread(()->notify.onTerminate());
            return false;
          }

          cachefile.getParentFile().mkdirs();
          String url = rooturl + "/" + k;
          final String temphash = httpDownLoad(url, cachefile,streamwrap);
          // The hash httpDownLoad returns is compared with the expected one. A mismatch marks this
          // file as failed and leaves errorflag set for the whole batch.
          if (temphash.equalsIgnoreCase(linkhash)) {
            // add to cache filenames
            cachedata_items.put(k,temphash);
          } else {
            errorflag = true;
            Log.e("HttpUpdater",
                    "error : " + url + " (" + linkhash + ") saveto : " + cachefile + " (" + temphash + ")");
          }
        }
      }
      if(errorflag){
        // Records only the verified downloads, so the next run can reuse them instead of fetching
        // them again.
        saveMetaItemsToFile(new File(cachepath,filesmeta_filename),cachedata_items);
        runOnUiThread(()->notify.onError(HE_DOWNLOAD_FILES,""));
      }else {
        // cache files move to
        runOnUiThread(()->notify.onProgress(HP_UPDATE_BEGIN, differenlist.size(), ""));
        int m = 0;
        for (String k : differenlist) {
          final int n = m;
          runOnUiThread(()->notify.onProgress(HP_UPDATE_FILES, n, k));
          m++;

          File f2 = new File(savepath, k);
          File fc = new File(cachepath, k);
          f2.getParentFile().mkdirs();
          // The existing file is removed first, so the move puts the new copy in its place.
          f2.delete();
          moveFile(fc,f2);
        }
        // Marks success; runUpdate then wipes the cache.
        currentitems = newitems;
        return true;
      }
    return false;

  }

  private void clearupCaches(){
    removeDirectoryFiles(cachepath);
  }

  /**
   * repair function
   */
  public void tryRepair(String rooturl,
                        File savepath,
                        File cachepath,
                        HttpUpdaterNotify notify) throws IOException{
    // Same setup as tryUpdate, but there is no seed zip and no pause for networkContinue.
    this.rooturl = new URL(rooturl);
    this.savepath = savepath.getCanonicalFile();
    this.cachepath = cachepath.getCanonicalFile();
    this.notify = notify;

    Thread thread = new Thread(this::runRepair);
    thread.setName("http update");
    thread.start();
  }

  private void runRepair(){

    Log.w("httpupdate","thread begin");
    runOnUiThread(notify::onBegin);
    savepath.mkdirs();
    cachepath.mkdirs();

    runOnUiThread(()->notify.onProgress(HP_DOWNLOAD_HASHMETA, 0, ""));
    // The online hash is not compared here; a repair always runs, and the hash is only stored
    // afterwards on success.
    final String onlinehash = httpGetString(rooturl + "/" + hashmeta_filename);
    if(onlinehash.isEmpty()){
      runOnUiThread(()->notify.onError(HE_NET_IO_FAILED,hashmeta_filename));
    } else if (repairNetFilesMeta()) {
      // done --> save new  hash
      saveStringToFile(new File(savepath,hashmeta_filename),onlinehash);
      runOnUiThread(notify::onRepairDone);
    }

    if(currentitems!=null) clearupCaches();
    runOnUiThread(notify::onCleanup);
    Log.w("httpupdate","thread end");
  }

  /**
   * Does not trust the saved table: it rehashes every listed file in the save directory. Only
   * files that do not match are fetched from the cache or the network. Files that already match
   * are never moved.
   */
  private boolean repairNetFilesMeta(){
    if(terminatenow){
      runOnUiThread(()->notify.onTerminate());
      return false;
    }

    final String plain_meta = httpGetString(rooturl + "/" + filesmeta_filename);
    if(plain_meta.isEmpty()){
      runOnUiThread(()->notify.onError(HE_NET_IO_FAILED, filesmeta_filename));
      return false;
    }
    final Map<String,String> newitems = buildMetaItems(plain_meta);
    if(newitems.isEmpty() || !namesInsideBase(newitems)){
      runOnUiThread(()->notify.onError(HE_JSON_PARSE, plain_meta));
      return false;
    }

    final Map<String,String> cacheitems = getLocalFilesMeta(cachepath);

    runOnUiThread(()->notify.onProgress(HP_REPAIR_BEAGIN, newitems.size(), ""));

    if(terminatenow){
      runOnUiThread(()->notify.onTerminate());
      return false;
    }

    boolean errorflag = false;
    Map<String,String> cachedata_items = new HashMap<>();
    int index = 0;
    for(Map.Entry<String,String> e : newitems.entrySet()){
      final String k = e.getKey(),v = e.getValue();

      final int n = index;
      runOnUiThread(()->notify.onProgress(HP_REPAIR_PROCESS, n, k));
      index += 1;

      // Hashes the actual contents of the saved file and compares them with the remote table
      // entry.
      final String vh = readFileHash(new File(savepath,k),streamwrap);
      if(!v.equalsIgnoreCase(vh)){
        // here is a not match 'URI'
        if(terminatenow){
          runOnUiThread(()->notify.onTerminate());
          return false;
        }
        final File cachefile = new File(cachepath, k);

        final String aCacheHash = cacheitems.get(k);
        // The cached copy is reused only if both its table entry and its rehashed contents equal
        // the expected hash.
        if (v.equalsIgnoreCase(aCacheHash) &&
                v.equalsIgnoreCase(readFileHash(cachefile,streamwrap))) {
          cachedata_items.put(k,v);
        } else {

          String url = rooturl + "/" + k;
          final String temphash = httpDownLoad(url, cachefile,streamwrap);
          if (v.equalsIgnoreCase(temphash)) {
            // add to cache filenames
            cachedata_items.put(k,v);
          } else {
            errorflag = true;
            Log.e("HttpUpdater",
                    "error : " + url + " (" + v + ") saveto : " + cachefile + " (" + temphash + ")");
          }

        }
      }

    } //for

    if(errorflag){
      // Saves the verified subset so the next repair can reuse it from the cache.
      saveMetaItemsToFile(new File(cachepath,filesmeta_filename),cachedata_items);
      runOnUiThread(()->notify.onError(HE_DOWNLOAD_FILES,""));
    } else {
      // The count covers only the repaired files, not every listed file.
      runOnUiThread(()->notify.onProgress(HP_UPDATE_BEGIN, cachedata_items.size(), ""));

      int m = 0;
      for(Map.Entry<String,String> e : cachedata_items.entrySet()){
        final String k = e.getKey();
        final int n = m;
        runOnUiThread(()->notify.onProgress(HP_UPDATE_FILES, n, k));
        m++;

        File f2 = new File(savepath,k);
        File fc = new File(cachepath,k);
        f2.delete();
        f2.getParentFile().mkdirs();
        moveFile(fc,f2);
      }

      // move filestable
      if(saveStringToFile(new File(savepath,filesmeta_filename),plain_meta)){
        currentitems = newitems;
        return true;
      }
    }
    return false;
  }

  /**
   * Only sets the flag; the worker reacts at its next check, and a download already running
   * finishes first.
   */
  public void terminate(){
    this.terminatenow = true;
  }

}
