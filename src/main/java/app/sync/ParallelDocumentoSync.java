/*
 * Downloads order documents page by page on two pool threads and writes them to SQLite on the
 * transaction's looper thread. perform hands offsets, in steps of 100, to PageFetcher objects
 * taken from a two-slot queue. Each fetcher posts a non-empty page to a DocumentoBatchWriter
 * through the handler, and an empty page or a failed request stops the loop. The fetcher and
 * writer queues act as permits, so at most two requests and two writers are in use at once.
 * result, error, processedCount, running and exhausted are shared by perform, the fetchers and the
 * writers.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ParallelDocumentoSync implements DbTransaction.DbOperation
{
    final Result result;

    final HashMap params;
    final ArrayBlockingQueue<PageFetcher> fetchers;
    final ArrayBlockingQueue<DocumentoBatchWriter> writers;
    /**
     * Cleared by any failure in a fetcher or writer, and perform stops issuing new fetches once it
     * is false.
     */
    final AtomicBoolean running;
    /**
     * Set when a fetcher receives an empty page, which marks the end of the data.
     */
    final AtomicBoolean exhausted;
    final int poolSize = 2;
    final int pageSize = 100;

    SQLiteDatabase database;
    Handler handler = null;
    int processedCount = 0;
    /**
     * Holds an exception caught by a fetcher or a writer; perform rethrows it only after all work
     * has drained.
     */
    Exception error = null;

    ParallelDocumentoSync(HashMap params) {
        result = new Result();
        this.params = params;
        fetchers = new ArrayBlockingQueue<>(poolSize);
        writers = new ArrayBlockingQueue<>(poolSize);
        running = new AtomicBoolean(true);
        exhausted = new AtomicBoolean(false);
    }

    @Override
    public Result perform(DbTransaction transaction, SQLiteDatabase database) {
        try {
            int offset = 0;
            this.database = database;
            // Writers are posted to this handler, so every database write runs on the
            // transaction's looper thread.
            this.handler = new Handler(transaction.getLooper());

            ExecutorService pool = Executors.newFixedThreadPool(poolSize);
            for (int i = 0; i < poolSize; i++) {
                fetchers.add(new PageFetcher());
                writers.add(new DocumentoBatchWriter());
            }

            // main loop - controls the fetchers, while the runnables controls the writers
            while (running.get() && !exhausted.get()) {
                // Blocks until a fetcher is free, which limits in-flight requests to poolSize.
                // Offsets advance 0, 100, 200 and so on regardless of completion order, so the
                // pages at 0 and 100 are requested together.
                PageFetcher fetcher = fetchers.take();
                fetcher.setOffset(offset);
                pool.execute(fetcher);
                offset += pageSize;
            }
            pool.shutdown();
            // Waits for every fetch already started.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // Takes every writer back, so each page posted to the handler has been written.
            for (int i = 0; i < poolSize; i++)
                writers.take();

            // A stored error surfaces only here, after the pool has stopped and every writer has
            // been taken back, and it is rethrown unchecked.
            if (error != null)
                throw error;

            // count is the total number of records across all pages handed to writers.
            result.extras.put("count", processedCount);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
        return result;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    class PageFetcher implements Runnable
    {
        int offset;

        void setOffset(int n) {
            offset = n;
        }

        @Override
        public void run() {
            try {
                // A null page means the request failed: the result is marked failed and running is
                // cleared while the result lock is held.
                JsonArray page = WebService.requestLongArray("getDocumentosPedidos", pageSize, offset, params);
                synchronized (result) {
                    if (page == null) {
                        result.fail("Erro ao sincronizar documentos do pedido!");
                        running.set(false);
                    }
                }
                // The fetcher returns itself before waiting for a writer, so perform can start the
                // next request while this page waits to be written.
                fetchers.add(PageFetcher.this);
                if (running.get()) {
                    if (page.length() > 0) {
                        // Blocks while both writers are busy or queued, which limits pending pages
                        // to poolSize.
                        DocumentoBatchWriter writer = writers.take();
                        writer.setPage(page);
                        handler.post(writer);
                    }
                    else exhausted.set(true);
                }
            }
            catch (Exception e) {
                running.set(false);
                error = e;
            }
        }
    }

    /**
     * Writes one page per run on the handler thread. It returns itself to the writers queue in
     * finally, even after an exception, so perform's final drain can finish.
     */
    class DocumentoBatchWriter implements Runnable
    {
        JsonArray page;
        ContentValues values = new ContentValues();

        DocumentoBatchWriter() {}

        void setPage(JsonArray page) {
            this.page = page;
        }

        @Override
        public void run() {
            try {
                JsonObject record;
                // this is a place where thread safety is very important
                // the whole block must be able to be executed by only one thread at the same time
                processedCount += page.length();
                for (int i = 0; i < page.length(); i++) {
                    record = page.getObject(i);
                    // Each record also writes status_inf_doc to its order by id_contrato, so when
                    // a contract has several records, the last one written wins.
                    String statusInfDoc = record.optString("status_inf_doc");
                    int idContrato = record.optInt("id_contrato");


                    values.clear();
                    values.put("id_pedido_docs", record.optInt("id_pedido_docs"));
                    values.put("nome", record.optString("nm_documento"));
                    values.put("nome_arquivo", record.optString("nome_arquivo"));
                    values.put("id_contrato", record.optInt("id_contrato"));
                    values.put("status", record.optString("status"));
                    values.put("comentario", record.optString("comentarios"));
                    values.put("hash", record.optString("hash"));
                    values.put("ordem", record.optString("ordem"));

                    database.insertWithOnConflict("tb_pedido_docs",
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);

                    values.clear();
                    values.put("status_inf_doc", statusInfDoc);
                    database.update("tb_pedido", values,
                            "id_contrato = ?", new String[]{String.valueOf(idContrato)});
                }
            }
            catch (Exception e) {
                running.set(false);
                error = e;
            }
            finally {
                writers.add(this);
            }
        }
    }
}
