/*
 * Downloads the city list page by page on a fixed pool of threads and upserts each page into
 * tb_cidade on the looper of the transaction handle. Two bounded queues act as pools of reusable
 * fetchers and writers: perform gives a free fetcher the next offset, and the fetcher requests
 * that page, frees itself, then borrows a writer and posts it to the handler. The flags running
 * and finished stop the dispatch loop on a failure or an empty page. A worker's exception is kept
 * in error, and perform rethrows it.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import json.JsonArray;
import json.JsonObject;
import lombok.SneakyThrows;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class CidadeSyncJob implements DbTransaction.DbOperation {
	int pageSize = WebService.defaultLimit;
	int threadCount = 3;

	/**
	 * Each queue is filled with threadCount objects in perform, so take blocks once that many
	 * fetches or page writes are in flight.
	 */
	ArrayBlockingQueue<CidadeFetcher> fetchQueue = new ArrayBlockingQueue<>(threadCount);
	ArrayBlockingQueue<CidadeWriter> writeQueue = new ArrayBlockingQueue<>(threadCount);
	AtomicBoolean running = new AtomicBoolean(true);
	AtomicBoolean finished = new AtomicBoolean(false);

	Handler handler = null;
	SQLiteDatabase database;
	Result result = new Result();
	Exception error = null;

	class CidadeFetcher implements Runnable {
		int offset;

		void setOffset(int offset) {
			this.offset = offset;
		}

		@Override
		public void run() {
			try {
				JsonArray array = WebService.requestArray("getCidades", pageSize, offset, null);

				synchronized(result) {
					if (array == null) {
						result.fail("Erro ao sincronizar Cidades!");
						running.set(false);
					}
				}

				// Frees the fetcher before waiting for a writer, so perform can dispatch the next
				// offset while this page waits to be written.
				fetchQueue.add(this);

				if (running.get())
					if (array.length() > 0) {
						CidadeWriter writer = writeQueue.take();

						writer.setPage(array);
						handler.post(writer);
					}
					else
						finished.set(true);
			}
			catch (Exception e) {
				running.set(false);
				error = e;
			}
		}
	}

	class CidadeWriter implements Runnable {
		ContentValues values = new ContentValues();
		JsonArray page;

		void setPage(JsonArray value) {
			page = value;
		}

		@Override
		public void run() {
			try {
				values.clear();

				for (int i = 0; i < page.length(); i++) {
					JsonObject object = page.getJsonObject(i);

					String idCidade = String.valueOf(object.getInt("id"));
					String nome = object.getString("nome");
					String uf = object.getString("uf");
					boolean ativo = object.getBoolean("ativo");

					values.put("id_cidade", idCidade);
					values.put("nome", nome);
					values.put("uf", uf);
					values.put("ativo", ativo);

					database.insertWithOnConflict("tb_cidade", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			catch (Exception e) {
				running.set(false);
				error = e;
			}
			finally {
				writeQueue.add(this);
			}
		}
	}

	@Override
	@SneakyThrows
	public Result perform(DbTransaction handle, SQLiteDatabase database) {
		this.database = database;

		handler = new Handler(handle.getLooper());

		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		int offset = 0;

		for (int i = 0; i < threadCount; i++) {
			fetchQueue.add(new CidadeFetcher());
			writeQueue.add(new CidadeWriter());
		}

		// If the page size were 100, offsets would run 0, 100, 200 and on; a fetcher already sent
		// past the last page only sets finished again when its page is empty.
		while (running.get() && !finished.get()) {
			CidadeFetcher fetcher = fetchQueue.take();

			fetcher.setOffset(offset);
			executor.execute(fetcher);

			offset += pageSize;
		}

		executor.shutdown();
		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

		// Waits for every posted page to be written on the looper before the result is read.
		for (int i = 0; i < threadCount; i++)
			writeQueue.take();

		Exception error = this.error;
		if (error != null)
			throw error;

		return result;
	}
}
