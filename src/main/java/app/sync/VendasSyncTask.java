/*
 * Downloads sales into tb_venda in pages, with up to three fetches running on a thread pool and
 * every database write posted in order to the transaction's looper through a Handler. Three
 * fetcher and three writer objects circulate through bounded queues that limit concurrent fetches
 * and pending writes; perform assigns offsets, fetchers post pages to writers, and writers return
 * themselves when done. Unlike the plan-detail task, the first page is also fetched on the pool,
 * and sales are deactivated rather than deleted.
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

class VendasSyncTask implements DbTransaction.DbOperation {
    final String dataHora;
    final boolean reserva;
    final HashMap params;
    
    SQLiteDatabase db;
    int count;
    int poolSize;
    
    ArrayBlockingQueue<VendasFetcher> fetchers;
    ArrayBlockingQueue<VendasRowWriter> writers;
    AtomicBoolean running;
    Handler handler;
    Exception error;
    Result result;
    AtomicBoolean finished;
    int pageSize;
    
    
    VendasSyncTask(String dataHora, boolean reserva, HashMap params) {
        this.dataHora = dataHora;
        this.reserva = reserva;
        this.params = params;
        
        count = 0;
        // Three is both the pool size and the capacity of each queue, so the number of objects
        // perform adds must match it, or add throws on a full queue.
        poolSize = 3;
        fetchers = new ArrayBlockingQueue<VendasFetcher>(poolSize);
        writers = new ArrayBlockingQueue<VendasRowWriter>(poolSize);
        running = new AtomicBoolean(true);
        handler = null;
        error = null;
        result = new Result();
        finished = new AtomicBoolean(false);
        pageSize = WebService.defaultLimit;
    }
    
    class VendasFetcher implements Runnable {
        int offset;
        
        void setOffset(int offset) {
            this.offset = offset;
        }
        
        @Override
        public void run() {
            JsonArray page;
            try {
                page = WebService.requestArray("getVendas", pageSize, offset, params);
                
                synchronized (result) {
                    if (page == null) {
                        result.fail("Erro ao sincronizar informações dos Planos!");
                        running.set(false);
                    }
                }
                
                // Given back before its page is handed to a writer, so perform can reuse it for
                // the next offset, and also on a null page, so a blocked perform wakes and sees
                // running false.
                fetchers.add(this);
                
                if (running.get()) {
                    // A null page has already cleared running on this thread, so length is read
                    // only for non-null pages; an empty page ends the sync.
                    if (page.length() > 0) {
                        VendasRowWriter task = writers.take();
                        task.setRows(page);
                        handler.post(task);
                    }
                    else {
                        finished.set(true);
                    }
                }
            }
            catch (Exception e) {
                running.set(false);
                VendasSyncTask.this.error = e;
            }
        }
    }
    
    class VendasRowWriter implements Runnable {
        JsonArray rows;
        ContentValues values = new ContentValues();
        
        void setRows(JsonArray rows) {
            this.rows = rows;
        }
        
        @Override
        public void run() {
            try {
                // Only the handler's thread runs writers, so count needs no lock; it includes
                // inactive rows.
                count += rows.length();
                for (int i = 0; i < rows.length(); ++i) {
                    JsonObject data = rows.getObject(i);
                    boolean active = data.getBoolean("ativo");
                    String hash = data.getString("_hash_");
                    // values is reused across rows, so it is cleared first; for an inactive row it
                    // then holds only ativo.
                    values.clear();
                    values.put("ativo", active);
                    
                    if (active) {
                        String id_plano = String.valueOf(data.getInt("id_plano"));
                        String id_produto = String.valueOf(data.getInt("id_produto"));
                        String id_taxa_plano = String.valueOf(data.getInt("id_taxa_plano"));
                        String id_tipo_venda = String.valueOf(data.getInt("id_tipo_venda"));
                        String prazo = String.valueOf(data.getInt("prazo"));
                        String valor = String.valueOf(data.getDouble("valor"));
                        String permite_reserva = data.getString("permite_reserva");
                        int id_grupo = data.getInt("id_grupo");
                        String cd_grupo = data.getString("cd_grupo");
                        String st_grupo = data.getString("st_grupo");
                        String qt_participante = String.valueOf(data.getInt("qt_participante"));
                        String taxa_adm = String.valueOf(data.getDouble("taxa_adm"));
                        String seguro_vida = String.valueOf(data.getDouble("seguro_vida"));
                        int assembleia = data.getInt("assembleia");
                        
                        values.put("id_plano", id_plano);
                        values.put("id_produto", id_produto);
                        values.put("id_taxa_plano", id_taxa_plano);
                        values.put("id_tipo_venda", id_tipo_venda);
                        values.put("prazo", prazo);
                        values.put("valor", valor);
                        values.put("permite_reserva", permite_reserva);
                        values.put("id_grupo", id_grupo);
                        values.put("cd_grupo", cd_grupo);
                        values.put("st_grupo", st_grupo);
                        // The JSON field qt_participante is stored in the participantes column.
                        values.put("participantes", qt_participante);
                        values.put("taxa_adm", taxa_adm);
                        values.put("seguro_vida", seguro_vida);
                        values.put("_hash_", hash);
                        values.put("assembleia", assembleia);
                        
                        // Numeric fields are stored as strings except id_grupo and assembleia,
                        // which stay int; a conflicting row is replaced.
                        db.insertWithOnConflict("tb_venda", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    else {
                        // Only the ativo flag changes for an inactive sale, so its other columns
                        // keep their last synced values.
                        db.update("tb_venda", values, "_hash_ = ?", new String[]{hash});
                    }
                }
            }
            catch (Exception e) {
                running.set(false);
                VendasSyncTask.this.error = e;
            }
            finally {
                writers.add(this);
            }
        }
    }
    
    @Override
    public Result perform(DbTransaction task, SQLiteDatabase db) {
        try {
            this.db = db;
            // Runnables posted here run one by one on the transaction's looper thread, in posting
            // order.
            handler = new Handler(task.getLooper());
        
            if (dataHora == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a full sync every active sale in this set is marked inactive first;
                        // pages then reinsert the active ones, so sales the server no longer
                        // returns stay inactive.
                        db.execSQL("UPDATE tb_venda SET ativo = 0 WHERE ativo AND permite_reserva = ?", new String[]{
                            reserva ? "S" : "N"
                        });
                    }
                });
            }
            
            ExecutorService pool = Executors.newFixedThreadPool(poolSize);
            
            for (int i = 0; i < poolSize; ++i) {
                fetchers.add(new VendasFetcher());
                writers.add(new VendasRowWriter());
            }
            
            // Offsets step by the page size from 0: with a limit of 100 the first three fetchers
            // get 0, 100 and 200 at once.
            int offset = 0;
            // Ends once some fetcher finds an empty page or fails; fetchers already started keep
            // running until awaitTermination.
            while (running.get() && !finished.get()) {
                VendasFetcher fetcher = fetchers.take();
                
                fetcher.setOffset(offset);
                pool.execute(fetcher);
                offset += pageSize;
            }
            
            pool.shutdown();
            
            // Waits for all fetches, then takes every writer back, so each page posted to the
            // handler has been written.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            for (int i = 0; i < poolSize; ++i)
                writers.take();
            
            // A recorded failure is rethrown only after all fetches and writes are done; a null
            // page instead leaves a failed result with no error.
            if (error != null) {
                throw error;
            }
            
            // count covers every row received, active or not.
            result.extras.put("count", count);
            
            return result;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is inferred as RuntimeException where this is called, the cast is unchecked
        // and the throwable leaves unchanged.
        throw (T) thrown;
    }
    
}
