/*
 * Timer task that re-runs DbConnection.initPools and then CacheKit.init after the delay it was
 * scheduled with.
 */
package app.core;

import com.velsavan.kit.CacheKit;

import java.util.TimerTask;

final class DbConnectionInitTask extends TimerTask {
  private DbConnection owner;

  DbConnectionInitTask(final DbConnection db) {
    this.owner = db;
  }

  @Override
  public final void run() {
    DbConnection.initPools();
    CacheKit.init();
  }
}
