/*
 * Listener for the updater worker's events, all posted on the main thread: start, progress, the
 * network query, errors or termination, completion and final cleanup.
 */
package com.landedor.httpupdater;

public interface HttpUpdaterNotify {
  enum DoneStatus{ Updated,Repaire,NeedLess };
  public void onBegin();
  public void onError(HttpUpdaterError errid,String desc);
  public void onTerminate();
  public void onProgress(HttpUpdaterProgress pid, int current, String info);
  public void onUpdateDone(DoneStatus s);
  public void onRepairDone();
  public void onQueryNetwork();
  public void onCleanup();

}
