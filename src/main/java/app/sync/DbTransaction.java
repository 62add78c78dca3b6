/*
 * Wraps a sync step in one SQLite transaction tied to a server endpoint label. execute begins the
 * transaction and hands the DbOperation the open database and this object, whose fetch methods
 * page through the endpoint. It commits and saves the sync date only when the returned Result is
 * successful. The handler-thread variants begin and end the transaction on a dedicated
 * HandlerThread, and the caller blocks on a semaphore until each of those steps has run there.
 */
package app.sync;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import db.AppDatabase;
import json.JsonArray;
import app.util.BinarySemaphore;

import java.util.Map;

public class DbTransaction {
    private static final String TAG = "c";
    /**
     * Extra form fields sent with every page request; may be null.
     */
    private Map<String, Object> params;
    private HandlerThread thread;
    private String label;
    /**
     * Appended to label to form the preference key under which the sync date is saved.
     */
    private String suffix;
    private int offset;

    public DbTransaction(String label) {
        this(label, null);
    }

    public DbTransaction(String label, Map<String, Object> params) {
        this.label = label;
        offset = 0;
        this.params = params;
        suffix = "";
        // Created for every instance but started only by the handler-thread paths; a thread can be
        // started only once, so one instance can go through those paths only once.
        thread = new HandlerThread("Database Thread Handler");
    }

    public static Result run(DbTransaction transaction, DbOperation op) {
        return execute(transaction, op, false);
    }

    private static Result execute(final DbTransaction transaction, DbOperation op, boolean useHandlerThread) {
        Result result = new Result();
        SQLiteDatabase db = AppDatabase.getDatabase();
        BinarySemaphore sem = null;
        Handler mHandler = null;
        // On the handler thread, begin and end of the transaction run there and the caller waits on the semaphore
        if (useHandlerThread) {
            transaction.thread.start();
            mHandler = new Handler(transaction.thread.getLooper());

            sem = new BinarySemaphore(false);
            final BinarySemaphore finalSem = sem;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    db.beginTransaction();
                    finalSem.release();
                }
            });
            sem.acquire();
        } else {
            db.beginTransaction();
        }

        try {
            try {
                result = op.perform(transaction, db);
            } catch (Exception e) {
                Log.e(TAG, "ERRO: " + transaction.label, e);
                String msg;
                // A constraint violation wipes every saved sync date, so no label has a saved date
                // at the next sync, and the message asks the user to sync again.
                if (e instanceof SQLiteConstraintException) {
                    WebService.clearSyncDates();
                    msg = "ERRO: " + transaction.label + "\nPor favor, sincronize novamente.";
                } else {
                    msg = "ERRO: " + transaction.label + "\n" + e.getMessage();
                }
                // Exceptions from perform never escape; they become a failed Result, which the
                // finally block then rolls back.
                result.fail(msg);
            }
        } finally {
            BinarySemaphore finalSem;
            // The sync date is saved before the commit, and saveSyncDate makes a getDataHora
            // request while the transaction is still open.
            boolean b = result.isSuccess();
            if (b) {
                WebService.saveSyncDate(transaction.label, transaction.suffix);
            }

            // Without setTransactionSuccessful, endTransaction rolls back every change that
            // perform made.
            if (!useHandlerThread) {
                if (b) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            } else {
                finalSem = sem;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (b) {
                            db.setTransactionSuccessful();
                        }
                        db.endTransaction();
                        finalSem.release();
                    }
                });
                sem.acquire();
                transaction.thread.quit();
            }
        }
        return result;
    }

    public static Result runNamed(String label, DbOperation op) {
        DbTransaction transaction = new DbTransaction(label);
        return execute(transaction, op, false);
    }

    static Result runOnThread(DbTransaction transaction, DbOperation op) {
        return execute(transaction, op, true);
    }

    static Result runNamedOnThread(String label, DbOperation op) {
        DbTransaction transaction = new DbTransaction(label);
        return execute(transaction, op, true);
    }

    /**
     * Looper of the thread that begins the transaction in the handler-thread variants; it is null
     * unless that thread has been started and is still alive.
     */
    Looper getLooper() {
        return thread.getLooper();
    }

    public JsonArray fetchArray() {
        return fetchArrayPage(WebService.defaultLimit);
    }

    /**
     * offset grows by limit on every call, even when the response is null; with limit 500,
     * successive calls request offsets 0, 500 and 1000.
     */
    public JsonArray fetchArrayPage(int limit) {
        JsonArray response = WebService.requestArray(label, limit, offset, params);
        offset += limit;
        return response;
    }

    void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public interface DbOperation {
        Result perform(DbTransaction transaction, SQLiteDatabase db);
    }
}
