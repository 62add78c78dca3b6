/*
 * Downloads installment values into tb_venda_valor_parcela in pages, fetching up to three pages at
 * once on a thread pool while every database write runs in order on the transaction's looper
 * through a Handler. Three fetcher and three writer objects circulate through bounded queues that
 * act as permits: perform hands offsets to free fetchers, each fetcher posts its page to a free
 * writer, and each writer returns itself when done. An empty page ends the loop, a null page or an
 * exception stops it, and perform waits for all fetches and writes before reporting the row count
 * or rethrowing the error.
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

class DetalhePlanoSyncTask implements DbTransaction.DbOperation {
    final String dataHora;
    final boolean reserva;
    final HashMap params;
    
    SQLiteDatabase db;
    int count;
    int poolSize;
    
    /**
     * Each queue holds the idle objects of its kind; take blocks until one is returned, so at most
     * three fetches and three pending page writes exist at a time.
     */
    ArrayBlockingQueue<DetalhePlanoFetcher> fetchers;
    ArrayBlockingQueue<DetalhePlanoRowWriter> writers;
    AtomicBoolean running;
    Handler handler;
    Exception error;
    Result result;
    AtomicBoolean finished;
    int pageSize;
    
    DetalhePlanoSyncTask(String dataHora, boolean reserva, HashMap params) {
        this.dataHora = dataHora;
        this.reserva = reserva;
        this.params = params;
        
        count = 0;
        poolSize = 3;
        fetchers = new ArrayBlockingQueue<DetalhePlanoFetcher>(poolSize);
        writers = new ArrayBlockingQueue<DetalhePlanoRowWriter>(poolSize);
        running = new AtomicBoolean(true);
        handler = null;
        error = null;
        result = new Result();
        finished = new AtomicBoolean(false);
        pageSize = WebService.defaultLimit;
    }
    
    class DetalhePlanoFetcher implements Runnable {
        int offset;
        
        void setOffset(int offset) {
            this.offset = offset;
        }
        
        @Override
        public void run() {
            JsonArray page;
            try {
                page = WebService.requestArray("getDetalhePlano", pageSize, offset, params);
                
                synchronized (result) {
                    if (page == null) {
                        result.fail("Erro ao sincronizar Detalhes dos Planos!");
                        running.set(false);
                    }
                }
                
                // Given back before its page is handed to a writer, so perform can start the next
                // offset, and also on a null page, so a perform blocked on take wakes and sees
                // running false.
                fetchers.add(this);
                
                if (running.get()) {
                    if (page.length() > 0) {
                        // Blocks until a writer is free, which keeps at most three fetched pages
                        // waiting to be written.
                        DetalhePlanoRowWriter task = writers.take();
                        task.setRows(page);
                        handler.post(task);
                    }
                    else {
                        // An empty page means the offset is past the last row, so no further
                        // offsets are handed out.
                        finished.set(true);
                    }
                }
            }
            catch (Exception e) {
                running.set(false);
                DetalhePlanoSyncTask.this.error = e;
            }
        }
    }
    
    class DetalhePlanoRowWriter implements Runnable {
        JsonArray rows;
        ContentValues values = new ContentValues();
        
        void setRows(JsonArray rows) {
            this.rows = rows;
        }
        
        @Override
        public void run() {
            try {
                // Writers run only on the handler's thread, so count and the database are changed
                // by one thread at a time.
                count += rows.length();
                for (int i = 0; i < rows.length(); ++i) {
                    JsonObject data = rows.getObject(i);
                    String hash = data.getString("_hash_");
                    
                    boolean active = data.getBoolean("ativo");
                    String parcela_de = String.valueOf(data.getInt("de"));
                    String parcela_ate = String.valueOf(data.getInt("ate"));
                    String valor = String.valueOf(data.getDouble("valor"));
                    
                    if (active) {
                        values.clear();
                        values.put("_hash_", hash);
                        values.put("parcela_de", parcela_de);
                        values.put("parcela_ate", parcela_ate);
                        values.put("valor", valor);
                        
                        // Active ranges are inserted with conflict replace, so a row that clashes
                        // on a unique key is overwritten; inactive ranges are deleted by hash and
                        // installment bounds.
                        db.insertWithOnConflict("tb_venda_valor_parcela", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    else {
                        db.delete(
                            "tb_venda_valor_parcela",
                            "_hash_ = ? AND parcela_de = ? AND parcela_ate = ?",
                            new String[]{hash, parcela_de, parcela_ate}
                        );
                    }
                }
            }
            catch (Exception e) {
                running.set(false);
                DetalhePlanoSyncTask.this.error = e;
            }
            finally {
                // Given back in finally, even after an error, so the final takes in perform do not
                // block forever.
                writers.add(this);
            }
        }
    }
    
    @Override
    public Result perform(DbTransaction task, SQLiteDatabase db) {
        try {
            this.db = db;
            // Every Runnable posted here runs on the transaction's looper thread in posting order.
            handler = new Handler(task.getLooper());
        
            // On a full sync the delete is posted first, so it runs before any page is written.
            if (dataHora == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        db.execSQL("DELETE FROM tb_venda_valor_parcela WHERE _hash_ IN (SELECT _hash_ FROM tb_venda WHERE permite_reserva = ?)", new String[]{
                            reserva ? "S" : "N"
                        });
                    }
                });
            }
            
            ExecutorService pool = Executors.newFixedThreadPool(poolSize);
            
            for (int i = 0; i < poolSize; ++i) {
                fetchers.add(new DetalhePlanoFetcher());
                writers.add(new DetalhePlanoRowWriter());
            }
            
            // The first page is fetched on this thread before the pool takes over.
            DetalhePlanoFetcher firstFetcher = fetchers.take();
            // Runs at offset 0; an empty first page sets finished and a null one clears running,
            // so the loop below may never start.
            firstFetcher.run();
        
            // Later offsets step by the page size: with a limit of 100 the pool requests 100, 200,
            // 300 and so on until a page is empty or a fetch fails.
            int offset = pageSize;
            while (running.get() && !finished.get()) {
                DetalhePlanoFetcher fetcher = fetchers.take();
                
                fetcher.setOffset(offset);
                pool.execute(fetcher);
                offset += pageSize;
            }
            
            pool.shutdown();
            
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            // Takes every writer back, so each page posted to the handler has been written.
            for (int i = 0; i < poolSize; ++i)
                writers.take();
            
            // A stored error is thrown only after all fetches and writes have settled; a null page
            // instead leaves a failed result with no error.
            if (error != null) {
                throw error;
            }
            
            // count is the number of rows received, active and inactive alike.
            result.extras.put("count", count);
            
            return result;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the inferred RuntimeException is never checked, so the original throwable
        // reaches the caller unchanged.
        throw (T) thrown;
    }
    
}
