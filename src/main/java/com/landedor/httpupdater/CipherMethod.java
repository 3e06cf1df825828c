/*
 * Hands out AES ciphers built from one key, which can be derived from a directory and a data hash.
 */
package com.landedor.httpupdater;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public interface CipherMethod {
  public Cipher getCipher(boolean encrypt);

  static CipherMethod create(SecretKeySpec key) {
    return new CipherMethodImpl(key);
  }

  static CipherMethod create(File path, String dataHash) throws Exception {
    return create(buildSecretKey(path, dataHash));
  }

  /**
   * Derives the key from a password file kept in path and from dataHash, creating that file on
   * first use.
   */
  static SecretKeySpec buildSecretKey(File path, String dataHash) throws Exception {
    return CipherMethodImpl.buildSecretKey(path,dataHash);
  }
}
