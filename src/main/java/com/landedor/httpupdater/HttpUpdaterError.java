package com.landedor.httpupdater;

/**
 * Why an update or repair stopped; shown through the update_error string with its detail.
 */
public enum HttpUpdaterError {
  HE_NET_IO_FAILED,
  HE_JSON_PARSE,
  HE_DOWNLOAD_FILES
}
