/*
 * Wraps every cursor the database creates so that open cursors are tracked, and long-lived ones
 * are reported and then closed. Each TrackedCursor registers itself under its hashCode when built
 * and removes itself on close. A timer task runs every five minutes and reads the same map under
 * its lock. Cursors open for more than five minutes have their creation stack logged once per
 * distinct trace; after fifteen minutes they are closed.
 */
package db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

class LeakTrackingCursorFactory implements SQLiteDatabase.CursorFactory {

  private static final String TAG = LeakTrackingCursorFactory.class.getSimpleName();

  private final int warnThreshold = 300; // 5min
  private final int closeThreshold = 900; // 15min

  private final SparseArray<CursorRecord> openCursors = new SparseArray<CursorRecord>();

  LeakTrackingCursorFactory() {
    Timer timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        try {
          synchronized (openCursors) {
            if (openCursors.size() > 0) {
              Log.e(TAG, "Cursor open: " + openCursors.size());
              // Keys are collected first and removed after the loop, because removing while
              // walking by index would shift the entries.
              List<Integer> closeIndex = new ArrayList<Integer>();
              HashSet<String> alreadyPrinted = new HashSet<String>();
              for (int i = 0; i < openCursors.size(); i++) {
                CursorRecord r = openCursors.valueAt(i);
                long age = System.currentTimeMillis() - r.createdAt;
                if (age > warnThreshold * 1000) {
                  // A stack that joins to the same string is logged only once per run.
                  if (alreadyPrinted.add(StringUtils.join(r.creationTrace.getStackTrace()))) {
                    Log.e(TAG, "", r.creationTrace);
                  }
                  if (age > closeThreshold * 1000) {
                    closeIndex.add(openCursors.keyAt(i));
                  }
                }
              }
              if (closeIndex.size() > 0) {
                Log.e(TAG, "Closing " + closeIndex.size() + " leaked cursors");
                for (Integer hash : closeIndex) {
                  // Closing the TrackedCursor already removes its entry under the same reentrant
                  // lock, so the following remove finds nothing.
                  openCursors.get(hash).cursor.close();
                  openCursors.remove(hash);
                }
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }, 5 * 60 * 1000, 5 * 60 * 1000);
  }

  @Override
  public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
    return new TrackedCursor(new SQLiteCursor(masterQuery, editTable, query));
  }

  private class CursorRecord {
    /**
     * The time and stack are captured when the cursor is created, so the logged trace shows the
     * code that opened it.
     */
    long createdAt = System.currentTimeMillis();
    Throwable creationTrace = new Throwable("Possible cursor leak");
    TrackedCursor cursor;

    CursorRecord(TrackedCursor c) {
      this.cursor = c;
    }
  }

  private class TrackedCursor extends CursorWrapper {

    TrackedCursor(Cursor cursor) {
      super(cursor);
      synchronized (openCursors) {
        openCursors.put(this.hashCode(), new CursorRecord(this));
      }
    }

    @Override
    public void close() {
      synchronized (openCursors) {
        super.close();
        openCursors.remove(this.hashCode());
      }
    }

  }

}
