/*
 * Builds the AES key that encrypts the updater's files on disk and creates fresh ciphers from it.
 * The key depends on a random password stored once per directory and on a caller-supplied hash.
 * The same directory and hash therefore give the same key on each run.
 */
package com.landedor.httpupdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CipherMethodImpl implements CipherMethod {
  static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
  private static final String KEY_ALGORITHM = "AES";
  private final SecretKeySpec key;

  CipherMethodImpl(SecretKeySpec key) {
    this.key = key;
  }

  public Cipher getCipher(boolean encrypt) {
    try {
      final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
      // Each call returns a newly initialised Cipher, so every wrapped stream gets its own cipher
      // state.
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
      return cipher;
    } catch (Exception e) {
      // Checked crypto exceptions are rethrown unchecked, so the interface method needs no throws
      // clause.
      throw new RuntimeException(e);
    }
  }

  static SecretKeySpec buildSecretKey(File path,String dataHash) throws Exception {

    final File pwdfile = new File(path,"saved.password.txt");
    byte[] passworddata;
    // On first use, a random UUID string becomes the stored password; later calls read it back,
    // which keeps the key stable across runs.
    if(!pwdfile.isFile()){
      passworddata = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
      try(OutputStream stream = new FileOutputStream(pwdfile))
      {
        stream.write(passworddata);
      }
    } else {
      try(InputStream stream = new FileInputStream(pwdfile)){
        byte[] buf = new byte[stream.available()];
        final int size = stream.read(buf);
        // Trims the buffer to the number of bytes the single read actually returned.
        passworddata = Arrays.copyOf(buf,size);
      }
    }

    MessageDigest digest = MessageDigest.getInstance("SHA256");
    digest.update(dataHash.getBytes(StandardCharsets.UTF_8));
    // The SHA-256 digest of dataHash is 32 bytes and is used as the HMAC key. The HMAC-SHA256 of
    // the password is also 32 bytes, so the result is a 256-bit AES key.
    final SecretKeySpec key = new SecretKeySpec(digest.digest(), "HmacSHA256");
    Mac mac = Mac.getInstance(key.getAlgorithm());
    mac.init(key);
    return new SecretKeySpec(mac.doFinal(passworddata), KEY_ALGORITHM);
  }
}
